package com.seltetia.rwsc.popup;

/**
 * Simple class to represent a detail line in a two-line item in the details popup
 */
public class Detail {
	public String name;
	public String value;
	public boolean expandable;
	public boolean isExpanded;
	public String[] subitems;
	
	public Detail(String name, String value, boolean expandable, String[] subitems) {
		this.name = name;
		this.value = value;
		this.expandable = expandable;
		// Every detail starts collapsed; expandable only says whether it may be toggled.
		this.isExpanded = false;
		this.subitems = subitems;
	}
}
