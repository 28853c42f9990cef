/*
 * A compound LinearLayout that inflates the results layout into itself and fills it with a title,
 * left text and a BarView salary chart. setSalaries computes rounded chart bounds through Parser,
 * builds the value-line labels and adds one bar per salary, coloured by year. increaseBar plays
 * the chart's grow animation. getShareImage renders the graph block into a bitmap with header and
 * footer images, falling back to the block alone on a black background.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.parser.Parser;

import java.util.ArrayList;

public class Results extends LinearLayout {

    /**
     * Graph-with-text block found in init; getShareImage returns null when it is absent.
     */
    private View m_shareBlock;

    public void setLeftText(String text) {
        TextView tv = (TextView) findViewById(R.id.result_left_text);
        tv.setText(text);
        tv.setTypeface(RootController.fontRoman);
    }

    public Bitmap getShareImage(){

        if (m_shareBlock == null) {
            return null;
        }
        try {
            Drawable shareHeader = getResources().getDrawable(R.drawable.shareheader);
            Drawable shareFooter = getResources().getDrawable(R.drawable.sharefooter);
            if ((shareHeader != null) && (shareFooter != null)) {
                // The header is scaled to the block's width keeping its aspect ratio: a 360x60
                // header on a 720-pixel-wide block gets 120 pixels.
                int topAddition = m_shareBlock.getMeasuredWidth() * shareHeader.getIntrinsicHeight() / shareHeader.getIntrinsicWidth();
                int bottomAddition = m_shareBlock.getMeasuredWidth() * shareFooter.getIntrinsicHeight() / shareFooter.getIntrinsicWidth();

                int bmpWidth = m_shareBlock.getMeasuredWidth();
                int bmpHeight = m_shareBlock.getMeasuredHeight() + topAddition + bottomAddition;
                Bitmap b = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.drawColor(Color.BLACK);
                // The block is drawn below the header area, and the translate is undone so that
                // header and footer bounds use whole-bitmap coordinates.
                c.translate(0, topAddition);
                m_shareBlock.draw(c);
                c.translate(0, -topAddition);
                shareHeader.setBounds(0, 0, bmpWidth, topAddition);
                shareHeader.draw(c);
                shareFooter.setBounds(0, bmpHeight-bottomAddition, bmpWidth, bmpHeight);
                shareFooter.draw(c);
                return b;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached when either drawable is null or drawing threw; the block's background is black
        // only while it is drawn, then set back to transparent.
        m_shareBlock.setBackgroundColor(Color.BLACK);
        int bmpWidth = m_shareBlock.getMeasuredWidth();
        int bmpHeight = m_shareBlock.getMeasuredHeight();
        Bitmap b = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        m_shareBlock.draw(c);
        m_shareBlock.setBackgroundColor(Color.TRANSPARENT);
        return b;
    }

    public void setSalaries(ArrayList<SalaryBaseObject> salaryList) {
        if (salaryList != null) {
            // Chart height in pixels, converted from BarView's dip value.
            float scaleBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BarView.scaleBarHeight, getResources().getDisplayMetrics());
            // -1 marks "not yet set", which works only for values that are not negative.
            float max = -1;
            float min = -1;
            Currency base = null;
            int i;
            // Both min and max are taken from getMax, so min ends as the smallest maximum; the
            // currency of the first salary supplies the label symbol.
            for (i = 0; i < salaryList.size(); i++) {
                SalaryBaseObject object = salaryList.get(i);
                if (base == null)
                    base = object.getOriginalCurrency();
                float minTemp = object.getMax();
                if (min < 0)
                    min = minTemp;
                else if (min > minTemp)
                    min = minTemp;
                float maxTemp = object.getMax();
                if (max < 0)
                    max = maxTemp;
                else if (max < maxTemp)
                    max = maxTemp;
            }
            float shift[] = new float[1];
            int lines[] = new int[1];
            float[] temp = new float[2];
            temp[0] = min; temp[1] = max;
            // Parser writes the rounded bounds back into temp and the number of value lines into
            // lines[0], using one-element arrays as out parameters.
            Parser.scaleMinMaxValuesWithShiftAndLinesCount(temp, shift, lines);
            float newMin = temp[0];
            float newMax = temp[1];
            int desiredLinesCnt = lines[0];

            // first of all we need to calculate labels (desired value lines) positions
            // line = min + i * (sector_value);
            float sector_value = (newMax - newMin) / (desiredLinesCnt <= 1 ? 1: desiredLinesCnt - 1);
            // get lines - labels of desired values
            ArrayList<String> labels = new ArrayList<String>();
            // Labels are evenly spaced: bounds 0 and 100 with 5 lines give a step of 25 and labels
            // 0, 25, 50, 75, 100; one line or fewer uses a divisor of 1.
            for (i = 0; i < desiredLinesCnt; i++) {
                float lineValue = newMin + sector_value * i;
                String label = "";
                if (base != null && base.symbol != null)
                    label = base.symbol;
                label += SalaryBaseObject.parseValue(lineValue);
                labels.add(label);
            }

            // Years not listed here get 0 from SparseIntArray.get, which is a fully transparent
            // colour.
            SparseIntArray colors = new SparseIntArray();
            colors.put(2018, Color.parseColor("#d24f1e"));
            colors.put(2017, Color.parseColor("#47ce17"));
            colors.put(2016, Color.parseColor("#1e9cd2"));

            final BarView barView =(BarView) findViewById(R.id.barview);
            barView.labels = labels.toArray(new String[labels.size()]);
            // Pixels per value unit over the rounded range.
            float scale = scaleBar / (newMax - newMin);
            for (i = salaryList.size()-1; i>=0; i--) {
                SalaryBaseObject salary = salaryList.get(i);
                // For example, bounds 0 to 100 on a 200-pixel chart turn a maximum of 50 into a
                // 100-pixel bar; the loop adds bars from the last salary to the first.
                float length = (salary.getMax() - newMin) * scale;
                barView.addBar( colors.get(salary.year), length, salary.name, salary.year);
            }

            barView.invalidate();
        }
    }

    public void increaseBar() {
        BarView barView =(BarView) findViewById(R.id.barview);
        // Grows the bars over 1000 ms when the chart is present.
        if (barView != null)
            barView.startAnimation(new IncreaseBarAnimation(barView, 1000));
    }

    public Results(Context context) {
        super(context);
        // init must run before any setter here, because the setters look up views that only exist
        // after the layout is inflated.
        init();
    }

    public Results(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public void setTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.result_top_text1);
        tv.setText(title);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this layout, so results' views become children of this LinearLayout.
        inflater.inflate(R.layout.results, this);
        m_shareBlock = findViewById(R.id.main_graph_with_text);
        ((TextView) findViewById(R.id.result_share_text)).setTypeface(RootController.fontRoman);
        ((TextView) findViewById(R.id.result_favourite_text)).setTypeface(RootController.fontRoman);
        ((TextView) findViewById(R.id.result_top_text1)).setTypeface(RootController.fontRoman);
    }

    public void setGraphClick(final OnClickListener listener) {
        // Wrapping lets a null listener be passed without a click ever failing.
        findViewById(R.id.barview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

}
