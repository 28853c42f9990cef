/*
 * Drives a BarView's allBarHeight from just under 1 down to 0 as the animation runs, redrawing it
 * on each frame; the view passed in must be a BarView.
 */
package com.seltetia.rwsc;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DecreaseBarAnimation extends Animation {
	private View mAnimatedView;
	
	public DecreaseBarAnimation(View view, int duration) {
		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		mAnimatedView = view;
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        // Frames at eased time 0.10 or below are skipped, so the first value written is just under
        // 0.9 and the last is 0.
        if (interpolatedTime <= 1f && interpolatedTime > 0.10) {
        ((BarView)mAnimatedView).allBarHeight = 1f - interpolatedTime;
        mAnimatedView.invalidate();
        }
    }

}
