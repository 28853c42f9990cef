package com.seltetia.rwsc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetia.rwsc.Office.OfficesFactory;
import com.seltetia.rwsc.SalaryChecker.BaseObject;
import com.seltetia.rwsc.SalaryChecker.Category;
import com.seltetia.rwsc.database.Favourite;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.findus.FindUsTablet;
import com.seltetia.rwsc.geocoding.GeocodingTask;
import com.seltetia.rwsc.geocoding.LocationUpdater;
import com.seltetia.rwsc.salarycheckertablet.SalaryChecker;
import com.seltetia.rwsc.sidemenu.SideMenu;
import com.seltetia.rwsc.sidemenu.SideMenuController;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rwsc.server.LocalServer;

/** Helpers shared by the tests: a fresh install, waiting for background work, finding views. */
public final class TestSupport {

    /** The tablet: Robolectric's sw800dp-land alone is a 470x320 dp window, where the role strip has no height. */
    public static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    private TestSupport() {
    }

    /**
     * A fresh install in a new process: deletes the app's databases, resets its static state (newProcess) and
     * points the app's servers at a closed port on this machine, so that background updates fail at once; a test
     * that needs them starts the local server (startServer) after this.
     */
    public static void freshInstall() {
        System.setProperty("rwsc.server", "http://127.0.0.1:1");
        deleteTree(new File("/data/data/com.seltetia.rwsc/databases"));
        newProcess();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /**
     * The app's static state as a new process has it (fragment caches, the views the Salary Checkers and the tablet
     * Find Us keep, category values, favourites cache, location, offices tasks), except that the auto-open of the
     * first empty row 2 s after the first start is off on phone and tablet: a test that wants it sets firstStart.
     */
    public static void newProcess() {
        setStaticField(RootController.class, "m_fragmentsCache", null);
        setStaticField(RootControllerTablet.class, "m_fragmentsCache", null);
        setStaticField(SelectionList.class, "m_lastView", null);
        setStaticField(FindUsTablet.class, "m_mainView", null);
        setStaticField(SideMenuController.class, "m_readTask", null);
        setStaticField(SupportDB.class, "m_needUpdateFavourites", true);
        setStaticField(OfficesFactory.class, "m_task", null);
        setStaticField(OfficesFactory.class, "inProgress", false);
        for (String f : new String[]{"m_listener", "m_lastLocation", "m_country", "m_city"})
            setStaticField(LocationUpdater.class, f, null);
        setStaticField(GeocodingTask.class, "m_country", null);
        setStaticField(GeocodingTask.class, "m_city", null);
        setStaticField(SalaryChecker.class, "lastSelected", new BaseObject[6]);
        for (Class<?> checker : new Class<?>[]{SelectionList.class, SalaryChecker.class}) {
            setStaticField(checker, "firstStart", false);
            for (Category c : (Category[]) getStaticField(checker, "m_categories")) {
                c.setValue(null);
                c.expanded = false;
            }
        }
    }

    /**
     * Starts LocalServer on a free port answering from data (the salary database db and the book requests file
     * requests when not null) and points the app at it.
     */
    public static HttpServer startServer(Path data, Path db, Path requests) throws IOException {
        HttpServer server = LocalServer.start(0, data, db, requests);
        System.setProperty("rwsc.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Ends what a test started (either may be null): the activity, then the server and the app's pointer to it. */
    public static void stop(ActivityController<?> controller, HttpServer server) {
        if (controller != null)
            controller.pause().stop().destroy();
        System.clearProperty("rwsc.server");
        if (server != null)
            server.stop(0);
    }

    /** Lets the main looper's clock run for ms milliseconds (animations, delayed posts). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);
    }

    /** A GPS fix at the given place, taken now. */
    public static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Saves a favourite as the app does after a check (London, United Kingdom, Permanent). */
    public static void addFavourite(int roleID, String roleName, String exp, boolean active) {
        Favourite fav = new Favourite();
        fav.roleID = roleID;
        fav.roleName = roleName;
        fav.roleType = "Permanent";
        fav.exp = exp;
        fav.city = "London";
        fav.country = "United Kingdom";
        SupportDB db = new SupportDB(RuntimeEnvironment.getApplication());
        assertTrue(db.addFavourite(fav));
        if (!active)
            db.markFavourite(fav, false);
        db.close();
    }

    /** Every shown TextView below root whose text equals the given one. */
    public static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), text, found);
    }

    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Opens the side menu with the navigation bar's button; returns its list. */
    public static ListView openMenu(Activity activity) {
        activity.findViewById(R.id.nav_menu_button).performClick();
        idle(1000);
        return activity.findViewById(R.id.menuList);
    }

    /** Taps the side menu's row at position, opening the menu first unless it shows. */
    public static void tapMenuRow(Activity activity, int position) {
        ListView menu = ((SideMenu) activity.findViewById(R.id.sidemenu)).isShown()
                ? activity.findViewById(R.id.menuList) : openMenu(activity);
        menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
        idle(1000);
    }

    /** The value shown on each category row of the Salary Checker (phone or tablet), top to bottom. */
    public static List<String> categoryValues(Activity activity) {
        ViewGroup rows = activity.findViewById(R.id.rows_container);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            values.add(((TextView) rows.getChildAt(i).findViewById(R.id.category_list_item_value)).getText().toString());
        return values;
    }

    /** Picks the named choice in the phone's category row at index, tapping the row first unless its list is open. */
    public static void pick(Activity activity, int index, String name) {
        View row = ((ViewGroup) activity.findViewById(R.id.rows_container)).getChildAt(index);
        ListView list = row.findViewById(R.id.sublist);
        if (list.getAdapter() == null || list.getAdapter().getCount() < 2) {
            row.findViewById(R.id.doSomething1).performClick();
            idle(500);
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(((BaseObject) adapter.getItem(i)).name)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idle(500);
                return;
            }
        throw new AssertionError(name + " not offered in row " + index);
    }

    /**
     * Walks the main phone path to its result: United Kingdom, London, Information Technology, Software
     * Development (Sector has one entry and fills itself), Software Developer, 4-7 years, Permanent.
     */
    public static void checkMainPath(Activity activity) {
        String[] values = {"United Kingdom", "London", "Information Technology", "Software Development", null,
                "Software Developer", "4-7 years", "Permanent"};
        for (int i = 0; i < values.length; i++)
            if (values[i] != null)
                pick(activity, i, values[i]);
        idle(1500);
    }
}
