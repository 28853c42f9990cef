package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetia.rwsc.MarketUpdatesFactory.FileDownloader;
import com.seltetia.rwsc.marketupdates.MarketUpdates;
import com.seltetia.rwsc.marketupdates.MarketUpdatesTablet;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Market Updates (phone and tablet), shown in the content area of the running activity. */
@RunWith(RobolectricTestRunner.class)
public class MarketUpdatesTest {

    /**
     * File name of the first GB update, used to look up its stored Uri and to read its expected
     * size from the stub folder.
     */
    private static final String Q1 = "GB-Market-Update-2018-Q1.pdf";
    /**
     * Folder holding the PDFs the server hands out for the United Kingdom; sizes read here are
     * what the cells and the provider must report.
     */
    private static final Path GB = Paths.get("stubs/server/data/marketupdates/GB");
    /**
     * A new server is started for every test; the failure test stops it midway so that later
     * requests fail.
     */
    private HttpServer m_server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        // Serves the stub data root, which holds the GB folder, so the country list and update
        // files come from these stub files.
        m_server = TestSupport.startServer(Paths.get("stubs/server/data"), null, null);
        // What a device does for targetSdk 24+: a file:// Uri handed to another app throws.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        // FileProvider caches its roots, and each test has another files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access must be opened before get(null) reads the static map.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Resets the VM policy so the death penalty set in setUp does not stay on for later tests
        // in the same VM.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        // No activity controller is kept here, so only the server is handed over to be stopped.
        TestSupport.stop(null, m_server);
    }

    @Test
    public void phoneListsCountryUpdatesDownloadsAndViewsPdf() throws Exception {
        FragmentActivity activity = show(Robolectric.setupActivity(RootController.class), new MarketUpdates());
        View content = activity.findViewById(R.id.content_fragment);
        // On the phone the header is clicked to show the country list; the tablet test reads the
        // list without this step.
        content.findViewById(R.id.header_container).performClick();
        idle();
        ListView countries = content.findViewById(R.id.country_list);
        assertEquals(List.of("Germany", "United Kingdom", "United States"), rowTexts(countries));

        // Position 1 is the United Kingdom, whose updates come from the GB folder.
        tap(countries, 1);
        AbsListView updates = content.findViewById(R.id.updates_list);
        assertUpdatesShownAndPdfViewed(activity, updates);

        // a country without updates empties the list
        content.findViewById(R.id.header_container).performClick();
        idle();
        // Position 2 is the United States, which has no updates, so the adapter is expected to be
        // cleared to null.
        tap(countries, 2);
        assertTrue(until(() -> updates.getAdapter() == null));
    }

    @Test
    @Config(qualifiers = TestSupport.TABLET)
    public void tabletListsCountryUpdatesDownloadsAndViewsPdf() throws Exception {
        FragmentActivity activity = show(Robolectric.setupActivity(RootControllerTablet.class), new MarketUpdatesTablet());
        View content = activity.findViewById(R.id.content_fragment);
        ListView countries = content.findViewById(R.id.country_list);
        assertEquals(List.of("Germany", "United Kingdom", "United States"), rowTexts(countries));

        tap(countries, 1);
        // The tablet lays the updates out in a grid, not a list; the shared check takes an
        // AbsListView so it serves both.
        AbsListView updates = content.findViewById(R.id.updates_grid);
        assertUpdatesShownAndPdfViewed(activity, updates);

        tap(countries, 2);
        assertTrue(until(() -> updates.getAdapter() == null));
    }

    @Test
    public void failedDownloadAndFailedFetchShowTheirToasts() {
        FragmentActivity activity = show(Robolectric.setupActivity(RootController.class), new MarketUpdates());
        View content = activity.findViewById(R.id.content_fragment);
        content.findViewById(R.id.header_container).performClick();
        idle();
        tap(content.findViewById(R.id.country_list), 1);
        AbsListView updates = content.findViewById(R.id.updates_list);
        // Waits for the two United Kingdom updates while the server is still up, so only the
        // download that follows can fail.
        assertTrue(until(() -> updates.getAdapter().getCount() == 2));
        idle();

        // A delay of 0 stops the server at once, so the click below cannot reach it.
        m_server.stop(0);
        updates.getChildAt(0).performClick();
        assertTrue(until(() -> "Can't download file.".equals(ShadowToast.getTextOfLatestToast())));
        // A failed download leaves no stored file, so no Uri is found for it.
        assertNull(FileDownloader.getUriForFilename(Q1));

        content.findViewById(R.id.header_container).performClick();
        idle();
        // Germany at position 0 now has to be fetched from the stopped server, which gives the
        // "Updates failed" toast.
        tap(content.findViewById(R.id.country_list), 0);
        assertTrue(until(() -> "Updates failed".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** GB's two updates with name, size and thumbnail; with no viewer the first is downloaded and the
     * toast shows; with one, the stored file is offered to it and can be read through its Uri. */
    private void assertUpdatesShownAndPdfViewed(FragmentActivity activity, AbsListView updates) throws Exception {
        // Waits for a non-empty adapter, then idles so its cells are laid out before they are
        // counted.
        assertTrue(until(() -> updates.getAdapter() != null && updates.getAdapter().getCount() > 0));
        idle();
        assertEquals(2, updates.getChildCount());
        for (int i = 0; i < 2; i++) {
            View cell = updates.getChildAt(i);
            assertEquals("GB Market Update 2018 Q" + (i + 1), text(cell, R.id.update_name));
            long bytes = Files.size(GB.resolve("GB-Market-Update-2018-Q" + (i + 1) + ".pdf"));
            // The size label is bytes over 1024 with one decimal, e.g. a 2048-byte file shows
            // "2.0KB".
            assertEquals(String.format("%.1fKB", bytes / 1024.0), text(cell, R.id.update_size));
            ImageView thumb = cell.findViewById(R.id.update_thumb);
            assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        }

        // With this set, startActivity finds no activity for the PDF intent, so the app takes its
        // no-viewer path.
        shadowOf(activity.getApplication()).checkActivities(true);
        updates.getChildAt(0).performClick();
        assertTrue(until(() -> "No application available to view PDF".equals(ShadowToast.getTextOfLatestToast())));
        // The file was stored even though nothing could show it, and its Uri must be queryable
        // through the content resolver.
        Uri uri = FileDownloader.getUriForFilename(Q1);
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(Q1, file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(Files.size(GB.resolve(Q1)), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Once the viewer is registered, the same click must start it instead of showing the
        // toast.
        registerPdfViewer(activity);
        updates.getChildAt(0).performClick();
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertNotNull(viewed);
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("application/pdf", viewed.getType());
        assertEquals(uri, viewed.getData());
    }

    /** TestSupport.waitFor with a longer limit: the first download loads many classes. */
    private static boolean until(BooleanSupplier condition) {
        // Each wait runs only when the one before it timed out, so the limit is up to three times
        // TestSupport's.
        return TestSupport.waitFor(condition) || TestSupport.waitFor(condition) || TestSupport.waitFor(condition);
    }

    static FragmentActivity show(FragmentActivity activity, Fragment fragment) {
        // commitNow and the looper idle make the fragment's views exist before callers search for
        // them.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the 300 ms header animations finish and the lists lay out. */
    private static void idle() {
        // The extra 100 ms past the animation length leaves time for layout.
        TestSupport.idle(400);
    }

    private static void tap(ListView list, int position) {
        // getChildAt(position) treats the first visible row as position 0, as it is in these short
        // lists that are never scrolled.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static void registerPdfViewer(FragmentActivity activity) throws Exception {
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.View");
        // Exported so the app's startActivity can reach an activity from another package.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer).exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
