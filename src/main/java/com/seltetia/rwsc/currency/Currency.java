/*
 * Plain currency record filled from the currency table; getDefault lazily creates one shared
 * fallback with only code USD and symbol $ set.
 */
package com.seltetia.rwsc.currency;

public class Currency {
	
	public int id;
	public String name;
	public String code;
	public String symbol;
	public float value;
	
	public static Currency m_defaultCurrency = null;
	
	public static Currency getDefault() {
		if (m_defaultCurrency == null) {
			m_defaultCurrency = new Currency();
			m_defaultCurrency.code = "USD";
			m_defaultCurrency.symbol = "$";
		}
		return m_defaultCurrency;
	}

}
