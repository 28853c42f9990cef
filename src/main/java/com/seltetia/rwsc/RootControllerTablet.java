/*
 * Tablet form of the side-menu root activity, locked to sensor landscape, which supplies a tablet
 * inner menu and a cached array of four fragments. Menu item numbers are mapped to fragment
 * indexes in innerMenuItemClicked. Item 2 does not switch fragments: it opens the book-request
 * form in a popover anchored to the tapped cell and puts the previous highlight back when the
 * popover is dismissed. A back press goes first to the find-us fragment when that fragment is the
 * last one shown. The menu and fragment cache are static, so they are shared by every instance of
 * this activity.
 */
package com.seltetia.rwsc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.RequestBook.RequestBookController;
import com.seltetia.rwsc.about.AboutUsTablet;
import com.seltetia.rwsc.findus.FindUsTablet;
import com.seltetia.rwsc.popup.QuickAction;
import com.seltetia.rwsc.salarycheckertablet.SalaryChecker;
import com.seltetia.rwsc.sidemenu.InnerMenu;
import com.seltetia.rwsc.sidemenu.InnerMenuTablet;
import com.seltetia.rwsc.sidemenu.SideMenu;
import com.seltetia.rwsc.sidemenu.SideMenuController;

public class RootControllerTablet extends SideMenuController implements InnerMenu.InnerMenuDelegate
{
	/**
	 * Static, so the screen event in onStart is logged only on the first start while the class
	 * stays loaded, not on each activity start.
	 */
	private static boolean m_firstStart = true;
	private RequestBookController m_requestVC;
	private QuickAction m_popover;
	private static InnerMenuTablet m_innerMenu = null;
	/**
	 * Built only while null, in controllers(). Slot FindUsIndex (3) must hold the FindUsTablet,
	 * because onBackPressed casts it.
	 */
	private static CommonFragment[] m_fragmentsCache = null;
	private int FindUsIndex = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown on tablets.
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// A reference comparison with the cached fragment, so it depends on controllers() having
		// filled m_fragmentsCache.
		if (getLastFragment() == m_fragmentsCache[FindUsIndex])
		{
			// A true result means the find-us fragment handled the back press itself, so the
			// activity does not go back.
			if (((FindUsTablet)m_fragmentsCache[FindUsIndex]).onBackPressed())
			{
				return;
			}
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void innerMenuItemClicked(InnerMenu menu, View cellView, int item)
	{
		// Items 1–4 map to indexes 0–3 and item 5 maps to 5. Any other item keeps -1, which is
		// passed on to showController. For example, item 2 gives index 1, which takes the popover
		// branch.
		int index = -1;
		switch (item)
		{
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			case 4:
				index = 3;
				break;
			case 5:
				index = 5;
				break;
				
			default:
				break;
		}
		
		if (index == 1)
		{
			// Saved here so the dismiss listener can restore the highlight after the popover
			// temporarily selects the request entry.
			final int oldSelected = m_innerMenu.getSelected();
			m_innerMenu.setSelected(index);
			m_popover = new QuickAction(this);
			// Created once and reused, so the form keeps its view between popovers.
			if (m_requestVC == null)
			{
				m_requestVC = new RequestBookController(this);
			}
			m_requestVC.tabletController = this; 
			FlurryAgent.logEvent("BOOK_REQUEST_FORM");
			m_popover.setView(m_requestVC.getView());
			m_popover.setWindowWidth(getResources().getDimensionPixelSize(R.dimen.request_book_popover_width));
			m_popover.setWindowHeight(getResources().getDimensionPixelSize(R.dimen.request_book_popover_height));
			m_popover.setArrowDirection(QuickAction.ARROW_LEFT);
			m_popover.setTitle(getResources().getString(R.string.request_free_book));
			
			m_popover.setOnDismissListener(new QuickAction.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					// The popover reference is dropped when it closes, and a new one is built on
					// the next tap.
					m_popover = null;
					m_innerMenu.setSelected(oldSelected);
				}
			});
			
			m_popover.show(cellView);
		}
		else
		{
			showController(index);
		}
	}
	
	/**
	 * Closes the form popover and the side menu, but only while the side menu is shown.
	 */
	public void requestFormComplete()
	{
		SideMenu menu = sideMenu();
		if (menu.isShown())
		{
			m_popover.dismiss();
			menu.toggleMenu(null);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (m_firstStart)
		{
			m_firstStart = false;
			FlurryAgent.logEvent("SALARY_CHECKER_SCREEN");
		}
	}
	
	protected InnerMenu innerMenu()
	{
		// Each call inflates a new menu and replaces the static reference, starting with entry 0
		// selected.
		m_innerMenu = (InnerMenuTablet)getLayoutInflater().inflate(R.layout.menu_tablet, null);
		m_innerMenu.init(this);
		m_innerMenu.setSelected(0);
		return m_innerMenu;
	}

	protected CommonFragment[] controllers()
	{
		if (m_fragmentsCache == null)
		{
			FindUsIndex = 3;
			m_fragmentsCache = new CommonFragment[]
			{
					new SalaryChecker(),
					new RequestFreeBook(),
					new AboutUsTablet(),
					new FindUsTablet(),
			};
		}
		return m_fragmentsCache;
	}
}
