/*
 * A fragment that shows a searchable list of offices grouped by country, next to a shared map with
 * a pin for each office. Search text from the navigation bar goes to filterOffices, which reloads
 * the sections from OfficesFactory and rebuilds the list adapter with one section per country
 * code. Tapping a row expands it to full list height with contact details and action buttons, and
 * disables the list until showPreview collapses it again. The MapView and GoogleMap are static:
 * initMap creates them once, each new layout reattaches them, and onCreateView clears and redraws
 * the markers. The offices button block animates between collapsed and expanded, and its state is
 * kept as a "decreased" or "increased" view tag that presentIfNeeded and officesBtnClicked read.
 */
package com.seltetia.rwsc.findus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.seltetia.rwsc.CommonFragment;
import com.seltetia.rwsc.Office.Office;
import com.seltetia.rwsc.Office.OfficesFactory;
import com.seltetia.rwsc.OfficesAdapter;
import com.seltetia.rwsc.OfficesDecreaseAnimation;
import com.seltetia.rwsc.OfficesIncreaseAnimation;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.SeparatedListAdapter;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the key, focus and click listener for the search field. The list's enabled flag
 * doubles as the mode flag: a disabled list means one row is expanded into its details.
 */
@SuppressLint("NewApi")
public class FindUs extends CommonFragment implements OnKeyListener,
		OnFocusChangeListener, OnClickListener {
	/**
	 * Rebuilt by checkOfficesAdapter; positions passed to getItem count section header rows too.
	 */
	private SeparatedListAdapter m_adapter;
	private ListView m_list;
	private View m_focusCatcher;
	/**
	 * Position and row view of the row last opened by a click; showPreview uses them to collapse
	 * that row.
	 */
	private int m_lastViewedID;
	/**
	 * Makes the camera move only on the first onResume that finds the map ready, so later resumes
	 * keep the user's pan and zoom.
	 */
	private boolean mMovecenter = false;
	private View m_lastViewed;
	/**
	 * Static so the map outlives fragment instances; onCreateView detaches it from any earlier
	 * parent before adding it again.
	 */
	private static MapView mMapView;
	private static GoogleMap mMap;
	private EditText m_searchField;
	private ImageView m_searchBtn;
	private Button mOfficesButton;
	/**
	 * Camera target used when LocationUpdater has no last location.
	 */
	private static final LatLng kDefaultCoords = new LatLng(51.5127241,
			-0.1261945);
	/**
	 * Offices keyed by country code; the map's insertion order sets the section order.
	 */
	private LinkedHashMap<String, ArrayList<Office>> m_sections;
	/**
	 * Set by filterOffices so checkOfficesAdapter rebuilds even when an adapter already exists.
	 */
	private boolean m_needUpdateList;

	public int navigationViewId() {
		return R.layout.find_us_search;
	}

	public String navigationTitle() {
		return "Find Us";
	}

	public void navigationViewAdded(View navigationView) {

		m_searchField = (EditText) navigationView
				.findViewById(R.id.find_us_field);

		m_searchBtn = (ImageView) navigationView
				.findViewById(R.id.search_btn_right);
		// Either view may be absent from the navigation layout, so each gets listeners only if it
		// was found.
		if (m_searchField != null) {
			m_searchField.setOnKeyListener(this);
			m_searchField.setOnFocusChangeListener(this);
			m_searchField.setOnClickListener(this);

		}
		if (m_searchBtn != null) {
			m_searchBtn.setOnClickListener(new OnClickListener() {

				// Moving focus to the hidden catcher takes focus from the field before filtering;
				// onFocusChange then hides the keyboard as well.
				public void onClick(View v) {
					if (m_searchField != null) {
						m_searchField.clearFocus();
						m_focusCatcher.requestFocus();
						filterOffices(m_searchField.getText().toString());
						hideKeyboard();
					}
				}
			});
		}
	}

	/**
	 * The first tap on a non-focusable field makes it focusable and forces the keyboard open.
	 * Later taps only restore the offices block or the row preview.
	 */
	public void onClick(View v) {
		if (m_searchField != null) {
			if (!m_searchField.isFocusable()) {
				m_searchField.setFocusable(true);
				m_searchField.setFocusableInTouchMode(true);
				m_searchField.requestFocusFromTouch();
				InputMethodManager imm = (InputMethodManager) RootController
						.getAppContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(m_searchField,
							InputMethodManager.SHOW_FORCED);
				}
			} else {
				presentIfNeeded();
			}
		}
	}

	/**
	 * Consumes Back only while a row is expanded, collapsing that row instead of leaving the
	 * screen.
	 */
	public boolean onBackPressed() {
		boolean result = false;
		if (!m_list.isEnabled()) {
			showPreview(m_lastViewed, m_lastViewedID);
			result = true;
		}

		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		FlurryAgent.logEvent("FIND_US_MAP");
	}

	/**
	 * Builds a square of ±0.001 degrees around the point; for example (51.5, -0.12) gives corners
	 * (51.499, -0.121) and (51.501, -0.119). A null point becomes (0, 0).
	 */
	private LatLngBounds boundsFromLatLng(LatLng coords) {
		if (coords == null)
			coords = new LatLng(0, 0);
		LatLngBounds bounds = new LatLngBounds(new LatLng(coords.latitude
				- 0.001, coords.longitude - 0.001), new LatLng(
				coords.latitude + 0.001, coords.longitude
						+ 0.001));
		return bounds;
	}

	/**
	 * Only the first call with a non-null context creates the view. mMap is assigned
	 * asynchronously, so it can still be null when onCreateView or onResume runs.
	 */
	public static void initMap(final Context ctx, Bundle savedInstanceState) {
		if (ctx != null) {
			if (mMapView == null) {
				GoogleMapOptions op = new GoogleMapOptions(); 
				op.zOrderOnTop(false);
				mMapView = new MapView(ctx, op);
				mMapView.onCreate(savedInstanceState);
				mMapView.getMapAsync(new OnMapReadyCallback() {
		            @Override
		            public void onMapReady(GoogleMap googleMap) {
		                mMap = googleMap;
		                if (mMap != null) {
		                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
		                    mMap.getUiSettings().setZoomControlsEnabled(false);

		                    try {
		                        // Prepares factory classes such as CameraUpdateFactory and
		                        // BitmapDescriptorFactory; a failure is printed, not rethrown.
		                        MapsInitializer.initialize(ctx);
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                    }

		                }
		            }
		        });
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Pan mode keeps the keyboard from resizing, and so shrinking, the map layout.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		View mainView = inflater.inflate(R.layout.find_us, container, false);
		m_list = (ListView) mainView.findViewById(R.id.offices_list);
		// Must follow the m_list assignment, because checkOfficesAdapter reads m_list; it also
		// fills m_sections, which the marker loop below uses.
		filterOffices(null);
		m_focusCatcher = mainView.findViewById(R.id.focus_catcher);

		if (mMapView != null) {
			RelativeLayout rl = (RelativeLayout) mainView
					.findViewById(R.id.mapview);
			// A view can have only one parent, and the static map may still sit in an earlier
			// instance's layout; without removing it, addView would throw IllegalStateException.
			if (mMapView.getParent() != null) {
				((ViewGroup) mMapView.getParent()).removeView(mMapView);
			}
			rl.addView(mMapView, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Markers reflect m_sections at view creation; filterOffices does not touch the map
		// afterwards.
		if (mMap != null) {
			mMap.clear();
			for (String key : m_sections.keySet()) {
				ArrayList<Office> offices = m_sections.get(key);

				for (int i = 0; i < offices.size(); i++) {
					Office office = offices.get(i);
					mMap.addMarker(new MarkerOptions()
							.position(
									new LatLng(office.latitude, office.longitude))
							.title(office.name)
							.snippet(office.textRepresentation)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.pin_down)));
				}
			}
		}

		mOfficesButton = (Button) mainView.findViewById(R.id.offices_btn);
		mOfficesButton.setTypeface(RootController.fontBold);
		mOfficesButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				officesBtnClicked();

			}
		});

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}

		// Adds a current-location pin when a fix exists and centres on it at zoom 17.5; otherwise
		// it centres on the default coordinates.
		if (!mMovecenter && mMap != null) {
			mMovecenter = true;
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
					kDefaultCoords, 17.5f);
			Location lastLoc = LocationUpdater.getLastLocation();
			if (lastLoc != null) {
				LatLng coords = new LatLng(lastLoc.getLatitude(),
						lastLoc.getLongitude());
				mMap.addMarker(new MarkerOptions().position(coords)
						.title(getResources().getString(R.string.current_location))
						.icon(BitmapDescriptorFactory
								.fromResource(android.R.drawable.ic_menu_mylocation)));
				
				update = CameraUpdateFactory.newLatLngZoom(coords,17.5f);
			}
			mMap.moveCamera(update);
		}
	}

	/**
	 * Collapses the row to its preview's measured height and re-enables the list. It then scrolls
	 * so the row's top meets the list's top: a row at y=500 in a list at y=200 scrolls by 300
	 * pixels over 300 ms.
	 */
	private void showPreview(View view, int position) {

		mOfficesButton.setText(R.string.map);
		View preview = view.findViewById(R.id.preview);
		preview.setVisibility(View.VISIBLE);
		view.findViewById(R.id.details).setVisibility(View.GONE);
		m_list.setEnabled(true);
		view.getLayoutParams().height = preview.getMeasuredHeight();
		view.requestLayout();
		if (view.getParent() != null)
			view.getParent().requestLayout();
		int[] v1_location = { 0, 0 };
		view.getLocationInWindow(v1_location);
		int[] v2_location = { 0, 0 };
		m_list.getLocationInWindow(v2_location);
		m_list.smoothScrollBy(-(v2_location[1] - v1_location[1]), 300);
	}

	private void showDetails(View view, int position) {
		

		mOfficesButton.setText(R.string.offices);
		// Expands the row to the list's full height so the details fill the visible area, then
		// scrolls it to the top using the same offset as in showPreview.
		view.getLayoutParams().height = m_list.getMeasuredHeight();
		view.requestLayout();
		view.getParent().requestLayout();
		int[] v1_location = { 0, 0 };
		view.getLocationInWindow(v1_location);
		int[] v2_location = { 0, 0 };
		m_list.getLocationInWindow(v2_location);
		m_list.smoothScrollBy(-(v2_location[1] - v1_location[1]), 300);
		view.findViewById(R.id.preview).setVisibility(View.GONE);

		// The position includes header rows, so the item is resolved through the separated
		// adapter.
		final Office office = (Office) m_adapter.getItem(position);
		
		String officeName = office.name;
		
		// Splits the name at '/', '\', '(' and ')' and joins the parts with newlines; for example
		// "London (City)" splits into "London " and "City", and the limit of 0 drops the trailing
		// empty part.
		String [] parts=officeName.split("[\\/()]",0);
		officeName=SalariesDB.concatStringsWSep(parts, "\n");

		((TextView) view.findViewById(R.id.name)).setText(officeName);

		((TextView) view.findViewById(R.id.address))
				.setText(office.textRepresentation);

		TextView fieldEmail = ((TextView) view.findViewById(R.id.email));
		TextView fieldFax = ((TextView) view.findViewById(R.id.fax));
		TextView fieldPhone = ((TextView) view.findViewById(R.id.phone));
		// Each contact line is shown only when non-empty, with a "t:", "f:" or "e:" prefix.
		if (office.phone != null && office.phone.length() > 0) {
			fieldPhone.setText("t: " + office.phone);
			fieldPhone.setVisibility(View.VISIBLE);
		} else {
			fieldPhone.setVisibility(View.GONE);
		}
		if (office.fax != null && office.fax.length() > 0) {
			fieldFax.setText("f: " + office.fax);
			fieldFax.setVisibility(View.VISIBLE);
		} else {
			fieldFax.setVisibility(View.GONE);
		}

		if (office.email != null && office.email.length() > 0) {
			fieldEmail.setText("e: " + office.email);
			fieldEmail.setVisibility(View.VISIBLE);
		} else {
			fieldEmail.setVisibility(View.GONE);
		}

		view.findViewById(R.id.details).setVisibility(View.VISIBLE);

		Button map = (Button) view.findViewById(R.id.map_btn);
		map.setOnClickListener(new OnClickListener() {

			// Collapses the offices block to reveal the map and collapses the row when the
			// animation ends. Meanwhile the camera animates to the office's small bounds with no
			// padding.
			public void onClick(View v) {
				View block = getView().findViewById(R.id.offices_btn_block);
				OfficesDecreaseAnimation anim = new OfficesDecreaseAnimation(
						block, 300);
				anim.setAnimationListener(new AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						showPreview(m_lastViewed, m_lastViewedID);
						mOfficesButton.setText(R.string.offices);

					}
				});
				// The tag is set before the animation starts, so presentIfNeeded and
				// officesBtnClicked see the new state at once.
				block.setTag("decreased");
				block.startAnimation(anim);
				if (mMap != null) {
					LatLng coords = new LatLng(office.latitude, office.longitude);
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
							FindUs.this.boundsFromLatLng(coords), 0));
				}

			}
		});
		Button callUs = (Button) view.findViewById(R.id.call_us_btn);
		callUs.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				callUs(v.getContext(), office);

			}
		});
		Button emailUs = (Button) view.findViewById(R.id.email_us_btn);
		emailUs.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				// The rfc822 type limits the chooser to email apps. The event is logged only if
				// startActivity returns; a missing handler shows a toast instead.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { office.email });
				i.putExtra(Intent.EXTRA_SUBJECT, "Salary Checker");
				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
					Map<String, String> event = new HashMap<String, String>();
					event.put("office_name", office.name);
					FlurryAgent.logEvent("OFFICE_EMAIL_SENT", event);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(v.getContext(),
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		Map<String, String> event = new HashMap<String, String>();
		event.put("office_name", office.name);
		FlurryAgent.logEvent("OFFICE_SELECTED", event);

		// Puts the screen in detail mode, which onBackPressed, presentIfNeeded and
		// officesBtnClicked check.
		m_list.setEnabled(false);

	}

	/**
	 * Request code that onRequestPermissionsResult matches.
	 */
	private static final int PERMISSIONS_REQUEST = 345;

	/**
	 * On Android M and later without CALL_PHONE, it only requests the permission and places no
	 * call, so the user must tap again. Otherwise it removes everything from the first '(' to the
	 * last ')', so "+44 (0) 20 1234" dials "+44  20 1234".
	 */
	public void callUs(Context context, Office office) {
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
	                PERMISSIONS_REQUEST);
		}else{
			String phone=office.phone.trim().replaceAll("\\([\\d\\D]*\\)", "");
		String number = "tel:" + phone;
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
		try {
			Map<String, String> event = new HashMap<String, String>();
			event.put("office_name", office.name);
			event.put("phone_number", phone);
			FlurryAgent.logEvent("OFFICE_PHONE_CALL", event);
			startActivity(callIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context, "Can't call to number.", Toast.LENGTH_SHORT)
					.show();
		}
		}

	}

	 
    /**
     * A matching request code returns without acting on the result, so the call happens on the
     * next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		@NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } 
            return;
        }
 
        
        }
    }

	/**
	 * The search and done codes, or an Enter key-down, filter the list, drop focus, hide the
	 * keyboard and consume the event; any other key passes through.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean result = false;
		boolean isSearchOrDone = (keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_DONE);
		boolean isEnterDown = ((event.getAction() == KeyEvent.ACTION_DOWN) && (event
				.getKeyCode() == KeyEvent.KEYCODE_ENTER));

		if (isSearchOrDone || isEnterDown) {
			filterOffices(m_searchField.getText().toString());
			if (m_searchField != null) {
				m_searchField.clearFocus();
			}
			m_focusCatcher.requestFocus();
			hideKeyboard();
			result = true;
		}
		return result;
	}

	/**
	 * With the list enabled, it expands the block only when the tag says "decreased". With a row
	 * open, it collapses that row instead.
	 */
	private void presentIfNeeded() {
		View block = getView().findViewById(R.id.offices_btn_block);
		if (m_list.isEnabled()) {
			Object tag = block.getTag();
			if (tag == null || !tag.equals("decreased")) {
				return;
			}
			OfficesIncreaseAnimation anim = new OfficesIncreaseAnimation(block,
					300);
			block.setTag("increased");
			block.startAnimation(anim);
		} else {
			showPreview(m_lastViewed, m_lastViewedID);
		}
	}

	/**
	 * On gaining focus, it makes sure the adapter exists before restoring the list view; on losing
	 * focus, it hides the keyboard.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			checkOfficesAdapter();
			presentIfNeeded();
		} else {
			hideKeyboard();
		}

	}

	private void hideKeyboard() {
		InputMethodManager imm = null;
		if (getActivity() != null) {
			imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
		}
		if (imm != null && m_searchField != null) {
			imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), 0);
		}
	}

	/**
	 * The factory is told to reload before the query, and the flag forces the adapter rebuild that
	 * follows.
	 */
	public void filterOffices(String searchText) {
		m_needUpdateList = true;
		OfficesFactory.setNeedReload();
		m_sections = OfficesFactory.officesFilteredByKeyword(searchText);
		this.checkOfficesAdapter();
	}

	/**
	 * Rebuilds only when the list has no adapter or a rebuild is flagged. Section titles for "hk",
	 * "r-na" and "ng" come from string resources; other codes use the English country name, so
	 * "gb" becomes "United Kingdom".
	 */
	public void checkOfficesAdapter() {

		if (m_list.getAdapter() == null || m_needUpdateList) {
			m_needUpdateList = false;
			Context ctx = getActivity();
			m_adapter = new SeparatedListAdapter(getActivity(),
					new SeparatedListAdapter.OfficesHeaderAdapter(
							getActivity(), R.layout.list_header));

			for (String isocode : m_sections.keySet()) {

				String countryName;
				if (isocode != null && isocode.equalsIgnoreCase("hk")) {
					countryName = getActivity().getString(R.string.hk_name);
				} else if (isocode != null && isocode.equalsIgnoreCase("r-na")) {
					countryName = getActivity().getString(R.string.rna_name);
				} else if (isocode != null && isocode.trim().equalsIgnoreCase("ng")){
	            	countryName = getActivity().getString(R.string.ng_name);
	            }else {
					Locale loc = new Locale("", isocode);
					countryName = loc.getDisplayName(Locale.US);
				}

				m_adapter.addSection(countryName,
						new OfficesAdapter(ctx, m_sections.get(isocode)));
			}
			m_list.setAdapter(m_adapter);
			// Hides the keyboard, expands the tapped row, then records that row for the later
			// collapse.
			m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position,
						long id) {
					if (m_searchField.hasFocus()) {
						hideKeyboard();
						m_searchField.clearFocus();
					}
					showDetails(v, position);
					m_lastViewed = v;
					m_lastViewedID = position;

				}

			});

		}
	}

	/**
	 * With the list enabled, a null or "increased" tag collapses the block and logs the map event;
	 * "decreased" expands it and logs the list event. With a row open, it collapses that row.
	 */
	public void officesBtnClicked() {
		View block = getView().findViewById(R.id.offices_btn_block);
		this.checkOfficesAdapter();
		if (m_list.isEnabled()) {
			Object tag = block.getTag();
			if (tag == null || tag.equals("increased")) {
				FlurryAgent.logEvent("FIND_US_MAP");
				OfficesDecreaseAnimation anim = new OfficesDecreaseAnimation(
						block, 300);
				block.setTag("decreased");
				block.startAnimation(anim);
			} else {
				FlurryAgent.logEvent("FIND_US_LIST");
				OfficesIncreaseAnimation anim = new OfficesIncreaseAnimation(
						block, 300);
				block.setTag("increased");
				block.startAnimation(anim);
			}

		} else {
			showPreview(m_lastViewed, m_lastViewedID);
		}
	}

}
