/*
 * Tests the phone free-book request form against a local HTTP server that stores each received
 * request body as one JSON line in a file. FIELDS ties each form cell to the value typed or picked
 * for it and to the body key that must carry it. fill walks FIELDS to enter the values, and
 * assertOneRequestWithTypedValues walks it to check the stored line. The tablet test reuses these
 * helpers, startServer and dialogText. startAndOpenForm starts the server, builds the activity,
 * opens menu row 2 and returns the form view.
 */
package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetia.rwsc.RequestBook.RequestSublist;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The free-book request form on the phone, posted to the local server. */
@RunWith(RobolectricTestRunner.class)
public class RequestBookTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ActivityController<RootController> controller;

    /** Cell id, typed or picked value, body key. */
    static final Object[][] FIELDS = {
            {R.id.country_cell, "United Kingdom", "interestedCountry"},
            {R.id.title_cell, "Dr", "title"},
            {R.id.firstname_cell, "Ada", "firstname"},
            {R.id.lastname_cell, "Lovelace", "lastname"},
            {R.id.jobtitle_cell, "Analyst", "jobtitle"},
            {R.id.company_cell, "Engines Ltd", "companyname"},
            {R.id.address1_cell, "1 Square", "address1"},
            {R.id.address2_cell, "Flat 2", "address2"},
            {R.id.city_cell, "London", "city"},
            {R.id.country2_cell, "United Kingdom", "country"},
            {R.id.postcode_cell, "SW1Y 4JH", "postcode"},
            {R.id.phone_cell, "+44 20 7946 0000", "phonenumber"},
            {R.id.email_cell, "ada@example.com", "email"},
            {R.id.discipline_cell, "IT & Technology", "specialisation"},
            {R.id.heardfrom_cell, "Word of Mouth", "hearaboutrw"}};

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    @After
    public void tearDown() {
        TestSupport.stop(controller, server);
    }

    /** Starts the local server (book requests to requestsFile) and points the app at it. */
    static HttpServer startServer(Path requestsFile) throws Exception {
        // The salaries database was checked moments ago: no update (and its HUD) runs at start.
        TestSupport.prefs().edit().putLong("SalariesDBLastUpdateKey", System.currentTimeMillis()).commit();
        // Serves responses from stubs/server/data and writes received requests to requestsFile.
        return TestSupport.startServer(Paths.get("stubs/server/data"), null, requestsFile);
    }

    private View startAndOpenForm(Path requestsFile) throws Exception {
        server = startServer(requestsFile);
        controller = Robolectric.buildActivity(RootController.class).setup();
        TestSupport.tapMenuRow(controller.get(), 2);
        assertEquals("Request Free Book", title());
        // The form root is the submit button's grandparent, and every cell is searched beneath it.
        return (View) controller.get().findViewById(R.id.request_book_submit).getParent().getParent();
    }

    private String title() {
        return ((TextView) controller.get().findViewById(R.id.navigation_bar_title)).getText().toString();
    }

    /** Types or picks every field but the one skipped (typed blank), and taps the opt-in box. */
    static void fill(View form, int skippedCell) {
        for (Object[] f : FIELDS) {
            View cell = form.findViewById((Integer) f[0]);
            EditText edit = cell.findViewById(R.id.detail_edit_value);
            // A visible edit field marks a typed cell; otherwise the cell is a picker, opened
            // through its top row.
            if (edit.getVisibility() == View.VISIBLE) {
                edit.requestFocus();
                // The skipped cell gets two spaces, so the test expects whitespace-only input to
                // count as empty.
                edit.setText((Integer) f[0] == skippedCell ? "  " : (String) f[1]);
                continue;
            }
            cell.findViewById(R.id.detail_top_row_content).performClick();
            idle(400);
            RequestSublist list = cell.findViewById(R.id.details_values_list);
            // customHeight above 0 shows the picker list has opened.
            assertTrue("list opened", list.customHeight > 0);
            int pos = 0;
            // The value must be among the adapter's items, or the search runs past the end.
            while (!f[1].equals(list.getAdapter().getItem(pos)))
                pos++;
            // A null view is enough because the list acts on the position.
            list.performItemClick(null, pos, pos);
            idle(400);
            assertEquals(0, list.customHeight);
            assertEquals(f[1], ((TextView) cell.findViewById(R.id.detail_name)).getText().toString());
        }
        // The opt-in box is tapped once; its final state is read back rather than assumed.
        form.findViewById(R.id.checkbox).performClick();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is shown or the latest one is not the request-book dialog,
        // for example the HUD, so waitFor can poll it.
        if (d == null || !d.isShowing() || d.findViewById(R.id.request_book_dialog_text) == null)
            return null;
        return ((TextView) d.findViewById(R.id.request_book_dialog_text)).getText().toString();
    }

    static boolean hudShown() {
        // Looks through every shown dialog, not just the latest, for a ProgressHUD.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressHUD)
                return true;
        return false;
    }

    /** Checks that the only request received holds every typed and picked value. */
    static void assertOneRequestWithTypedValues(Path requests, View form) throws Exception {
        // The server writes one line per request, so exactly one line means exactly one post.
        List<String> lines = Files.readAllLines(requests);
        assertEquals(1, lines.size());
        JSONObject body = new JSONObject(lines.get(0));
        for (Object[] f : FIELDS)
            assertEquals((String) f[2], f[1], body.getString((String) f[2]));
        boolean optIn = ((CheckBox) form.findViewById(R.id.checkbox)).isChecked();
        // The opt-in state is sent as "Yes" or "No".
        assertEquals(optIn ? "Yes" : "No", body.getString("optincheck"));
    }

    @Test
    public void filledFormIsPostedAndAppReturnsToSalaryChecker() throws Exception {
        Path requests = tmp.getRoot().toPath().resolve("requests.jsonl");
        View form = startAndOpenForm(requests);
        fill(form, 0);

        form.findViewById(R.id.request_book_submit).performClick();
        // Right after submit the HUD is the latest dialog and is showing.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        String ok = controller.get().getString(R.string.request_book_ok_message);
        assertTrue(TestSupport.waitFor(() -> ok.equals(dialogText())));

        assertFalse(hud.isShowing());
        assertOneRequestWithTypedValues(requests, form);
        // A successful post returns the screen to the salary checker.
        assertEquals("Salary Checker", title());
    }

    @Test
    public void serverErrorShowsFailMessage() throws Exception {
        // A folder given as the requests file: the server can't store the request and answers 500.
        File folder = tmp.newFolder();
        View form = startAndOpenForm(folder.toPath());
        fill(form, 0);

        form.findViewById(R.id.request_book_submit).performClick();
        String fail = controller.get().getString(R.string.request_book_fail_message);
        assertTrue(TestSupport.waitFor(() -> fail.equals(dialogText())));
        // On failure the form stays open.
        assertEquals("Request Free Book", title());
    }

    @Test
    public void emptyRequiredFieldShowsMessageAndSendsNothing() throws Exception {
        Path requests = tmp.getRoot().toPath().resolve("requests.jsonl");
        View form = startAndOpenForm(requests);
        // Leaves the postcode blank, a required field.
        fill(form, R.id.postcode_cell);

        form.findViewById(R.id.request_book_submit).performClick();
        assertEquals(controller.get().getString(R.string.request_book_fail_message_2), dialogText());
        // Validation stops before sending, so no HUD appears, and even after waiting the requests
        // file is never created.
        assertFalse(hudShown());
        idle(1000);
        assertFalse(Files.exists(requests));
    }
}
