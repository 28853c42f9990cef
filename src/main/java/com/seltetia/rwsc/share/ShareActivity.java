/*
 * Holds one share target; toString returns the name so list widgets display it.
 */
package com.seltetia.rwsc.share;

import android.graphics.drawable.Drawable;

public class ShareActivity
{
	public String name;
	public String packageName;
	public String media;
	public Drawable icon;
	
	public String toString()
	{
		return name;
	}
}
