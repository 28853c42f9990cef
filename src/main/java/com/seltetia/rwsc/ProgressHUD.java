package com.seltetia.rwsc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Modal spinner shown while a task works in the background; the task's callback dismisses it.
 * Every caller passes cancelable false, so only dismiss() takes it away.
 */
public class ProgressHUD extends Dialog 
{	private CharSequence m_message;

	ProgressHUD(Context context) 
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // Must come before setContentView, or Android throws when the feature is requested.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    setContentView(R.layout.progress_hud);
	    
	    // The message line stays hidden when there is no message.
	    if (m_message != null && m_message.length() > 0)
	    {
	    	TextView textView = (TextView) findViewById(R.id.progress_hud_message);
	    	textView.setText(m_message);
	    	textView.setVisibility(View.VISIBLE);
	    }
	}

	/**
	 * Shaped like ProgressDialog.show without the title. The spinner always turns, so
	 * indeterminate changes nothing.
	 */
	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
	{
		ProgressHUD hud = new ProgressHUD(context);
		hud.m_message = message;
		hud.setCancelable(cancelable);
		hud.setOnCancelListener(cancelListener);
		hud.show();
		return hud;
	}
}
