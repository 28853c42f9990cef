/*
 * A dialog with no title bar and a transparent window that shows the request_book_dialog layout,
 * an optional message and an OK button that dismisses it.
 */
package com.seltetia.rwsc.RequestBook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.seltetia.rwsc.R;

class RequestBookDialog extends Dialog 
{	private int messageResourceId;

 	RequestBookDialog(Context context) 
 	{
 		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // The no-title feature must be requested before setContentView, or the platform throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // The transparent window background leaves only what the layout itself draws visible.
	    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    setContentView(R.layout.request_book_dialog);
	    
	    TextView textView = (TextView) findViewById(R.id.request_book_dialog_text);
	    // The text is set only here, so setMessageResourceId must be called before the dialog is
	    // first shown; zero leaves the layout's own text.
	    if(messageResourceId > 0)
	    	textView.setText(messageResourceId);
	    
	    Button okButton = (Button) findViewById(R.id.request_book_dialog_ok);
	    okButton.setOnClickListener(
	        	  new View.OnClickListener()
	        	  {
	        	      @SuppressWarnings("synthetic-access")
					@Override
	        	      public void onClick(View v) 
	        	      { 
	        	    	  dismiss();
	        	      } 
	        	  }); 
	  }

	/**
	 * Stores the string resource id that onCreate reads; a call after the first show changes
	 * nothing on screen.
	 */
	void setMessageResourceId(int resourceId)
	{
		messageResourceId = resourceId;
	}
}
