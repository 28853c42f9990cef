/*
 * Shows the user's active saved favourites side by side, either as a portrait list with one row of
 * bars per favourite or as a landscape graph with a colour legend. Both render paths read
 * favourites from SupportDB under a shared lock. They convert every salary to one currency and one
 * time range, taken from the first salary seen unless the user picked a currency in the popover.
 * appear, reload and updateLayout choose the path by whether the inflated container holds the
 * portrait list. onResume allows rotation and onPause forces portrait again.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.compare.CompareLandLegend;
import com.seltetia.rwsc.compare.CompareLegend;
import com.seltetia.rwsc.compare.CompareRow;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.currency.CurrencyListAdapter;
import com.seltetia.rwsc.database.Favourite;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.parser.Parser;
import com.seltetia.rwsc.popup.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Compare extends CommonFragment {

	/**
	 * Set only when the user taps a currency in the popover. While it is false, each render clears
	 * m_currency at its end, so the next render takes the currency from the data again.
	 */
	private boolean m_selectByUser = false;
		
	/**
	 * Shared by every instance. setLandscapeUI reseeds it on each render, so the random colours
	 * given to favourites past the fixed palette come out the same on every render.
	 */
	private static Random m_random = new Random();
	
	private Currency m_currency;
	private ImageView m_currencyBtn;
	private ListView m_lastListView;
	private QuickAction m_lastPopover;
	/**
	 * Fixed colours for the first eight active favourites in the landscape graph and legend, used
	 * in order.
	 */
	private int[] m_colors = {Color.parseColor("#ea12a1"), 
			Color.parseColor("#24b0c9"), 
			Color.parseColor("#7146BC"), 
			Color.parseColor("#d24f1e"),
			Color.parseColor("#47ce17"),
			Color.parseColor("#115b7a"),
			Color.parseColor("#d5d10e"),
			Color.parseColor("#ffffff")};
	
	private ViewGroup m_noFavTooltip;
	private LinearLayout m_mainContainer;
	private View m_tiltTooltip;
	/**
	 * The list the tilt tooltip footer was last attached to, so the footer is not added twice to
	 * the same list.
	 */
	private ListView m_lastAddedList = null;
	
	
	
	@Override
	public int navigationViewId() {
		return R.layout.compare_nav_view;
	}

	@Override
	public void appear() {
		
		View view = getView();
		if (view != null) {
			ListView list = (ListView) getView().findViewById(R.id.compare_portrait);
			if (list != null)
				setPortraitUI(view);
			else
				setLandscapeUI(view);
		}
	}
	
	@Override
	public void navigationViewAdded(View navigationView) {
		final TextView tv = (TextView) navigationView.findViewById(R.id.compare_nav_title);
		tv.setTypeface(RootController.fontBold);
		tv.setText(navigationTitle());
		
		m_currencyBtn = (ImageView) navigationView.findViewById(R.id.currency);
		m_currencyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopover();
			}
		});
	}
	
	/**
	 * Opens only when no popover is showing. Dismissing it restores the normal icon and clears
	 * m_lastPopover, which lets the next tap open a new one.
	 */
	public void showPopover() {
		
		m_currencyBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.currency_selected));
		if (m_lastPopover == null) {
			m_lastPopover = new QuickAction(getActivity());
			
			// The cached list is reused across popovers, and a View can have only one parent, so
			// it must be detached from the previous popover first.
			if (currenciesList().getParent() != null)
				((ViewGroup) currenciesList().getParent()).removeView(currenciesList());
				
			m_lastPopover.setView(currenciesList());
			m_lastPopover.setOnDismissListener(new QuickAction.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					m_currencyBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.currency_normal));
					m_lastPopover = null;
				}
			});
			m_lastPopover.show(m_currencyBtn);
		}
	}
	
	/**
	 * Built once and cached; the currencies are loaded from the database only on that first call.
	 */
	public ListView currenciesList() {
		if (m_lastListView == null) {
			m_lastListView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.currencies_list, null);
			m_lastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CurrencyListAdapter adapter = (CurrencyListAdapter) m_lastListView.getAdapter();
					adapter.selectedPosition = position;
					adapter.notifyDataSetChanged();
						
					m_currency = adapter.getItem(position);
					m_selectByUser = true;
					// Reloading and closing the popover run 100 ms later through a handler on the
					// current thread instead of inside the click callback.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							reload();
							hidePopover();	
						}
					}, 100);
					
					Map<String, String> event = new HashMap<String, String>();
					event.put("iso_code", m_currency.code);
					FlurryAgent.logEvent("CURRENCY_CHANGE", event);
				}
				
			});
			CurrencyListAdapter adapter;
			// Identical string literals are interned, so every synchronized ("lock") block in this
			// class locks the same monitor.
			synchronized ("lock") {
				SupportDB db = new SupportDB(getActivity());
				adapter = new CurrencyListAdapter(getActivity(), db.getCurrencies());
				db.close();
			}
			
			m_lastListView.setAdapter(adapter);
		}
		
		return m_lastListView;
	}
	
	public void hidePopover() {
		// Turning the screen dismisses the popover first.
		if (m_lastPopover != null)
			m_lastPopover.dismiss();
		m_lastPopover = null;
	}

	@Override
	public String navigationTitle() {
		return "Compare";
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.compare, container, false);
		m_noFavTooltip = (ViewGroup) mainView.findViewById(R.id.no_fav_tooltip);
		
		m_mainContainer = (LinearLayout) mainView.findViewById(R.id.compare_container);
		// The portrait layout is inflated first; the portrait list's presence picks the path, the
		// same test appear and updateLayout use.
		inflater.inflate(R.layout.compare_port, m_mainContainer);
		ListView list = (ListView) m_mainContainer.findViewById(R.id.compare_portrait);
		if (list != null) {
			setPortraitUI(mainView);
		}
		else {
			setLandscapeUI(mainView);
		}
		
		return mainView;
	}
	
	
	public void reload() {
		appear();
	}
	
	/**
	 * true means there is something to show. false hides the container with INVISIBLE, which keeps
	 * its space, and shows the no-favourites tooltip.
	 */
	public void checkTooltip(boolean show) {
		if (show) {
			m_mainContainer.setVisibility(View.VISIBLE);
			m_noFavTooltip.setVisibility(View.GONE);
		}
		else {
			m_mainContainer.setVisibility(View.INVISIBLE);
			m_noFavTooltip.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Lists each active favourite as a row of per-year bars, with the shared currency and range
	 * shown in the info text.
	 */
	public void setPortraitUI(View mainView) {
		
		ListView list = (ListView) mainView.findViewById(R.id.compare_portrait);
		
		Context ctx = getActivity();
		
		//pick active favourites
		ArrayList<Favourite> allFavourites = new ArrayList<Favourite>();
		ArrayList<Favourite> sortedFavourites = new ArrayList<Favourite>();
		synchronized ("lock") {
			SupportDB db = new SupportDB(ctx);
			allFavourites = db.getFavourites();
			db.close();
		}
		
		SalaryBaseObject salary;
		String range = null;
		// With no user choice, the first salary of the first active favourite fixes the currency,
		// falling back to the default, and also the range. For example, if that salary's original
		// currency is X and its time type is T, every salary of every favourite is set to X per T.
		for (Favourite fav : allFavourites) {
			if (!fav.isActive) 
				continue;
			
			
			for (SalaryBaseObject it : fav.getSalaries()) {
				salary = it;
				
				if (m_currency == null) {
					m_currency = salary.getOriginalCurrency();
					if (m_currency == null) 
						m_currency = Currency.getDefault();
				}
				
				if (range == null)
					range = salary.getOriginalTimeType();
				
				salary.setCurrency(m_currency);
				salary.setRangeType(range);
			}
			
			fav.setSalaries(fav.getSalaries());
			sortedFavourites.add(fav);
		}
		
		
		TextView info = (TextView) m_mainContainer.findViewById(R.id.info_textview);
		info.setTypeface(RootController.fontRoman);
		if (m_currency != null && range != null)
			info.setText(m_currency.code + " / " + range);
		else
			info.setText(" ");
		
		if (m_tiltTooltip == null)
			m_tiltTooltip = LayoutInflater.from(ctx).inflate(R.layout.tilt_tooltip, null);
		
		// A new list instance needs the footer. removeViewInLayout detaches it from the old list,
		// because a view cannot have two parents.
		if (m_lastAddedList != list) {
			ViewGroup parent = (ViewGroup) m_tiltTooltip.getParent();
			if (parent != null)
				parent.removeViewInLayout(m_tiltTooltip);
			
			list.addFooterView(m_tiltTooltip, null, false);
			m_lastAddedList = list;
		}
		
		Favourite[] arr = new Favourite[sortedFavourites.size()];
		SimpleAdapter adapter = new SimpleAdapter(ctx, sortedFavourites.toArray(arr));
		list.setAdapter(adapter);
		checkTooltip(sortedFavourites.size() != 0);
		
		// Without a user choice, clearing the currency makes the next render derive it again from
		// the first salary.
		if (!m_selectByUser)
			m_currency = null;
		
		FlurryAgent.logEvent("COMPARE_PORTRAIT");
	}
	
	/**
	 * Draws all active favourites on one graph spanning their combined year range and value range,
	 * with a legend entry per favourite.
	 */
	public void setLandscapeUI(View mainView) {
		
		CompareLandscape compare = (CompareLandscape) mainView.findViewById(R.id.landscape_graph);
		ViewGroup legend = (ViewGroup) mainView.findViewById(R.id.legend);
		legend.removeAllViewsInLayout();
		
		Context ctx = getActivity();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		
		
		ArrayList<Favourite> allFavourites = new ArrayList<Favourite>();
		synchronized ("lock") {
			SupportDB db = new SupportDB(ctx);
			allFavourites = db.getFavourites();
			db.close();
		}
		
		// -1 means not set yet. Across all salaries the years give the graph's span and getMax
		// values give its bounds; for example, maxima 30, 45 and 20 give min 20 and max 45.
		int startYear = -1;
		int endYear = -1;
		float min = -1;
		float max = -1;
		int i = 0;
		SalaryBaseObject salary;
		int currentColor;
		ArrayList<Integer> colorPalette = new ArrayList<Integer>();
		
		ArrayList<Favourite> validFavourites = new ArrayList<Favourite>();
		
		CompareLandLegend land_legend;
		String range = null;
		// Reseeding here means favourites ninth and later get the same random colours on every
		// render.
		m_random.setSeed(256);
		
		for (Favourite fav : allFavourites) {
			if (!fav.isActive)
				continue;
			
			for (SalaryBaseObject it : fav.getSalaries()) {
				salary = it;
				
				if (m_currency == null) {
					m_currency = salary.getOriginalCurrency();
					if (m_currency == null) 
						m_currency = Currency.getDefault();
				}
				
				if (range == null)
					range = salary.getOriginalTimeType();
				
				salary.setCurrency(m_currency);
				salary.setRangeType(range);
				
				int year = salary.year;
				if (startYear == -1)
					startYear = year;
				else
					startYear = Math.min(year, startYear);
				
				if (endYear == -1)
					endYear = year;
				else
					endYear = Math.max(year, endYear);
				
				float value = salary.getMax();
				if (min < 0)
					min = value;
				else
					min = Math.min(min, value);
				
				if (max < 0)
					max = value;
				else
					max = Math.max(max, value);
			}
			
			// predefined colours first, then seeded random ones
			if (i < m_colors.length)
				currentColor = m_colors[i];
			else
				currentColor = Color.argb(255, m_random.nextInt(256), m_random.nextInt(256), m_random.nextInt(256));
			
			colorPalette.add(currentColor);
			i++;
			
			land_legend = (CompareLandLegend) inflater.inflate(R.layout.compare_land_legend, null);
			land_legend.setColor(currentColor);
			land_legend.setText(buildFavString(fav));
			legend.addView(land_legend);
			
			validFavourites.add(fav);
		}
		
		TextView info = (TextView) m_mainContainer.findViewById(R.id.compare_left_info);
		info.setTypeface(RootController.fontRoman);
		
		if (m_currency != null && range != null) {
			info.setText(m_currency.code + " / " + range);
		}
		else {
			info.setText(" ");
		}
		
		
		compare.currency = m_currency;
		
		// One-element arrays act as out parameters: Parser writes the scaled bounds back into mm
		// and the grid line count into linesCount.
		float[] mm = new float[]{min, max};
		float[] fShift = new float[1];
		int[] linesCount = new int[1];
		Parser.scaleMinMaxValuesWithShiftAndLinesCount(mm, fShift, linesCount);
		
		// The graph matches colours to favourites by index, which relies on colorPalette and
		// validFavourites being filled in the same loop.
		compare.setData(startYear, endYear, mm[0], mm[1], validFavourites, colorPalette.toArray(new Integer[colorPalette.size()]),
				linesCount[0]);
		
		checkTooltip(validFavourites.size() != 0);
		if (!m_selectByUser)
			m_currency = null;
		
		FlurryAgent.logEvent("COMPARE_LANDSCAPE");
	}
	
	
	
	@Override
	public void onResume() {
		// Rotation is allowed only while this fragment is resumed; onPause locks the activity back
		// to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onPause();
	}

	/**
	 * Replaces the container's content with the layout for the new orientation, then rebuilds
	 * whichever UI the inflated layout supports. Any open popover is dismissed first because its
	 * anchor belongs to the old layout.
	 */
	public void updateLayout(int orientation) {
		View view = getView();
		if (m_lastPopover != null)
			m_lastPopover.dismiss();
		
		if (view != null) {
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.compare_container);
        	ll.removeAllViews();
            LayoutInflater li = getActivity().getLayoutInflater();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            	li.inflate(R.layout.compare_port, ll, true);
            }
            else
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            	li.inflate(R.layout.compare_land, ll, true);
            }
            
            ListView list = (ListView) ll.findViewById(R.id.compare_portrait); 
            if (list != null)
            	setPortraitUI(view);
            else
            	setLandscapeUI(view);
            
		}
		
	}

	/**
	 * Duplicate parts are dropped with a case-insensitive comparison. For example, role
	 * "Engineer", type "engineer", city "Paris" and country "France" give "Engineer, Paris,
	 * France".
	 */
	private static String buildFavString(Favourite fav) {
		StringBuilder sb = new StringBuilder(fav.roleName);
		sb.append(", ");
		if (!fav.roleName.equalsIgnoreCase(fav.roleType))
			sb.append(fav.roleType)
				.append(", ");
		sb.append(fav.city);
		if (!fav.city.equalsIgnoreCase(fav.country))
			sb.append(", ").append(fav.country);
		
		return sb.toString();
	}
	
	/**
	 * Rows are display-only: isEnabled returns false for every position.
	 */
	private static class SimpleAdapter extends ArrayAdapter<Favourite> {
		private SparseIntArray m_colors = new SparseIntArray();

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		public SimpleAdapter(Context context, Favourite[] arr) {
			super(context, 0, arr);
			// Bar colour index per year. Years not in the map get 0, the default from
			// SparseIntArray.get.
			m_colors.put(2018, 1);
			m_colors.put(2017, 3);
			m_colors.put(2016, 2);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
					      (Context.LAYOUT_INFLATER_SERVICE);
			
			View rowView = convertView;
			if (rowView == null)
				rowView = inflater.inflate(R.layout.compare_cell, null);
			
			TableLayout rows = (TableLayout) rowView.findViewById(R.id.cell_rows);
			// Recycled cells still hold the previous favourite's rows, so they are cleared first.
			rows.removeAllViewsInLayout();
			
			Favourite item = getItem(position);
			
			SalaryBaseObject[] salaries = item.getSalaries();
			CompareRow row;
			Currency cur = null;
			// Walks the salaries from last to first and inserts each row at index 0, so the final
			// order matches the array. For [a, b, c], the table goes [c], then [b, c], then [a, b,
			// c], with the legend appended below.
			for (int i = salaries.length - 1; i >= 0; --i) {
				SalaryBaseObject salary = salaries[i];
				row = (CompareRow) inflater.inflate(R.layout.compare_cell_row, null);
				row.setYear(salary.year);
				// The bar value is the maximum scaled against the favourite's own range. For
				// example, min 20, shift 5 and max 45 give (45 - 20) / 5 = 5.
				row.setValue((salary.getMax() - item.getMin()) / item.getShift());
				
				String label = "";
				// cur keeps the first non-null currency met, from the last salary backwards, and
				// is reused for the legend under the rows.
				if (cur == null)
					cur = salary.getCurrency();
				
							
				if (cur == null)
					label += SalaryBaseObject.parseValue(salary.getMax());
				else
					label += salary.getCurrency().symbol + SalaryBaseObject.parseValue(salary.getMax());
				
				row.setLabel(label);
				row.setColor(m_colors.get(salary.year));
				rows.addView(row, 0);
			}
			
			CompareLegend legend = (CompareLegend) inflater.inflate(R.layout.compare_legend_row, null);
			// The legend is built from the favourite's own min, max and resection count, so each
			// cell has its own scale.
			legend.setLegendForValues(item.getMin(), item.getMax(), item.getResectionCount(), cur);
			rows.addView(legend);
			
			TextView topText = (TextView) rowView.findViewById(R.id.compare_cell_top_text);
			topText.setTypeface(RootController.fontRoman);
			topText.setText(buildFavString(item));
			return rowView;
		}
		
	}
	

}
