/*
 * A tablet side menu: the base menu without favourites, plus the bottom logo handed to the menu
 * list, which must therefore be a BounceList.
 */
package com.seltetia.rwsc.sidemenu;

import android.content.Context;
import android.util.AttributeSet;

import com.seltetia.rwsc.R;

public class InnerMenuTablet extends InnerMenu {
	public InnerMenuTablet(Context context) {
		super(context);
	}

	public InnerMenuTablet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerMenuTablet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(InnerMenuDelegate delegate) {

		super.init(delegate);
		
		((BounceList)m_listView).bottomLogo = findViewById(R.id.bottom_logo);
	}
}
