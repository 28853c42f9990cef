/*
 * Extends ListView with a rubber-band pull past the end of the list: once the last row is fully
 * visible, an upward drag moves the whole list and the bottomLogo view up, and release springs
 * both back. dispatchTouchEvent runs a small state machine, going NORMAL to READY through
 * isLastViewBottom, READY to PULL once the drag passes twice the touch slop, and back to NORMAL on
 * release. While pulling it consumes moves so the list does not scroll. bottomLogo must be
 * assigned before the first pull, because the pull and release code use it directly.
 */
package com.seltetia.rwsc.sidemenu;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.seltetia.rwsc.pulltorefresh.PullToRefreshHeader;

public class BounceList extends ListView 
{
	/**
	 * Static and recomputed in every constructor, so all instances share the 100 dp value
	 * converted with the latest display metrics; the logo is always translated this much further
	 * than the list.
	 */
	private static float bottomOffset = 0.0f;
	
    private int mActivePointerId;
	private static final int INVALID_POINTER_ID = -1;
	private float mLastY;
	
	private static final int LOGO_OFFSET_DP = 100;
	
	public View bottomLogo;
	
	private float headerHeight = 0.0f;
	
	//touch logic stuff
	private int mTouchSlop;
	
	private float mFirstY;
	
	//headerview handle
	protected PullToRefreshHeader mListHeaderView;
	
	
	//state
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_PULL = 2;
	private static final int STATE_UPDATING = 3;
	private int mState;
	

	public BounceList(Context context) 
	{
		super(context);
		initBounceListView();
	}
	
	public BounceList(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initBounceListView();
	}
	
	public BounceList(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initBounceListView();
	}
	

	private void initBounceListView() {

		bottomOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LOGO_OFFSET_DP, getResources().getDisplayMetrics());
		
		//get touch slop from system
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mTouchSlop = vc.getScaledTouchSlop();
		// Doubling the slop means a pull needs a longer drag than the list's own scroll threshold.
		mTouchSlop = mTouchSlop * 2;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
	    final int action = ev.getAction();
	    int pointerId;
	    
	    // In the updating state or while disabled, events go straight to the list and the pull
	    // state is left alone.
	    if (mState == STATE_UPDATING || !isEnabled())
	    {
	    	return super.dispatchTouchEvent(ev);
	    }
	    
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: 
		{
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			mFirstY = ev.getY();
			mLastY = ev.getY();
		}
		break;
	    //primary pointer moves
	    case MotionEvent.ACTION_MOVE:
		{
			if (mActivePointerId != INVALID_POINTER_ID) { //set before: primary pointer down
				if (mState == STATE_NORMAL)
					isLastViewBottom();
				if (mState == STATE_READY) {
					pointerId = mActivePointerId;
					int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
					// A pointer that has left the event keeps the last Y.
					final float y = pointerIndex >= 0 ? MotionEventCompat.getY(ev, pointerIndex) : mLastY;
					
					final int totalMoveY = (int) (y - mLastY);
					mLastY = y;
	        		// A downward move, or a drag still within the slop of where the finger went
	        		// down, returns to NORMAL so the list scrolls as usual.
	        		if (totalMoveY > 0 || Math.abs(mFirstY - mLastY) < mTouchSlop) { //move down, cancel pull 
	        			mState = STATE_NORMAL;
	        		}
	        		else {
						mState = STATE_PULL; 
						// The list gets a cancel so it drops its own scroll or press. The same
						// event then reaches the PULL branch with y equal to mLastY, so it is
						// consumed without moving anything.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
					}
				}
				if (mState == STATE_PULL) {
					pointerId = mActivePointerId;
					int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
					
					float y = mLastY;
					
					if (pointerIndex < MotionEventCompat.getPointerCount(ev) && pointerIndex >= 0)
						y = MotionEventCompat.getY(ev, pointerIndex);
					
					final int totalMoveY = (int) (y - mLastY);
					mLastY = y;
					
					// The movement is damped to five ninths of the finger travel: a move of -18 px
					// lowers headerHeight by 10 px.
					float dy = totalMoveY * 5 / 9.0f;

					float oldH = headerHeight;
					
					// The offset changes only while it is above -1.5 times bottomOffset, for
					// example -300 px when bottomOffset is 200 px. The step that crosses the limit
					// may overshoot, and after that the offset stays put until release.
					if (headerHeight > bottomOffset * -1.5) {
						headerHeight = headerHeight + dy;
					}
					
					// Dragging back down past rest clamps to 0; zeroing oldH as well makes the
					// comparison below equal, so no animation runs.
					if (headerHeight >= 0) {
						headerHeight = 0;
						oldH = 0;
					}
					
					if ((int)oldH == (int)headerHeight)
					{
						return true;
					}
					
					// A zero-length translation with fill-after moves the drawing, not the layout,
					// to the new offset; the logo gets the same move shifted by bottomOffset.
					TranslateAnimation animation = new TranslateAnimation( 0 ,  0 ,  oldH ,  headerHeight);
			        animation.setDuration(0);//设置动画持续时间
			        animation.setFillAfter( true );
			        this.startAnimation(animation);
			        
			        animation = new TranslateAnimation( 0 ,  0 ,  oldH + bottomOffset ,  headerHeight + bottomOffset);
			        animation.setDuration(0);//设置动画持续时间
			        animation.setFillAfter( true );
			        bottomLogo.setVisibility(View.VISIBLE);
			        bottomLogo.startAnimation(animation);
			        
					return true;
				}
			}
		}
		break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: 
		{
			mActivePointerId = INVALID_POINTER_ID;
			
			// Release animates the list and the logo back to rest over 300 ms, and the logo is
			// hidden when its animation ends. The state resets at once, so a new touch starts from
			// NORMAL.
			if (mState == STATE_PULL) {
				TranslateAnimation animation = new TranslateAnimation( 0 ,  0 ,  headerHeight ,  0);
		        animation.setDuration(300);//设置动画持续时间
		        animation.setFillAfter( true );
		        this.startAnimation(animation);
		        
		        animation = new TranslateAnimation( 0 ,  0 ,  headerHeight + bottomOffset ,  bottomOffset);
		        animation.setDuration(300);//设置动画持续时间
		        animation.setFillAfter( true );

		        animation.setAnimationListener(new Animation.AnimationListener(){

					  public void onAnimationEnd(Animation animation) {
						  bottomLogo.setVisibility(View.GONE);
					  }

					  public void onAnimationRepeat(Animation animation) {}

					  public void onAnimationStart(Animation animation) {}
				});
		       
		        
		        bottomLogo.startAnimation(animation);
		        
		        headerHeight = 0;
				mState = STATE_NORMAL;
			}
		} 
		// falls through: a single remaining pointer becomes the active one
		//non-primary pointers go down, with multi fingers
	    case MotionEvent.ACTION_POINTER_DOWN:
	    {
	        if (ev.getPointerCount() == 1)
	        {
	        	final int pointerIndex = MotionEventCompat.getActionIndex(ev);
	        	final float y = MotionEventCompat.getY(ev, pointerIndex);
	        	mLastY = y;
		        mActivePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
	        }
	        
	        break;
	    }

		case MotionEvent.ACTION_POINTER_UP: 
		{
			break;
		}
	    } 
	    return super.dispatchTouchEvent(ev);
	}

	/**
	 * Moves to READY only when the last adapter item is on screen and the bottom of the last child
	 * fits within the measured height; an empty list returns true without changing state.
	 */
	private boolean isLastViewBottom() {
		
		boolean result = true;
	    int count = getChildCount();
	    if (count != 0) {
	    	int cnt = getChildCount();
	    	int last = getLastVisiblePosition();
	        View fv = getChildAt(cnt - 1);
	        
	        boolean botom = (last == this.getAdapter().getCount() - 1);
	        
	        result = fv.getBottom() <= getMeasuredHeight();
	        if (result && botom) {
	        	mState = STATE_READY;
	        }
	    } 

	    return result;
	}
}
