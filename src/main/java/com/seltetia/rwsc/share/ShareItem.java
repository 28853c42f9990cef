/*
 * Carries the bitmap and caption that ShareFactory posts as one photo.
 */
package com.seltetia.rwsc.share;

import android.graphics.Bitmap;

public class ShareItem
{
	public Bitmap image;
	public String text;
}
