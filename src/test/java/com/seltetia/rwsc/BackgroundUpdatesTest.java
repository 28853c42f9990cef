package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetia.rwsc.SalaryChecker.Category;
import com.seltetia.rwsc.cache.PageStore;
import com.seltetia.rwsc.cache.RetreivePage;
import com.seltetia.rwsc.database.Favourite;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.geocoding.GeocodingTask;
import com.seltetia.rwsc.geocoding.LocationUpdater;
import com.seltetia.rwsc.Office.OfficesFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rwsc.server.LocalServer;

/** The background jobs of jobs.md section 3, run from the activity's start or a location fix against LocalServer. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdatesTest {

    private static final List<String> BUNDLED_OFFICES = Arrays.asList("Example Recruitment Berlin",
            "Example Recruitment London (City)", "Example Recruitment Manchester", "Example Recruitment Munich",
            "Example Recruitment New York");
    private static final List<String> SERVED_OFFICES = Arrays.asList("Berlin Office", "Leeds Office", "London Office",
            "New York Office");

    private static final String DB_DIR = "/data/data/com.seltetia.rwsc/databases/";

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        // A fresh process: the app's static state as it is before the first start.
        setStatic(RootController.class, "m_fragmentsCache", null);
        setStatic(SelectionList.class, "firstStart", true);
        setStatic(SelectionList.class, "m_lastView", null);
        for (Category c : (Category[]) getStatic(SelectionList.class, "m_categories"))
            c.setValue(null);
        for (String f : new String[]{"m_listener", "m_lastLocation", "m_country", "m_city"})
            setStatic(LocationUpdater.class, f, null);
        setStatic(GeocodingTask.class, "m_country", null);
        setStatic(GeocodingTask.class, "m_city", null);
        setStatic(OfficesFactory.class, "m_task", null);
        setStatic(OfficesFactory.class, "inProgress", false);
    }

    @After
    public void tearDown() {
        System.clearProperty("rwsc.server");
        if (server != null)
            server.stop(0);
    }

    /** B2: bundled offices at the first start, then the download replaces them; the next start imports nothing. */
    @Test
    public void officesImportedAtFirstStartThenReplacedByDownload() throws Exception {
        serve(Paths.get("stubs/server/data"), null);

        Robolectric.setupActivity(RootController.class);
        settle();
        assertEquals(SERVED_OFFICES, officeNames());
        assertFalse(prefs().getBoolean("firstStart", true));

        Robolectric.setupActivity(RootController.class);
        settle();
        assertEquals(SERVED_OFFICES, officeNames());
    }

    /** B3: a location fix stores every office's distance from it. */
    @Test
    public void locationFixStoresOfficeDistances() throws Exception {
        serve(Paths.get("stubs/server/data"), null);
        Robolectric.setupActivity(RootController.class);
        settle();

        Location fix = fix(40.7128, -74.006);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();

        SQLiteDatabase db = new SupportDB(app).connection();
        try (Cursor c = db.rawQuery("SELECT latitude, longitude, distance FROM offices", null)) {
            assertEquals(4, c.getCount());
            while (c.moveToNext()) {
                float[] expected = new float[1];
                Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), c.getDouble(0), c.getDouble(1), expected);
                assertEquals(expected[0], c.getDouble(2), 1.0);
            }
        }
        db.close();
    }

    /** B1 (phone): a fix near London is geocoded and fills Country and City before the list opens. */
    @Test
    public void locationFixFillsCountryAndCity() throws Exception {
        serve(Paths.get("stubs/server/data"), null);
        Activity activity = Robolectric.setupActivity(RootController.class);

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(51.5, -0.12));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(Arrays.asList("United Kingdom", "London", "", "", "", "", "", ""), categoryValues(activity));
    }

    /** B1: a geocoder answer other than OK (nothing within reach of the fix) leaves Country and City empty. */
    @Test
    public void geocoderAnswerOtherThanOkLeavesCountryAndCity() throws Exception {
        serve(Paths.get("stubs/server/data"), null);
        Activity activity = Robolectric.setupActivity(RootController.class);

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(0.0, 0.0));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(Arrays.asList("", "", "", "", "", "", "", ""), categoryValues(activity));
    }

    /**
     * B4: the same timestamp downloads nothing; a newer database replaces the stored one, wipes the favourites and
     * clears the selection.
     */
    @Test
    public void newerSalaryDatabaseReplacesStoredOneAndClearsSelection() throws Exception {
        Path served = Files.createTempFile("served", ".db");
        Files.copy(Paths.get("src/main/assets/database.jpg"), served, StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(served.toString(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE country SET countryname = ? WHERE countryid = 2", new Object[]{"Deutschland"});
        db.close();
        serve(Paths.get("stubs/server/data"), served);
        prefs().edit().putLong("timestamp_unixv34", served.toFile().lastModified() / 1000).commit();
        addFavourite();

        ActivityController<RootController> controller = Robolectric.buildActivity(RootController.class).setup();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView countries = controller.get().findViewById(R.id.content_fragment).findViewById(R.id.sublist);
        countries.performItemClick(null, 1, 1);
        assertEquals("United Kingdom", categoryValues(controller.get()).get(0));
        assertEquals(Arrays.asList("Germany", "United Kingdom", "United States"), countryNames());
        assertEquals(1, favouriteCount());

        // The next start, more than ten minutes later, finds a newer database.
        assertTrue(served.toFile().setLastModified(served.toFile().lastModified() + 3600000));
        prefs().edit().putLong("SalariesDBLastUpdateKey", 0).commit();
        controller.pause().stop().start().resume();
        settle();

        assertEquals(Arrays.asList("Deutschland", "United Kingdom", "United States"), countryNames());
        assertEquals(served.toFile().lastModified() / 1000, prefs().getLong("timestamp_unixv34", 0));
        assertEquals(0, favouriteCount());
        assertEquals(Arrays.asList("", "", "", "", "", "", "", ""), categoryValues(controller.get()));
        Files.delete(served);
    }

    /** B5: the server's rates are stored in currency and the currency broadcast goes out. */
    @Test
    public void exchangeRatesStoredAndBroadcast() throws Exception {
        serve(Paths.get("stubs/server/data"), null);
        Robolectric.setupActivity(RootController.class);
        settle();

        assertTrue(broadcastSent("com.seltetia.rwsc.currency.updated"));
        SupportDB support = new SupportDB(app);
        assertEquals(0.79f, support.getRate(support.getCurrencyFastWithCode("GBP"), support.getCurrencyFastWithCode("USD")), 1e-6);
        assertEquals(150f, support.getRate(support.getCurrencyFastWithCode("JPY"), support.getCurrencyFastWithCode("USD")), 1e-4);
        support.close();
    }

    /** B6: both About pages are stored under md5(url) + "_page", and PageStore returns them. */
    @Test
    public void aboutPagesStoredAndReturnedByPageStore() throws Exception {
        serve(Paths.get("stubs/server/data"), null);
        Robolectric.setupActivity(RootController.class);
        settle();

        String phone = new String(Files.readAllBytes(Paths.get("stubs/server/data/html/aboutUs-phone.html")), "UTF-8");
        assertEquals(phone, prefs().getString(RetreivePage.md5("https://content.example/html/aboutUs-phone.html") + "_page", null));
        assertEquals(phone, PageStore.aboutPhonePage());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/html/aboutUs-tablet.html")), "UTF-8"),
                PageStore.aboutTabletPage());
    }

    /** A server that answers every download with an error, then one that can't be reached, leave the bundled data. */
    @Test
    public void failedDownloadsLeaveStoredData() throws Exception {
        serve(Files.createTempDirectory("empty"), null);
        Robolectric.setupActivity(RootController.class);
        settle();
        server.stop(0);
        prefs().edit().putLong("SalariesDBLastUpdateKey", 0).commit();
        Robolectric.setupActivity(RootController.class);
        settle();

        assertEquals(BUNDLED_OFFICES, officeNames());
        assertFalse(broadcastSent("com.seltetia.rwsc.currency.updated"));
        SupportDB support = new SupportDB(app);
        assertEquals(0.8f, support.getRate(support.getCurrencyFastWithCode("GBP"), support.getCurrencyFastWithCode("USD")), 1e-6);
        support.close();
        assertEquals(Arrays.asList("Germany", "United Kingdom", "United States"), countryNames());
        assertEquals(0, prefs().getLong("timestamp_unixv34", 0));
        assertTrue(PageStore.aboutPhonePage().contains("<h1>About Us</h1>"));
    }

    /** B7: after an update, the salaries copy of the older version is replaced and favourites without experience are wiped. */
    @Test
    public void olderVersionsDatabasesMigratedAtStart() throws Exception {
        serve(Files.createTempDirectory("empty"), null);
        countryNames(); // the older version installed its copies
        favouriteCount();
        SQLiteDatabase salaries = SQLiteDatabase.openDatabase(DB_DIR + "database.db", null, SQLiteDatabase.OPEN_READWRITE);
        salaries.execSQL("UPDATE country SET countryname = ? WHERE countryid = 2", new Object[]{"Deutschland"});
        salaries.close();
        SQLiteDatabase support = SQLiteDatabase.openDatabase(DB_DIR + "support.db", null, SQLiteDatabase.OPEN_READWRITE);
        support.execSQL("DROP INDEX favourites_ids");
        support.execSQL("ALTER TABLE favourites DROP COLUMN experience");
        support.execSQL("INSERT INTO favourites (roleID, type, roleName, city, country) VALUES (1, 'Permanent', 'Software Developer', 'London', 'United Kingdom')");
        support.close();
        prefs().edit().putString("AppVersion", "0.9.0").commit();

        Robolectric.setupActivity(RootController.class);
        settle();

        assertEquals(Arrays.asList("Germany", "United Kingdom", "United States"), countryNames());
        assertEquals(0, favouriteCount());
        addFavourite();
    }

    // --- helpers ---

    private void serve(Path data, Path db) throws Exception {
        server = LocalServer.start(0, data, db, null);
        System.setProperty("rwsc.server", "http://127.0.0.1:" + server.getAddress().getPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Waits until every AsyncTask started so far (and those their results start) has run, then idles the main looper. */
    private static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return true;
        return false;
    }

    private List<String> officeNames() {
        return column(new SupportDB(app).connection(), "SELECT name FROM offices ORDER BY name");
    }

    private List<String> countryNames() {
        return column(new SalariesDB(app).connection(), "SELECT countryname FROM country ORDER BY countryname");
    }

    private int favouriteCount() {
        return column(new SupportDB(app).connection(), "SELECT roleName FROM favourites").size();
    }

    private static List<String> column(SQLiteDatabase db, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        db.close();
        return values;
    }

    private void addFavourite() {
        Favourite fav = new Favourite();
        fav.roleID = 1;
        fav.roleName = "Software Developer";
        fav.roleType = "Permanent";
        fav.city = "London";
        fav.country = "United Kingdom";
        fav.exp = "4-7 years";
        SupportDB support = new SupportDB(app);
        assertTrue(support.addFavourite(fav));
        support.close();
    }

    /** The value shown on each category row of the Salary Checker, top to bottom. */
    private static List<String> categoryValues(Activity activity) {
        List<String> values = new ArrayList<>();
        collectValues(activity.findViewById(R.id.content_fragment), values);
        return values;
    }

    private static void collectValues(View v, List<String> values) {
        if (v.getId() == R.id.category_list_item_value)
            values.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectValues(((ViewGroup) v).getChildAt(i), values);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
