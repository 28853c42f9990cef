/*
 * Changes a ViewGroup's layout height from a start to an end value with accelerate-decelerate
 * easing, rewriting LayoutParams.height on each frame and requesting layout of it and its parent.
 * The view must be a ViewGroup or the cast in the constructors throws; both constructors make it
 * visible.
 */
package com.seltetia.rwsc;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
	private ViewGroup mAnimatedView;
	private int m_endHeight;
	private int m_startHeight;
	/**
	 * End height for the two-argument constructor, which grows from 0. It is read at construction
	 * and used as a raw LayoutParams value, so it is in pixels.
	 */
	public static int height = 175;
	
	public ExpandAnimation(View view, int duration, int startHeight, int endHeight) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = (ViewGroup)view;
		m_endHeight = endHeight;
		m_startHeight = startHeight;
		view.setVisibility(View.VISIBLE);
	}
	
	public ExpandAnimation(View view, int duration) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = (ViewGroup)view;
		m_endHeight = height;
		m_startHeight = 0;
		view.setVisibility(View.VISIBLE);
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        ViewGroup.LayoutParams lp = (mAnimatedView.getLayoutParams());
           lp.height = m_startHeight + (int)((m_endHeight - m_startHeight)*interpolatedTime);
           mAnimatedView.requestLayout();
           mAnimatedView.getParent().requestLayout();
    }
	 @Override
     public boolean willChangeBounds() {
         return true;
     }
}
