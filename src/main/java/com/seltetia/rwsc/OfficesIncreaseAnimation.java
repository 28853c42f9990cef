/*
 * Reverses OfficesDecreaseAnimation: it reads the view's current bottom margin at construction and
 * shrinks it linearly to 0 while keeping the top margin at its negative. It also relabels the
 * offices button with the map string; a null view leaves both untouched.
 */
package com.seltetia.rwsc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;

public class OfficesIncreaseAnimation extends Animation{

    private View mView;
    private float m_startVal;

    public OfficesIncreaseAnimation( View view , int duration) {
        setDuration(duration);
        mView = view;

        if (mView != null) {
            m_startVal = ( ( RelativeLayout.LayoutParams )mView.getLayoutParams() ).bottomMargin;
            Button btn = (Button)mView.findViewById(R.id.offices_btn);
            btn.setText(R.string.map);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime <= 1 && mView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mView.getLayoutParams();
            // With a starting margin of 700, at 0.25 of the duration the margin is 525, and at the
            // end it is 0.
            lp.bottomMargin = (int)(m_startVal * (1 - interpolatedTime)) ;
            lp.topMargin = -lp.bottomMargin;
            mView.setLayoutParams(lp);
            mView.requestLayout();
        }
    }
}
