/*
 * Shows a tablet screen that pairs a searchable, sectioned list of offices with a map holding one
 * pin per office and a marker for the last known location. filterOffices asks OfficesFactory for
 * offices grouped by key, stores them in m_sections and rebuilds the list adapter through
 * checkOfficesAdapter, one section per key. Tapping a row while the search field lacks focus moves
 * the single shared details block into that row and remembers the row, its position and its
 * office. showPreview reverses this and clears the remembered office, which onBackPressed, focus
 * changes and taps on the block all rely on. The block's buttons pan the map, place a call or open
 * an email chooser, each logged as a Flurry event.
 */
package com.seltetia.rwsc.findus;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.RootControllerTablet;
import com.seltetia.rwsc.SeparatedListAdapter;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FindUsTablet extends CommonFragment implements View.OnKeyListener, View.OnFocusChangeListener {
    /**
     * Offices grouped by the section key from OfficesFactory; the list adapter and the map pins
     * are both built from it, so it must be filled before either runs.
     */
    private LinkedHashMap<String, ArrayList<Office>> m_sections;
    private SeparatedListAdapter m_adapter;
    private GoogleMap m_map;

    private ListView m_list;
    private EditText m_searchField;
    private ImageView m_searchBtn;
    private View m_focusCatcher;

    /**
     * The row view and list position of the expanded row, kept so showPreview can collapse it
     * later; m_lastViewedOffice is non-null only while a row is expanded.
     */
    private View m_lastViewed;
    private int m_lastViewedID;
    private Office m_lastViewedOffice;

    /**
     * Forces checkOfficesAdapter to rebuild even when the list already has an adapter;
     * filterOffices sets it and the rebuild clears it.
     */
    private boolean m_needUpdateList = false;
    /**
     * One details block inflated lazily and moved from row to row, so at most one row shows
     * details at a time.
     */
    private ViewGroup m_detailView = null;

    private MapView mapView;

    // Android 6+
    private final static int PERMISSIONS_REQUEST = 345;
    
    /**
     * Static so the title string is looked up once and then shared by every instance.
     */
    private static String m_name = null;
    /**
     * Static cache of the inflated layout, so a later onCreateView returns the same view tree
     * instead of inflating again.
     */
    private static View m_mainView = null;
    /**
     * Fixed fallback coordinates for the camera when no last location is known.
     */
    private static final LatLng kDefaultCoords = new LatLng(51.5127241, -.1261945);

    /**
     * Reads the title from resources through the application context on first use, then returns
     * the cached copy.
     */
    @Override
    public String navigationTitle() {
        if (m_name == null) {
            m_name = RootControllerTablet.getAppContext().getResources().getString(R.string.find_us);
        }
        return m_name;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FlurryAgent.logEvent("FIND_US");
    }

    /**
     * Reapplies whatever is typed in the search field, or no filter at all, so the list is rebuilt
     * each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_searchField != null) {
            filterOffices(m_searchField.getText().toString());
        } else {
            filterOffices(null);
        }
    }

    /**
     * Builds a box 0.001 degrees wide on each side of the point, so (10.0, 20.0) gives southwest
     * (9.999, 19.999) and northeast (10.001, 20.001); a null point falls back to a box around (0,
     * 0).
     */
    private LatLngBounds boundsFromLatLng(LatLng coords) {
        if (coords == null) {
            coords = new LatLng(0, 0);
        }
        LatLng southwest = new LatLng(coords.latitude - 0.001, coords.longitude - 0.001);
        LatLng northeast = new LatLng(coords.latitude + 0.001, coords.longitude + 0.001);
        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the layout is already cached it is detached from its old parent and returned,
        // because a view can have only one parent and the caller attaches it again.
        if (m_mainView != null) {
            ViewGroup parent = (ViewGroup) m_mainView.getParent();
            if (parent != null) {
                parent.removeViewInLayout(m_mainView);
            }
            return m_mainView;
        }
        m_mainView = inflater.inflate(R.layout.find_us_tablet, container, false);

        m_list = (ListView) m_mainView.findViewById(R.id.offices_list);

        // move the offices button to the top of its parent
        Button officesBtn = (Button) m_mainView.findViewById(R.id.offices_btn);
        // Removing and re-adding the button at index 0 moves it to the top of its parent before
        // its label is replaced.
        ViewGroup parent = (ViewGroup) officesBtn.getParent();
        if (parent != null) {
            parent.removeView(officesBtn);
            parent.addView(officesBtn, 0);
            officesBtn.setText(R.string.selec_office_below);
        }
        m_searchField = (EditText) m_mainView.findViewById(R.id.find_us_field);
        if (m_searchField != null) {
            m_searchField.setOnKeyListener(this);
            m_searchField.setOnFocusChangeListener(this);
        }
        m_focusCatcher = m_mainView.findViewById(R.id.focus_catcher);

        m_searchBtn = (ImageView) m_mainView.findViewById(R.id.search_btn_right);
        if (m_searchBtn != null) {
            m_searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (m_searchField != null) {
                        filterOffices(m_searchField.getText().toString());
                        hideKeyBoard();
                        m_searchField.clearFocus();
                        m_focusCatcher.requestFocus();
                    }
                }
            });
        }

        // Loads the unfiltered offices before the map is requested, since the map callback reads
        // m_sections to place pins.
        filterOffices(null);

        mapView = (MapView) m_mainView.findViewById(R.id.mapview);
        // MapView needs these lifecycle calls passed on by hand before it can draw.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // Runs once the map is ready: it hides the my-location button and zoom controls, centres
        // the camera and adds the pins.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                m_map = googleMap;

                if (m_map != null) {
                    m_map.getUiSettings().setMyLocationButtonEnabled(false);
                    m_map.getUiSettings().setZoomControlsEnabled(false);

                    try {
                        MapsInitializer.initialize(getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With a last location the camera zooms to 17.5 on it and marks it; without
                    // one it zooms to the fallback coordinates at the same level.
                    Location lastLocation = LocationUpdater.getLastLocation();
                    if (lastLocation != null) {
                        final LatLng coords = new LatLng(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                        m_map.addMarker(new MarkerOptions().position(coords).title(getResources().getString(R.string.current_location))
                                .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation)));

                        m_map.animateCamera(CameraUpdateFactory.newLatLngZoom(coords, 17.5F));
                    } else {
                        m_map.animateCamera(CameraUpdateFactory.newLatLngZoom(kDefaultCoords, 17.5F));
                    }

                    // Pins are added once from the offices loaded at this point; later searches
                    // rebuild only the list, not the markers.
                    for (String key : m_sections.keySet()) {
                        ArrayList<Office> offices = m_sections.get(key);
                        for (int i = 0; i < offices.size(); i++) {
                            Office office = offices.get(i);
                            m_map.addMarker(new MarkerOptions().position(new LatLng(office.latitude, office.longitude)).title(office.name)
                                    .snippet(office.textRepresentation)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_down)));
                        }
                    }

                }
            }
        });

        // Has no effect when filterOffices above already built the adapter and cleared the flag.
        checkOfficesAdapter();

        return m_mainView;
    }

    /**
     * Treats the search action, the done action or an Enter key press as a search: it filters by
     * the field text, hides the keyboard and moves focus to the focus catcher view. It returns
     * true only in those cases so other keys reach the field.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        boolean isSearchCode = keyCode == EditorInfo.IME_ACTION_SEARCH;
        boolean isDoneCode = keyCode == EditorInfo.IME_ACTION_DONE;
        // Only the ACTION_DOWN event of Enter counts, so the matching key release does not run the
        // search a second time.
        boolean isNewStyleSearch = event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (isSearchCode || isDoneCode || isNewStyleSearch) {
            filterOffices(m_searchField.getText().toString());
            hideKeyBoard();
            m_searchField.clearFocus();
            m_focusCatcher.requestFocus();
            handled = true;
        }
        return handled;
    }

    /**
     * Collapses the expanded row and reports the back press as handled; with nothing expanded it
     * returns false so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (m_lastViewedOffice != null) {
            showPreview(m_lastViewed, m_lastViewedID);
            handled = true;
        }
        return handled;
    }

    /**
     * When the search field gains focus the list is rebuilt if a rebuild is pending and any
     * expanded row is collapsed; when it loses focus the keyboard is hidden.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            checkOfficesAdapter();
            if (m_lastViewedOffice != null) {
                showPreview(m_lastViewed, m_lastViewedID);
            }
        } else {
            hideKeyBoard();
        }
    }

    /**
     * Does nothing when the fragment has no activity or the search field is missing.
     */
    public void hideKeyBoard() {
        InputMethodManager imm = null;
        if (getActivity() != null) {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null && m_searchField != null) {
            imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), 0);
        }
    }

    /**
     * Clearing m_lastViewedOffice first marks that no row is expanded, which getView and
     * onBackPressed check.
     */
    private void showPreview(View view, int position) {
        m_lastViewedOffice = null;
        View preview = view.findViewById(R.id.preview); //get item preview view
        preview.setVisibility(View.VISIBLE); //show the preview again
        if (m_detailView != null){
            ViewGroup parent = (ViewGroup) m_detailView.getParent();
            if (parent != null) {
                parent.removeViewInLayout(m_detailView); //detach details from the row
            }
        }
        // Shrinks the row back to the preview height measured earlier, then asks the row and the
        // list to lay out again.
        view.getLayoutParams().height = preview.getMeasuredHeight(); //set parent view height
        view.requestLayout();
        if (view.getParent() != null) {
            view.getParent().requestLayout();
        }

        if (view.getParent() != null) {
            view.getParent().requestLayout();
        }
    }

    /**
     * Expands one row. Any row that still holds the details block is collapsed first, using
     * m_lastViewed, which the click handler updates only after this call returns. The block is
     * filled from the adapter item at this position, measured at the row's width, and put in the
     * row's container in place of the hidden preview. The row's height is set to the block's
     * height, and the list scrolls so the row sits at its top.
     */
    private void showDetails(View view , int position) {

        if (m_detailView == null) {
            // init full data
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            m_detailView = (ViewGroup) inflater.inflate(R.layout.office_details, null);
            m_detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //hide main container view and make preview
                    showPreview(m_lastViewed, m_lastViewedID);
                }
            });
        }

        //details block is still attached to another row, collapse that row first
        if (m_detailView.getParent() != null) {
            showPreview(m_lastViewed, m_lastViewedID);
        }
        // The position comes from the list click, so it indexes the combined adapter; the list
        // click handler passes this method only rows that resolve to an Office.
        final Office office = (Office) m_adapter.getItem(position);
        m_lastViewedOffice = office;
        String officeName = office.name;
        // Splits the name at every slash or parenthesis, so "A/B" gives "A" and "B", and joins the
        // pieces with newlines so each part of the name starts a line.
        String[] parts = officeName.split("[\\/()]",0);
        officeName = SalariesDB.concatStringsWSep(parts,"\n");
        ((TextView) m_detailView.findViewById(R.id.name)).setText(officeName);
        ((TextView) m_detailView.findViewById(R.id.address)).setText(office.textRepresentation);

        TextView fieldEmail = (TextView) m_detailView.findViewById(R.id.email);
        TextView fieldFax = (TextView) m_detailView.findViewById(R.id.fax);
        TextView fieldPhone = (TextView) m_detailView.findViewById(R.id.phone);

        // Each contact line is shown with its prefix only when that field has text; a null or
        // empty value hides the line.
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

        Button map = (Button) m_detailView.findViewById(R.id.map_btn);
        map.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_map != null) {
                    LatLng coord = new LatLng(office.latitude, office.longitude);
                    // Fits the camera to the small box around the office with no padding, which
                    // zooms in close on it.
                    m_map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsFromLatLng(coord), 0));
                }
            }
        });

        // Listeners are set again on every expansion so each button acts on the office now shown.
        Button callUs = (Button) m_detailView.findViewById(R.id.call_us_btn);
        callUs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callUs(v.getContext(), office);
            }
        });

        Button emailUs = (Button) m_detailView.findViewById(R.id.email_us_btn);
        emailUs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{office.email});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Salary Checker");

                // The event is logged before the chooser starts; if no app can take the intent a
                // short toast is shown instead.
                try {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("office_name", office.name);
                    FlurryAgent.logEvent("OFFICE_EMAIL_SENT", event);
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(v.getContext(),
                            "There are no email clients installed.", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        Map<String, String> event = new HashMap<String, String>();
        event.put("office_name", office.name);
        FlurryAgent.logEvent("OFFICE_SELECTED", event);

        // Exact row width with unspecified height lets the block report the full height its
        // content needs at that width.
        int w = View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        //measure size for it
        m_detailView.measure(w, h);
        //set row height to the detail block height
        view.getLayoutParams().height = m_detailView.getMeasuredHeight();
        // Both the row and the list are asked to lay out so the new height takes effect.
        view.requestLayout();
        view.getParent().requestLayout();

        View preview = view.findViewById(R.id.preview);
        preview.setVisibility(View.GONE);

        ViewGroup container = (ViewGroup) view.findViewById(R.id.office_cell_container);
        // The block is added with the size just measured, so it fills the height the row was
        // given.
        container.addView(m_detailView, new android.view.ViewGroup.LayoutParams(m_detailView.getMeasuredWidth(), m_detailView.getMeasuredHeight()));

        final View scrolledView = view;

        // scroll the list so the expanded row is at its top
        new Handler().postDelayed(new Runnable() {
            // Runs 10 ms later so the layout requested above can happen before positions are read.
            // Offset is list top minus row top in window pixels, so a list at y=100 and a row at
            // y=400 give -300, and scrolling by 300 over 300 ms brings the row to the list's top.
            public void run() {
                int t_coordinates[] = new int[] { 0, 0 };
                scrolledView.getLocationInWindow(t_coordinates);

                int scroll_coordinates[] = new int[] { 0, 0 };
                m_list.getLocationInWindow(scroll_coordinates);

                int offset = scroll_coordinates[1] - t_coordinates[1];

                m_list.smoothScrollBy(-offset, 300);
            }
        }, 10);

    }

    /**
     * On Android 6 and later a missing call permission triggers a permission request and returns,
     * so no call is placed on that tap.
     */
    public void callUs(Context context, Office office) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (getActivity().checkSelfPermission( Manifest.permission.CALL_PHONE )
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions( new String[]{ Manifest.permission.CALL_PHONE }, PERMISSIONS_REQUEST );
                return;
            }
        }

        // Removes everything from the first "(" to the last ")" after trimming, so "0123 456
        // (main)" dials "0123 456 ".
        String phone = office.phone.trim().replaceAll("\\([\\d\\D]*\\)", "");
        String number = "tel:" + phone;
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        // The call event with office name and dialled number is logged before the activity starts;
        // if no app can place the call a toast is shown.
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

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
            }

            break;
        }
    }

    /**
     * Always rebuilds: it marks the list stale, tells OfficesFactory to reload, fetches offices
     * matching the text, where null means the first load with no search, and rebuilds the adapter.
     */
    public void filterOffices(String searchText) {
        m_needUpdateList = true;
        OfficesFactory.setNeedReload();
        m_sections = OfficesFactory.officesFilteredByKeyword(searchText);
        checkOfficesAdapter();
    }

    /**
     * Builds a new sectioned adapter when the list has none or a rebuild is pending; otherwise the
     * current adapter stays.
     */
    public void checkOfficesAdapter() {
        if (m_list.getAdapter() == null || m_needUpdateList) {
            m_needUpdateList = false;
            Context ctx = getActivity();
            m_adapter = new SeparatedListAdapter(ctx, new SeparatedListAdapter.OfficesHeaderAdapter(ctx, R.layout.list_header));
            for (String key : m_sections.keySet()) {
                String countryName;
                // Three keys have their own section titles from string resources, matched without
                // regard to case.
                if (key != null && key.equalsIgnoreCase("hk")) {
                    countryName = getActivity().getString(R.string.hk_name);
                } else  if (key != null && key.equalsIgnoreCase("r-na")) {
                    countryName = getActivity().getString(R.string.rna_name);
                } else if (key != null && key.equalsIgnoreCase("ng")) {
                    countryName = getActivity().getString(R.string.ng_name);
                } else {
                    // Any other key is read as a region code and shown by its English display
                    // name, so "GB" becomes "United Kingdom".
                    Locale loc = new Locale("", key);
                    countryName = loc.getDisplayName(Locale.US);
                }

                // Sections appear in the key order of m_sections, which as a LinkedHashMap keeps
                // the order OfficesFactory inserted them.
                m_adapter.addSection(countryName, new OfficesAdapterTablet(ctx, m_sections.get(key)));
            }

            m_list.setAdapter(m_adapter);
            m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Taps expand a row only while the search field is unfocused; the expanded row
                    // and position are stored after showDetails so it can still collapse the old
                    // row.
                    if (!m_searchField.hasFocus()) {
                        showDetails(view , position);
                        m_lastViewed = view;
                        m_lastViewedID = position;
                    } else {
                        // While the search field has focus a tap collapses the expanded row only
                        // if the list is disabled; otherwise it is ignored.
                        if (!m_list.isEnabled()) {
                            // dismiss view
                            showPreview(m_lastViewed, m_lastViewedID);
                            return;
                        }
                    }
                }

            });
        }
    }

    /**
     * Builds one row per office with name, address on one line, and distance from the last known
     * location in miles.
     */
    private class OfficesAdapterTablet extends ArrayAdapter<Office> {

        private Context m_ctx;
        private DecimalFormat m_df;
        private String m_distance_end;

        /**
         * The label placed after the distance number is read once here and reused for every row.
         */
        public OfficesAdapterTablet(Context context, ArrayList<Office> list) {
            super(context, 0, list);
            m_ctx = context;
            m_distance_end = m_ctx.getResources().getString(R.string.distance_label_end);

            // 0.5 prints as "0.5". FLOOR truncates, so 3.47 prints as "3.4", not "3.5".
            m_df = new DecimalFormat("0.0");
            m_df.setRoundingMode(RoundingMode.FLOOR);
            m_df.setDecimalSeparatorAlwaysShown(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; a new row is inflated only when there is none to recycle.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.office_cell_tablet, null);
            }

            TextView name = (TextView)convertView.findViewById(R.id.office_cell_name);
            TextView desc = (TextView)convertView.findViewById(R.id.office_cell_desc);
            TextView dist = (TextView)convertView.findViewById(R.id.office_distance);
            View distBlock = convertView.findViewById(R.id.distance_block);

            name.setTypeface(RootController.fontRoman);
            desc.setTypeface(RootController.fontRoman);
            dist.setTypeface(RootController.fontBold);

            Office office = getItem(position);
            name.setText(office.name);
            desc.setText(office.textRepresentation.replaceAll("\n+", " "));

            // Without a last known location the distance block is hidden.
            Location location = LocationUpdater.getLastLocation();
            if (location != null) {
                distBlock.setVisibility(View.VISIBLE);
                double miles;
                float[] result = new float[]{0};
                android.location.Location.distanceBetween(location.getLatitude(), location.getLongitude(), office.latitude, office.longitude, result);
                // Metres to miles, with 1609.344 m per mile; 4828 m gives about 3.0 miles.
                miles = result[0]/1609.344;
                String distanceText = "";

                // A fractional part under 0.1 shows whole miles, so 3.04 shows "3"; otherwise one
                // decimal, so 3.47 shows "3.4". The formatter is shared, so its digit count is set
                // before each format.
                if (miles - Math.floor(miles) < 0.1) {
                    m_df.setMaximumFractionDigits(0);
                    distanceText += m_df.format(miles);
                } else {
                    m_df.setMaximumFractionDigits(1);
                    distanceText += m_df.format(miles);
                }

                distanceText += " " + m_distance_end;
                dist.setText(distanceText);
            } else {
                distBlock.setVisibility(View.GONE);
            }

            // Compares by reference with the expanded office, so only that exact object gets the
            // details height.
            if (m_lastViewedOffice == office) {
                //show the details block and size the row to it
                if (convertView.findViewById(R.id.details) != null) {
                    m_detailView.setVisibility(View.VISIBLE);
                    convertView.getLayoutParams().height = m_detailView.getMeasuredHeight();
                }
            } else {
                //hide the details block and show the preview
                if (convertView.findViewById(R.id.details) != null) {
                    m_detailView.setVisibility(View.GONE);
                }
                // Every other row shows its preview and goes back to wrap-content height, undoing
                // any height left on a recycled row.
                convertView.findViewById(R.id.preview).setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            return convertView;
        }
    }
}
