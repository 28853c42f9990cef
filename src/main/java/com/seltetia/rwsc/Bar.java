package com.seltetia.rwsc;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * One chart bar; its caption is laid out once, at construction, to the bar width.
 */
public class Bar
{
	// --------------- P R I V A T E    F I E L D S ------------------
	private StaticLayout m_sl;

	// --------------- P U B L I C    F I E L D S ------------------
	public int color;
	public double height;
	public String text;
	public int year;
	public float textSize;

	// --------------- P U B L I C    M E T O D S --------------------
	public Bar(int initColor, double initHeight, String initText, int initYear, float inBarWidth, float inTextSize)
	{
		color = initColor;
		height = initHeight; 
		text = initText;
		year = initYear;
		textSize = inTextSize;
		
		// Prepare text to show
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFFFFFFFF);	// White
		textPaint.setShadowLayer(1, 0, 1, 0xFF000000);	// Adds a shadow
		textPaint.setTextSize(textSize);
		// The caption wraps and centres within the bar width; later changes to text or textSize do
		// not rebuild this layout.
		m_sl = new StaticLayout(text, textPaint, (int)inBarWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	}
	
	public int getTextHeight() {
		// BarView compares this with the bar height to decide whether the caption fits on the bar.
		return (m_sl != null ? m_sl.getHeight() : 0);
	}
	
	public void drawText(Canvas canvas) {
		if (m_sl != null)
			m_sl.draw(canvas);
	}
}
