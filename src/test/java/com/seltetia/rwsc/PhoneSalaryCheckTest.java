/*
 * Drives the phone salary-check screen through Robolectric with simulated taps, swipes and pulls,
 * then checks the category values, which sublists are open, the result card and the texts the
 * chart draws. setUp resets the install before each test, and start sets SelectionList's static
 * firstStart flag before it builds RootController, so the flag decides whether the first empty row
 * opens by itself. The helpers find a row by its index among rows_container's children and count a
 * sublist as open when its parent has a nonzero height. Every gesture ends with idle, so that
 * animations and posted work finish before the asserts run.
 */
package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.categoryValues;
import static com.seltetia.rwsc.TestSupport.checkMainPath;
import static com.seltetia.rwsc.TestSupport.idle;
import static com.seltetia.rwsc.TestSupport.pick;
import static com.seltetia.rwsc.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Phone first screen: check a salary, change or clear a choice, reset by pulling, auto-open. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSalaryCheckTest {

    /**
     * Indices into both rows_container's children and the categoryValues list, in the
     * eight-category order; index 3 is the Expertise row.
     */
    private static final int COUNTRY = 0, CITY = 1, SPECIALISM = 2, SECTOR = 4, JOB_TITLE = 5, EXPERIENCE = 6, JOB_TYPE = 7;

    /**
     * Kept so that a test can pause and resume the activity after setup.
     */
    private ActivityController<RootController> controller;
    private RootController activity;

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    @Test
    public void checkSalaryShowsTitleBarsPeriodAndButtons() {
        // Passing false keeps any row from opening by itself, so only the taps decide what is
        // open.
        start(false);
        checkMainPath(activity);

        // Sector has one entry for this path: it was filled without being opened
        assertEquals(Arrays.asList("United Kingdom", "London", "Information Technology", "Software Development",
                "Financial Services", "Software Developer", "4-7 years", "Permanent"), categoryValues(activity));
        // result() also asserts that exactly one result card is in the container.
        View results = result();
        assertEquals(1, TestSupport.texts(results, "Software Developer, Financial Services, London").size());
        assertEquals(1, TestSupport.texts(results, "GBP / annum").size());
        assertEquals(1, TestSupport.texts(results, "Share").size());
        assertEquals(1, TestSupport.texts(results, "Add to favourites").size());
        // a bar's salary range is drawn only once the bar has risen high enough to hold it
        List<String> drawn = drawnTexts(results.findViewById(R.id.barview));
        // The first three drawn texts are the bar ranges, newest year first, and the last three
        // are the year labels under the bars.
        assertEquals(Arrays.asList("55k - 70k", "53k - 68k", "51k - 66k"), drawn.subList(0, 3));
        assertEquals(Arrays.asList("2018", "2017", "2016"), drawn.subList(drawn.size() - 3, drawn.size()));
    }

    /** The range a result or Compare card shows: text with a trailing dot, then turned to a month and to a week. */
    @Test
    public void salaryRangeReadsToItsLastNumberAndTurnsFromPeriodToPeriod() {
        // name holds the range text; getMin and getMax read "52k" and "104k" as 52000 and 104000.
        SalaryBaseObject salary = new SalaryBaseObject();
        salary.name = "£52k - 104k.";
        salary.salaryType = "PER ANNUM GBP";
        assertEquals(52000, salary.getMin());
        assertEquals(104000, salary.getMax());

        // Monthly: 104000 / 12 = 8666.67, within the delta of 1.
        salary.setRangeType(SalaryBaseObject.kRWSalaryMonth);
        assertEquals(8666, salary.getMax(), 1);
        // 52 weeks of 2000 hours a year
        salary.setRangeType(SalaryBaseObject.kRWSalaryWeek);
        assertEquals(2000, salary.getMax(), 1);
        assertEquals(1000, salary.getMin(), 1);
    }

    @Test
    public void firstEmptyRowOpensTwoSecondsAfterFirstResumeOnly() {
        // start(true) arms the auto-open; waits of 1500 ms and then another 1000 ms bracket the
        // two-second delay.
        start(true);
        idle(1500);
        assertFalse(isOpen(COUNTRY));
        idle(1000);
        assertTrue(isOpen(COUNTRY));
        // The country sublist holds 3 entries under the fresh-install data.
        assertEquals(3, sublist(COUNTRY).getAdapter().getCount());

        // A tap on an open row closes its sublist.
        tap(COUNTRY);
        assertFalse(isOpen(COUNTRY));
        // This is a second resume, and 2500 ms is past the delay, yet nothing opens, so the timer
        // is armed only on the first resume.
        controller.pause().resume();
        idle(2500);
        assertFalse(isOpen(COUNTRY));
    }

    @Test
    public void otherValueClearsRowsBelowAndSwipeClearRemovesResult() {
        start(false);
        checkMainPath(activity);

        // Job title can open because it is filled and every row above it is filled.
        tap(JOB_TITLE);
        pick(activity, JOB_TITLE, "Lead Developer");
        // subList(JOB_TITLE, 8) covers job title, experience and job type; choosing a different
        // title empties the two rows below it.
        assertEquals(Arrays.asList("Lead Developer", "", ""), categoryValues(activity).subList(JOB_TITLE, 8));
        // After a pick, the next empty row opens by itself.
        assertTrue(isOpen(EXPERIENCE));
        pick(activity, EXPERIENCE, "8+ years");
        pick(activity, JOB_TYPE, "Permanent");
        assertEquals(1, TestSupport.texts(result(), "Lead Developer, Financial Services, London").size());

        // Scrolls back to the top so the specialism row lies where tapOnScreen computes it.
        activity.findViewById(R.id.category_list).scrollTo(0, 0);
        View face = row(SPECIALISM).findViewById(R.id.doSomething1);
        View clear = row(SPECIALISM).findViewById(R.id.category_list_item_clear);
        // A 100 px drag to the left slides the face aside and shows the clear button joined to its
        // right edge.
        swipe(face, -100);
        assertTrue(clear.getWidth() > 0);
        assertEquals(clear.getLeft(), face.getRight());

        // Clear empties specialism and every row below it, keeps country and city, removes the
        // result card, brings back the bottom tooltip and slides the face back to 0.
        tapOnScreen(clear);
        // Waits longer than a plain tap so the clearing finishes before the checks.
        idle(600);
        assertEquals(Arrays.asList("United Kingdom", "London", "", "", "", "", "", ""), categoryValues(activity));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.results_container)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_bottom_tooltip).getVisibility());
        assertEquals(0, face.getLeft());
    }

    @Test
    public void pullDownPastHeaderClearsEverythingAndWorksAgain() {
        start(false);
        checkMainPath(activity);
        View list = activity.findViewById(R.id.category_list);
        TextView header = activity.findViewById(R.id.refresh_text);
        list.scrollTo(0, 0);

        // 60 px is three 20 px moves, short of the distance that triggers a clear.
        pull(list, 60, null);  // too short: nothing is cleared
        assertEquals("Permanent", categoryValues(activity).get(JOB_TYPE));

        View headerView = activity.findViewById(R.id.pulltorefresh_header_view);
        // Records each distinct header text in the order it appears, but only while the header has
        // height.
        List<String> seen = new ArrayList<>();
        pull(list, 300, () -> {
            if (headerView.getHeight() > 0 && !seen.contains(header.getText().toString()))
                seen.add(header.getText().toString());
        });
        assertEquals(Arrays.asList("Pull down to clear", "Release to clear"), seen);
        // Polls because clearing only happens after release, once the pull resolves.
        assertTrue(TestSupport.waitFor(() -> categoryValues(activity).get(COUNTRY).isEmpty()));
        idle(500);
        assertEquals(Arrays.asList("", "", "", "", "", "", "", ""), categoryValues(activity));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.results_container)).getChildCount());
        assertEquals("Pull down to clear", header.getText().toString());
        // After the reset the header collapses to zero height and its text returns to the pull
        // prompt.
        assertEquals(0, headerView.getHeight());

        // A second round shows the pull still works and that it closes a sublist left open, here
        // city's.
        tap(COUNTRY);
        pick(activity, COUNTRY, "Germany");
        assertTrue(isOpen(CITY));
        pull(list, 300, null);
        assertTrue(TestSupport.waitFor(() -> categoryValues(activity).get(COUNTRY).isEmpty()));
        idle(500);
        assertFalse(isOpen(CITY));
    }

    @Test
    public void rowWithEmptyRowsAboveOpensNothing() {
        // With nothing filled, rows below an empty row ignore taps.
        start(false);
        tap(CITY);
        assertFalse(isOpen(CITY));
        tap(SPECIALISM);
        assertFalse(isOpen(SPECIALISM));
        View country = row(COUNTRY).findViewById(R.id.doSomething1);
        // An empty row doesn't move under a swipe.
        swipe(country, -100);
        assertEquals(0, country.getLeft());
        assertEquals(Arrays.asList("", "", "", "", "", "", "", ""), categoryValues(activity));

        // Country has no row above it, so it opens, and a second tap closes it.
        tap(COUNTRY);
        assertTrue(isOpen(COUNTRY));
        tap(COUNTRY);
        assertFalse(isOpen(COUNTRY));
    }

    @Test
    public void onlyFilledRowsWithChoicesSwipeFarEnoughAndTapElsewhereCloses() {
        start(false);
        checkMainPath(activity);
        activity.findViewById(R.id.category_list).scrollTo(0, 0);
        View sector = row(SECTOR).findViewById(R.id.doSomething1);
        View city = row(CITY).findViewById(R.id.doSomething1);

        // On this path sector holds its only choice, so neither a swipe nor a tap does anything to
        // it.
        swipe(sector, -100);  // single choice: locked
        assertEquals(0, sector.getLeft());
        tap(SECTOR);
        assertFalse(isOpen(SECTOR));
        // A 40 px drag falls short of the swipe threshold and a 100 px drag passes it, so the
        // threshold lies between the two.
        swipe(city, -40);     // too short
        assertEquals(0, city.getLeft());

        swipe(city, -100);
        assertTrue(city.getLeft() < 0);
        // While a row is swiped, the overlay is shown to catch the next tap.
        View overlay = activity.findViewById(R.id.selectionoverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The tap lands on the overlay, so country doesn't open; city slides back, the overlay
        // hides and city's value is kept.
        tapOnScreen(row(COUNTRY));  // caught by the overlay: closes the swiped row only
        assertFalse(isOpen(COUNTRY));
        assertEquals(0, city.getLeft());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("London", categoryValues(activity).get(CITY));
    }

    // --- helpers ---

    private void start(boolean firstStart) {
        // firstStart is static and outlives earlier activities in the same runtime, so it is set
        // before every build.
        ReflectionHelpers.setStaticField(SelectionList.class, "firstStart", firstStart);
        controller = Robolectric.buildActivity(RootController.class).setup();
        activity = controller.get();
        // Lets work posted during setup run before the test touches the views.
        idle(100);
    }

    private View row(int i) {
        return ((ViewGroup) activity.findViewById(R.id.rows_container)).getChildAt(i);
    }

    private ListView sublist(int i) {
        return row(i).findViewById(R.id.sublist);
    }

    private boolean isOpen(int i) {
        // Open means the sublist's parent container has height; the list's own height is not
        // checked.
        return ((View) sublist(i).getParent()).getHeight() > 0;
    }

    private void tap(int i) {
        row(i).findViewById(R.id.doSomething1).performClick();
        // Gives the open or close animation time to finish.
        idle(400);
    }

    private View result() {
        ViewGroup container = activity.findViewById(R.id.results_container);
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    /** A tap where the view lies on screen, given to the whole salary list (overlay included). */
    private void tapOnScreen(View target) {
        // Sends the tap to the overlay's parent, so the overlay can intercept it whenever it is
        // visible.
        View root = (View) activity.findViewById(R.id.selectionoverlay).getParent();
        int[] r = new int[2], t = new int[2];
        root.getLocationInWindow(r);
        target.getLocationInWindow(t);
        // Turns the target's centre into root-local coordinates; for example, a target at window x
        // 120 with width 200 and the root at x 20 gives 120 − 20 + 100 = 200.
        float x = t[0] - r[0] + target.getWidth() / 2f, y = t[1] - r[1] + target.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    /** A horizontal drag across the row face by dx pixels, in steps. */
    private static void swipe(View face, int dx) {
        float x = face.getWidth() / 2f, y = face.getHeight() / 2f;
        touch(face, MotionEvent.ACTION_DOWN, x, y);
        // Five moves of dx/5 each; a dx of −100 gives −20, −40, −60, −80 and −100.
        for (int s = 1; s <= 5; s++)
            touch(face, MotionEvent.ACTION_MOVE, x + dx * s / 5f, y);
        touch(face, MotionEvent.ACTION_UP, x + dx, y);
        idle(400);
    }

    /** A downward drag on the list by dy pixels, in 20 px steps; step runs after each move. */
    private static void pull(View list, int dy, Runnable step) {
        // Moves run from y 10 in 20 px steps; if dy is not a multiple of 20 the last move falls
        // short, but the up event lands at the full 10 + dy.
        touch(list, MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 20; y <= dy; y += 20) {
            touch(list, MotionEvent.ACTION_MOVE, 100, 10 + y);
            // About one frame between moves, so the header can update its height and text.
            idle(16);
            if (step != null)
                step.run();
        }
        touch(list, MotionEvent.ACTION_UP, 100, 10 + dy);
        idle(400);
    }

    /** The texts a view draws, as the user sees them on screen. */
    private static List<String> drawnTexts(View v) {
        List<String> out = new ArrayList<>();
        // The bitmap takes the view's size, so the view must already be laid out with a nonzero
        // width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            // Each text-drawing variant is overridden so that whichever one the view calls, the
            // text is recorded in draw order and nothing is painted.
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                out.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                out.add(new String(text, index, count));
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                                    float x, float y, boolean isRtl, Paint paint) {
                out.add(new String(text, index, count));
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                                    float x, float y, boolean isRtl, Paint paint) {
                out.add(text.subSequence(start, end).toString());
            }
        };
        // draw runs the view's drawing code against the recording canvas.
        v.draw(canvas);
        return out;
    }
}
