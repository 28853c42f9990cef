/*
 * Runs a salary lookup as eight cascading categories, from country down to job type. The choices
 * for each category are queried from SalariesDB using the value picked in the category before it.
 * Once job title, experience and job type are set, it loads the salaries, builds share texts and a
 * Results footer, and logs an analytics event. The category values, last completed selection, root
 * view and first-start flag are static, so they outlive fragment instances. A location broadcast
 * can prefill country and city on first start, and a salary-data broadcast wipes the favourites
 * and clears the list. Favourites are saved to SupportDB from the snapshot of the last completed
 * lookup.
 */
package com.seltetia.rwsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.SalaryChecker.BaseObject;
import com.seltetia.rwsc.SalaryChecker.Category;
import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.SalaryChecker.SalaryCheckerView;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.database.Favourite;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;
import com.seltetia.rwsc.share.ShareActivity;
import com.seltetia.rwsc.share.ShareItem;
import com.seltetia.rwsc.share.ShareListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectionList extends CommonFragment implements SalaryCheckerView.SalaryCheckerViewDelegate
{
	private SalaryCheckerView m_checkerView = null;
	private static boolean firstStart = true;
	/**
	 * These positions index m_categories, m_lastSelectedSalaries and the position given to
	 * objectsForPosition, so they must follow the order of the m_categories array.
	 */
	private static final int kJobTypePosition = 7;
	private static final int kExperiencePosition = 6;
	private static final int kJobTitlePosition = 5;
	private static final int kSectorPosition = 4;
	private static final int kExpertisePosition = 3;
	private static final int kSpecialismPosition = 2;
	private static final int kCityPosition = 1;
	private static final int kCountryPosition = 0;

	/**
	 * Static, so the values chosen in each Category survive when the fragment is recreated.
	 */
	private static final Category[] m_categories =
	{
		new Category(R.drawable.country_icon, "Country"),
		new Category(R.drawable.city_icon, "City"),
		new Category(R.drawable.discipline_icon, "Specialism"),
		new Category(R.drawable.expertise_icon, "Expertise"),
		new Category(R.drawable.sector_icon, "Sector"),
		new Category(R.drawable.role_icon, "Job title"),
		new Category(R.drawable.experience_icon, "Years experience"),
		new Category(R.drawable.job_type_icon, "Job type"),
	};
	
	/**
	 * A snapshot of the last completed lookup, one slot per category. It is written only by
	 * listCompleteSelection and read by addToFavourite.
	 */
	private static BaseObject[] m_lastSelectedSalaries = new BaseObject[8];
	/**
	 * Static, and reused by flurryShare, which temporarily adds a media key to it.
	 */
	public static Map<String, String> m_lastEvent;
	
	private Results m_results;
	
	private String m_lastShareText;
	private String m_lastShareTextFacebook;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Both receivers are registered here and unregistered in onDestroy, so the two methods
		// must stay paired.
		activity.registerReceiver(locationBR, new IntentFilter(LocationUpdater.BROADCAST_ACTION_FINDED));
		activity.registerReceiver(salariesBR, new IntentFilter(SalariesDB.BROADCAST_ACTION));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Context ctx = getActivity();
		ctx.unregisterReceiver(salariesBR);
		ctx.unregisterReceiver(locationBR);
	} 
	
	@Override
	public String navigationTitle()
	{
		return "Salary Checker";
	}
	
	/**
	 * The inflated root is kept statically and handed back on later calls. It is first removed
	 * from its old parent, because a view may have only one parent.
	 */
	private static View m_lastView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (m_lastView != null)
		{
			if (m_lastView.getParent() != null)
			{
				((ViewGroup)m_lastView.getParent()).removeView(m_lastView);
			}
			return m_lastView;
		}
		
		m_lastView = inflater.inflate(R.layout.salary_checker, container, false);

		// m_checkerView is assigned only on this inflating path.
		m_checkerView = new SalaryCheckerView(m_lastView.getContext(), this);

		ViewGroup viewGroup = (ViewGroup)m_lastView;
		viewGroup.addView(m_checkerView.getView());

		return m_lastView;
	}
	
	/**
	 * When the salary data changes, every favourite is deleted, and the list and footer are
	 * cleared.
	 */
	private BroadcastReceiver salariesBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// String literals are interned, so this locks the same monitor as the save in
			// addToFavourite, and the two SupportDB operations never overlap.
			synchronized ("lock")
			{
				SupportDB db = new SupportDB(context);
				db.removeAllFavourites();
				db.close();
			}
			m_checkerView.forceClearList();
			m_checkerView.setFooter(null, null);
		}
	}; 
	
	/**
	 * Queries apps that accept text/plain ACTION_SEND and keeps those whose package or activity
	 * name contains twitter, linkedin or mail, compared in lower case. An app that matches two
	 * keywords is listed twice. A Facebook entry without a package is always added last.
	 */
	private void share()
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
     	List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
     	PackageManager pm = getActivity().getPackageManager();
     	
 		String[] array = {"twitter", "linkedin", "mail"};
 		Locale locale = Locale.getDefault();
 		ArrayList<ShareActivity> activities = new ArrayList<ShareActivity>();
 		if (!resInfo.isEmpty())
 		{
             for (ResolveInfo info : resInfo)
            {
             	String packagename = info.activityInfo.packageName.toLowerCase(locale);
                String infoName = info.activityInfo.name.toLowerCase(locale);
                for (String name : array)
                {
                    if (packagename.contains(name) || infoName.contains(name))
                    {
                    	ShareActivity activity = new ShareActivity();

                    	activity.packageName = info.activityInfo.packageName;
                    	activity.name = (String)info.loadLabel(pm);
                    	activity.icon = info.loadIcon(pm);
                    	activity.media = name;
                    	activities.add(activity);
                    }
                }
            }
        }
      	
 		ShareActivity facebook = new ShareActivity();
 		Resources res = getActivity().getResources();
 		facebook.name = res.getString(R.string.facebook);
 		facebook.icon = res.getDrawable(R.drawable.facebook);
 		activities.add(facebook);
 		
     	// Captured for the click handler, where index totalSize - 1 is the Facebook entry.
     	final int totalSize = activities.size(); 
     	final ShareListAdapter adapter = new ShareListAdapter(getActivity(), activities);
     	
     	Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(activity.getString(R.string.share_dialog_title));
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The last entry is the Facebook item, which opens the in-app share form
				if (which < totalSize - 1 && m_lastShareText != null)
				{
					// Reached only when share text exists. For example, with three matched apps,
					// totalSize is 4: items 0–2 launch apps, and item 3 (or any item while
					// m_lastShareText is null) opens the in-app form if results exist.
					ShareActivity activity = adapter.getItem(which);
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, m_lastShareText);
					// Limits the send intent to the app the user picked, so no system chooser
					// appears.
					shareIntent.setPackage(activity.packageName);
					
					startActivity(shareIntent);
					
					flurryShare(activity);
				}
				else if (m_results != null)
				{
					m_checkerView.showShareForm();
					// Tapping the results graph closes the share form again.
					m_results.setGraphClick(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (m_checkerView != null)
							{
								m_checkerView.hideShareForm(true);
							}
						}
					});
				}
					
			}
		});
		builder.show();
		
		
	}
	
	/**
	 * The media key is added only for this one event and removed straight after, so later events
	 * that use the shared map do not carry it.
	 */
	private void flurryShare(ShareActivity activity)
	{
		if (m_lastEvent == null || activity == null)
			return;
		
		m_lastEvent.put("media", activity.media);
		FlurryAgent.logEvent("SALARY_SHARED", m_lastEvent);
		m_lastEvent.remove("media");
	}
	
	/**
	 * Builds a new Results footer with its share and favourite buttons wired to this fragment.
	 */
	public Results generateFooter()
	{
		Results results = new Results(getActivity());
		
		results.findViewById(R.id.result_share).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				share();
			}
		});
		
		results.findViewById(R.id.result_favourite).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addToFavourite();
			}
		});

		return results;
	}
	
	/**
	 * firstStart is static, so the last unselected cell is expanded at most once while the class
	 * stays loaded.
	 */
	public void expandCellIfNeeded()
	{
		if (firstStart && m_checkerView != null)
		{
			firstStart = false;
			m_checkerView.expandLastUnselectView();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (m_checkerView != null)
			m_checkerView.scrollToTop();
		
		// The expansion is posted 2000 ms later on the main thread. expandCellIfNeeded checks
		// firstStart again, so extra posted runs do nothing.
		if (firstStart)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					expandCellIfNeeded();
				}
			}, 2000);
		}
	}
	
	public void addToFavourite()
	{
		// Reads the snapshot, not the live categories, so the favourite reflects the last
		// completed lookup even if the user has since changed a choice.
		BaseObject role = m_lastSelectedSalaries[kJobTitlePosition];
		BaseObject type = m_lastSelectedSalaries[kJobTypePosition];
		BaseObject city = m_lastSelectedSalaries[kCityPosition];
		BaseObject country = m_lastSelectedSalaries[kCountryPosition];
		BaseObject discpl = m_lastSelectedSalaries[kSpecialismPosition];
		BaseObject sector = m_lastSelectedSalaries[kSectorPosition];
		BaseObject exp = m_lastSelectedSalaries[kExperiencePosition];
		
		Context context = getActivity();
		// Without an activity there is nothing to show a toast in.
		if (context == null)
			return;
		
		String message = context.getString(R.string.favourite_fail);
		
		// If role, job type, city or country is missing, only the failure toast is shown.
		if (role == null || type == null || city == null || country == null)
		{
		}
		else
		{
			// The analytics event is logged before saving, so it is recorded even when
			// addFavourite fails.
			Map<String, String> event = new HashMap<String, String>();
			event.put("country", country.name); 
			event.put("city", city.name); 
			event.put("specialism", discpl.name); 
			event.put("expertise", m_lastSelectedSalaries[kExpertisePosition].name);
			event.put("role", role.name);
			event.put("jobtype", type.name); 
			FlurryAgent.logEvent("SALARY_FAVOURITED", event);
			
			Favourite fav = new Favourite();
			
			fav.roleID = role.id;
			fav.roleName = role.name;
			fav.roleType = type.name;
			fav.city = city.name;
			fav.country = country.name;
			// Every snapshot slot is written together, and only when role, type and experience are
			// set. So exp is non-null whenever role and type are.
			fav.exp = exp.name;
			
			boolean result = false;
			
			synchronized ("lock")
			{
				SupportDB db = new SupportDB(context);
				result = db.addFavourite(fav);
				db.close();
			}
			
			if (result)
			{
				message = context.getString(R.string.favourite_success);
				// Other listeners are told about a new favourite only when the save succeeds.
				context.sendBroadcast(new Intent(SupportDB.BROADCAST_ACTION_FAVOURITE_ADDED));
			}
		}
		
		Toast.makeText(context , message, Toast.LENGTH_SHORT).show();
	}
	
	private BroadcastReceiver locationBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String country = LocationUpdater.getCountry();
			String city = LocationUpdater.getCity();

			// A location fix is turned into category values through updateParams.
			updateParams(country, city);
		}
	};
	
	public void updateParams(String country, String city)
	{
		Category countryCat = m_categories[kCountryPosition];
		Category cityCat = m_categories[kCityPosition];
	
		fillCategories(countryCat, country, cityCat, city);
	}
	
	public void fillCategories(Category countryCat, String country, Category cityCat, String city)
    {
    	// Prefill happens only when neither country nor city has been chosen and both location
    	// strings are present, so it never overwrites the user's choices. It also applies only
    	// while firstStart is set and the country is found in the database.
    	if (countryCat.getValue() == null && cityCat.getValue() == null && country != null && city != null)
    	{
    		SalariesDB db = new SalariesDB(getActivity());
    		BaseObject countrBaseObj = db.getCountry(country);
    		if (countrBaseObj != null)
    		{
    			if (firstStart)
    			{
	    			BaseObject cityBaseObj = db.getCity(city, countrBaseObj.id);
	    			countryCat.setValue(countrBaseObj);
	    			cityCat.setValue(cityBaseObj);
    			}
    		}
    		db.close();
    	}
    }

	@Override
	public Category[] getCategories(SalaryCheckerView view)
	{
		return m_categories;
	}

	/**
	 * Each position is filtered by the value of the category before it. For example, expertise (3)
	 * is queried by the chosen specialism (2), and job type needs both job title and experience.
	 * When the prerequisite is not set, an empty list is returned.
	 */
	@Override
	public ArrayList<BaseObject> objectsForPosition(int position)
	{
		ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        
		SalariesDB salariesDB = new SalariesDB(getActivity());
		switch (position)
		{
			case kCountryPosition:
				objects = salariesDB.getCountries();
				break;
			case kCityPosition:
				BaseObject selectedCountry = m_categories[kCountryPosition].getValue();
				if (selectedCountry != null)
					objects = salariesDB.getCitiesForCountry(selectedCountry);
				break;
			case kSpecialismPosition:
				BaseObject selectedCity = m_categories[kCityPosition].getValue();
				if (selectedCity != null)
					objects = salariesDB.getDisciplinesForCity(selectedCity);
				break;
			case kExpertisePosition:
				BaseObject specialism = m_categories[kSpecialismPosition].getValue();
				if (specialism != null)
					objects = salariesDB.getExpertiseForSpecialism(specialism);
				break;
			case kSectorPosition:
				BaseObject expertise = m_categories[kExpertisePosition].getValue();
				if (expertise != null)
					objects = salariesDB.getIndustryForExpretise(expertise);
				break;
			case kJobTitlePosition:
				BaseObject sector = m_categories[kSectorPosition].getValue();
				if (sector != null)
					objects = salariesDB.getJobTitlesForSector(sector);
				break;
			case kExperiencePosition:
				BaseObject jobTitle = m_categories[kJobTitlePosition].getValue();
				if (jobTitle != null)
					objects = salariesDB.getExperiencesForJobTitles(jobTitle);
				break;
			case kJobTypePosition:
				BaseObject selectedRole = m_categories[kJobTitlePosition].getValue();
				BaseObject selectedExperience = m_categories[kExperiencePosition].getValue();
				if (selectedRole != null && selectedExperience != null)
					objects = salariesDB.getTypesForRole(selectedRole, selectedExperience.name);
				break;
			default:
				break;
		}
		salariesDB.close();
		
		return objects;
	}

	@Override
	public void listRefresh(SalaryCheckerView list)
	{
		// Any refresh drops the results footer, because the earlier lookup no longer matches.
		m_checkerView.setFooter(null, null);
	}

	@Override
	public void listPartlyCleared(SalaryCheckerView list, int position)
	{
		// Clearing part of the list also makes the shown result stale, so the footer is removed.
		m_checkerView.setFooter(null, null);
	}

	@Override
	public void listCompleteSelection(SalaryCheckerView list)
	{
		SalariesDB salariesDB = new SalariesDB(getActivity());
		BaseObject role = m_categories[kJobTitlePosition].getValue();
		BaseObject type = m_categories[kJobTypePosition].getValue();
		BaseObject discpl = m_categories[kSpecialismPosition].getValue();
		BaseObject expertise = m_categories[kExpertisePosition].getValue();
		BaseObject sector = m_categories[kSectorPosition].getValue();
		BaseObject city = m_categories[kCityPosition].getValue();
		BaseObject country = m_categories[kCountryPosition].getValue();
		BaseObject exp = m_categories[kExperiencePosition].getValue();
		// The lookup runs only when job title, job type and experience are all set. Otherwise
		// nothing is stored and the footer stays as it is.
		if (role != null && type != null && exp != null)
		{
			m_lastSelectedSalaries[kJobTitlePosition] = role;
			m_lastSelectedSalaries[kJobTypePosition] = type;
			m_lastSelectedSalaries[kSpecialismPosition] = discpl;
			m_lastSelectedSalaries[kExpertisePosition] = expertise;
			m_lastSelectedSalaries[kSectorPosition] = sector;
			m_lastSelectedSalaries[kCityPosition] = city;
			m_lastSelectedSalaries[kCountryPosition] = country;
			m_lastSelectedSalaries[kExperiencePosition] = exp;
			
			m_lastEvent = new HashMap<String, String>();
			m_lastEvent.put("country", country.name); 
			m_lastEvent.put("city", city.name); 
			m_lastEvent.put("specialism", discpl.name); 
			m_lastEvent.put("expertise", expertise.name);
			m_lastEvent.put("role", role.name);
			m_lastEvent.put("jobtype", type.name); 
			FlurryAgent.logEvent("SALARY_CHECK", m_lastEvent);
			
			ArrayList<SalaryBaseObject> objects = salariesDB.getSalariesForRoleAndExperienceAndJobType(role, exp, type);
			// Reset so that share text from an earlier lookup is not reused when this one finds no
			// salaries.
			m_lastShareText = null;
			if (objects.size() > 0)
			{
				// The share text uses the last salary entry, while the left label further down
				// uses the first entry's currency.
				SalaryBaseObject salary = objects.get(objects.size() - 1);
				String prefix = RootController.getAppContext().getString(R.string.share_prefix);
				String postfix = RootController.getAppContext().getString(R.string.share_postfix);
				
				// For role Analyst, sector Finance and city Paris, with salary name 50k, this
				// gives "<prefix> Analyst, Finance, Paris: 50k. <postfix>". The Facebook text
				// leaves out the salary.
				m_lastShareText = prefix + " " + role.name + ", " + sector.name + ", " + city.name + ": " + salary.name + ". " + postfix;

				postfix = getActivity().getString(R.string.share_postfix_facebook);
				m_lastShareTextFacebook = prefix + " " + role.name + ", " + sector.name + ", " + city.name + ". " +postfix;
			}
			
			m_results = generateFooter();
			m_results.setTitle(role.name + ", " + sector.name + ", " + city.name);
			m_results.setSalaries(objects);
			
			// Stays empty when there are no salaries or the first salary has no original currency.
			String lefttext = "";
			if (objects.size() > 0)
			{
				SalaryBaseObject salary = objects.get(0);
				Currency cur = salary.getOriginalCurrency();
				if (cur != null)
					lefttext = cur.code + " / " + salary.getOriginalTimeType(); 
			}
			m_results.setLeftText(lefttext);
			
			m_checkerView.setFooter(m_results, new SalaryCheckerView.FooterAnimationListener()
			{
				@Override
				public void animationComplete()
				{
				}
			});
			
			// Called after the footer is attached, so the bar grows while it is on screen.
			m_results.increaseBar();
		}

		salariesDB.close();
		
	}

	@Override
	public void needToShareText(SalaryCheckerView list, String text)
	{
		ShareItem item = new ShareItem();
		item.text = text;
		// Uses the footer built by the most recent completed lookup.
		item.image = m_results.getShareImage();
		
		((RootController)getActivity()).share(item);
	}
}
