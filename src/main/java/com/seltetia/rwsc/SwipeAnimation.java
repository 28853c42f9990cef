package com.seltetia.rwsc;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a category row sideways: direction 0 moves it left by the width of the clear button
 * that sits in the row's parent, so the button shows; direction 1 moves it back to its place.
 * Like the Offices*Animation pair it moves the view by its margins: rightMargin grows while
 * leftMargin mirrors it negatively, so the row keeps its width. The row stays where the animation
 * ends. Each animation starts from the row's current offset.
 */
public class SwipeAnimation extends Animation {

    private View m_view;
    private int m_startVal;
    private int m_endVal = 0;

    public SwipeAnimation(View view, int duration, int direction) {
        setDuration(duration);
        m_view = view;

        // The row's layout params must be margin params (those of any standard layout).
        m_startVal = ((ViewGroup.MarginLayoutParams) m_view.getLayoutParams()).rightMargin;

        // Without a clear button the row stays (or goes back) in place.
        if (direction == 0) {
            View clear = ((View) m_view.getParent()).findViewById(R.id.category_list_item_clear);
            if (clear != null) {
                m_endVal = clear.getMeasuredWidth();
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime <= 1) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_view.getLayoutParams();
            lp.rightMargin = m_startVal + (int) ((m_endVal - m_startVal) * interpolatedTime);
            lp.leftMargin = -lp.rightMargin;
            m_view.setLayoutParams(lp);
            m_view.requestLayout();
        }
    }
}
