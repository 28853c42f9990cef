/*
 * Runs the tablet salary checker screen: a left list narrows six categories, from country down to
 * job type, and the matching roles then appear as preview views in a horizontal strip. A role
 * reaches one of four coloured drop containers by drag or tap, which stores it as a favourite in
 * SupportDB and redraws the comparison graph through reloadGraphUI. Tapping a placed role
 * highlights its favourite in the graph and shows its details, and its delete button removes the
 * favourite and returns the view to the strip. The category values, the last selection snapshot
 * and the first-start flag are static, so they outlive a single fragment instance. Three broadcast
 * receivers, registered in onAttach and removed in onDestroy, react to location fixes, salary data
 * reloads and exchange rate updates.
 */
package com.seltetia.rwsc.salarycheckertablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.CommonFragment;
import com.seltetia.rwsc.CompareLandscape;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.RootControllerTablet;
import com.seltetia.rwsc.SalaryChecker.BaseObject;
import com.seltetia.rwsc.SalaryChecker.Category;
import com.seltetia.rwsc.SalaryChecker.RoleBaseObject;
import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.SalaryChecker.SalaryCheckerView;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.currency.CurrencyListAdapter;
import com.seltetia.rwsc.currency.ExchangeRate;
import com.seltetia.rwsc.database.Favourite;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;
import com.seltetia.rwsc.parser.Parser;
import com.seltetia.rwsc.popup.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own delegate for the category list and the role views, and as the long click, click
 * and drag listener for the views it creates.
 */
@SuppressLint("NewApi") public class SalaryChecker
	extends CommonFragment
	implements
		SalaryCheckerView.SalaryCheckerViewDelegate,
		View.OnLongClickListener, 
		View.OnDragListener,
		View.OnClickListener,
		RoleView.RoleViewDelegate
{
	/**
	 * Indexes into m_categories and lastSelected, and the positions the left list passes to
	 * objectsForPosition; each category's options depend on the value chosen at the previous
	 * index.
	 */
	private static final int kCountryPosition = 0, 
			 				 kCityPosition = 1,
			 				 kSpecialismPosition = 2,
			 				 kExpertisePosition = 3,
			 				 kSectorPosition = 4,
			 				 kJobTypePosition = 5;
	/**
	 * Analytics parameters of the last complete selection; addToFav reuses them, briefly adding
	 * the role name.
	 */
	public static Map<String, String> m_lastEvent;
	/**
	 * Static, so the delayed auto-expand and the location prefill in fillCategories happen at most
	 * once per process until expandCellIfNeeded clears it.
	 */
	private static boolean firstStart = true;
	/**
	 * Static reference to the left list, so salariesBR and onResume reach the list built by the
	 * most recent onCreateView.
	 */
	private static SalaryCheckerView m_leftList = null;
	/**
	 * Set once the user picks a currency; while false, reloadGraphUI forgets the derived currency
	 * after each redraw.
	 */
	private boolean m_selectedByUser = false;
	private DropContainer drop_container_1, drop_container_2,
						  drop_container_3, drop_container_4;
	private QuickAction m_lastPopover = null;
	/**
	 * Favourite whose graph line is highlighted; reloadGraphUI reapplies the flag because it
	 * reloads favourites from the database each time.
	 */
	private Favourite m_lastHighlightFav = null;
	private static final Category[] m_categories = { 
						new Category(R.drawable.country_icon, "Country"), 
						new Category(R.drawable.city_icon, "City"), 
						new Category(R.drawable.discipline_icon, "Specialism"), 
						new Category(R.drawable.expertise_icon, "Expertise"), 
						new Category(R.drawable.sector_icon, "Sector"), 
						new Category(R.drawable.job_type_icon, "Job type") };
	
	/**
	 * Snapshot of the category values at the last complete selection; addToFav builds each
	 * favourite from it, not from the live categories.
	 */
	private static BaseObject lastSelected[] = new BaseObject[6];
	private ImageView m_currencyBtn = null; 
	private ListView m_lastListView = null; 
	private TextView m_topRoleName = null, m_topRoleDesc = null;
	/**
	 * Incremented after each complete selection and each list clear; it stays 0 until the first
	 * complete selection, which salariesBR and listRefresh test before clearing the strip.
	 */
	private int m_lastSelectedParams = 0;
	private Currency m_currency = null;
	private CompareLandscape m_compare = null;
	/**
	 * Placed role currently showing its highlight and delete button, or null.
	 */
	private RoleView m_lastSelectedRole = null;
	private ViewGroup m_roleContainer = null; 
	private ViewGroup m_drop_container_row = null;
	private View m_lastDraggedView = null;
	/**
	 * Position of the dragged view in the role strip, used by dragEnd to put it back where it was.
	 */
	private int m_draggedViewIndex = -1;
	/**
	 * Built once and reused; later onCreateView calls move it into a fresh root view.
	 */
	private View m_mainView = null;
	private String m_name = null;
	
	/**
	 * On an exchange rate broadcast, rebuilds the currency list's adapter from SupportDB, but only
	 * after currenciesList has created the list.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (m_lastListView != null) 
			{
				ArrayList<Currency> currencies = new ArrayList<Currency>();
				SupportDB db;
				// All SupportDB access synchronizes on the interned "lock" literal, so it is
				// serialised with every other block locking the same literal in this process.
				synchronized ("lock") 
				{
					db = new SupportDB(context);
					currencies = db.getCurrencies();
					db.close();
				}
				CurrencyListAdapter adapter = new CurrencyListAdapter(context, currencies);
				m_lastListView.setAdapter(adapter);
			}
		}
	};

	/**
	 * Called by locationBR with the geocoded names.
	 */
	public void updateParams(String country, String city) 
	{
		Category countryCat = m_categories[kCountryPosition];
		Category cityCat = m_categories[kCityPosition];
		fillCategories(countryCat, country, cityCat, city);
	}
	
	/**
	 * Prefills country and city only when neither category has a value and both names are given.
	 * The city is looked up within the found country. Nothing changes if the country is unknown,
	 * or once the first-start expand has run.
	 */
	public void fillCategories(Category countryCat, String country, Category cityCat, String city) 
	{
		if (countryCat.getValue() == null && cityCat.getValue() == null && country != null && city != null) 
		{
			SalariesDB db = new SalariesDB(getActivity());
			BaseObject countrBaseObj = db.getCountry(country);
			if (countrBaseObj != null) 
			{
				if (firstStart) {
					BaseObject cityBaseObj = db.getCity(city, countrBaseObj.id);
					countryCat.setValue(countrBaseObj);
					cityCat.setValue(cityBaseObj);
				}
			}
			db.close();
		}
	}

	// ============================= Handler =================================

	public static final class ExpandHandler extends Handler 
	{
		private SalaryChecker m_list = null;
		public ExpandHandler(SalaryChecker list) 
		{
			m_list = list;
		}
		@Override
		public void handleMessage(Message msg) 
		{
			m_list.expandCellIfNeeded();
		}
	}
	/**
	 * Created with the fragment, so messages posted from the background thread in onResume land in
	 * handleMessage, which calls expandCellIfNeeded.
	 */
	final ExpandHandler UIHandler = new ExpandHandler(this);
	/**
	 * Clears the static flag before expanding, so later messages or resumes do nothing.
	 */
	public void expandCellIfNeeded() 
	{
		if (firstStart) 
		{
			firstStart = false;
			m_leftList.expandLastUnselectView();
		}
	}

	/**
	 * Scrolls the left list to the top on every resume. On first start it waits two seconds off
	 * the UI thread and then asks the handler to expand the next unselected category.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (m_leftList != null) 
			m_leftList.scrollToTop();
		
		if (firstStart) 
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						Thread.sleep(2000);
					} catch (InterruptedException e) 
					{
						return;
					}
					
					finally
					{
						// Inside finally, so the message is sent even when the sleep is
						// interrupted; the return in the catch does not skip it.
						Message msg = UIHandler.obtainMessage();
						UIHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Resolves the title string once and caches it.
	 */
	@Override
	public String navigationTitle()
	{
		if (m_name == null)
			m_name = RootControllerTablet.getAppContext().getResources().getString(R.string.salary_checker);
		return m_name;
	}
	
	@Override
	@SuppressLint("NewApi") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.salary_checker_root, container, false);
		
		// The first call builds the whole screen and restores saved favourites into the
		// containers; later calls only detach the cached view from its old parent.
		if (m_mainView == null) 
		{
			m_mainView = inflater.inflate(R.layout.salary_checker, container, false);
			
			m_leftList = new SalaryCheckerView(getActivity(), this);
			ViewGroup left = (ViewGroup)m_mainView.findViewById(R.id.left_selection_list);
			left.addView(m_leftList.getView());
			
			m_topRoleName = (TextView)m_mainView.findViewById(R.id.top_role_name);
			m_topRoleName.setTypeface(RootControllerTablet.fontRoman);
			
			m_topRoleDesc = (TextView)m_mainView.findViewById(R.id.top_role_desc);
			m_topRoleDesc.setTypeface(RootControllerTablet.fontRoman);
			
			m_drop_container_row = (ViewGroup)m_mainView.findViewById(R.id.drop_container_row);
			m_roleContainer = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
			m_compare = (CompareLandscape)m_mainView.findViewById(R.id.graph);
			m_compare.setBackgroundFillColor(Color.parseColor("#00a0af"), 13);
			m_compare.setLineColor(Color.parseColor("#00a0af"));
			drop_container_1 = (DropContainer)m_mainView.findViewById(R.id.drop_container_1);
			drop_container_2 = (DropContainer)m_mainView.findViewById(R.id.drop_container_2);
			drop_container_3 = (DropContainer)m_mainView.findViewById(R.id.drop_container_3);
			drop_container_4 = (DropContainer)m_mainView.findViewById(R.id.drop_container_4);
			// Each container colour is the colour its favourite's line gets in the graph; see
			// reloadGraphUI.
			drop_container_1.setColor(Color.parseColor("#FFFFFF"));
			drop_container_2.setColor(Color.parseColor("#d5d10e"));
			drop_container_3.setColor(Color.parseColor("#af4900"));
			drop_container_4.setColor(Color.parseColor("#3aa713"));
			drop_container_1.setOnDragListener(this);
			drop_container_2.setOnDragListener(this);
			drop_container_3.setOnDragListener(this);
			drop_container_4.setOnDragListener(this);
			
			setupCurrencyBtn();
			
			// Favourites are matched to role records by roleID; a favourite whose role is not
			// found gets no view.
			ArrayList<Favourite> favs = new ArrayList<Favourite>();
			synchronized ("lock") 
			{
				SupportDB db = new SupportDB(RootControllerTablet.getAppContext());
				favs = db.getFavourites();
				db.close();
			}
			
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (Favourite favourite : favs) 
			{
				ids.add(favourite.roleID);
			}
			SalariesDB salDB = new SalariesDB(RootControllerTablet.getAppContext());
			ArrayList<BaseObject> roles = salDB.getRolesForFavIDs(ids);
			salDB.close();
			
			ArrayList<DropContainer> containers = new ArrayList<DropContainer>();
			containers.add(drop_container_1);
			containers.add(drop_container_2);
			containers.add(drop_container_3);
			containers.add(drop_container_4);
			
			for (Favourite fav : favs) 
			{
				RoleBaseObject role = null;
				for (BaseObject obj : roles) 
				{
					if (obj.id == fav.roleID) 
					{
						// Cloned because the name and exp are changed below for this favourite
						// only; two favourites of one role with different experience get separate
						// objects.
						role = ((RoleBaseObject)obj).clone();
						break;
					}
				}
				
				if (role != null) 
				{
					role.name = role.name + " " + fav.exp;
					role.exp = fav.exp;
					role.favourite = fav;
					RoleView view = new RoleView(getActivity());
					view.attachRole(role);
					view.delegate = this;
					
					// Fills containers in order 1 to 4; favourites beyond the fourth free slot get
					// no view.
					for (DropContainer cont : containers) 
					{
						if (cont.canRetainDroppable()) 
						{
							putViewInContainer(view, cont);
							break;
						}
					}
				}
			}
			
			reloadGraphUI();
		} else 
		{
			// A view can have only one parent, so it is removed before being added to the new root
			// below.
			ViewGroup parent = (ViewGroup)m_mainView.getParent();
			if (parent != null) 
			{
				parent.removeViewInLayout(m_mainView);
			}
		}
		rootView.addView(m_mainView);
		return rootView;
	}
	
	/**
	 * Receivers are registered on the application context, so they must be removed in onDestroy;
	 * these two methods form the pair.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Context ctx = RootControllerTablet.getAppContext();
		
		String filter = LocationUpdater.BROADCAST_ACTION_FINDED;
		ctx.registerReceiver(locationBR, new IntentFilter(filter));
		
		filter = SalariesDB.BROADCAST_ACTION;
		ctx.registerReceiver(salariesBR, new IntentFilter(filter));

		filter = ExchangeRate.BROADCAST_ACTION;
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(filter));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Context ctx = RootControllerTablet.getAppContext();
		
		// Each unregister has its own try, so a receiver that was never registered, which makes
		// unregisterReceiver throw, does not stop the others being removed.
		try {
			ctx.unregisterReceiver(salariesBR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			ctx.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			ctx.unregisterReceiver(locationBR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A location fix prefills country and city through updateParams.
	 */
	private BroadcastReceiver locationBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String country = LocationUpdater.getCountry();
			String city = LocationUpdater.getCity();
			updateParams(country, city);
		}
	};
	
	/**
	 * On a salary data reload, favourites may no longer match, so every favourite is deleted, the
	 * containers are emptied, the left list is cleared and the graph is redrawn empty. Null checks
	 * cover a broadcast that arrives before onCreateView has run.
	 */
	private BroadcastReceiver salariesBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SupportDB support;
			synchronized ("lock")
			{
				support = new SupportDB(context);
				support.removeAllFavourites();
				support.close();
			}
			
			if (drop_container_1 != null)
				drop_container_1.release();
			if (drop_container_2 != null)
				drop_container_2.release();
			if (drop_container_3 != null)
				drop_container_3.release();
			if (drop_container_4 != null)
				drop_container_4.release();
			// The role strip is cleared only after at least one complete selection has filled it.
			if (m_roleContainer != null && m_lastSelectedParams > 0)
				m_roleContainer.removeAllViewsInLayout();
			if (m_drop_container_row != null)
				m_drop_container_row.invalidate();
			if (m_leftList != null)
				m_leftList.forceClearList();
			reloadGraphUI();
		}
	};
	
	
	/**
	 * Must run after m_mainView is inflated. The button shows its selected image while the popover
	 * is open, and the dismiss listener in togglePopover restores it.
	 */
	public void setupCurrencyBtn() 
	{
		m_currencyBtn = (ImageView) m_mainView.findViewById(R.id.currency_btn);
		m_currencyBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Context ctx = RootControllerTablet.getAppContext();
				m_currencyBtn.setImageDrawable(ctx.getResources().getDrawable(R.drawable.currency_selected));
				togglePopover(v);
			}
		});
	}
	
	/**
	 * A new popover is built on every tap, but it always wraps the same cached list from
	 * currenciesList.
	 */
	private void togglePopover(View sender) 
	{
		m_lastPopover = new QuickAction(RootControllerTablet.getAppContext());
		m_lastPopover.setView(currenciesList());
		m_lastPopover.setTitle(getResources().getString(R.string.currency));
		m_lastPopover.setOnDismissListener(new QuickAction.OnDismissListener() 
		{
			@Override
			public void onDismiss() 
			{
				Context ctx = RootControllerTablet.getAppContext();
				m_currencyBtn.setImageDrawable(ctx.getResources().getDrawable(R.drawable.currency_normal));
			}
		});
		m_lastPopover.setWindowWidth(getResources().getDimensionPixelSize(R.dimen.currency_list_popover_width));
		m_lastPopover.setWindowHeight(getResources().getDimensionPixelSize(R.dimen.currency_list_popover_height));
		m_lastPopover.setArrowDirection(QuickAction.ARROW_RIGHT);
		m_lastPopover.show(sender);
	}
	
	/**
	 * Created lazily and kept, so the selected row and the adapter survive between popovers;
	 * broadcastReceiver later replaces the adapter on rate updates.
	 */
	public ListView currenciesList() 
	{
		if (m_lastListView == null) 
		{
			m_lastListView = (ListView)LayoutInflater.from(getActivity()).inflate(R.layout.currencies_list, null);
			m_lastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					CurrencyListAdapter adapter = (CurrencyListAdapter)m_lastListView.getAdapter();
					adapter.selectedPosition = position;
					
					adapter.notifyDataSetChanged();
					m_currency = adapter.getItem(position);
					m_selectedByUser = true;
					
					Map<String, String> event = new HashMap<String, String>();
					if (m_currency.code != null) 
						event.put("Currency_ISO_code", m_currency.code);
					FlurryAgent.logEvent("CURRENCY_CHANGE", event);
					
					// The 100 ms delay lets the tapped row show as selected before the popover
					// closes and the graph redraws in the new currency.
					new Handler().postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							m_lastPopover.dismiss();
							m_lastPopover = null;
							reloadGraphUI();
						}
					}, 100);
				}
			});
			
			ArrayList<Currency> currencies = new ArrayList<Currency>();
			SupportDB db;
			synchronized ("lock") 
			{
				db = new SupportDB(getActivity());
				currencies = db.getCurrencies();
				db.close();
			}
			CurrencyListAdapter adapter = new CurrencyListAdapter(getActivity(), currencies);
			m_lastListView.setAdapter(adapter);
		}
		return m_lastListView;
	}
	
	// =============================== Graph ===================================
	
	public void reloadGraphUI() 
	{
		// Reloads all favourites, converts every salary of each active favourite to one currency
		// and time range, finds the year span and value bounds, picks a colour per favourite and
		// passes it all to the graph.
		Context ctx = RootControllerTablet.getAppContext();
		ArrayList<Favourite> favs = new ArrayList<Favourite>();
		synchronized ("lock") 
		{
			SupportDB db = new SupportDB(ctx);
			favs = db.getFavourites();
			db.close();
		}
		
		// -1 marks each bound as unset until the first salary is seen.
		int startYear = -1, endYear = -1;
		float min = -1, max = -1;
		ArrayList<Integer> colors = new ArrayList<Integer>();
		
		String range = null;
		
		ArrayList<DropContainer> containers = new ArrayList<DropContainer>();
		containers.add(drop_container_1);
		containers.add(drop_container_2);
		containers.add(drop_container_3);
		containers.add(drop_container_4);
		
		int i = 0;
		// Only the first filled container decides the default currency and range
		for (DropContainer container : containers) 
		{
			RoleView roleView = container.getView();
			if (roleView == null)  continue;
			
			RoleBaseObject role = roleView.getRole();
			Favourite fav = role.favourite;
			if (fav != null && fav.isActive && fav.getSalaries().length > 0) 
			{
				SalaryBaseObject salary = fav.getSalaries()[0];
				
				if (m_currency == null) 
				{
					m_currency = salary.getOriginalCurrency();
					if (m_currency == null) m_currency = Currency.getDefault();
				}
				
				if (i == 0) 	
					range = salary.getOriginalTimeType();
			}
			break;
		}
		
		// If no container gave a currency or range, the first salary of any active favourite
		// supplies them, so every later salary is converted to the same units.
		for (Favourite fav : favs) 
		{
			if (!fav.isActive) continue;
			
			// Favourites are reloaded on every call, so the highlight flag is restored here from
			// the remembered favourite.
			if (m_lastHighlightFav != null && m_lastHighlightFav.id == fav.id) 
			{
				fav.isHighlighted = true;
			}
			  
			for (SalaryBaseObject salary : fav.getSalaries()) 
			{
				if (m_currency == null) 
				{
					m_currency = salary.getOriginalCurrency();
					if (m_currency == null) m_currency = Currency.getDefault();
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
				
				float tmpMax = salary.getMax();
				if (min < 0) 
					min = tmpMax;
				else 
					min = Math.min(min, tmpMax);
				
				if (max < 0) 
					max = tmpMax;
				else
					max = Math.max(max, tmpMax);
			}
			
			// White is used when no container holds a matching role. A match needs the same role
			// id, role type and experience, since one role can be a favourite several times with
			// different experience.
			int color = Color.argb(255, 255, 255, 255);
			for (DropContainer container : containers) 
			{
				RoleView roleView = container.getView();
				if (roleView == null) continue;
				
				RoleBaseObject role = roleView.getRole();
				if (role != null &&
					role.favourite != null && 
					role.id == fav.roleID && 
					role.favourite.roleType.equals(fav.roleType) && 
					role.favourite.exp.equals(fav.exp)) 
				{
					color = container.getColor();
					break;
				}
			}
			colors.add(color);
		}
		
		TextView info = (TextView)m_mainView.findViewById(R.id.compare_left_info);
		String infoText = " ";
		// With no active favourite the label is a single space.
		if (m_currency != null && range != null) 
			infoText = m_currency.code + " / " + range;
		info.setTypeface(RootController.fontRoman);
		info.setText(infoText);
		
		m_compare.currency = m_currency;
		
		// Parser.scaleMinMaxValuesWithShiftAndLinesCount writes through its array arguments:
		// minMax is adjusted in place, and div and count each receive one result; the line count
		// is passed to the graph.
		float[] minMax = { min, max };
		float[] div = new float[1];
		int[] count = new int[1];
		Parser.scaleMinMaxValuesWithShiftAndLinesCount(minMax, div, count);
		m_compare.setData(startYear, endYear, minMax[0], minMax[1], favs, colors.toArray(new Integer[colors.size()]), count[0]);
		
		// A currency derived from data is dropped after drawing so the next reload derives it
		// again; only a user choice persists.
		if (!m_selectedByUser) m_currency = null;
	}
	
	// ================================= Drag and Drop =========================================
	
	// ---------------------------------- Droppable -----------------------------------------------
	
	public boolean droppableViewCanBeDroppped(View droppableView, ViewGroup container) 
	{
		// The container argument is always one of the four drop containers, as checked by
		// viewIsContainer before this is called.
		return ((DropContainer)container).canRetainDroppable();
	}
	
	/**
	 * Once placed, a view can no longer be dragged, and taps go to onClick's placed-role branch.
	 */
	public void putViewInContainer(RoleView view, DropContainer container) 
	{
		container.put(view);
		view.container = container;
		view.showView();
		view.setOnLongClickListener(null);
		view.setOnClickListener(this);
	}
	
	/**
	 * The view is placed only when addToFav accepts it.
	 */
	public void putViewInContainerAndAddToFav(RoleView view, DropContainer container) 
	{
		if (addToFav(view)) 
			putViewInContainer(view, container); 
	}
	
	/**
	 * Saves the role as a favourite built from the snapshot in lastSelected and returns true
	 * unless checkFav reports the favourite already stored. When role, job type, city or country
	 * is null nothing is saved, results stays false, and the method still returns true.
	 */
	public boolean addToFav(RoleView roleView) 
	{
		boolean results = false;
		RoleBaseObject role = roleView.getRole();
		BaseObject type = lastSelected[kJobTypePosition];
		BaseObject city = lastSelected[kCityPosition];
		BaseObject country = lastSelected[kCountryPosition];
		
		if (role != null && type != null && city != null && country != null) 
		{
			// The role name is added to the shared event only for this log call, then removed so
			// the next SALARY_CHECK data is unchanged.
			if (role.name != null && m_lastEvent != null) 
			{
				m_lastEvent.put("role", role.name);
				FlurryAgent.logEvent("SALARY_FAVOURITED", m_lastEvent);
				m_lastEvent.remove("role");
			}
			
			Favourite fav = new Favourite();
			fav.roleID = role.id;
			fav.roleName = role.name;
			fav.exp = role.exp;
			fav.roleType = type.name;
			fav.city = city.name;
			fav.country = country.name;
			role.favourite = fav;
			
			// The check and the insert run under one lock, so two concurrent adds cannot both pass
			// checkFav.
			synchronized ("lock") 
			{
				SupportDB db = new SupportDB(getActivity());
				results = db.checkFav(fav);
				if (!results && db.addFavourite(fav)) 
					reloadGraphUI();
				db.close();
			}
		}
		return !results;
	}
	
	/**
	 * Handles a drop the container accepted: on a new favourite it moves the view into the
	 * container and redraws; on a duplicate it clears the container's hover state and returns the
	 * view to the strip.
	 */
	public void droppabelViewDropped(View droppableView, ViewGroup container) 
	{
		RoleView roleView = (RoleView)droppableView;
		if (addToFav(roleView)) 
		{
			DropContainer dropContainer = (DropContainer)container;
			dropContainer.drop(droppableView);
			dropContainer.dropComplete();
			
			roleView.container = dropContainer;
			roleView.showView();
			roleView.setOnLongClickListener(null);
			roleView.setOnClickListener(this);
			
			reloadGraphUI();
		} else 
		{
			((DropContainer)container).out();
			// The DROP event still returns true in this case, so ACTION_DRAG_ENDED reports success
			// and does not call dragEnd a second time.
			dragEnd();
		}
	}
	
	public void droppableViewOver(View droppableView, ViewGroup container) 
	{
		((DropContainer)container).over();
	}
	
	public void droppableViewOut(View droppableView, ViewGroup container) 
	{
		((DropContainer)container).out();
	}
	
	/**
	 * Compares ids against the four container ids from the layout.
	 */
	public boolean viewIsContainer(View view) 
	{
		return view.getId() == R.id.drop_container_1 || 
			   view.getId() == R.id.drop_container_2 ||
			   view.getId() == R.id.drop_container_3 || 
			   view.getId() == R.id.drop_container_4;
	}
	
	// ------------------------------- Delegates ------------------------------------------------
	
	@Override
	public Category[] getCategories(SalaryCheckerView view) 
	{
		// The shared static array, so category values survive recreation of the fragment.
		return m_categories;
	}

	@Override
	public ArrayList<BaseObject> objectsForPosition(int position) 
	{
		ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
		SalariesDB salariesDB = new SalariesDB(getActivity());
		
		// Each level is filtered by the value chosen one level up; while that value is null the
		// list stays empty.
		switch (position) 
		{
			case kCountryPosition: 
					objects = salariesDB.getCountries();
					break;
			case kCityPosition: 
					BaseObject selectedCountry = m_categories[kCountryPosition].getValue();
					if (selectedCountry != null) 
					{
						objects = salariesDB.getCitiesForCountry(selectedCountry);
					}
					break;
			case kSpecialismPosition: 
					BaseObject selectedCity = m_categories[kCityPosition].getValue();
					if (selectedCity != null) 
					{
						objects = salariesDB.getDisciplinesForCity(selectedCity);
					}
					break;
			case kExpertisePosition: 
					BaseObject selectedDiscipline = m_categories[kSpecialismPosition].getValue();
					if (selectedDiscipline != null) 
					{
						objects = salariesDB.getExpertiseForSpecialism(selectedDiscipline);
					}
					break;
			case kSectorPosition: 
					BaseObject expertise = m_categories[kExpertisePosition].getValue();
					if (expertise != null) 
					{
						objects = salariesDB.getIndustryForExpretise(expertise);
					}
					break;
			case kJobTypePosition: 
					BaseObject sector = m_categories[kSectorPosition].getValue();
					if (sector != null) 
					{
						objects = salariesDB.getTypesForSector(sector);
					}
					break;
		}
		
		salariesDB.close();
		return objects;
	}

	/**
	 * Clears the strip and moves to a new generation only after a first complete selection, so
	 * views taken from the old strip are not put back into the new one.
	 */
	@Override
	public void listRefresh(SalaryCheckerView list) 
	{
		ViewGroup container = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
		if (m_lastSelectedParams > 0) 
		{
			container.removeAllViewsInLayout();
			m_lastSelectedParams++;
		}
	}

	/**
	 * Clears the strip unconditionally and starts a new generation.
	 */
	@Override
	public void listPartlyCleared(SalaryCheckerView list, int position) 
	{
		ViewGroup container = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
		container.removeAllViewsInLayout();
		m_lastSelectedParams++;
	}
	
	@Override
	public void needToShareText(SalaryCheckerView list, String text) 
	{
	}

	/**
	 * Acts only once sector and job type are chosen. Stores the selection snapshot, logs it, and
	 * fills the strip with a preview view for each role of that sector and type.
	 */
	@Override
	public void listCompleteSelection(SalaryCheckerView list) 
	{
		BaseObject country = m_categories[kCountryPosition].getValue();
		BaseObject city = m_categories[kCityPosition].getValue();
		BaseObject spec = m_categories[kSpecialismPosition].getValue();
		BaseObject exp = m_categories[kExpertisePosition].getValue();
		BaseObject sector = m_categories[kSectorPosition].getValue();
		BaseObject type = m_categories[kJobTypePosition].getValue();
		
		if (sector != null && type != null) 
		{
			lastSelected[kCountryPosition] = country;
			lastSelected[kCityPosition] = city;
			lastSelected[kSpecialismPosition] = spec;
			lastSelected[kExpertisePosition] = exp;
			lastSelected[kJobTypePosition] = type;
			
			m_lastEvent = new HashMap<String, String>();
			m_lastEvent.put("country", country.name);
			m_lastEvent.put("city", city.name);
			m_lastEvent.put("expertise", exp.name);
			m_lastEvent.put("specialism", spec.name);
			m_lastEvent.put("jobtype", type.name);
			FlurryAgent.logEvent("SALARY_CHECK", m_lastEvent);
			
			SalariesDB salariesDB = new SalariesDB(getActivity());
			ArrayList<BaseObject> roles = salariesDB.getRolesForSectorAndType(sector, type);
			salariesDB.close();
			
			ViewGroup container = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
			container.removeAllViewsInLayout();
			
			for (int i = 0; i < roles.size(); i++) 
			{
				RoleBaseObject role = (RoleBaseObject)roles.get(i);
				RoleView view = new RoleView(getActivity());
				view.attachRole(role);
				view.setOnLongClickListener(this);
				view.setOnClickListener(this);
				view.delegate = this;
				// The tag holds the generation as a string; onLongClick copies it into the drag's
				// ClipData.
				view.setTag(String.valueOf(m_lastSelectedParams));
				
				view.showPreview();
				container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// The strip sits inside a HorizontalScrollView, which is reset to the start for the
			// new roles.
			HorizontalScrollView parent = (HorizontalScrollView)container.getParent();
			parent.smoothScrollTo(0, 0);
			
			// Bumped after the views are tagged, so these views carry the old number while
			// parentHashIndex comparisons use the new one set at drag or tap time.
			m_lastSelectedParams++;
		}
	}
	
	// --------------------------------- View Listeners ---------------------------------------------

	@Override
	@SuppressLint("NewApi") 
	public boolean onLongClick(View v) 
	{
		// Only preview views get this listener, so the cast holds; putViewInContainer removes it
		// once a view is placed.
		RoleView roleView = (RoleView)v;
		
		ClipData.Item item = new ClipData.Item((String)v.getTag());
		ClipData clipData = new ClipData((CharSequence) v.getTag(),
				new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
		
		// Drag events go only to the four containers, which are the only views given this fragment
		// as drag listener.
		v.startDrag(clipData,
		            new View.DragShadowBuilder(v),
		            null,
		            0);
		
		// Records the generation and index so roleViewDeleteTapped can later return the view to
		// the same strip position.
		roleView.parentHashIndex = m_lastSelectedParams;
		m_lastDraggedView = v;
		// The view is taken out of the strip at once so only the drag shadow is visible; dragEnd
		// restores it if the drop fails.
		ViewGroup parent = (ViewGroup)m_lastDraggedView.getParent();
		if (parent != null) 
		{
			roleView.indexInParent = parent.indexOfChild(m_lastDraggedView);
			
			m_draggedViewIndex = parent.indexOfChild(m_lastDraggedView);
			parent.removeViewInLayout(m_lastDraggedView);
			parent.requestLayout();
		}
		
		return true;
	}
	
	/**
	 * Returning true on ACTION_DRAG_STARTED is what makes a container receive the later events of
	 * the drag.
	 */
	@Override
	@SuppressLint("NewApi") 
	public boolean onDrag(View view, DragEvent dragEvent) 
	{
		boolean canDropped = true;
		switch (dragEvent.getAction()) 
		{
			case DragEvent.ACTION_DRAG_STARTED:
				canDropped = viewIsContainer(view);
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				if (viewIsContainer(view)) 
				{
					droppableViewOver(m_lastDraggedView, (ViewGroup)view);
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				if (viewIsContainer(view)) 
				{
					droppableViewOut(m_lastDraggedView, (ViewGroup)view);
				}
				break;
			case DragEvent.ACTION_DROP:
				if (viewIsContainer(view)) 
				{
					canDropped = droppableViewCanBeDroppped(m_lastDraggedView, (ViewGroup)view);
					if (canDropped) 
					{
						droppabelViewDropped(m_lastDraggedView, (ViewGroup)view);
					} 
					break;
				} 
				// a drop outside the containers is handled like an unsuccessful drag end
			case DragEvent.ACTION_DRAG_ENDED:
				// ACTION_DRAG_ENDED reaches every container that accepted the drag, so dragEnd can
				// run several times for one drag.
				if (!dragEvent.getResult()) 
				{
					dragEnd();
				}
				break;
			default:
				break;
		}
		return canDropped;
	}
	
	/**
	 * Puts the dragged view back into the strip at m_draggedViewIndex. The first call finds no
	 * parent, because onLongClick already detached the view, and uses that saved index. Repeat
	 * calls first detach the view and take its current index, so it is never added twice.
	 */
	private void dragEnd() 
	{
		ViewGroup container = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
		ViewGroup parent = (ViewGroup)m_lastDraggedView.getParent();
		if (parent != null) 
		{
			m_draggedViewIndex = parent.indexOfChild(m_lastDraggedView);
			parent.removeViewInLayout(m_lastDraggedView);
			parent.requestLayout();
		}

		container.addView(m_lastDraggedView, m_draggedViewIndex);
	}
	
	/**
	 * Marks only the favourite with the same id, or clears every highlight when fav is null, then
	 * redraws the graph.
	 */
	public void setFavouriteHighlighted(Favourite fav) 
	{
		ArrayList<Favourite> favs = m_compare.getFavourites();
		if (favs != null) 
		{
			for (Favourite compareFav : favs) 
			{
				compareFav.isHighlighted = (fav != null && fav.id == compareFav.id) ? true : false;
			}
		}
		m_compare.invalidate();
		m_lastHighlightFav = fav; 
	}
	/**
	 * Only role views get this listener, so the cast holds.
	 */
	@Override
	public void onClick(View v) 
	{
		RoleView view = (RoleView)v;
		// Preview: in the roles list; view: placed in a drop container
		if (view.getState() == RoleView.RoleViewStatePreview) 
		{
			ArrayList<DropContainer> containers = new ArrayList<DropContainer>();
			containers.add(drop_container_1);
			containers.add(drop_container_2);
			containers.add(drop_container_3);
			containers.add(drop_container_4);
			
			for (DropContainer cont : containers) 
			{
				if (cont.canRetainDroppable()) 
				{
					view.parentHashIndex = m_lastSelectedParams;
					// Saves the strip position and generation before the view moves, so deleting
					// it later can bring it back.
					view.indexInParent = ((ViewGroup)view.getParent()).indexOfChild(view);
					putViewInContainerAndAddToFav(view, cont);
					reloadGraphUI();
					
					ViewGroup container = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
					container.requestLayout();
					return;
				}
			}
			return;
		} else 
		{
			// Tapping the favourite that is already highlighted clears the highlight; any other
			// tap moves it to this favourite.
			RoleBaseObject role = view.getRole();
			if (m_lastHighlightFav != null && role.favourite.id == m_lastHighlightFav.id) 
				setFavouriteHighlighted(null);
			else
				setFavouriteHighlighted(role.favourite); 
			
			// Selects a placed view that is not yet selected; tapping the selected view again
			// falls to the else branch and deselects it.
			if (view.getState() == RoleView.RoleViewStateView && view != m_lastSelectedRole) 
			{
				view.showHighlightView();
				view.showDeleteBtn();
				m_topRoleName.setText(role.name);
				String desc = "";
				if (role.favourite != null) 
				{
					Favourite fav = role.favourite;
					List<String> strings = new ArrayList<String>();
					if (fav.roleType != null) strings.add(fav.roleType);
					strings.add(role.disciplinename);
					// Equal names are listed once: if the discipline and industry are both
					// "Finance" in any letter case, only the discipline is shown; city and country
					// are treated the same way.
					if (!role.disciplinename.equalsIgnoreCase(role.industryname)) strings.add(role.industryname);
					strings.add(role.city);
					if (!role.city.equalsIgnoreCase(role.country)) strings.add(role.country);
					desc = TextUtils.join(", ", strings);
				}
				m_topRoleDesc.setText(desc);
				// Only one placed view shows the highlight and delete button at a time.
				if (m_lastSelectedRole != null && m_lastSelectedRole.container != null) 
				{
					m_lastSelectedRole.showView();
					m_lastSelectedRole.hideDeleteBtn();
					m_lastSelectedRole = null;
				}
				m_lastSelectedRole = view;
			} else if (m_lastSelectedRole != null && m_lastSelectedRole.container != null)
			{
				m_lastSelectedRole.showView();
				m_lastSelectedRole.hideDeleteBtn();
				m_lastSelectedRole = null;
			}
		}
		
		m_drop_container_row.invalidate();
	}

	
	/**
	 * Called from a placed view's delete button.
	 */
	@Override
	public void roleViewDeleteTapped(RoleView roleView) 
	{
		// Frees the slot first so later taps and drags can fill it again.
		roleView.container.release();
		roleView.container = null;
		
		if (m_lastSelectedRole == roleView) 
		{
			m_lastSelectedRole = null;
			m_topRoleName.setText(null);
			m_topRoleDesc.setText(null);
			setFavouriteHighlighted(null);
		}
		
		RoleBaseObject role = roleView.getRole();
		// The graph is redrawn only when a stored favourite was actually removed.
		if (role.favourite != null) 
		{
			synchronized ("lock") 
			{
				SupportDB db = new SupportDB(RootControllerTablet.getAppContext());
				db.removeFavourite(role.favourite);
				db.close();
			}
			
			reloadGraphUI();
		}
		
		// m_lastSelectedParams acts as a generation counter. The view goes back to the role list
		// only if that list has not been rebuilt since the view left it, and it is reinserted at
		// its old index, or at the end when fewer views are left in the list.
		if (roleView.parentHashIndex == m_lastSelectedParams) 
		{
			ViewGroup container = (ViewGroup)m_mainView.findViewById(R.id.roles_container);
			container.addView(roleView, Math.min(roleView.indexInParent, container.getChildCount()));
			roleView.setOnLongClickListener(this);
			roleView.setOnClickListener(this);
		}
	}
}
