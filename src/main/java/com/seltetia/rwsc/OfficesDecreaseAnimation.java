/*
 * Animates a RelativeLayout child by raising its bottom margin linearly from 0 to the parent's
 * height minus the offices button's height, with the top margin set to the negative of it, so both
 * edges shift together. The constructor also relabels the button with the offices string.
 */
package com.seltetia.rwsc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;

public class OfficesDecreaseAnimation extends Animation {

    private View m_view;
    private float m_endVal = 0;

    public OfficesDecreaseAnimation( View v , int duration) {
        setDuration(duration);
        m_view = v;

        View parent = (View)m_view.getParent();
        if (parent != null) {
            Button btn = (Button)m_view.findViewById(R.id.offices_btn);
            btn.setText(R.string.offices);
            // Measured at construction, for example 800 - 100 = 700, so halfway through the margin
            // is 350; with no parent it stays 0 and the view does not move.
            m_endVal = parent.getMeasuredHeight() - m_view.findViewById(R.id.offices_btn).getMeasuredHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Margins are written on every frame, and requestLayout applies them.
        if (interpolatedTime <= 1) {
            RelativeLayout.LayoutParams m_layout = ( RelativeLayout.LayoutParams )m_view.getLayoutParams();
            m_layout.bottomMargin = (int) (m_endVal * interpolatedTime);
            m_layout.topMargin = -m_layout.bottomMargin;
            m_view.setLayoutParams(m_layout);
            m_view.requestLayout();
        }
    }
}
