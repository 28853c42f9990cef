/*
 * Exercises phone favourites in the side menu and the Compare screen built from them. Each test
 * first seeds rows with addFavourite, then start() builds RootController so the menu reads those
 * rows, and storedFavourites reads the favourites table back through SupportDB to check what the
 * app wrote. Touch helpers build MotionEvents by hand: gesture turns points relative to a row into
 * the menu's own coordinates, and fingers builds multi-pointer events. Landscape tests change
 * qualifiers and send a configuration change through the kept controller, which tearDown stops.
 */
package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.addFavourite;
import static com.seltetia.rwsc.TestSupport.idle;
import static com.seltetia.rwsc.TestSupport.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltetia.rwsc.database.SupportDB;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Phone favourites in the side menu (save, tick, delete) and the Compare screen they feed. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFavouritesTest {

    /**
     * Kept so landscape tests can send configuration changes and tearDown can stop the activity.
     */
    private ActivityController<RootController> controller;
    private RootController activity;

    @Before
    public void setUp() {
        // Background downloads (rates, database, offices, pages) go to a closed local port and fail,
        // so the bundled data stays.
        TestSupport.freshInstall();
    }

    @After
    public void tearDown() {
        // No server is started in this class, so only the controller is passed.
        TestSupport.stop(controller, null);
    }

    private void start() {
        controller = Robolectric.buildActivity(RootController.class).setup();
        activity = controller.get();
        // Three seconds lets start-up work and the failing background downloads settle before the
        // test reads any views.
        idle(3000);
    }

    private static List<String> storedFavourites() {
        SupportDB db = new SupportDB(RuntimeEnvironment.getApplication());
        // Rows come back in insertion order; each becomes "roleName:isActive", e.g. "Software
        // Developer:1" for a ticked row.
        Cursor c = db.connection().rawQuery("SELECT roleName, isActive FROM favourites ORDER BY _ID", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getString(0) + ":" + c.getInt(1));
        c.close();
        // Cursor and database are closed on every call, so a test can read the table several times
        // without leaving them open.
        db.close();
        return rows;
    }

    /** The touch overlay of the menu's favourite row with the given title. */
    private static View favouriteRow(ListView menu, String title) {
        View v = TestSupport.texts(menu, title).get(0);
        // Climbs from the title text up through its parents until one contains the overlay; if no
        // ancestor has one, the loop runs off the top of the view tree.
        while (v.findViewById(R.id.fav_cell_touch_overlay) == null)
            v = (View) v.getParent();
        return v.findViewById(R.id.fav_cell_touch_overlay);
    }

    /** Sends a touch gesture to the menu list through the given points (x, y pairs relative to target). */
    private static void gesture(ListView menu, View target, float... xy) {
        // t is the target's screen position and l the menu's; their difference moves
        // target-relative points into the menu's frame, where dispatchTouchEvent expects them.
        int[] t = new int[2], l = new int[2];
        target.getLocationOnScreen(t);
        menu.getLocationOnScreen(l);
        long down = SystemClock.uptimeMillis();
        // last is the number of x, y pairs minus one: two pairs give DOWN then UP, and four give
        // DOWN, MOVE, MOVE, UP. A single pair sends only DOWN.
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are spaced 20 ms apart from the shared down time, so the list sees a short
            // gesture.
            MotionEvent e = MotionEvent.obtain(down, down + 20 * i, action,
                    t[0] - l[0] + xy[2 * i], t[1] - l[1] + xy[2 * i + 1], 0);
            menu.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(500);
    }

    /** A touch event at y of the given fingers (pointer ids), 100 px apart from x 100. */
    private static MotionEvent fingers(long down, int action, float y, int... ids) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            // Finger i sits at x 100 + 100 i, so ids 0 and 1 land at x 100 and 200 on the same y.
            coords[i].x = 100 + 100 * i;
            coords[i].y = y;
        }
        // Pointer count equals the number of ids; meta state, buttons, device, edge flags, source
        // and flags are all 0, with precision 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int drawableRes(ImageView image) {
        // The resource id the drawable was loaded from, so the ticked and unticked icons can be
        // compared by id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void openCompare() {
        openMenu(activity).findViewById(R.id.compare_btn).performClick();
        idle(1000);
    }

    /** Taps Compare's currency button; returns the popover that opens. */
    private PopupWindow openCurrencyPopover() {
        activity.findViewById(R.id.navigationbar).findViewById(R.id.currency).performClick();
        idle(100);
        // The popover is read from the application shadow as the most recently created popup
        // window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView currencies(PopupWindow popover) {
        // The currency list is the first child of the popover's internal container.
        return (ListView) ((ViewGroup) popover.getContentView().findViewById(R.id.internalContainer)).getChildAt(0);
    }

    @Test
    public void favouriteButtonSavesResultOnceAndMenuListsIt() {
        start();
        TestSupport.checkMainPath(activity);
        View favourite = activity.findViewById(R.id.result_favourite);

        favourite.performClick();
        assertEquals("Added to favourites.", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the second assertion prove the second click showed its own
        // toast; even so, only one row is stored.
        ShadowToast.reset();
        favourite.performClick();
        assertEquals("Added to favourites.", ShadowToast.getTextOfLatestToast());

        assertEquals("[Software Developer:1]", storedFavourites().toString());
        ListView menu = openMenu(activity);
        assertEquals(1, TestSupport.texts(menu, "Software Developer").size());
        assertEquals(1, TestSupport.texts(menu, "London, United Kingdom").size());
        // Compare is offered once a favourite exists; the delete test checks it is hidden again
        // when none is left.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.compare_btn).getVisibility());
    }

    @Test
    public void tappingFavouriteInMenuTicksAndUnticksIt() {
        // Seeded as ticked, which the stored ":1" below confirms.
        addFavourite(1, "Software Developer", "4-7 years", true);
        start();
        ListView menu = openMenu(activity);
        View row = favouriteRow(menu, "Software Developer");
        // The tick image is a sibling of the touch overlay under the same row parent.
        ImageView image = ((View) row.getParent()).findViewById(R.id.favourite_image);
        assertEquals(R.drawable.favourites_checked, drawableRes(image));

        // Two identical points make a tap: DOWN and UP at the same spot.
        gesture(menu, row, 20, 20, 20, 20);
        assertEquals(R.drawable.favourites_unchecked, drawableRes(image));
        assertEquals("[Software Developer:0]", storedFavourites().toString());

        gesture(menu, row, 20, 20, 20, 20);
        assertEquals(R.drawable.favourites_checked, drawableRes(image));
        assertEquals("[Software Developer:1]", storedFavourites().toString());
    }

    @Test
    public void swipeLeftThenDeleteImageRemovesLastFavourite() {
        addFavourite(1, "Software Developer", "4-7 years", true);
        start();
        ListView menu = openMenu(activity);
        View row = favouriteRow(menu, "Software Developer");
        int w = row.getWidth();
        // Moves leftward from near the right edge in 100 px steps, then jumps to x 20; this
        // reveals the delete image but does not yet remove the favourite.
        gesture(menu, row, w - 20, 20, w - 120, 20, w - 220, 20, 20, 20);
        View delete = ((View) row.getParent()).findViewById(R.id.delete_image);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("[Software Developer:1]", storedFavourites().toString());

        int[] d = new int[2], r = new int[2];
        delete.getLocationOnScreen(d);
        row.getLocationOnScreen(r);
        // The delete image's centre is taken relative to the row, because gesture measures points
        // from the target row.
        float x = d[0] - r[0] + delete.getWidth() / 2f, y = d[1] - r[1] + delete.getHeight() / 2f;
        gesture(menu, row, x, y, x, y);

        assertEquals("[]", storedFavourites().toString());
        assertEquals(0, TestSupport.texts(menu, "Software Developer").size());
        assertEquals(1, TestSupport.texts(menu, "No favourites yet").size());
        // With the only favourite deleted, the placeholder shows and Compare is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.compare_btn).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void compareShowsOneCardPerTickedFavouriteWithBarPerYear() {
        addFavourite(1, "Software Developer", "4-7 years", true);
        addFavourite(2, "Lead Developer", "4-7 years", false);
        // Lead Developer is stored twice, unticked for 4-7 years and ticked for 8+, so two cards
        // are expected, one per ticked favourite.
        addFavourite(2, "Lead Developer", "8+ years", true);
        start();
        openCompare();

        ListView cards = activity.findViewById(R.id.compare_portrait);
        assertEquals(1, TestSupport.texts(cards, "Software Developer, Permanent, London, United Kingdom").size());
        assertEquals(1, TestSupport.texts(cards, "Lead Developer, Permanent, London, United Kingdom").size());
        for (String year : new String[]{"2016", "2017", "2018"})
            assertEquals(year, 2, TestSupport.texts(cards, year).size());
        // each year's value label shows its whole value
        for (String value : new String[]{"£70k", "£100k"})
            assertEquals(value, 0, TestSupport.texts(cards, value).get(0).getLayout().getEllipsisCount(0));
        assertEquals(View.GONE, activity.findViewById(R.id.no_fav_tooltip).getVisibility());
    }

    @Test
    public void menuFollowsTheSecondFingerOnceTheFirstLifts() {
        start();
        ListView menu = openMenu(activity);
        long down = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 300, 0));
        // Finger 1 goes down as pointer index 1, encoded into the action's pointer-index bits.
        menu.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 0, 1));
        // With no index bits, the pointer at index 0 lifts, which is finger 0; from here on only
        // finger 1 moves.
        menu.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP, 300, 0, 1));
        for (float y : new float[]{200, 100})
            menu.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, y, 1));
        menu.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 100, 1));
        idle(500);
        // After dragging finger 1 from y 300 to 100, the menu must still be shown.
        assertTrue(menu.isShown());
    }

    @Test
    public void compareWithNoTickedFavouriteShowsTooltip() {
        addFavourite(1, "Software Developer", "4-7 years", false);
        start();
        openCompare();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_fav_tooltip).getVisibility());
        // With no ticked favourite, the tooltip shows and the chart container is hidden, though it
        // keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.compare_container).getVisibility());
    }

    @Test
    public void landscapeCompareShowsLineChartAndPortraitShowsCardsAgain() {
        addFavourite(1, "Software Developer", "4-7 years", true);
        addFavourite(2, "Lead Developer", "8+ years", true);
        start();
        openCompare();

        // "+land" adds the landscape qualifier, and configurationChange applies it to the running
        // activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(500);
        ViewGroup legend = activity.findViewById(R.id.legend);
        assertTrue(activity.findViewById(R.id.landscape_graph) instanceof CompareLandscape);
        assertEquals(2, legend.getChildCount());
        assertEquals(1, TestSupport.texts(legend, "Lead Developer, Permanent, London, United Kingdom").size());
        assertEquals(View.GONE, activity.findViewById(R.id.navigationbar).getVisibility());
        // In landscape the portrait card list is gone and the chart with its legend of two entries
        // takes its place.
        assertEquals(null, activity.findViewById(R.id.compare_portrait));

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationbar).getVisibility());
        assertEquals(null, activity.findViewById(R.id.landscape_graph));
        ListView cards = activity.findViewById(R.id.compare_portrait);
        assertEquals(1, TestSupport.texts(cards, "Lead Developer, Permanent, London, United Kingdom").size());
    }

    @Test
    public void currencyPopoverConvertsCompareValues() {
        addFavourite(1, "Software Developer", "4-7 years", true);
        start();
        openCompare();

        PopupWindow popover = openCurrencyPopover();
        assertTrue(popover.isShowing());
        // the arrow points at the button's centre
        View button = activity.findViewById(R.id.navigationbar).findViewById(R.id.currency);
        View arrow = popover.getContentView().findViewById(R.id.arrow_up);
        int[] buttonAt = new int[2], arrowAt = new int[2];
        button.getLocationOnScreen(buttonAt);
        arrow.getLocationOnScreen(arrowAt);
        // Centres are compared within 2 px.
        assertEquals(buttonAt[0] + button.getWidth() / 2f, arrowAt[0] + arrow.getWidth() / 2f, 2f);
        ListView currencies = currencies(popover);
        // A tap on the screen where the row shows: the system hands it to the window found there.
        View dollar = TestSupport.texts(currencies, "US Dollar").get(0);
        int[] at = new int[2];
        dollar.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + dollar.getWidth() / 2f, at[1] + dollar.getHeight() / 2f, 0);
            // Injected at screen coordinates so the system delivers the tap to whatever window
            // lies under that point, here the popover, and not straight to the row.
            InstrumentationRegistry.getInstrumentation().getUiAutomation().injectInputEvent(e, true);
            e.recycle();
        }
        idle(500);

        // Picking a currency closes the popover and changes the unit label on the cards.
        assertFalse(popover.isShowing());
        ListView cards = activity.findViewById(R.id.compare_portrait);
        assertEquals("USD / annum", ((TextView) activity.findViewById(R.id.info_textview)).getText().toString());
        // 2018: 70k GBP at 1.25 USD per GBP
        assertEquals(1, TestSupport.texts(cards, "$87.5k").size());
    }

    @Test
    public void currencyPickedJustBeforeTurningToLandscapeConvertsTheChart() {
        addFavourite(1, "Software Developer", "4-7 years", true);
        start();
        openCompare();
        ListView currencies = currencies(openCurrencyPopover());
        View dollar = TestSupport.texts(currencies, "US Dollar").get(0);
        // Climbs to the list's direct child row, which is the view performItemClick reports as
        // clicked.
        while (dollar.getParent() != currencies)
            dollar = (View) dollar.getParent();
        int position = currencies.getPositionForView(dollar);
        // The pick is made with no idle before the orientation change, so the change follows
        // straight after it.
        currencies.performItemClick(dollar, position, currencies.getItemIdAtPosition(position));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(500);
        // The landscape screen's header must already show the currency picked in portrait.
        assertEquals("USD / annum", ((TextView) activity.findViewById(R.id.compare_left_info)).getText().toString());
    }

    @Test
    public void noMenuRowIsHighlightedWhileCompareShows() {
        addFavourite(1, "Software Developer", "4-7 years", true);
        start();
        openCompare();

        ListView menu = openMenu(activity);
        List<String> highlighted = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Rows without a root cell view are skipped.
            View root = menu.getChildAt(i).findViewById(R.id.root_cell_view);
            // A row counts as highlighted when its background is a ColorDrawable.
            if (root != null && root.getBackground() instanceof ColorDrawable)
                highlighted.add(((TextView) root.findViewById(R.id.menu_list_label)).getText().toString());
        }
        assertEquals("[]", highlighted.toString());
    }
}
