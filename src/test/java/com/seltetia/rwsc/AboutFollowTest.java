/*
 * Checks the About Us and Follow Us screens of the phone and tablet root activities under
 * Robolectric, each against a local HTTP server that TestSupport starts from a data folder. Every
 * test goes through start, which records the server and controller so tearDown can stop both.
 * About Us is side-menu row 3: aboutPage reads back the HTML last passed to the screen's web view,
 * and the test compares it with a file. That file is the bundled asset when the server's folder is
 * empty, or the served page once it has been downloaded. Follow Us is row 5 and must start a view
 * intent.
 */
package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltetia.rwsc.sidemenu.SideMenu;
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

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** About Us (bundled and downloaded pages) and Follow Us, on phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class AboutFollowTest {

    /**
     * Set by start and handed to TestSupport.stop in tearDown together with m_controller.
     */
    private HttpServer m_server;
    private ActivityController<? extends Activity> m_controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        // Granted before any activity is built, so the start-up already finds the location
        // permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        TestSupport.stop(m_controller, m_server);
    }

    /** Starts the activity against a local server answering from the given data folder. */
    private <T extends Activity> T start(Class<T> cls, Path serverData) throws Exception {
        m_server = TestSupport.startServer(serverData, null, null);
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        m_controller = controller;
        // Leaves three seconds of idling for the start-up work before the activity is handed back
        // to the test.
        TestSupport.idle(3000);
        return controller.get();
    }

    /** The page the About Us screen handed to its web view. */
    private static String aboutPage(Activity activity) throws Exception {
        TestSupport.tapMenuRow(activity, 3);
        assertEquals("About Us", ((TextView) activity.findViewById(R.id.navigation_bar_title)).getText().toString());
        WebView web = activity.findViewById(R.id.content_fragment).findViewById(R.id.about_us_webview);
        assertEquals("text/html", shadowOf(web).getLastLoadData().mimeType);
        // The data is decoded as URL-encoded UTF-8, so the result can be compared character for
        // character with the file as read by file().
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data, "utf-8");
    }

    private static String file(String path) throws Exception {
        // Paths are relative to the working directory the tests run in; the whole file is read and
        // decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    @Test
    public void phoneAboutUsShowsBundledPage() throws Exception {
        // An empty folder gives the server nothing to answer with, so no page is downloaded and
        // the bundled phone asset must be shown.
        RootController activity = start(RootController.class, Files.createTempDirectory("empty"));
        assertEquals(file("src/main/assets/aboutUs.html"), aboutPage(activity));
    }

    @Test
    @Config(qualifiers = TestSupport.TABLET)
    public void tabletAboutUsShowsBundledPage() throws Exception {
        RootControllerTablet activity = start(RootControllerTablet.class, Files.createTempDirectory("empty"));
        assertEquals(file("src/main/assets/aboutUsTablet.html"), aboutPage(activity));
    }

    @Test
    public void aboutUsShowsPageDownloadedAtStart() throws Exception {
        RootController activity = start(RootController.class, Paths.get("stubs/server/data"));
        SharedPreferences prefs = TestSupport.prefs();
        // Waits until two preference keys end in _page, the phone and tablet pages stored by the
        // start-up download; only then does About Us have a downloaded page to show.
        assertTrue(TestSupport.waitFor(() -> prefs.getAll().keySet().stream().filter(k -> k.endsWith("_page")).count() == 2));
        assertEquals(file("stubs/server/data/html/aboutUs-phone.html"), aboutPage(activity));
    }

    private static void assertFollowUsOpensLinkedIn(Activity activity) {
        TestSupport.tapMenuRow(activity, 5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.linkedin.com/company/example-company", intent.getDataString());
        // Starting the external view leaves the app's own screen as it was, with the side menu
        // still shown.
        assertTrue(((SideMenu) activity.findViewById(R.id.sidemenu)).isShown());
    }

    @Test
    public void phoneFollowUsOpensLinkedIn() throws Exception {
        assertFollowUsOpensLinkedIn(start(RootController.class, Files.createTempDirectory("empty")));
    }

    @Test
    @Config(qualifiers = TestSupport.TABLET)
    public void tabletFollowUsOpensLinkedIn() throws Exception {
        assertFollowUsOpensLinkedIn(start(RootControllerTablet.class, Files.createTempDirectory("empty")));
    }
}
