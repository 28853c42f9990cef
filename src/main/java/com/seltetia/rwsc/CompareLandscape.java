/*
 * Draws a chart of salary lines, one per favourite, over a range of years, laid out in fixed
 * design coordinates (633.33 by 190 dp) and scaled to the parent's width. setData turns each
 * favourite's salaries into points and stores them in m_lines in favourite order. Each point's x
 * comes from its year, and its y from the salary's maximum placed between minVal and maxVal.
 * onMeasure sets m_scale and the height from the width, then reruns setData with the stored
 * values. onDraw scales the canvas and paints, bottom to top, the background, the highlighted
 * favourite's shadow, the grid, the scale lines, the coloured lines and the value and year labels.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.database.Favourite;

import java.util.ArrayList;

public class CompareLandscape extends View{
	
	/**
	 * Height of the plot area in pixels; setData overwrites it with the distance between the top
	 * and bottom corner points and uses it to place values vertically.
	 */
	public float scaleHeight = 220;

	/**
	 * Static, so one Rect is shared by every instance and reused for each label's text bounds in
	 * onDraw.
	 */
	private static Rect bounds = new Rect();
	private TextPaint m_textPaint = new TextPaint();
	private Paint paint = new Paint();
	private Paint rectPaint = new Paint();
	private Path path = new Path();
	
	/**
	 * Only its x is read: it is the left edge where the first year's points are placed, the same x
	 * as leftTop.
	 */
	private Point leftTopLine = new Point((int)DPinPX(80f), (int)DPinPX(13.33));
	/**
	 * Top-left and bottom-right corners of the plot area in design pixels; the grid, background
	 * and labels are placed relative to these two.
	 */
	private Point leftTop = new Point((int)DPinPX(80f), (int)DPinPX(3.33));
	private Point rightBottom = new Point((int)DPinPX(626.67), (int)DPinPX(173.33));
	
	/**
	 * Pixel gap between horizontal scale lines; onDraw replaces this starting third of the plot
	 * height whenever m_linesCount is positive, and the value labels step down by it.
	 */
	private int ver_shift = (rightBottom.y - leftTop.y)/3;

	private int minYear = 0;
	private int maxYear = 0;
	private int m_line_color;
	private int m_linesCount = 0;
	private float minVal = 0;
	private float maxVal = 0;

	/**
	 * Set in onMeasure to parent width over design width; onDraw scales the canvas by it, so every
	 * stored coordinate stays in unscaled design pixels.
	 */
	private float m_scale;
	public Currency currency;
	private ArrayList<Favourite> m_favourites =  new ArrayList<Favourite>();
    public ArrayList<Favourite> getFavourites() {
		return m_favourites;
	}

	private RectF rect = new RectF(leftTop.x,
                      leftTop.y,
                      rightBottom.x,
                      rightBottom.y);
	private Integer[] m_colors = null; 
	/**
	 * One point array per favourite, in the same order as m_favourites, so index q names the same
	 * favourite in both; m_colors is indexed the same way.
	 */
	private ArrayList<Point[]> m_lines = null;
	
	public CompareLandscape(Context context) {
        super(context);
        init();
    }
	public CompareLandscape(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	public void init() {
		this.setBackgroundColor(Color.TRANSPARENT);
		m_textPaint.setAntiAlias(true);
	    m_textPaint.setTypeface(RootController.fontRoman);
		float fontSize = 15;
		m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, this.getResources().getDisplayMetrics()));
	    m_textPaint.setColor(Color.WHITE);
	    m_textPaint.setStyle(Paint.Style.FILL);
	    
	    rectPaint.setColor(Color.parseColor("#00e9ff"));
	    rectPaint.setAlpha(50);
	    m_line_color = Color.parseColor("#FFFFFF");
	}
	public void setLineColor(int lineColor){
		m_line_color = lineColor;
	}
	public void setBackgroundFillColor(int color, int alpha){
		rectPaint.setColor(color);
	    rectPaint.setAlpha(alpha);
	}
	/**
	 * Converts density-independent pixels to pixels using the display density; the corner points
	 * above are built with it.
	 */
	private float DPinPX(double dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, this.getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is read but ignored; the height follows from the width alone.
        MeasureSpec.getSize(heightMeasureSpec);

        // Worked example at density 1 with a 950 px parent: calcWidth is 633.33, m_scale is 1.5,
        // so the height is 190 × 1.5 = 285 px and the design's aspect ratio is kept.
        float calcWidth = DPinPX(633.3333333333334);
        float calcHeight = DPinPX(190.0);

        m_scale = parentWidth / calcWidth;

        calcHeight *= m_scale;

        setMeasuredDimension(parentWidth, (int)calcHeight);
        
        // setData does not use m_scale, so this recomputes the same points from the stored values
        // and requests a redraw.
        setData(minYear, maxYear, minVal, maxVal, m_favourites, m_colors, m_linesCount);
    }
	
	/**
	 * Points are built only when maxYear is not before minYear and favourites is non-null;
	 * otherwise m_lines ends up empty. A null favourites is stored as an empty list. color_array
	 * needs an entry for each favourite, since onDraw colours line i with color_array[i].
	 */
	public void setData(int min_year, int max_year, float min_val, float max_val,
			ArrayList<Favourite> favourites, Integer[] color_array, int lines_count){
		minVal = min_val;
		maxVal = max_val;
		minYear = min_year;
		maxYear = max_year;
		m_favourites = null;
		m_colors = null;
		m_lines = null;
		scaleHeight = rightBottom.y - leftTop.y;
		ArrayList<Point[]> lines = new ArrayList<Point[]>();
		
		if (maxYear >= minYear && favourites != null){
			float scaleVal = maxVal - minVal;
			
			float scaleYrs = maxYear - minYear;
			// A single year would divide by zero; treating the span as 1 puts every point at the
			// left edge.
			if (scaleYrs == 0) scaleYrs = 1;

			// The plot is 546.67 dp wide, so a span of 4 years gives 136.67 dp per year.
			float big_shift = (rightBottom.x - leftTop.x)/scaleYrs;

			for (Favourite fav : favourites){
				ArrayList<Point> points = new ArrayList<Point>();

				for (SalaryBaseObject sal : fav.getSalaries()){
					float x = (sal.year - min_year) * big_shift + leftTopLine.x;
					
					// maxVal maps to the top edge and minVal to the bottom: with minVal 0, maxVal
					// 100 and a maximum of 25, y sits 75% of scaleHeight below leftTop.y.
					float y = scaleHeight * (1 - (sal.getMax() - minVal) / scaleVal) + leftTop.y;
					Point point = new Point((int)x, (int)y);
					points.add(point);
				}
				lines.add(points.toArray(new Point[points.size()]));
			}
		}

		m_favourites = favourites == null ? new ArrayList<Favourite>() : favourites;
		m_colors = color_array;
		m_lines = lines;
		m_linesCount = lines_count;
		invalidate();
		}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Scaling inside save/restore maps design coordinates onto the measured size; the restore
		// at the end undoes it.
		canvas.save();
		canvas.scale(m_scale, m_scale);
		
		canvas.drawRect(rect, rectPaint);
		
		//Draw Shadow
		//search highlighted favourite
		if (m_favourites != null)
		for(int q = 0; q < m_favourites.size(); q++) {
			Favourite f = m_favourites.get(q);
			if (f.isHighlighted) {
				drawShadow(canvas, m_lines.get(q));
				break;
			}
		}
		
		// set paths to draw grid
		
		int years = maxYear - minYear + 1;
		final int xDelta = maxYear - minYear;
		// Same per-year step as setData, so vertical grid lines fall on the points' x positions.
		float big_shift = (rightBottom.x - leftTop.x)/(xDelta == 0 ? 1 : xDelta);
		
		path.reset();
		
		// Left, bottom and right edges only; the top edge is left open.
		path.moveTo(leftTop.x, leftTop.y);
		path.lineTo(leftTop.x, rightBottom.y);
		path.lineTo(rightBottom.x, rightBottom.y);
		path.lineTo(rightBottom.x, leftTop.y);
		
  		// Interior year lines: for five years, i runs from 1 to 3, one line per middle year.
  		for (int i = 1; i < years - 1; i++){
  			path.moveTo(leftTop.x + i*big_shift, rightBottom.y);
  			path.lineTo(leftTop.x + i*big_shift, leftTop.y);
  		}

		paint.reset();
		
		paint.setStyle (Paint.Style.STROKE);
		paint.setStrokeWidth(DPinPX(2));
		paint.setColor(m_line_color);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		
		// draw grid
		canvas.drawPath(path, paint);
		
		path.reset();
		//calculate y-scale lines
		if (m_linesCount > 0){
			// With 5 scale lines there are 4 intervals, and lines sit at 0 to 4 times ver_shift,
			// the last on the bottom edge up to integer rounding. A single line sits on the top
			// edge.
			int intervals = (m_linesCount > 1)?(m_linesCount-1):1;

			ver_shift = (rightBottom.y - leftTop.y)/ intervals;

			for (int i = 0; i < m_linesCount; i++){
			path.moveTo(leftTop.x, leftTop.y + ver_shift*i);
			path.lineTo(rightBottom.x, leftTop.y + ver_shift*i);
			}
		}
		// Scale lines reuse the grid paint at half alpha and 1 dp width.
		paint.setAlpha(128);
		paint.setStyle (Paint.Style.STROKE);
		paint.setStrokeWidth(DPinPX(1));
		// draw scale lines
		canvas.drawPath(path, paint);
		
		paint.setAlpha(255);
		// draw favorite lines
		if (m_lines != null)
		for(int i = 0; i < m_lines.size(); i++) {
			paint.setColor(m_colors[i]);
			
			drawLine(canvas, m_lines.get(i), paint);
		}
		if (m_linesCount > 0){
			// Label i shows maxVal - i*y_step, so with 0 to 100 and 5 lines the labels read 100,
			// 75, 50, 25 and 0.
			float y_step = (maxVal - minVal)/((m_linesCount > 1)?(m_linesCount - 1):1); 
			//y-scale sallary texts
			float leftshift = DPinPX(7);
			// Labels are drawn only when both bounds are non-negative.
			if (maxVal >=0 && minVal >= 0)
			for(int i = 0; i < m_linesCount; i++) {
				String text = SalaryBaseObject.parseValue(maxVal - i*(y_step));
				if (currency != null && currency.symbol != null)
					text = currency.symbol + text;
				m_textPaint.getTextBounds(text, 0, text.length(), bounds);
				
				// Right-aligns each label 7 dp left of the plot's left edge, using the measured
				// right of the text bounds.
				float x = leftTop.x - leftshift - bounds.right;
				float y = leftTop.y + m_textPaint.getTextSize() + ver_shift*i;
				// The first label hangs below its line. The last is raised by the full text height,
				// and the others by half to centre them on their line.
				if (i == m_linesCount - 1) y -= (float)bounds.height();
				else if (i >0) y-= bounds.height()/2.0f;
				canvas.drawText(text, x, y, m_textPaint);
			}
		}	
		int shift =(int)DPinPX(2);	
		//draw years
		if (years >= 1 && m_lines != null && m_lines.size() > 0){
			// A single year is drawn as two labels, minYear at the left edge and minYear + 1 at
			// the right, since big_shift then spans the full width.
			if (years == 1) years = 2;
			for(int i = 0; i < years; i++) {
				String text  = String.valueOf(minYear + i);
				float x = leftTop.x + i*big_shift;
				// The first label is left-aligned at its grid line, the last is right-aligned, and
				// the others are centred.
				if (i > 0 && i < years - 1) x -= m_textPaint.measureText(text)/2f;
				else if (i == years - 1) x -= m_textPaint.measureText(text);
				// Baselines sit one text size plus 2 dp below the bottom edge.
				canvas.drawText(text, x, rightBottom.y + m_textPaint.getTextSize() + shift, m_textPaint);
			}
		}
		
		canvas.restore();
		
		
	}
	
	/**
	 * Fills the area under a line down to the bottom edge with a vertical gradient, half-opaque at
	 * the line's highest point and transparent at the canvas height. Lines with fewer than two
	 * points get no shadow.
	 */
	void drawShadow(Canvas canvas, Point[] points) {
		if (canvas == null  || points == null || points.length <= 1)
			return;
		
		Path temp = new Path();
		int len = points.length;
		Point first = points[0];
		Point last = points[len - 1];
		int minY = first.y;
		for (int i = 0; i < len; i++) {
			Point point = points[i];
			
			if (i == 0) {
				temp.moveTo(point.x, point.y);
			}
			else {
				temp.lineTo(point.x, point.y);
			}
			
			minY = Math.min(minY, point.y);
		}
		
		// Closes the outline straight down from the last point, back along the bottom edge and up
		// to the first point.
		temp.lineTo(last.x, rightBottom.y);
		temp.lineTo(first.x, rightBottom.y);
		temp.lineTo(first.x, first.y);
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setColor(0xff00a0af);
		p.setShader(new LinearGradient(0, minY, 0, canvas.getHeight(),
                0x8000a0af, 0x0000a0af,
                Shader.TileMode.CLAMP ));
		canvas.drawPath(temp, p);
	} 
	
	/**
	 * Draws a 6 dp dot at each point, then a 3 dp stroke through them; it leaves the paint in
	 * stroke style, and onDraw sets the colour again before each line.
	 */
	void drawLine(Canvas canvas, Point[] points, Paint paint) {
		if (canvas == null || paint == null)
			return;
		
		Path temp = new Path();
		int len = points.length;
		paint.setStyle(Paint.Style.FILL);
		
		for (int i = 0; i < len; i++) {
			Point point = points[i];
			
			if (i == 0) temp.moveTo(point.x, point.y);
			else temp.lineTo(point.x, point.y);
			
			canvas.drawCircle(point.x, point.y, DPinPX(6), paint);
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DPinPX(3));
		canvas.drawPath(temp, paint);
	}
}
