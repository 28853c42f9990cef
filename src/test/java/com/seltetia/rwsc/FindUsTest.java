/*
 * Drives the Find Us screen of the phone and tablet root activities under Robolectric against the
 * local server set up before each test. start sets the last known GPS location (or none), starts
 * the activity and waits for the first-start work. openFindUs then taps side-menu row 4, and
 * layOut forces the offices list to create every row, which rows and tapRow read and tap by their
 * visible text. map fetches the screen's GoogleMap to check camera targets and markers. Call and
 * e-mail buttons are checked through the intents the activity starts and the toasts it shows.
 */
package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.fix;
import static com.seltetia.rwsc.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Find Us on phone and tablet: offices list, search, details, map, call and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class FindUsTest {

    /**
     * Started in setUp for every test and stopped together with the controller in tearDown.
     */
    private HttpServer m_server;
    private ActivityController<? extends Activity> m_controller;
    private Application m_app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        // A server without data: the background downloads fail, so the bundled offices stay.
        m_server = TestSupport.startServer(Files.createTempDirectory("empty"), null, null);
        m_app = RuntimeEnvironment.getApplication();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        TestSupport.stop(m_controller, m_server);
    }

    /** Starts the activity at the given last known location (or none) and waits for the bundled offices. */
    private <T extends Activity> T start(Class<T> cls, Location location) {
        LocationManager lm = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A null location leaves the provider without a last known fix, which the tests use to get
        // the list without distances.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        m_controller = controller;
        T activity = controller.get();
        // The firstStart preference turns false once the first-start work has run; waiting for it
        // keeps the offices list from being read before the offices are stored.
        assertTrue(TestSupport.waitFor(() -> !TestSupport.prefs().getBoolean("firstStart", true)));
        // past the salary checker's own start-up
        idle(3000);
        return activity;
    }

    /** Opens the side menu and taps its row 4 (Find Us); returns the offices list, laid out in full. */
    private static ListView openFindUs(Activity activity) {
        TestSupport.tapMenuRow(activity, 4);
        return layOut(activity);
    }

    private static ListView layOut(Activity activity) {
        // Lets the fragment switch and any pending work finish before the list is looked up.
        idle(1000);
        ListView list = activity.findViewById(R.id.content_fragment).findViewById(R.id.offices_list);
        // A ListView creates child views only for rows that fit; measuring and laying it out at
        // 480 by 4000 pixels gives room for every office row, so rows and tapRow see all of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The text of each row as shown: the header, or the office name and its distance when shown. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Plain TextView children are the country headers; office rows are layouts holding a
            // name and a distance block.
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
                continue;
            }
            String text = ((TextView) row.findViewById(R.id.office_cell_name)).getText().toString();
            if (row.findViewById(R.id.distance_block).getVisibility() == View.VISIBLE)
                text += " | " + ((TextView) row.findViewById(R.id.office_distance)).getText();
            rows.add(text);
        }
        return rows;
    }

    private static View tapRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Headers are skipped, and a row matches only when exactly one of its views shows the
            // name.
            if (!(row instanceof TextView) && TestSupport.texts(row, name).size() == 1) {
                // Child indexes count from the first visible row, so the adapter position is that
                // row's position plus the index.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return row;
            }
        }
        // A missing row fails the test at once instead of silently tapping nothing.
        throw new AssertionError("no row " + name);
    }

    /** The map behind the screen's MapView (the stand-in hands it over at once). */
    private static GoogleMap map(Activity activity) {
        View holder = activity.findViewById(R.id.content_fragment).findViewById(R.id.mapview);
        // The mapview id may be the MapView itself or a holder whose first child is the MapView.
        MapView view = holder instanceof MapView ? (MapView) holder : (MapView) ((ViewGroup) holder).getChildAt(0);
        GoogleMap[] map = new GoogleMap[1];
        // The one-element array lets the lambda hand the map out; it is read right after
        // getMapAsync returns, so the result is set only when the callback runs during that call.
        view.getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static void assertAt(double lat, double lng, LatLng target) {
        // A tolerance of 1e-9 degrees asks for the exact coordinates, leaving room only for
        // floating-point rounding.
        assertEquals(lat, target.latitude, 1e-9);
        assertEquals(lng, target.longitude, 1e-9);
    }

    @Test
    public void phoneListsOfficesNearestFirstSearchesAndShowsOfficeOnMap() {
        RootController activity = start(RootController.class, fix(40.7128, -74.0060));
        ListView list = openFindUs(activity);

        // With this fix the US group, at 3.1 miles, comes first, then the UK at 3345.3 and 3471.7,
        // then Germany at 3977.7 and 4042.3; within a group, offices run in ascending distance.
        assertEquals(Arrays.asList("United States", "Example Recruitment New York | 3.1 miles",
                "United Kingdom", "Example Recruitment Manchester | 3345.3 miles",
                "Example Recruitment London (City) | 3471.7 miles",
                "Germany", "Example Recruitment Berlin | 3977.7 miles", "Example Recruitment Munich | 4042.3 miles"),
                rows(list));
        // The camera starts at the fix itself.
        assertAt(40.7128, -74.0060, map(activity).getCameraTarget());
        List<String> pins = new ArrayList<>();
        for (Marker m : map(activity).getMarkers())
            pins.add(m.getTitle());
        // Markers follow the list's order, with a Current location pin after the offices.
        assertEquals(Arrays.asList("Example Recruitment New York", "Example Recruitment Manchester",
                "Example Recruitment London (City)", "Example Recruitment Berlin", "Example Recruitment Munich",
                "Current location"), pins);

        // search by country in the navigation bar's field
        EditText field = activity.findViewById(R.id.find_us_field);
        field.performClick();
        field.setText("Germany");
        // A key-down Enter event, not a button, runs the search on the phone; the list then holds
        // only the Germany group.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list = layOut(activity);
        assertEquals(Arrays.asList("Germany", "Example Recruitment Berlin | 3977.7 miles",
                "Example Recruitment Munich | 4042.3 miles"), rows(list));

        View row = tapRow(list, "Example Recruitment Berlin");
        View details = row.findViewById(R.id.details);
        assertTrue(details.isShown());
        // The details show the name, the multi-line address, telephone, fax and e-mail, each in
        // exactly one view.
        for (String line : new String[]{"Example Recruitment Berlin", "Beispielstrasse 10\n10117 Berlin\nGermany",
                "t: +49 30 1234 5600", "f: +49 30 1234 5601", "e: berlin@example.com"})
            assertEquals(line, 1, TestSupport.texts(details, line).size());

        details.findViewById(R.id.map_btn).performClick();
        idle(1000);
        assertAt(52.5170, 13.3889, map(activity).getCameraTarget());
        // The map button moves the camera to the office's coordinates and closes the details.
        assertFalse(details.isShown());

        // back closes an open office first, then leaves
        tapRow(list, "Example Recruitment Berlin");
        activity.onBackPressed();
        assertFalse(details.isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneWithoutLocationListsOfficesByCountryAndNameWithoutDistance() {
        RootController activity = start(RootController.class, null);
        // Without a fix, groups sort by country name and offices by name, and no distance block is
        // shown.
        assertEquals(Arrays.asList("Germany", "Example Recruitment Berlin", "Example Recruitment Munich",
                "United Kingdom", "Example Recruitment London (City)", "Example Recruitment Manchester",
                "United States", "Example Recruitment New York"), rows(openFindUs(activity)));
        // With no location, the camera falls back to a fixed default point.
        assertAt(51.5127241, -0.1261945, map(activity).getCameraTarget());
    }

    @Test
    public void phoneCallAsksPermissionThenDialsAndToastsWithoutDialer() {
        RootController activity = start(RootController.class, null);
        View call = tapRow(openFindUs(activity), "Example Recruitment London (City)").findViewById(R.id.call_us_btn);

        // Denying CALL_PHONE makes the tap ask for the permission instead of dialling.
        shadowOf(m_app).denyPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // only the system's permission prompt starts: no call
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(m_app).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // Once the permission is granted, the same tap starts ACTION_CALL with a tel: URI of the
        // office's number.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+44 20 7946 0100", dial.getData().toString());

        // With checkActivities on, Robolectric fails any start whose intent no activity handles,
        // as on a device without a dialer, and the screen answers with a toast instead.
        shadowOf(m_app).checkActivities(true);
        call.performClick();
        assertEquals("Can't call to number.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneEmailOpensMailChooserAndToastsWithoutMailApp() {
        RootController activity = start(RootController.class, null);
        View email = tapRow(openFindUs(activity), "Example Recruitment London (City)").findViewById(R.id.email_us_btn);

        email.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("london@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Salary Checker", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // As with the call, no activity now resolves the intent, and the screen answers with a
        // toast.
        shadowOf(m_app).checkActivities(true);
        email.performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = TestSupport.TABLET)
    public void tabletShowsListBesideMapSearchesAndOpensOfficeInItsRow() {
        RootControllerTablet activity = start(RootControllerTablet.class, null);
        TestSupport.tapMenuRow(activity, 4);
        View fragment = activity.findViewById(R.id.content_fragment);
        View list = fragment.findViewById(R.id.offices_list);
        View mapView = fragment.findViewById(R.id.mapview);
        int[] listAt = new int[2];
        int[] mapAt = new int[2];
        list.getLocationOnScreen(listAt);
        mapView.getLocationOnScreen(mapAt);
        assertTrue(list.isShown() && mapView.isShown() && list.getWidth() > 0 && mapView.getWidth() > 0);
        // The map's left edge lies at or beyond the list's right edge, so the two sit side by
        // side.
        assertTrue(mapAt[0] >= listAt[0] + list.getWidth());

        EditText field = fragment.findViewById(R.id.find_us_field);
        field.setText("Germany");
        // On the tablet the search runs from the button beside the field.
        fragment.findViewById(R.id.search_btn_right).performClick();
        ListView offices = layOut(activity);
        assertEquals(Arrays.asList("Germany", "Example Recruitment Berlin", "Example Recruitment Munich"), rows(offices));

        View row = tapRow(offices, "Example Recruitment Berlin");
        idle(1000);
        ViewGroup inRow = row.findViewById(R.id.office_cell_container);
        // Opening an office hides the row's preview and puts the details inside the row's own
        // container.
        assertFalse(row.findViewById(R.id.preview).isShown());
        for (String line : new String[]{"Example Recruitment Berlin", "t: +49 30 1234 5600", "e: berlin@example.com"})
            assertEquals(line, 1, TestSupport.texts(inRow, line).size());

        inRow.findViewById(R.id.map_btn).performClick();
        assertAt(52.5170, 13.3889, map(activity).getCameraTarget());
        shadowOf(m_app).grantPermissions(Manifest.permission.CALL_PHONE);
        inRow.findViewById(R.id.call_us_btn).performClick();
        // Call and e-mail in the row use the opened office's number and address.
        assertEquals("tel:+49 30 1234 5600", shadowOf(activity).getNextStartedActivity().getData().toString());
        inRow.findViewById(R.id.email_us_btn).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("berlin@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        activity.onBackPressed();
        assertTrue(row.findViewById(R.id.preview).isShown());
        // Back closes the office, restoring the preview and emptying the container, without
        // leaving the activity.
        assertEquals(0, inRow.getChildCount());
        assertFalse(activity.isFinishing());

        // focusing the search field closes an open office, and rows ignore taps while it has focus
        offices = layOut(activity);
        tapRow(offices, "Example Recruitment Berlin");
        field.requestFocus();
        // Counting the e-mail line shows whether an office is open, since that line appears only
        // in opened details.
        assertEquals(0, TestSupport.texts(offices, "e: berlin@example.com").size());
        tapRow(offices, "Example Recruitment Munich");
        assertEquals(0, TestSupport.texts(offices, "e: munich@example.com").size());
    }
}
