/*
 * Adds an integer expertiseID to the inherited id and name.
 */
package com.seltetia.rwsc.SalaryChecker;

public class IndustryBaseObject extends BaseObject
{
	public int expertiseID;
}
