package com.seltetia.rwsc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The bar at the top of root_layout. Its children come from the XML (title, right logo, the
 * navigationSupportView that screens fill, and the menu button nav_menu_button). A tap on the
 * menu button is passed to callback.
 */
public class NavigationBar extends RelativeLayout {

	public interface NavigationBarSideMenuInterface {
		public void onSideMenuClicked();
	}

	/**
	 * Set by the activity after setContentView; taps before that do nothing.
	 */
	public NavigationBarSideMenuInterface callback;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		findViewById(R.id.nav_menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onSideMenuClicked();
				}
			}
		});
	}
}
