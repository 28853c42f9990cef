/*
 * An EditText subclass that adds no behaviour; its three constructors match EditText's, so layouts
 * can inflate it by class name.
 */
package com.seltetia.rwsc.RequestBook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RequestEditText extends EditText
{

	public RequestEditText(Context context) 
	{
		super(context);
	}
	public RequestEditText(Context context, AttributeSet attrs)
	{
	    super(context,attrs);
	}
	public RequestEditText(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	}
}
