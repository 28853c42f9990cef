/*
 * Shared integer id and name fields that the SalaryChecker value types inherit.
 */
package com.seltetia.rwsc.SalaryChecker;

public class BaseObject
{
	public int id;
	public String name;
}
