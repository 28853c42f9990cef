package com.seltetia.rwsc;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a BarView's bars from zero to full height; the view must be a BarView or the cast fails.
 * The mirror of DecreaseBarAnimation.
 */
public class IncreaseBarAnimation extends Animation {
	private View mAnimatedView;
	
	public IncreaseBarAnimation(View view, int duration) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = view;
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        // Every step is written, so the bars end at exactly full height (1 at the last step).
        if (interpolatedTime <= 1f) {
        ((BarView)mAnimatedView).allBarHeight = interpolatedTime;
        mAnimatedView.invalidate();
        }
    }

}
