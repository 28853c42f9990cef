package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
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
import java.time.Duration;

import rwsc.server.LocalServer;

/** About Us (P12, T9, with the downloaded page of B6) and Follow Us (P16), on phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class AboutFollowTest {

    private HttpServer m_server;
    private ActivityController<? extends Activity> m_controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        TestSupport.newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (m_controller != null)
            m_controller.pause().stop().destroy();
        System.clearProperty("rwsc.server");
        m_server.stop(0);
    }

    /** Starts the activity against a local server answering from the given data folder. */
    private <T extends Activity> T start(Class<T> cls, Path serverData) throws Exception {
        m_server = LocalServer.start(0, serverData);
        System.setProperty("rwsc.server", "http://127.0.0.1:" + m_server.getAddress().getPort());
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        m_controller = controller;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    private static void tapMenuRow(Activity activity, int position) {
        activity.findViewById(R.id.nav_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView menu = activity.findViewById(R.id.menuList);
        menu.performItemClick(menu.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page the About Us screen handed to its web view. */
    private static String aboutPage(Activity activity) throws Exception {
        tapMenuRow(activity, 3);
        assertEquals("About Us", ((TextView) activity.findViewById(R.id.navigation_bar_title)).getText().toString());
        WebView web = activity.findViewById(R.id.content_fragment).findViewById(R.id.about_us_webview);
        assertEquals("text/html", shadowOf(web).getLastLoadData().mimeType);
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data, "utf-8");
    }

    private static String file(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    @Test
    public void phoneAboutUsShowsBundledPage() throws Exception {
        RootController activity = start(RootController.class, Files.createTempDirectory("empty"));
        assertEquals(file("src/main/assets/aboutUs.html"), aboutPage(activity));
    }

    @Test
    @Config(qualifiers = "sw800dp-land")
    public void tabletAboutUsShowsBundledPage() throws Exception {
        RootControllerTablet activity = start(RootControllerTablet.class, Files.createTempDirectory("empty"));
        assertEquals(file("src/main/assets/aboutUsTablet.html"), aboutPage(activity));
    }

    @Test
    public void aboutUsShowsPageDownloadedAtStart() throws Exception {
        RootController activity = start(RootController.class, Paths.get("stubs/server/data"));
        SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", 0);
        assertTrue(TestSupport.waitFor(() -> prefs.getAll().keySet().stream().filter(k -> k.endsWith("_page")).count() == 2));
        assertEquals(file("stubs/server/data/html/aboutUs-phone.html"), aboutPage(activity));
    }

    private static void assertFollowUsOpensLinkedIn(Activity activity) {
        tapMenuRow(activity, 5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.linkedin.com/company/example-company", intent.getDataString());
        assertTrue(((SideMenu) activity.findViewById(R.id.sidemenu)).isShown());
    }

    @Test
    public void phoneFollowUsOpensLinkedIn() throws Exception {
        assertFollowUsOpensLinkedIn(start(RootController.class, Files.createTempDirectory("empty")));
    }

    @Test
    @Config(qualifiers = "sw800dp-land")
    public void tabletFollowUsOpensLinkedIn() throws Exception {
        assertFollowUsOpensLinkedIn(start(RootControllerTablet.class, Files.createTempDirectory("empty")));
    }
}
