/*
 * Adds an integer countryID to the inherited id and name.
 */
package com.seltetia.rwsc.SalaryChecker;

public class CityBaseObject extends BaseObject
{
	public int countryID;
}
