/*
 * A role with names for its country, city, sector, discipline and industry, plus a top salary and
 * a favourite record.
 */
package com.seltetia.rwsc.SalaryChecker;

import com.seltetia.rwsc.database.Favourite;

public class RoleBaseObject extends BaseObject
{
	public int sectorID;
	public String country;
	public String city;
	public String sectorname;
	public String disciplinename;
	public String industryname;
	public String exp;
	public SalaryBaseObject maxSalary;
	public Favourite favourite;
	
	/**
	 * Copies every field into a new object without calling super.clone; maxSalary and favourite
	 * are shared references, so changing the salary's currency changes it for both copies.
	 */
	@Override
	public RoleBaseObject clone()
	{
		RoleBaseObject role = new RoleBaseObject();
		
		role.sectorID = sectorID;
		role.favourite = favourite;
		role.sectorname = sectorname;
		role.maxSalary = maxSalary;
		role.exp = exp;
		role.disciplinename = disciplinename;
		role.city = city;
		role.country = country;
		role.id = id;
		role.name = name;
		role.industryname = industryname;
		
		return role;
	}
}
