package com.seltetia.rwsc.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.seltetia.rwsc.R;

/**
 * A ScrollView whose content sits inside a PullToRefreshHeader found by id in its layout. Pulling
 * down while scrolled to the top grows the header, and releasing may start an update.
 */
public class PullToRefresh extends ScrollView {
	/**
	 * States go NORMAL to READY (scrolled to top) to PULL (dragging down past slop) to UPDATING.
	 * Nothing here leaves UPDATING; only setState does.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_PULL = 2;
	private static final int STATE_UPDATING = 3;

	protected PullToRefreshHeader mListHeaderView;
	private int mState;
	private float mFirstY;
	private int mTouchSlop;
	private OnUpdateTask mOnUpdateTask;
	private float mLastY;
	private View m_contentView;
	private static final int INVALID_POINTER_ID = -1;
	private int mActivePointerId;
	public LayoutListener layoutListener;
	private ScrollViewListener m_scrollListener;
	private OnHeaderViewChangedListener m_listener = null;
	
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		m_scrollListener = scrollViewListener;
	}
	
	/**
	 * Called when the scroll position changes. Notifies the scroll listener.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (m_scrollListener != null) {
			m_scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * Listener for layout changes.
	 */
	public interface LayoutListener {
		public abstract void onLayout();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 */
	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 * @param defStyle
	 *            Style
	 */
	public PullToRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Set the view, using resource id.<br/>
	 * 
	 * 
	 * @param id
	 *            Resource id
	 */
	public void setContentView(int id) {
		// The header supplies layout params but the view is not attached here. Before the first
		// layout the header is null.
		final View view = LayoutInflater.from(getContext()).inflate(id,
				mListHeaderView, false);

		setContentView(view);
	}

	/**
	 * Before the first layout the header is null, so the view is only stored; onLayout attaches it
	 * then.
	 */
	private void setInternalView(View view) {
		if (mListHeaderView != null) {
			mListHeaderView.removeAllViewsInLayout();

			if (m_contentView != null) {
				mListHeaderView.addView(m_contentView);
			}
		}
	}

	/**
	 * Set the view.<br/>
	 * 
	 * 
	 * @param view
	 *            View
	 */
	public void setContentView(View view) {
		m_contentView = view;

		setInternalView(m_contentView);
	}

	/**
	 * Get the header.
	 * 
	 * @return PullToRefreshHeader
	 */
	public PullToRefreshHeader getListHeaderView() {
		return mListHeaderView;
	}

	/**
	 * Set task when pull to refresh event is triggered.
	 * 
	 * @param task
	 *            OnUpdateTask
	 */
	public void setOnUpdateTask(OnUpdateTask task) {
		mOnUpdateTask = task;
	}

	/**
	 * Start update event immediately.
	 */
	public void startUpdateImmediate() {
		// Ignored while an update is running.
		if (mState != STATE_UPDATING) {
			smoothScrollTo(0, 0);
			// Before the first layout there is no header to move yet.
			if (mListHeaderView != null)
				mListHeaderView.moveToUpdateHeight();
			update();
		}
	}

	/**
	 * Set listener for header view.
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnHeaderViewChangedListener(
			OnHeaderViewChangedListener listener) {
		// The listener is also kept so onLayout can hand it to a header found later.
		if (mListHeaderView != null) {
			mListHeaderView.mOnHeaderViewChangedListener = listener;
		}
		m_listener = listener;
	}

	/**
	 * Called from Layout when this view should assign a size and position to
	 * each of its children. On first layout, looks up the header view and
	 * attaches the content view to it.
	 */
	@Override
	@SuppressLint("WrongCall")
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The header is looked up once. The layout must contain pulltorefresh_header_view as a
		// PullToRefreshHeader.
		if (mListHeaderView == null) {
			final Context context = getContext();

			mListHeaderView = (PullToRefreshHeader) findViewById(R.id.pulltorefresh_header_view);
			mListHeaderView.mOnHeaderViewChangedListener = m_listener;
			if (m_contentView != null) {
				mListHeaderView.addView(m_contentView);
			}
			mListHeaderView.setList(context, this);
		}
		if (layoutListener != null) {
			layoutListener.onLayout();
		}
	}

	private void initialize() {
		final Context context = getContext();

		mState = STATE_NORMAL;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		// Doubled so small downward drifts do not start a pull.
		mTouchSlop *= 2;
	}

	private void update() {
		// If the header is not pulled far enough, it just closes and the state is left as it was.
		if (mListHeaderView.isUpdateNeeded()) {
			if (mOnUpdateTask != null) {
				mOnUpdateTask.onUpdateStart();
			}
			mListHeaderView.startUpdate(new Runnable() {
				@Override
				public void run() {
					if (mOnUpdateTask != null) {
						mOnUpdateTask.updateBackground();
					}

					// The UI-side work is posted back to this view's thread after the background
					// work.
					post(new Runnable() {
						@Override
						public void run() {
							mListHeaderView.close(STATE_NORMAL);
							if (mOnUpdateTask != null) {
								mOnUpdateTask.updateUI();
							}
						}
					});
				}
			});
			mState = STATE_UPDATING;
		} else {
			mListHeaderView.close(STATE_NORMAL);
		}
	}

	/**
	 * Intercepts touch events only while the view is enabled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Tracks the pull gesture and resizes the header while pulling.
	 * 
	 * @return True if the event was handled, false otherwise
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y;
		int activePointerIndex;

		// During an update, or while disabled, events go straight to the ScrollView.
		if ((mState == STATE_UPDATING) || (!isEnabled())) {
			return super.dispatchTouchEvent(ev);
		}

		// Masking drops the pointer index bits so the POINTER_DOWN and POINTER_UP cases can match.
		final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			mFirstY = ev.getY();
			mLastY = ev.getY();
			// Called for its side effect of setting READY when scrolled to the top.
			isFirstViewTop();
			break;

		case MotionEvent.ACTION_MOVE:
			if (mActivePointerId == INVALID_POINTER_ID) {
				break;
			}

			if (mState == STATE_NORMAL) {
				isFirstViewTop();
			}

			if (mState == STATE_READY) {
				activePointerIndex = MotionEventCompat.findPointerIndex(ev,
						mActivePointerId);
				y = MotionEventCompat.getY(ev, activePointerIndex);
				int dy = (int) (y - mLastY);
				mLastY = y;

				// A pull starts only on downward movement with total travel since ACTION_DOWN of
				// at least the slop. Otherwise the state drops back to NORMAL. The cancel stops
				// the ScrollView's own handling of the gesture.
				if ((dy > 0)
						&& !(Math.abs(mFirstY - mLastY) < mTouchSlop)) {
					mState = STATE_PULL;
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
				} else {
					mState = STATE_NORMAL;
				}
			}

			if (mState == STATE_PULL) {

				activePointerIndex = MotionEventCompat.findPointerIndex(ev,
						mActivePointerId);
				y = MotionEventCompat.getY(ev, activePointerIndex);
				int dy = (int) (y - mLastY);
				mLastY = y;
				int height = mListHeaderView.getHeight();
				// The header grows by 5/9 of finger travel: dy 18 adds 10 px, dy 1 adds 0 after
				// truncation, and upward moves shrink it.
				height = dy * 5 / 9 + height;
				setHeaderHeight(height);
				// Not passed to super, so the content does not scroll while pulling.
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			if (mState == STATE_PULL) {
				update();
			}
			break;
		// The new pointer becomes active, and mLastY is reset so the next delta does not jump.
		case MotionEvent.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);
			final float pullY = MotionEventCompat.getY(ev, index);
			mLastY = pullY;
			mActivePointerId = MotionEventCompat.getPointerId(ev, index);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

		if (pointerId == mActivePointerId) {
			// When the active pointer lifts, tracking switches to the other of the first two
			// pointers.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastY = MotionEventCompat.getY(ev, newPointerIndex);
			mActivePointerId = MotionEventCompat.getPointerId(ev,
					newPointerIndex);
		}
	}

	void setState(int state) {
		mState = state;
	}

	private void setHeaderHeight(int height) {
		mListHeaderView.setHeaderHeight(height);
	}

	private boolean isFirstViewTop() {
		boolean isFirstViewTop;
		final int count;

		count = getChildCount();
		// With no children it reports true but leaves the state unchanged.
		if (count == 0) {
			isFirstViewTop = true;
		} else {
			isFirstViewTop = (getScrollY() == 0);

			if (isFirstViewTop) {
				mState = STATE_READY;
			}
		}

		return isFirstViewTop;
	}

	/**
	 * Listener for update task.
	 * 
	 */
	public interface OnUpdateTask {
		/**
		 * Called when update task is starting.
		 */
		public abstract void onUpdateStart();

		/**
		 * Called for update operation in background thread.
		 */
		public abstract void updateBackground();

		/**
		 * Called for other updates in UI thread.
		 */
		public abstract void updateUI();
	}

	/**
	 * Listener for header view change.
	 * 
	 */
	public interface OnHeaderViewChangedListener {
		/**
		 * Called when the header pulled to or from update requirement.
		 * 
		 * @param listHeaderView
		 *            PullToRefreshHeaderView of the list.
		 * @param isUp
		 *            Flag to determine whether the list is currently above the
		 *            update requirement
		 */
		public abstract void onViewChanged(View listHeaderView, boolean isUp);

		/**
		 * Called when the list is updating.
		 * 
		 * @param listHeaderView
		 *            PullToRefreshHeaderView of the list.
		 */
		public abstract void onViewUpdating(View listHeaderView);

		/**
		 * Called at end of update process.
		 * 
		 * @param listHeaderView
		 *            PullToRefreshHeaderView of the list.
		 */
		public abstract void onViewUpdateFinish(View listHeaderView);
	}
	/** Interface definition for ScrollView listener. */
	public interface ScrollViewListener {

		/**
		 * Called when the ScrollView's scroll position changes.
		 *
		 * @param scrollView The ScrollView whose scroll position changed.
		 * @param x Current horizontal scroll origin.
		 * @param y Current vertical scroll origin.
		 * @param oldx Previous horizontal scroll origin.
		 * @param oldy Previous vertical scroll origin.
		 */
		void onScrollChanged(PullToRefresh scrollView, int x,
				int y, int oldx, int oldy);
	}
}
