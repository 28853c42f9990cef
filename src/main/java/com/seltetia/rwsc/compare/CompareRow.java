/*
 * A table row for one bar in a comparison chart, with a year, a label and a bar whose layout
 * weight sets its length. setYear and setLabel fill the text views. setValue sizes the bar, and
 * setColor picks the year colour and the bar gradient. onLayout reapplies the fonts and sizes the
 * label to its text on every layout pass, so changes from the setters show after the next layout.
 */
package com.seltetia.rwsc.compare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;

public class CompareRow extends TableRow {

	public CompareRow(Context context) {
		super(context);
	}

	public CompareRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Fonts are set on every layout pass rather than once, so they are in place whenever the
		// row is drawn.
		TextView textView = (TextView) findViewById(R.id.row_year);
		textView.setTypeface(RootController.fontRoman);
		
		textView = (TextView) findViewById(R.id.row_label);
		textView.setTypeface(RootController.fontRoman);
		
		// The label width is its measured text width in pixels, so the label takes exactly the
		// space its text needs.
		float wi = textView.getPaint().measureText(textView.getText().toString());
		
		LayoutParams lp = (LayoutParams) textView.getLayoutParams();
		lp.width = (int) wi;
		textView.setLayoutParams(lp);
		
		// The parent layout runs after the width update so this pass already uses the new label
		// width.
		super.onLayout(changed, l, t, r, b);
	}

	public void setYear(int year) {
		TextView yearView = (TextView) findViewById(R.id.row_year);
		yearView.setText(String.valueOf(year));
	}

	public void setLabel(String label) {
		TextView yearLabel = (TextView) findViewById(R.id.row_label);
		yearLabel.setText(String.valueOf(label));
		
		// The width is set here too, and requestLayout makes onLayout measure it again.
		float 	wi = yearLabel.getPaint().measureText(yearLabel.getText().toString());
		ViewGroup.LayoutParams lp = yearLabel.getLayoutParams();
		lp.width = (int) wi;
		requestLayout();
	}

	public void setValue(float base) {

		View innerView = findViewById(R.id.row_value);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerView.getLayoutParams();
		// Weight is capped at 1, e.g. 1.4 becomes 1.0 while 0.3 stays 0.3.
		lp.weight = Math.min(base, 1.0f);

		// A change has been detected in the size of the bar, this will trigger
		// a layout to occur (just before redraw). 
		innerView.requestLayout();
		
		// request to relayout the parent of the bar as well
		LinearLayout vg = (LinearLayout)findViewById(R.id.row_value_parent);
		vg.requestLayout();
	}

	/**
	 * Colour codes accepted by setColor; any other value leaves the colours unchanged.
	 */
	public static final int CompareRowRed = 3;
	public static final int CompareRowGreen = 2;
	public static final int CompareRowBlue = 1;
	public void setColor(int color) {
		View view = findViewById(R.id.row_value);
		TextView year = (TextView) findViewById(R.id.row_year);
		switch(color) {
			case CompareRowBlue: {
				year.setTextColor(Color.parseColor("#0079b8"));
				view.setBackgroundResource(R.drawable.blue_gradient);
				break;
			}
			case CompareRowGreen: {
				year.setTextColor(Color.parseColor("#009847"));
				view.setBackgroundResource(R.drawable.green_gradient);
				break;
			}
			case CompareRowRed: {
				year.setTextColor(Color.parseColor("#d9592f"));
				view.setBackgroundResource(R.drawable.red_gradient);
				break;
			}
		}
	}
}
