package com.seltetia.rwsc.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetia.rwsc.DecreaseAnimation;

/**
 * The box above the PullToRefresh content whose height follows the pull. It holds the view given
 * to PullToRefresh.setContentView at its bottom edge, at that view's own height, so a growing box
 * reveals it from the bottom up. That height is the threshold: pulled at least that far, a
 * release starts the update. The listener hears when the threshold is crossed and when an update
 * starts and ends; it gets this header, in which the content's ids can be found.
 * close() shrinks the box back to 0 and gives the list its state back through
 * PullToRefresh.setState, the only way the list leaves UPDATING (or PULL after a short pull).
 */
public class PullToRefreshHeader extends FrameLayout {
	private static final int CLOSE_DURATION = 200;

	PullToRefresh.OnHeaderViewChangedListener mOnHeaderViewChangedListener;
	private PullToRefresh mList;
	private boolean mCanUpdate = false;
	private boolean mUpdating = false;

	public PullToRefreshHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The content view comes without layout params, so these apply: own height, bottom edge.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	}

	/**
	 * The children are measured at their full height whatever the header's height; what does not
	 * fit is clipped when drawn.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	/**
	 * Called by the list on its first layout; the header starts closed.
	 */
	void setList(Context context, PullToRefresh list) {
		mList = list;
		setHeaderHeight(0);
	}

	private int updateHeight() {
		return (getChildCount() > 0) ? getChildAt(0).getMeasuredHeight() : 0;
	}

	/**
	 * True when the last height set reached the threshold.
	 */
	boolean isUpdateNeeded() {
		return mCanUpdate;
	}

	void setHeaderHeight(int height) {
		if (height < 0) {
			height = 0;
		}

		// A pull that starts while the header is still closing takes over from the animation.
		clearAnimation();

		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);

		// The listener hears only crossings of the threshold.
		boolean canUpdate = (height > 0) && (height >= updateHeight());
		if (canUpdate != mCanUpdate) {
			mCanUpdate = canUpdate;
			if (mOnHeaderViewChangedListener != null) {
				mOnHeaderViewChangedListener.onViewChanged(this, canUpdate);
			}
		}
	}

	void moveToUpdateHeight() {
		setHeaderHeight(updateHeight());
	}

	/**
	 * Holds the header at the threshold and runs the update off the UI thread; the runnable posts
	 * its UI part back, which ends in close().
	 */
	void startUpdate(Runnable runnable) {
		moveToUpdateHeight();
		mUpdating = true;

		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdating(this);
		}

		new Thread(runnable).start();
	}

	/**
	 * Gives the list the state (0 = NORMAL), reports the end of a running update, and shrinks
	 * the header to 0.
	 */
	void close(int state) {
		mList.setState(state);

		// Shrinking to 0 leaves the threshold behind.
		if (mCanUpdate) {
			mCanUpdate = false;
			if (mOnHeaderViewChangedListener != null) {
				mOnHeaderViewChangedListener.onViewChanged(this, false);
			}
		}

		if (mUpdating) {
			mUpdating = false;
			if (mOnHeaderViewChangedListener != null) {
				mOnHeaderViewChangedListener.onViewUpdateFinish(this);
			}
		}

		startAnimation(new DecreaseAnimation(this, CLOSE_DURATION));
	}
}
