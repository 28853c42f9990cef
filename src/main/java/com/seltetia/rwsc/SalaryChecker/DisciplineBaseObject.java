/*
 * Adds an integer cityID to the inherited id and name.
 */
package com.seltetia.rwsc.SalaryChecker;

public class DisciplineBaseObject extends BaseObject
{
	public int cityID;
}
