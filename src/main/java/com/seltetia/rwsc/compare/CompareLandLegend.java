/*
 * Legend entry made of a colour swatch and a text label, both found by id among the layout's
 * children. The children must already be inflated before either setter is called.
 */
package com.seltetia.rwsc.compare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;

public class CompareLandLegend  extends LinearLayout {

	public CompareLandLegend(Context context) {
		super(context);
	}

	public CompareLandLegend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		findViewById(R.id.compare_legend_color).setBackgroundColor(color);
	}

	public void setText(String text) {
		TextView textView = (TextView) findViewById(R.id.compare_legend_text);
		// The font is applied on every call, so text set from code always uses RootController's
		// roman typeface.
		textView.setTypeface(RootController.fontRoman);
		textView.setText(text);
	}
}
