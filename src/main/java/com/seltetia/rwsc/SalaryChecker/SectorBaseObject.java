/*
 * Adds an integer disciplineID to the inherited id and name.
 */
package com.seltetia.rwsc.SalaryChecker;

public class SectorBaseObject extends BaseObject
{
	public int disciplineID;
}
