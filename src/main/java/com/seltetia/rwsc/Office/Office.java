/*
 * Plain holder for one row of the offices table, filled by OfficesFactory; expand is not a table
 * column and starts false on each load.
 */
package com.seltetia.rwsc.Office;

public class Office {
	public Integer id;
	public String name;
	public String city;
	public String country;
	public String textRepresentation;
	public Double distance;
	public String phone;
	public String email;
	public String fax;
	public String countryCode;
	public String line1;
	public String line2;
	public String line3;
	public String line4;
	public String otherInfo;
	public String postcode; 
	
	public Double latitude; 
	public Double longitude;
	
	public boolean expand;
}
