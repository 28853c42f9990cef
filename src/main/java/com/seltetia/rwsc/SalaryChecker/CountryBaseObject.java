/*
 * Adds a string isoCode to the inherited id and name.
 */
package com.seltetia.rwsc.SalaryChecker;

public class CountryBaseObject extends BaseObject
{
    public String isoCode;
}
