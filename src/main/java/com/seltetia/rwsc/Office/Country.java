/*
 * Plain country record whose equality and hash use only isocode. Two instances with the same code,
 * or both with a null code, count as the same key in sets and maps, whatever their id or name.
 */
package com.seltetia.rwsc.Office;

public class Country {
	public Integer id;
	public String name;
	public String isocode;

	public boolean equals(Object other){
		boolean result = false;

		if (this == other) {
	        result = true;
	    }else if (!(other instanceof Country)) {
	        result = false;
	    }else{
	    		String o_isoCode = ((Country) other).isocode;
	    		
	    		if (isocode == null) {
	    			if (o_isoCode == null) {
	    				result = true;
	    			}else {
	    				result = false;
	    			}
	    		}else {
	    			result = isocode.equals(o_isoCode);
	    		}
	    }
	    return result;
	}

	@Override
	public int hashCode() {
	    return isocode == null ? 0 : isocode.hashCode();
	}
	
	
}
