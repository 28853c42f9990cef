package com.seltetia.rwsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Pseudo-3D bar chart: each bar has two shaded faces and a top, plus a scale axis with labels and
 * a year under each bar.
 */
public class BarView extends View {

      // --------------- P R I V A T E    F I E L D S ------------------
      private Path m_path = new Path();
           private Paint m_paint = new Paint();
           private float m_scale;						// Scale size by dpi
           private static float mPaddingTop = 20;
           private static float minBarHeight = 30;

      // --------------- P U B L I C    F I E L D S ------------------
      public static final float scaleBarHeight = 240;
      
      public float allBarHeight = 0;
      public String[] labels;

           // Coordinates in source (converted from DP to PX)
           private float m_barWidth = convertDPinPX(166 / 3.0);
     private float m_point1 = convertDPinPX(22 / 3.0);
     private float m_point2 = convertDPinPX(122 / 3.0);
     private float m_point3 = convertDPinPX(84 / 3.0);
     private float m_point4 = convertDPinPX(60 / 3.0);
     private float m_point5 = convertDPinPX(96);
     private float m_point6 = convertDPinPX(166 / 3.0);
     private float m_point7 = convertDPinPX(62 / 3.0);
     private float m_point8 = convertDPinPX(86 / 3.0);
     private float m_point9 = convertDPinPX(24 / 3.0);

           /**
            * The top edge of the right face spans 96 - 122/3 = 166/3 dp across (the bar width) and
            * 84/3 - 60/3 = 8 dp up, so m_angle is that edge's slope.
            */
           private double m_diag = Math.sqrt((m_point5 - m_point2) * (m_point5 - m_point2)
                         + (m_point4 - m_point3) * (m_point4 - m_point3));
     private double m_angle = Math.acos(m_barWidth / m_diag);
     private Matrix m_matrix = new Matrix();
     private TextPaint m_textPaint = new TextPaint();

     // Collection of a bars
           private int m_listSize = 0;
     private ArrayList<Bar> m_list = new ArrayList<Bar>();

      // --------------- P R I V A T E    M E T H O D S  --------------

      // Init elements
      private void init() {
            setBackgroundColor(Color.TRANSPARENT);
            
            m_paint.setAntiAlias(true);

            // Skew emulation
            m_matrix.postSkew(0, -0.14f);

            m_textPaint.setTypeface(RootController.fontRoman);
            m_textPaint.setAntiAlias(true);
            m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, getResources().getDisplayMetrics()));
      };

      // --------------- O V E R R I D E N    M E T H O D S --------------

      public BarView(Context context) {
            super(context);
            init();
      }
      public BarView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
      }

      // --------------- P U B L I C    M E T H O D S --------------
      // Add one bar (the minimal bar height is added to the given height)
      public void addBar(int color, double height, String text, int year){

            // Prepare text to show
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, getResources().getDisplayMetrics());
            
            // Add a new bar to existing list
            m_list.add(new Bar(color, convertDPinPX(minBarHeight) + height, 
            		text, year, m_barWidth, textSize));
            m_listSize = m_list.size();
      }

      // Add one prepared bar
      public void addBar(Bar bar){
            if (bar != null)
                  m_list.add(bar);
            m_listSize = m_list.size();
      }

      // Convert DP to PX
      private float convertDPinPX(double dpi)
      {
            return  TypedValue.applyDimension(
                          TypedValue.COMPLEX_UNIT_DIP,
                          (float) dpi,
                          getResources().getDisplayMetrics());
      }

      // Set  3d 'viewport'
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Get real size to draw
     int barChartWidth = MeasureSpec.getSize(widthMeasureSpec);
     int barChartHeight = MeasureSpec.getSize(heightMeasureSpec);
        
     // The design is fitted to the given width: a 300 px design on a 600 px view gives m_scale 2;
     // the height spec is ignored and derived from that scale.
     float maxRightPoint = convertDPinPX(20 + 646 / 3.0) + m_point5;
     m_scale = barChartWidth / maxRightPoint;
     barChartHeight = (int)(m_scale * convertDPinPX(mPaddingTop + 325));
     
     setMeasuredDimension(barChartWidth, barChartHeight);
      }

      // --------------- O V E R R I D E N    M E T H O D S --------------
      @Override
      protected void onDraw(Canvas canvas) {
            // Balanced by the final restore, after the years' own save/restore pair.
            canvas.save();
            canvas.scale(m_scale, m_scale);						// Scale all content
            canvas.translate(0, mPaddingTop);					// To allow padding
            
            Bar nextBar;
            Enumeration<Bar> e = Collections.enumeration(m_list);

            m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, getResources().getDisplayMetrics()));

            // Hue color shift for left bar
            float hsv[] = new float[3];
            // Bar slots repeat every three: a fourth bar reuses the 200 dp slot. With three bars
            // globalShift is 0, so the first bar is drawn rightmost.
            float shifts[] = new float[] {200f, 130f, 60f};
            int i = 0;
            
            // Calculate shift and center by the number of bars
            float globalShift = 72.0f - 24 * m_listSize;
            
            // Store start coordinates for each item. Will be used after to write year 
            float[] barStartCoordinates = new float[m_list.size()];
            
            while (e.hasMoreElements()) {
                  nextBar = e.nextElement();

                  Color.colorToHSV(nextBar.color, hsv);

                  // Draw custom skewed bar
                  m_paint.setStyle(Paint.Style.FILL);

                  // Calculate height of bar accrding it size
                  float barHeight =  ((float)Math.floor(nextBar.height) * allBarHeight);

                  // Calculate left point
                  float barShiftLeft = convertDPinPX( shifts[(i++) % 3] - globalShift );
                  
                  // calculate top of the bar
                  float barShiftTop = convertDPinPX(280) - 0.14f * barShiftLeft - barHeight;

                  // Draw bar. Left side trapezoid
                  m_path.reset();

                  m_path.moveTo(barShiftLeft, m_point1 + barShiftTop);
                  m_path.lineTo(m_point2 + barShiftLeft, m_point3 + barShiftTop);
                  m_path.lineTo(m_point2 + barShiftLeft, m_point3 + barHeight + barShiftTop);
                  m_path.lineTo(barShiftLeft, m_point1 + barHeight + barShiftTop);
                  m_path.close();

                  // Shade
                  hsv[2] = Math.max(.0f, hsv[2] - .34f);
                  m_paint.setColor(Color.HSVToColor(hsv));
                  canvas.drawPath(m_path, m_paint);

                  // Draw right side the bar. Second trapezoid
                  m_path.reset();
                  m_path.moveTo(m_point2 + barShiftLeft, m_point3 + barShiftTop);
                  m_path.lineTo(m_point5 + barShiftLeft, m_point4 + barShiftTop);
                  m_path.lineTo(m_point5 + barShiftLeft, m_point4 + barHeight + barShiftTop);
                  m_path.lineTo(m_point2 + barShiftLeft, m_point3 + barHeight + barShiftTop);
                  m_path.close();
                  
                  // Remember start coordinate, related X
                  barStartCoordinates[i - 1] = m_point2 + barShiftLeft;

                  // Light
                  hsv[2] = Math.max(.0f, hsv[2] + .34f);
                  m_paint.setColor(Color.HSVToColor(hsv));
                  canvas.drawPath(m_path, m_paint);

                  // Can draw the text
                  if (barHeight >= nextBar.getTextHeight()) {
                            canvas.save();
                      {
                            canvas.concat(m_matrix);

                            // calculate offset by Y visible
                            float yOffset = (float)(m_point3 + barShiftTop + (m_point2 + barShiftLeft) * Math.tan(m_angle));

                            // Text's offset
                            float xOffset = barShiftLeft + m_point2;

                            canvas.translate(xOffset, yOffset);
                            nextBar.drawText(canvas);
                      }
                            canvas.restore();
                  }

                  // The top face is drawn last, over the upper edges of both side faces.
                  m_path.reset();
                  m_path.moveTo(barShiftLeft, m_point1 + barShiftTop);
                  m_path.lineTo(m_point6 + barShiftLeft, barShiftTop);
                  m_path.lineTo(m_point5 + barShiftLeft, m_point4 + barShiftTop);
                  m_path.lineTo(m_point5 + barShiftLeft, m_point7 + barShiftTop);
                  m_path.lineTo(m_point2 + barShiftLeft, m_point8 + barShiftTop);
                  m_path.lineTo(barShiftLeft, m_point9 + barShiftTop);
                  m_path.close();

                  // Darker
                  hsv[2] = Math.max(.0f, hsv[2] - .16f);
                  m_paint.setColor(Color.HSVToColor(hsv));
                  canvas.drawPath(m_path, m_paint);
            }

           // ---------------- Draw vertical line with arrow

           // Prepare path to draw arrow and line
           m_path.reset();
           // Axis runs down to 303 dp, then to (311, 269): a slope of 34/234, about 0.145,
           // following the bars' baseline.
           m_path.moveTo(convertDPinPX(77), 0);
           m_path.lineTo(convertDPinPX(77), convertDPinPX(303));
           m_path.lineTo(convertDPinPX(311), convertDPinPX(269));

           // Apply formatting
           m_paint.reset();
           m_paint.setStyle(Paint.Style.STROKE);
           m_paint.setStrokeWidth(convertDPinPX(2));
           m_paint.setColor(Color.parseColor("#FFFFFF"));
           m_paint.setStrokeCap(Paint.Cap.ROUND);
           m_paint.setAntiAlias(true);

           canvas.drawPath(m_path, m_paint);


           // Draw scale values
           
           // Calculate half text height
           float textDeltaY = m_textPaint.getTextSize() / 2;
           
           if (labels != null) {
              int count = labels.length;
           
              // draw small dimension lines
              float vertLineHeight = convertDPinPX(300);
              float labelsLineHeight = convertDPinPX(scaleBarHeight);
              
              // Distance between neighbouring labels
              float lineShift = labelsLineHeight / (count > 1 ? count - 1 : 1);
              
              // Add shift 
              float shiftVert = (vertLineHeight - labelsLineHeight) / 2;
              
              float y;
              for(int index = 0; index < labels.length; index++) {
                   y = vertLineHeight - (index * lineShift + shiftVert);
                   
                   m_path.reset(); 
              m_path.moveTo(convertDPinPX(74), y);
              m_path.lineTo(convertDPinPX(80), y);
              
              // Draw line
              canvas.drawPath(m_path, m_paint);
              
              // Draw text
              {
                   m_textPaint.setColor(Color.WHITE);
                     float textWidth = m_textPaint.measureText(labels[index]);
                     // Labels are right-aligned to end at 65 dp, left of the axis at 77 dp.
                     float x = convertDPinPX(65) - textWidth;
                   canvas.drawText(labels[index], x, y + textDeltaY, m_textPaint);
              }
              }
           }

           // Years are skewed like the bars so they follow the slanted base.
           canvas.save();
           canvas.concat(m_matrix);

           // Draw years
           m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, getResources().getDisplayMetrics()));

           // Draw position of text related border
           float y = convertDPinPX(315) + m_textPaint.getTextSize();

           // Bottom position of all chart
           float yaxisBottom = convertDPinPX(770 / 3.0);

           // Loops over m_listSize, which only addBar(color, height, text, year) updates.
           for (int index = 0; index < m_listSize; index++) {
                 Bar bar = m_list.get(index);

                 //Draw the year
                 
                 // Start X with correction
                 float x = barStartCoordinates[index];
                 
                 m_textPaint.setColor(bar.color);
                 
                 // Current year
                 String year = String.valueOf(bar.year);
                 
                 // Calculate centering
                 float textWidth = m_textPaint.measureText(year);
                 
                 // Add centering to X
                 x += (float)((m_barWidth - textWidth) / 2.0);

                 // Draw year at bottom of the base
                 canvas.drawText(year, x, y, m_textPaint);
           }
           canvas.restore();
           canvas.restore();
      }
}
