/*
 * Opens or closes a RequestSublist by setting its customHeight between 0 and 175 dp converted to
 * pixels: down grows it from 0, otherwise it shrinks to 0. Each frame re-lays out and redraws the
 * sublist, its parent, which must be a ViewGroup, and the list view when one is set.
 */
package com.seltetia.rwsc;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.seltetia.rwsc.RequestBook.RequestSublist;

public class ListExpandAnimation extends Animation {
	private RequestSublist mAnimatedView;
	public View list;
	private int m_endHeight;
	private boolean m_down;
	
	public ListExpandAnimation(RequestSublist view, int duration, boolean down) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = view;
		m_down = down;
		// At density 2 this is 350 px, so an eased time of 0.5 gives a customHeight of 175 px in
		// either direction.
		m_endHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175f, view.getContext().getResources().getDisplayMetrics());
		view.setVisibility(View.VISIBLE);
	}
	

	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (m_down){
        mAnimatedView.customHeight = (int)((float)m_endHeight * interpolatedTime);
        }
        else {
        	mAnimatedView.customHeight = (int)((float)m_endHeight * (1 - interpolatedTime));
        }

        mAnimatedView.requestLayout();
        mAnimatedView.invalidate();
        ViewGroup vg = (ViewGroup) mAnimatedView.getParent();
          
        vg.requestLayout();
        vg.invalidate();
        if (list != null){
                 list.requestLayout();
                 list.invalidate();
        }
               
    }
	
	@Override
	public boolean willChangeBounds() {
         return true;
     }
}
