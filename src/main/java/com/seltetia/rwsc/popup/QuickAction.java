package com.seltetia.rwsc.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltetia.rwsc.R;

/**
 * PopupWindow enhancement to provide a callout arrow
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private View mRootView;
	private TextView mTitleView;
	private ImageView mArrowUp;
	private ImageView mArrowLeft;
	private ImageView mArrowRight;
	private View m_internalView;
	private LayoutInflater mInflater;
	private ViewGroup mScroller;
	private OnDismissListener mDismissListener;
	private boolean mDidAction;
	private int mAnimStyle;
	public Integer popupWidth;
	public Integer popupHeight;
	private int rootWidth = 0;
	/**
	 * Values other than ARROW_LEFT (1) or ARROW_RIGHT (2) are treated as a top arrow everywhere.
	 */
	private int m_arrowDirection = ARROW_TOP;
	
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	public static final int ARROW_LEFT = 1;
	public static final int ARROW_RIGHT = 2;
	public static final int ARROW_TOP = 3;
	
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	
	/**
	 * Sets the direction of the arrow (left, right or top)
	 * @param direction arrow direction
	 */
	public void setArrowDirection(int direction) {
		// The arrow views come from setRootViewId, which the constructor calls. All three arrows
		// are hidden first, so exactly one ends up visible.
		m_arrowDirection = direction;
		mArrowUp.setVisibility(View.GONE);
		mArrowLeft.setVisibility(View.GONE);
		mArrowRight.setVisibility(View.GONE);
		if (m_arrowDirection == ARROW_LEFT) {
			mArrowLeft.setVisibility(View.VISIBLE);
		}
		else if (m_arrowDirection == ARROW_RIGHT) {
			mArrowRight.setVisibility(View.VISIBLE);
		}
		else { // Default to top arrow
			mArrowUp.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Constructor
	 * @param context
	 */
	public QuickAction(Context context) {
		super(context);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAnimStyle = ANIM_AUTO;
		setRootViewId(R.layout.popup_vertical);
	}
	
	/**
	 * Set root view. 
	 * Layout MUST provide R.id.popover_title, R.id.internalContainer, R.id.arrow_up,
	 * R.id.arrow_left and R.id.arrow_right to be used with this class!
	 * @param id		Layout resource id
	 */
	public void setRootViewId(int id) {
		// The layout root must be a ViewGroup. Calling this again replaces the whole content,
		// title and arrow references.
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mTitleView = (TextView) mRootView.findViewById(R.id.popover_title);
		mScroller = (ViewGroup) mRootView.findViewById(R.id.internalContainer);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowLeft = (ImageView) mRootView.findViewById(R.id.arrow_left);
		mArrowLeft.setVisibility(View.GONE);
		mArrowRight = (ImageView) mRootView.findViewById(R.id.arrow_right);
		mArrowRight.setVisibility(View.GONE);
		LayoutParams topParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mRootView.setLayoutParams(topParams);
		setContentView(mRootView);
	}

	/**
	 * Sets the contents of the QuickAction to the specified view
	 * @param view the Android view to insert into the popup
	 */
	public void setView(View view) {
		if (mRootView != null) {
			ViewGroup container = (ViewGroup) mRootView.findViewById(R.id.internalContainer);
			// The container holds one inserted view at a time, so the previous one is removed. A
			// view still attached to another parent cannot be added, so it is detached first. view
			// must not be null.
			if (m_internalView != null) container.removeView(m_internalView);
			m_internalView = view;
			if(m_internalView.getParent() != null)
				((ViewGroup)(m_internalView.getParent())).removeViewInLayout(m_internalView);
			container.addView(m_internalView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Set animation style
	 * 
	 * @param animStyle
	 */
	public  void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	} 

	/**
	 * Show quickaction popup. Popup is automatically positioned relative to the anchor view.
	 * 
	 */
	public void show(View anchor) {
		preShow();
		mDidAction = false;
		int [] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchor.getMeasuredWidth(), location[1]
						+ anchor.getMeasuredHeight());
		mRootView.requestLayout();
		int rootHeight = mRootView.getMeasuredHeight();
		// The width is measured only on the first show and reused afterwards, even if the content
		// changes.
		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		int xPos, yPos;
		// Horizontal
		if (anchorRect.left + rootWidth > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			if (xPos < 0) xPos = 0;
		} else {
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes above only when there is strictly more room above; a tie places it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;
		if (onTop) {
			// If it is too tall for the room above, it is pinned at y 15 and the inner container
			// is shrunk to the space above minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			// When placed below, the window takes all remaining height under the anchor.
			mWindow.setHeight(dyBottom);
		}
		
		int arrowPos;
		
		// If left, right
		if (m_arrowDirection == ARROW_LEFT) {
			// A window height other than MATCH_PARENT replaces the height computed above.
			if (userWindowHeight != WindowManager.LayoutParams.MATCH_PARENT) {
				mWindow.setHeight(userWindowHeight);
			}
			xPos = anchorRect.left + anchor.getWidth();
			// Splits the free vertical space in the ratio dyTop:dyBottom. E.g. screen 800, window
			// 400, dyTop 300, dyBottom 400: 400 / (1 + 1.333) = 171, so arrowPos = 129.
			float yCenter = (screenHeight - mWindow.getHeight()) / (1f + ((float) dyBottom / (float) dyTop));
			yPos = (int) yCenter;
			arrowPos = dyTop - yPos;
		}
		else if (m_arrowDirection == ARROW_RIGHT) {
			int margin = mRootView.getContext().getResources()
					.getDimensionPixelSize(R.dimen.popover_margin);
			// The popup's right edge meets the anchor's left edge, using the window's current
			// width.
			xPos = anchorRect.left - mWindow.getWidth();
			yPos = dyTop - margin;
			arrowPos = margin;
		}
		else { // Popover arrow on top
			// This is the anchor's centre x within the popup; showArrow subtracts half the arrow
			// width from it.
			arrowPos = anchorRect.left + anchorRect.width() / 2 - xPos;
		}

		// showArrow picks the arrow from m_arrowDirection. arrowPos is a top margin for the left
		// arrow and a centre x for the top arrow.
		showArrow(R.id.arrow_up, arrowPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos); 
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left screen
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private  void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int popUpLeft = R.style.Animations_PopUpMenu_Left;
		int popUpCenter = R.style.Animations_PopUpMenu_Center;
		int popUpRight = R.style.Animations_PopUpMenu_Right;
		int popDownRight = R.style.Animations_PopDownMenu_Right;
		// ANIM_AUTO splits the screen into quarters. On a 480 px screen, up to 120 uses left, 121
		// to 359 uses centre, and 360 or more uses right.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;
		
		// An unknown style leaves the window's animation unchanged.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT: 
			mWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Left : popUpLeft));			
			break;
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((!onTop ? popDownRight : popUpRight));		
			break;
		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Center : popUpCenter));
			break;
		case ANIM_REFLECT:
			mWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Reflect : R.style.Animations_PopUpMenu_Reflect));
			break;
		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Left : popUpLeft));	
			} else if(arrowPos > screenWidth / 4 && arrowPos < screenWidth / 4 * 3) {
				mWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Center : popUpCenter));
			} else {
				mWindow.setAnimationStyle((!onTop ? popDownRight : popUpRight));
			}			
			break;
		}
	}
	
	/**
	 * Set popover title
	 * @param text
	 */
	public void setTitle(String text) {
		mTitleView.setText(text);
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX arrow position (top margin for the left arrow, center x for the top arrow)
	 */
	private void showArrow(int whichArrow, int requestedX) {
	    if (m_arrowDirection == ARROW_LEFT) {
	        mArrowLeft.setVisibility(View.VISIBLE);
	        int a = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	        int b = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	        mArrowLeft.measure(a, b);
	        MarginLayoutParams param = (MarginLayoutParams)mArrowLeft.getLayoutParams();
	        // Shifts the left arrow down by its offset from the popup's top.
	        param.topMargin = requestedX;
	    }
	    else if (m_arrowDirection == ARROW_RIGHT) {
	        mArrowRight.setVisibility(View.VISIBLE);
	    }
	    else { // Default to top arrow
	        final View showArrow = mArrowUp;
	        showArrow.setVisibility(View.VISIBLE);
            int a = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            showArrow.measure(a, a);
	        final int arrowWidth = showArrow.getMeasuredWidth();
	        MarginLayoutParams param = (MarginLayoutParams)showArrow.getLayoutParams();
	        // Centres the arrow on requestedX. E.g. requestedX 240 with a 30 px arrow gives a left
	        // margin of 225.
	        param.leftMargin = requestedX - (arrowWidth / 2);
	    }
	}

	/**
	 * Listener for item click
	 *
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Set listener for window dismiss.
	 * 
	 * @param listener Listener
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		// Registers this object as the window's dismiss listener, so onDismiss below can forward
		// to the caller's listener.
		setOnDismissListener(this);
		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Forwards only when no action was recorded since show reset the flag.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
	
	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
