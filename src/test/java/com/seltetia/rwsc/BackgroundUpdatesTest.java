package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.addFavourite;
import static com.seltetia.rwsc.TestSupport.categoryValues;
import static com.seltetia.rwsc.TestSupport.fix;
import static com.seltetia.rwsc.TestSupport.idle;
import static com.seltetia.rwsc.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seltetia.rwsc.cache.PageStore;
import com.seltetia.rwsc.cache.RetreivePage;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;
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
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/** The background updates, run from the activity's start or a location fix against LocalServer. */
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
        // The first start of a new process: the first empty row opens after 2 s, location fills only before that.
        ReflectionHelpers.setStaticField(SelectionList.class, "firstStart", true);
        ReflectionHelpers.setStaticField(com.seltetia.rwsc.salarycheckertablet.SalaryChecker.class, "firstStart", true);
    }

    @After
    public void tearDown() {
        TestSupport.stop(null, server);
    }

    /** Bundled offices at the first start, then the download replaces them; the next start imports nothing. */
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

    /** A location fix stores every office's distance from it. */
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

    /** Phone: a fix near London is geocoded and fills Country and City before the list opens. */
    @Test
    public void locationFixFillsCountryAndCity() throws Exception {
        assertEquals(Arrays.asList("United Kingdom", "London", "", "", "", "", "", ""),
                valuesAfterFix(RootController.class, 51.5, -0.12));
    }

    /** Tablet: the same fix fills the tablet Salary Checker's Country and City. */
    @Test
    @Config(qualifiers = TestSupport.TABLET)
    public void locationFixFillsCountryAndCityOnTablet() throws Exception {
        assertEquals(Arrays.asList("United Kingdom", "London", "", "", "", ""),
                valuesAfterFix(RootControllerTablet.class, 51.5, -0.12));
    }

    /** A geocoder answer other than OK (nothing within reach of the fix) leaves Country and City empty. */
    @Test
    public void geocoderAnswerOtherThanOkLeavesCountryAndCity() throws Exception {
        assertEquals(Arrays.asList("", "", "", "", "", "", "", ""), valuesAfterFix(RootController.class, 0.0, 0.0));
    }

    /** Starts the activity, simulates a fix at lat, lng and returns the Salary Checker's values once its list opened. */
    private List<String> valuesAfterFix(Class<? extends Activity> cls, double lat, double lng) throws Exception {
        serve(Paths.get("stubs/server/data"), null);
        Activity activity = Robolectric.setupActivity(cls);

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lng));
        settle();
        idle(3000);
        // the first empty row opens 2 s after the start, on the tablet after 2 s of real time
        ViewGroup rows = activity.findViewById(R.id.rows_container);
        assertTrue(TestSupport.waitFor(() -> IntStream.range(0, rows.getChildCount()).anyMatch(
                i -> ((ListView) rows.getChildAt(i).findViewById(R.id.sublist)).getAdapter() != null)));
        return categoryValues(activity);
    }

    /**
     * The same timestamp downloads nothing; a newer database replaces the stored one, wipes the favourites and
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
        addFavourite(1, "Software Developer", "4-7 years", true);

        ActivityController<RootController> controller = Robolectric.buildActivity(RootController.class).setup();
        settle();
        idle(3000);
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

    /** The server's rates are stored in currency and the currency broadcast goes out. */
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

    /** Both About pages are stored under md5(url) + "_page", and PageStore returns them. */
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

    /** An offices feed that fails after the old offices were deleted (a country that holds no offices) leaves them. */
    @Test
    public void officesFeedFailingPartwayLeavesStoredOffices() throws Exception {
        Path data = Files.createTempDirectory("offices");
        Files.write(data.resolve("offices.json"), "{\"gb\": \"closed\"}".getBytes("UTF-8"));
        serve(data, null);
        Robolectric.setupActivity(RootController.class);
        settle();

        assertEquals(BUNDLED_OFFICES, officeNames());
    }

    /** A place name with letters beyond ASCII, as the geocoder sends it in UTF-8. */
    @Test
    public void geocodedCityKeepsItsLetters() throws Exception {
        Path data = Files.createTempDirectory("geocoder");
        Files.write(data.resolve("cities.csv"), "Zürich,CH,47.3769,8.5417\n".getBytes("UTF-8"));
        serve(data, null);
        Robolectric.setupActivity(RootController.class);
        settle();

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(47.37, 8.54));
        settle();
        assertEquals("Zürich", LocationUpdater.getCity());
    }

    /** After an update, the salaries copy of the older version is replaced and favourites without experience are wiped. */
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
        addFavourite(1, "Software Developer", "4-7 years", true);
    }

    // --- helpers ---

    private void serve(Path data, Path db) throws Exception {
        server = TestSupport.startServer(data, db, null);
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
}
