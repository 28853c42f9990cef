/*
 * Animates a view's layout height from a start to an end value with accelerate-decelerate easing,
 * by rewriting its LayoutParams.height on each frame and requesting layout of the view and its
 * parent. The two-argument constructor starts from the current layout height and ends at 0; both
 * constructors make the view visible.
 */
package com.seltetia.rwsc;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DecreaseAnimation extends Animation {
	private View mAnimatedView;
	private int m_startHeight = 0;
	private int m_endHeight = 0;

	public DecreaseAnimation(View view, int duration, int startHeight, int endHeight) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = view;
		view.setVisibility(View.VISIBLE);
		m_startHeight = startHeight;
		m_endHeight   = endHeight;
	}
	
	public DecreaseAnimation(View view, int duration) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = view;
		view.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = (mAnimatedView.getLayoutParams());
		m_startHeight = lp.height;
		m_endHeight   = 0;
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        if (interpolatedTime <= 1f) {
        ViewGroup.LayoutParams lp = (mAnimatedView.getLayoutParams());
        // Linear in eased time: from 300 to 0, an eased time of 0.5 gives 300 + (-300 × 0.5) =
        // 150.
        lp.height = m_startHeight + (int)((float)(m_endHeight - m_startHeight) * interpolatedTime);
        mAnimatedView.getParent().requestLayout();
        mAnimatedView.requestLayout();
        }
    }

}
