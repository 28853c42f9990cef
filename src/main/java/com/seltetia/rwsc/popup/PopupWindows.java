package com.seltetia.rwsc.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of QuickAction: owns the PopupWindow and the window size the caller asks for. An unset
 * width or height makes the window wrap its content; for the height, MATCH_PARENT marks "unset"
 * (QuickAction checks userWindowHeight against it).
 */
public class PopupWindows {
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	protected int userWindowHeight = WindowManager.LayoutParams.MATCH_PARENT;
	private int mWindowWidth = WindowManager.LayoutParams.WRAP_CONTENT;
	private View mContentView;

	public PopupWindows(Context context) {
		mWindow = new PopupWindow(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setContentView(View root) {
		mContentView = root;
		mWindow.setContentView(root);
	}

	public void setWindowWidth(int width) {
		mWindowWidth = width;
	}

	public void setWindowHeight(int height) {
		userWindowHeight = height;
	}

	/**
	 * Sets up the window before it is shown, and measures the content: QuickAction.show places
	 * the window from the content's measured size right after this call.
	 */
	protected void preShow() {
		// With a background set, a tap outside the window dismisses it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);

		int height = (userWindowHeight != WindowManager.LayoutParams.MATCH_PARENT) ? userWindowHeight : WindowManager.LayoutParams.WRAP_CONTENT;
		mWindow.setWidth(mWindowWidth);
		mWindow.setHeight(height);
		mWindow.setContentView(mContentView);

		mContentView.measure(measureSpec(mWindowWidth, mWindowManager.getDefaultDisplay().getWidth()),
				measureSpec(height, mWindowManager.getDefaultDisplay().getHeight()));
	}

	/**
	 * A given size is exact; WRAP_CONTENT may take up to the screen size.
	 */
	private static int measureSpec(int size, int screenSize) {
		return (size >= 0) ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(screenSize, MeasureSpec.AT_MOST);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}
}
