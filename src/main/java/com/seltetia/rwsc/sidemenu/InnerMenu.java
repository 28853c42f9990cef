/*
 * A side menu panel that fills the ListView with id menuList from a SeparatedListAdapter, holding
 * one Menu section built from R.menu.slide, and reports taps to its InnerMenuDelegate. init must
 * be called after the layout is inflated, because it looks up the list by id. Subclasses extend
 * init and may supply a footer through footer().
 */
package com.seltetia.rwsc.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.seltetia.rwsc.MenuRowAdapter;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.SeparatedListAdapter;

public class InnerMenu extends RelativeLayout {
	/**
	 * These identifiers are reported to the delegate. Compare comes from the phone's compare
	 * button, while taps on list rows pass the raw list position instead.
	 */
	public final static int SalaryChecker = 1; 
	public final static int RequestFreeBook = 2; 
	public final static int AboutUs = 3;
	public final static int FindUs = 4;
	public final static int FollowUs = 5;
	public final static int Compare = 6;
	

	
	private MenuRowAdapter m_menuAdapter;
	protected SeparatedListAdapter m_sectionAdapter;
	protected ListView m_listView;
	
	public InnerMenuDelegate delegate;
	
	public void setSelected(int index) {
		// index is a controller index; the phone's Compare (4) has no row, row 4 is Follow Us
		m_menuAdapter.selectedIndex = (index == 4) ? MenuRowAdapter.NOT_SELECTED : index;
		m_sectionAdapter.notifyDataSetChanged();
	}
	
	public int getSelected() {
		return m_menuAdapter.selectedIndex;
	}

	public InnerMenu(Context context) {
		super(context);
	}

	public InnerMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(InnerMenuDelegate delegate) {
		this.delegate = delegate;
		
		m_sectionAdapter = new SeparatedListAdapter(getContext(), new SeparatedListAdapter.HeaderRowAdapter(getContext(), R.layout.list_header));

		m_menuAdapter = new MenuRowAdapter(getContext(), R.menu.slide);

		m_sectionAdapter.addSection("Menu", m_menuAdapter);

		m_listView = (ListView) findViewById(R.id.menuList);
		View footer = footer();
		
		if (footer != null)
			m_listView.addFooterView(footer, null, false);

		m_listView.setAdapter(m_sectionAdapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows the section adapter reports as view type 1 reach the delegate; other
				// rows, and taps made while no delegate is set, are ignored.
				if (m_sectionAdapter.getItemViewType(position) == 1
						&& InnerMenu.this.delegate != null)
					InnerMenu.this.delegate.innerMenuItemClicked(InnerMenu.this, view,
							position);
			}
		});
	}
	
	/**
	 * The base menu adds no footer; a non-null return is added before the adapter is set and
	 * cannot be selected.
	 */
	protected View footer() {
		return null;
	}

	public interface InnerMenuDelegate {
		public void innerMenuItemClicked(InnerMenu inner, View view, int position);
	}

}
