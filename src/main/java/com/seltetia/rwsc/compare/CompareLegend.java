/*
 * Draws a chart axis legend as a table row: evenly spaced tick lines with value labels between two
 * values. Each call clears both containers and rebuilds them. For every tick it adds a vertical
 * line, a spacer before the next tick and a label showing the value with an optional currency
 * symbol in front.
 */
package com.seltetia.rwsc.compare;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.currency.Currency;

public class CompareLegend extends TableRow {

	private ViewGroup resection_block;
	private ViewGroup resection_texts;
	private int m_resectionCount;
	private int firstWidth = 0; 
	
	public CompareLegend(Context context) {
		super(context);
		// Fixed width for the first label: 50 dp in pixels, e.g. 100 px at density 2.0.
		firstWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
	}

	public CompareLegend(Context context, AttributeSet attrs) {
		super(context, attrs);
		firstWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
	}

	public void setLegendForValues(float fromValue, float toValue, int resectionCount, Currency cur) {
		m_resectionCount = resectionCount;
		if(resection_block == null)
			resection_block = (ViewGroup) findViewById(R.id.resection_block);
		if(resection_texts == null)
			resection_texts = (ViewGroup) findViewById(R.id.resection_texts);
		
		resection_block.removeAllViewsInLayout();
		resection_texts.removeAllViewsInLayout();
		
		// Step between labels: from 0 to 100 with 5 ticks gives 25, so labels read 0, 25, 50, 75
		// and 100. The count must be at least 2 for the step to be finite.
		float shift = (toValue - fromValue) / (m_resectionCount - 1);
		
		LayoutInflater linflater = LayoutInflater.from(getContext());
		
		for(int i = 0; i < m_resectionCount; i++) {
			linflater.inflate(R.layout.compare_legend_vert_line, resection_block);
			// Spacers go only between lines, so n lines get n-1 spacers.
			if(i < (m_resectionCount - 1))
				linflater.inflate(R.layout.compare_legend_free_space, resection_block);
			
			// Inflating with a root attaches the view and returns the root, so the new label is
			// child i, because the container was cleared first.
			ViewGroup vg = (ViewGroup) linflater.inflate(R.layout.compare_legend_row_text, resection_texts);
			TextView tv = (TextView) vg.getChildAt(i);
			String crS = "";
			if(cur != null && cur.symbol != null)
				crS = cur.symbol;
			tv.setText(crS + SalaryBaseObject.parseValue(fromValue + i * shift));
			tv.setTypeface(RootController.fontRoman);
			// The first label drops its weight and takes the fixed width, so the remaining labels
			// share the leftover space.
			if(i == 0) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
				lp.weight = 0;
				lp.width = firstWidth; 
			}
		}
	}
}
