/*
 * Tests the tablet free-book request. Menu row 2 opens the form in a PopupWindow, and submitting
 * it posts to the local HTTP server from RequestBookTest.startServer. On success the popover and
 * the side menu close and the highlight returns to row 1. Filling the form and checking the stored
 * request reuse RequestBookTest's static helpers, so both layouts must send the same body, and
 * tearDown stops the activity and the server through TestSupport.stop.
 */
package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Path;

/** The free-book request form in a popover on the tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestSupport.TABLET)
public class RequestBookTabletTest {

    /**
     * Gives each test its own folder for the file of received requests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ActivityController<RootControllerTablet> controller;

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    @After
    public void tearDown() {
        TestSupport.stop(controller, server);
    }

    /** The menu row (not header) drawn with the highlight colour. */
    private static int highlightedRow(ListView menu) {
        // Item rows have view type 1 and the rest are headers; a row counts as highlighted when a
        // freshly built view for it has a ColorDrawable background, and -1 means none is.
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getAdapter().getItemViewType(i) == 1
                    && menu.getAdapter().getView(i, null, menu).getBackground() instanceof ColorDrawable)
                return i;
        return -1;
    }

    @Test
    public void formInPopoverIsPostedThenPopoverAndMenuClose() throws Exception {
        Path requests = tmp.getRoot().toPath().resolve("requests.jsonl");
        server = RequestBookTest.startServer(requests);
        controller = Robolectric.buildActivity(RootControllerTablet.class).setup();
        RootControllerTablet activity = controller.get();

        ListView menu = TestSupport.openMenu(activity);
        assertTrue(activity.sideMenu().isShown());
        // Before the form opens, the highlight sits on row 1.
        assertEquals(1, highlightedRow(menu));

        TestSupport.tapMenuRow(activity, 2);
        // The popover is fetched as the latest popup window shown in the application.
        PopupWindow popover = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popover.isShowing());
        assertEquals(activity.getString(R.string.request_free_book),
                ((TextView) popover.getContentView().findViewById(R.id.popover_title)).getText().toString());
        assertEquals(2, highlightedRow(menu));

        View form = popover.getContentView();
        // Resource ids are never 0, so passing 0 skips no cell and every field is filled.
        RequestBookTest.fill(form, 0);
        form.findViewById(R.id.request_book_submit).performClick();
        String ok = activity.getString(R.string.request_book_ok_message);
        // The post runs in the background, so this polls until the success text shows in a dialog.
        assertTrue(TestSupport.waitFor(() -> ok.equals(RequestBookTest.dialogText())));
        TestSupport.idle(500);

        // Success closes both the popover and the side menu and moves the highlight back to row 1.
        assertFalse(popover.isShowing());
        assertFalse(activity.sideMenu().isShown());
        assertEquals(1, highlightedRow(menu));
        RequestBookTest.assertOneRequestWithTypedValues(requests, form);
    }
}
