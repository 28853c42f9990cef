/*
 * Drives the tablet salary checker in Robolectric against a local server with no data: it picks
 * category values row by row, moves role cards from the strip into four slots by tap or drag, and
 * reads back the strip, the slots, the labels and the chart. Each test starts from a fresh install
 * and a new activity from start(). Some tests call start() again partway through to check what the
 * databases keep. The chart is read by drawing the graph view into a recording Canvas. Every
 * helper that taps or picks also runs the main looper so that the result is on screen before the
 * next step.
 */
package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.idle;
import static com.seltetia.rwsc.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetia.rwsc.SalaryChecker.BaseObject;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.salarycheckertablet.DropContainer;
import com.seltetia.rwsc.salarycheckertablet.RoleView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tablet salary checker through the running RootControllerTablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestSupport.TABLET)
public class TabletSalaryCheckerTest {

    /**
     * The line colour each slot gets, as the tests expect them: slot 0 white, slot 1 yellow, slot
     * 2 orange.
     */
    private static final int WHITE = Color.parseColor("#FFFFFF"), YELLOW = Color.parseColor("#d5d10e"),
            ORANGE = Color.parseColor("#af4900");
    /**
     * Card titles as the strip shows them, the role name followed by its experience.
     */
    private static final String SD13 = "Software Developer 1-3 years", SD47 = "Software Developer 4-7 years",
            LD47 = "Lead Developer 4-7 years", LD8 = "Lead Developer 8+ years";

    private HttpServer server;
    private RootControllerTablet activity;

    @Before
    public void setUp() throws Exception {
        // freshInstall must come first, because it points the app at a closed port and startServer
        // then replaces that address.
        TestSupport.freshInstall();
        // A server with no data: no offices, rates or salary database updates change what the tests see.
        server = TestSupport.startServer(Files.createTempDirectory("empty"), null, null);
        // The activity starts only after the server is up, so its first background updates reach
        // the empty server.
        activity = start();
    }

    @After
    public void tearDown() {
        // The activity was built with setupActivity rather than a controller, so only the server
        // and its address are torn down.
        TestSupport.stop(null, server);
    }

    @Test
    public void checkListsOneCardPerRoleAndExperienceWithNewestSalary() {
        checkLondonSoftwareDevelopment("Permanent");

        assertEquals(Arrays.asList(SD13, SD47, LD47, LD8), stripNames());
        String[] salaries = {"40k - 50k", "55k - 70k", "70k - 80k", "85k - 100k"};
        // Card i must show salary range i exactly once.
        for (int i = 0; i < 4; i++)
            assertEquals(1, TestSupport.texts(strip().getChildAt(i), "2018 Salary rate: " + salaries[i]).size());
        assertEquals(1, TestSupport.texts(strip().getChildAt(0),
                "Permanent, Information Technology, Financial Services, London, United Kingdom").size());
    }

    @Test
    public void tapPutsCardInFirstFreeSlotAndChartDrawsItsLineInSlotColour() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(SD47));
        tap(card(LD8));

        // SD47 is tapped first and takes slot 0, which is white, and LD8 takes slot 1, which is
        // yellow; newest first, the expected colours are therefore yellow, white.
        assertEquals(SD47, slotName(0));
        assertEquals(LD8, slotName(1));
        assertEquals(Arrays.asList(SD13, LD47), stripNames());
        // newest favourite first
        assertEquals(Arrays.asList(YELLOW, WHITE), chart().lineColours);
        assertEquals("GBP / annum", label());
    }

    @Test
    public void dropOnSlotPutsCardThereAndChartDrawsItsLineInSlotColour() {
        checkLondonSoftwareDevelopment("Permanent");
        // Slot 2 is the target although slots 0 and 1 are free, so a drop is expected to ignore
        // the first-free-slot order.
        drag(card(LD47), 2);

        assertEquals(LD47, slotName(2));
        assertEquals(Arrays.asList(SD13, SD47, LD8), stripNames());
        assertEquals(Arrays.asList(ORANGE), chart().lineColours);
    }

    @Test
    public void savedFavouritesAreBackInTheSlotsAtNextStart() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(SD47));
        tap(card(LD8));

        // This is a new process over the databases the taps wrote.
        activity = start();

        // After the restart the newest favourite (LD8) is expected in slot 0, the reverse of the
        // tap order.
        assertEquals(Arrays.asList(LD8, SD47), Arrays.asList(slotName(0), slotName(1)));
        assertNull(slotName(2));
        // No check has run since the restart, so the strip is expected to be empty.
        assertEquals(0, strip().getChildCount());
        assertEquals(2, chart().lineColours.size());
    }

    @Test
    public void sameRoleJobTypeAndExperienceTwiceIsRefused() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(SD47));
        // Checking again rebuilds the strip, and SD47 is expected back in it while SD47 also sits
        // in slot 0.
        checkLondonSoftwareDevelopment("Permanent");

        drag(card(SD47), 1);

        // The drop is refused, so slot 1 stays empty, the card stays in the strip and the chart
        // keeps a single line.
        assertNull(slotName(1));
        assertEquals(Arrays.asList(SD13, SD47, LD47, LD8), stripNames());
        assertEquals(1, chart().lineColours.size());
    }

    @Test
    public void fifthRoleWithFourSlotsFullIsRefused() {
        checkLondonSoftwareDevelopment("Permanent");
        for (String name : new String[]{SD13, SD47, LD47, LD8})
            tap(card(name));
        // Switching to Contract gives a different job type, so the refusal that follows comes from
        // the four full slots rather than from a duplicate.
        pick("Job type", "Contract");

        tap(card(SD47));

        // The Contract strip is expected to hold SD47 and LD8, and SD47 stays in it after the
        // refused tap.
        assertEquals(Arrays.asList(SD47, LD8), stripNames());
        assertEquals(4, chart().lineColours.size());
    }

    @Test
    public void tapOnSlottedCardHighlightsItAndSecondTapClearsIt() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(SD47));
        RoleView slotted = slot(0).getView();

        // The first tap highlights the slotted card: its name and description appear in the top
        // labels, and a chart path is drawn with a shader.
        tap(slotted);
        assertEquals(SD47, ((TextView) activity.findViewById(R.id.top_role_name)).getText().toString());
        assertEquals("Permanent, Information Technology, Financial Services, London, United Kingdom",
                ((TextView) activity.findViewById(R.id.top_role_desc)).getText().toString());
        assertEquals(View.VISIBLE, slotted.findViewById(R.id.highlight_bg).getVisibility());
        assertEquals(View.VISIBLE, slotted.findViewById(R.id.delete_btn).getVisibility());
        assertTrue(chart().shadow);

        tap(slotted);
        assertEquals(View.GONE, slotted.findViewById(R.id.highlight_bg).getVisibility());
        assertEquals(View.GONE, slotted.findViewById(R.id.delete_btn).getVisibility());
        assertFalse(chart().shadow);
    }

    @Test
    public void deleteFreesSlotRemovesLineAndPutsCardBackWhereItWas() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(SD47));
        RoleView slotted = slot(0).getView();
        // Highlighting first makes the delete button visible.
        tap(slotted);

        tap(slotted.findViewById(R.id.delete_btn));

        assertNull(slotName(0));
        // The freed slot shows its placeholder text again.
        assertEquals(1, TestSupport.texts(slot(0), "Drop a role here").size());
        assertEquals(0, chart().lineColours.size());
        assertEquals("", ((TextView) activity.findViewById(R.id.top_role_name)).getText().toString());
        // SD47 goes back to index 1, where it stood before the tap.
        assertEquals(Arrays.asList(SD13, SD47, LD47, LD8), stripNames());
        // After a restart the deletion is still in effect, so the favourite was removed from
        // storage as well.
        activity = start();
        assertNull(slotName(0));
    }

    @Test
    public void cardDeletedAfterCardsBeforeItLeftGoesBackAtStripEnd() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(LD8));
        tap(card(SD13));
        // LD8 took slot 0 and SD13 took slot 1, leaving the strip as SD47, LD47.
        tap(slot(0).getView());

        tap(slot(0).getView().findViewById(R.id.delete_btn));

        // SD13, which came before LD8 in the strip, has left it, so LD8 is expected back at the
        // end.
        assertEquals(Arrays.asList(SD47, LD47, LD8), stripNames());
    }

    @Test
    public void currencyPickConvertsChartAndItsLabel() {
        checkLondonSoftwareDevelopment("Permanent");
        tap(card(SD47));
        // The labels are recorded now, while the chart is still in GBP.
        Chart before = chart();

        tap(activity.findViewById(R.id.currency_btn));
        // The currency list lives in the popup the button opened, so it is searched in that
        // window's content.
        ListView currencies = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        pickItem(currencies, "US Dollar");

        assertEquals("USD / annum", label());
        // yearly maxima 66k, 68k, 70k GBP; 1 GBP = 1.25 USD
        assertEquals(Arrays.asList("£72k", "£69k", "£66k", "£63k"), before.labels.subList(0, 4));
        assertEquals(Arrays.asList("$90k", "$87k", "$84k", "$81k"), chart().labels.subList(0, 4));
        // Picking a currency is expected to close the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void clearingARowEmptiesRoleStrip() {
        checkLondonSoftwareDevelopment("Permanent");
        View row = row("Specialism").findViewById(R.id.doSomething1);

        // A 100 px swipe to the left across the row, which the test then follows by tapping the
        // row's clear button.
        touch(row, MotionEvent.ACTION_DOWN, 200, 30);
        touch(row, MotionEvent.ACTION_MOVE, 100, 30);
        touch(row, MotionEvent.ACTION_UP, 100, 30);
        idle(1000);
        tap(row("Specialism").findViewById(R.id.category_list_item_clear));

        // Clearing one row is expected to empty the strip, and the row shows its bare category
        // name again.
        assertEquals(0, strip().getChildCount());
        assertEquals(1, TestSupport.texts(row("Specialism"), "Specialism").size());
    }

    @Test
    public void pullToRefreshEmptiesRoleStrip() {
        checkLondonSoftwareDevelopment("Permanent");
        View list = activity.findViewById(R.id.category_list);

        // A downward drag from y 10 to y 600 in 60 px steps, with 20 ms of looper time after each
        // step.
        touch(list, MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 60; y <= 600; y += 60) {
            touch(list, MotionEvent.ACTION_MOVE, 100, y);
            idle(20);
        }
        touch(list, MotionEvent.ACTION_UP, 100, 600);

        // waitFor runs the looper for up to ten seconds until the strip is empty.
        assertTrue(TestSupport.waitFor(() -> strip().getChildCount() == 0));
        assertEquals(1, TestSupport.texts(row("Country"), "Country").size());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app as a new process does, over the databases earlier starts left. */
    private static RootControllerTablet start() {
        // Resets the app's static state and keeps the databases.
        TestSupport.newProcess();
        RootControllerTablet a = Robolectric.setupActivity(RootControllerTablet.class);
        // Gives delayed posts and animations a second of looper time.
        idle(1000);
        return a;
    }

    /** Country, City, Specialism, Expertise picked (Sector has one entry and is picked by itself), then the job type. */
    private void checkLondonSoftwareDevelopment(String jobType) {
        pick("Country", "United Kingdom");
        pick("City", "London");
        pick("Specialism", "Information Technology");
        pick("Expertise", "Software Development");
        // Sector is never tapped, so this checks that it filled itself with Financial Services.
        assertEquals(1, TestSupport.texts(row("Sector"), "Financial Services").size());
        pick("Job type", jobType);
    }

    /** Opens the category's list unless it is open, then taps the entry. */
    private void pick(String category, String value) {
        ListView list = row(category).findViewById(R.id.sublist);
        // A null adapter means the row's list has never been opened, so the row is tapped to open
        // it.
        if (list.getAdapter() == null)
            tap(row(category).findViewById(R.id.doSomething1));
        pickItem(list, value);
    }

    private static void pickItem(ListView list, String value) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Category lists hold BaseObjects and the currency popup holds Currency items; any
            // other item type fails the cast.
            String name = item instanceof BaseObject ? ((BaseObject) item).name : ((Currency) item).name;
            if (name.equals(value)) {
                // The click receives a view the adapter builds, so the entry does not need to be
                // on screen.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle(1000);
                return;
            }
        }
        fail("no entry " + value);
    }

    private View row(String category) {
        ViewGroup rows = activity.findViewById(R.id.rows_container);
        // The rows are expected in this order in rows_container.
        List<String> names = Arrays.asList("Country", "City", "Specialism", "Expertise", "Sector", "Job type");
        return rows.getChildAt(names.indexOf(category));
    }

    private static void tap(View v) {
        // The tap fails the test when the view has no click listener.
        assertTrue(v.performClick());
        idle(1000);
    }

    private ViewGroup strip() {
        return activity.findViewById(R.id.roles_container);
    }

    private List<String> stripNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip().getChildCount(); i++)
            names.add(((RoleView) strip().getChildAt(i)).getRole().name);
        return names;
    }

    /**
     * Matches on a shown TextView whose text equals the name exactly, so SD47 cannot match SD13.
     */
    private RoleView card(String name) {
        for (int i = 0; i < strip().getChildCount(); i++)
            if (!TestSupport.texts(strip().getChildAt(i), name).isEmpty())
                return (RoleView) strip().getChildAt(i);
        throw new AssertionError("no card " + name + " in " + stripNames());
    }

    private DropContainer slot(int i) {
        // Slot indexes 0 to 3 map in order onto the four drop containers.
        int[] ids = {R.id.drop_container_1, R.id.drop_container_2, R.id.drop_container_3, R.id.drop_container_4};
        return activity.findViewById(ids[i]);
    }

    /** The role shown in slot i, or null when the slot is empty. */
    private String slotName(int i) {
        RoleView v = slot(i).getView();
        if (v == null)
            return null;
        String name = v.getRole().name;
        // The slotted card must also show its own name exactly once.
        assertEquals(1, TestSupport.texts(v, name).size());
        return name;
    }

    /** Long-presses the card and drops it on slot i. */
    private void drag(RoleView card, int i) {
        // A long press starts the drag; the drag events then go by hand to the slots, as a real
        // drag would deliver them.
        assertTrue(card.performLongClick());
        for (int s = 0; s < 4; s++)
            slot(s).dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, false));
        slot(i).dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, false));
        // Only the target slot receives ENTERED and DROP, and its DROP result is passed to every
        // slot in ENDED.
        boolean result = slot(i).dispatchDragEvent(drag(DragEvent.ACTION_DROP, false));
        for (int s = 0; s < 4; s++)
            slot(s).dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, result));
        idle(1000);
    }

    private static DragEvent drag(int action, boolean result) {
        // Every event carries the same point, (10, 10), inside the slot.
        return DragEventBuilder.newBuilder().setAction(action).setX(10).setY(10).setResult(result).build();
    }

    private String label() {
        // The label beside the chart shows the currency followed by "/ annum", for example "GBP /
        // annum".
        return ((TextView) activity.findViewById(R.id.compare_left_info)).getText().toString();
    }

    private static ListView findList(View v) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** What the chart draws: the colour of each line, the scale labels, and whether a line is highlighted. */
    private Chart chart() {
        Chart c = new Chart();
        // draw() reaches the overridden Chart methods, which record what the graph would paint.
        activity.findViewById(R.id.graph).draw(c);
        return c;
    }

    private static class Chart extends Canvas {
        final List<Integer> lineColours = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        boolean shadow;
        private int dots;

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // one dot per year (2016-2018), then the next line
            if (dots++ % 3 == 0)
                lineColours.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Labels are kept in the order they are drawn, and the currency test compares the
            // first four of them.
            labels.add(text);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Once any path is drawn with a shader, shadow stays true for the rest of the draw.
            shadow |= paint.getShader() != null;
        }
    }
}
