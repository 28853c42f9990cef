/*
 * Shows the British Lions fragment, in its phone or tablet variant, in the running root activity
 * through MarketUpdatesTest.show. Each test then checks that the fragment's web view was pointed
 * at the bundled aboutUs.html asset, which must exist and be readable.
 */
package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.seltetia.rwsc.britishlions.BritishLions;
import com.seltetia.rwsc.britishlions.BritishLionsTablet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** British Lions (phone and tablet), shown in the content area of the running activity. */
@RunWith(RobolectricTestRunner.class)
public class BritishLionsTest {

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    @Test
    public void phoneShowsTheBundledPage() throws Exception {
        assertBundledPageShown(MarketUpdatesTest.show(Robolectric.setupActivity(RootController.class), new BritishLions()));
    }

    @Test
    @Config(qualifiers = TestSupport.TABLET)
    public void tabletShowsTheBundledPage() throws Exception {
        assertBundledPageShown(MarketUpdatesTest.show(Robolectric.setupActivity(RootControllerTablet.class), new BritishLionsTablet()));
    }

    private static void assertBundledPageShown(FragmentActivity activity) throws Exception {
        WebView web = activity.findViewById(R.id.content_fragment).findViewById(R.id.about_us_webview);
        // The fragment loads the asset by its file URL rather than as data, so the shadow's last
        // loaded URL is what it shows.
        assertEquals("file:///android_asset/aboutUs.html", shadowOf(web).getLastLoadedUrl());
        // A first byte other than -1, the end-of-stream value, proves the asset is bundled and not
        // empty.
        assertTrue(activity.getAssets().open("aboutUs.html").read() >= 0);
    }
}
