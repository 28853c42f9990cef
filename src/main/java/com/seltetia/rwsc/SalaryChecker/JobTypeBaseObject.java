/*
 * A BaseObject type with no fields beyond the inherited id and name.
 */
package com.seltetia.rwsc.SalaryChecker;

public class JobTypeBaseObject extends BaseObject
{

}
