/*
 * A ListView whose measured height is always forced to customHeight pixels, whatever size its
 * parent offers.
 */
package com.seltetia.rwsc.RequestBook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class RequestSublist extends ListView
{
	/**
	 * Exact height in pixels for the next measure pass; zero by default, so the list takes no
	 * vertical space until a caller sets it.
	 */
	public int customHeight;
	public RequestSublist(Context context) 
	{
		super(context);
		customHeight=0;
	}
	public RequestSublist(Context context, AttributeSet attrs)
	{
	    super(context,attrs);
		customHeight=0;
	}
	public RequestSublist(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
		customHeight=0;
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        // A negative height is clamped to zero before the EXACTLY spec is built.
        if(customHeight<0)customHeight=0;
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(customHeight, View.MeasureSpec.EXACTLY));
	}
}
