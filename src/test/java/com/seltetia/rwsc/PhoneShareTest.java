package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.ShareApi;
import com.seltetia.rwsc.SalaryChecker.BaseObject;
import com.seltetia.rwsc.SalaryChecker.Category;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneShareTest {

    private RootController activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        // background updates go to a closed loopback port: the app is offline, no outside address
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("rwsc.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // the app keeps its screen and choices in static fields: start from none
        setStatic(RootController.class, "m_fragmentsCache", null);
        setStatic(SelectionList.class, "m_lastView", null);
        Field categories = SelectionList.class.getDeclaredField("m_categories");
        categories.setAccessible(true);
        for (Category c : (Category[]) categories.get(null))
            c.setValue(null);
        activity = Robolectric.setupActivity(RootController.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("rwsc.server");
    }

    @Test
    public void shareToAppListsMatchingAppsAndSendsResultText() {
        addShareApp("com.twitter.android", "com.twitter.composer.ComposerActivity", "Twitter");
        addShareApp("com.example.notes", "com.example.notes.NoteActivity", "Notes");
        addShareApp("com.linkedin.android", "com.linkedin.android.ShareActivity", "LinkedIn");
        addShareApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", "Gmail");
        showResult();

        ListView apps = openShareDialog();
        assertEquals("[Twitter, LinkedIn, Gmail, Facebook]", names(apps));

        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals("I checked my salary: Software Developer, Financial Services, London: 55k - 70k. "
                + "Check yours with the Salary Checker app.", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToFacebookPostsChartWithTypedTextAndChartTapHidesForm() throws Exception {
        openFacebookForm();
        EditText text = activity.findViewById(R.id.share_form_text);
        assertTrue(text.isShown());
        text.requestFocus();
        text.setText("My salary");
        activity.findViewById(R.id.share_form_button).performClick();

        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD);
        assertFalse(hud.isShowing());
        File files = activity.getFilesDir();
        assertEquals("My salary", new String(Files.readAllBytes(new File(files, ShareApi.CAPTION_FILE).toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(files, ShareApi.PHOTO_FILE).length() > 0);
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());

        // the first tap only hides the keyboard of the focused field, the second hides the form
        activity.findViewById(R.id.barview).performClick();
        idle(1000);
        assertTrue(text.isShown());
        activity.findViewById(R.id.barview).performClick();
        idle(1000);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.share_form)).getChildCount());
    }

    @Test
    public void scrollingBackUpHidesShareForm() {
        openFacebookForm();
        View list = activity.findViewById(R.id.category_list);
        int bottom = list.getScrollY();
        assertTrue(bottom > 0);

        list.scrollTo(0, bottom - 10);
        idle(1000);
        assertTrue(activity.findViewById(R.id.share_form_text).isShown());
        list.scrollTo(0, 0);
        idle(1000);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.share_form)).getChildCount());
    }

    @Test
    public void facebookErrorShowsFailToast() {
        // a folder in the photo's place makes the stand-in fail to save it
        assertTrue(new File(activity.getFilesDir(), ShareApi.PHOTO_FILE).mkdirs());
        openFacebookForm();
        activity.findViewById(R.id.share_form_button).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressHUD);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Could not share on Facebook.", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Walks the main phone path to its result chart. */
    private void showResult() {
        idle(2500); // the first empty row may open by itself
        ViewGroup rows = activity.findViewById(R.id.rows_container);
        if (openSublist(rows) == null)
            rows.getChildAt(0).findViewById(R.id.doSomething1).performClick();
        for (String value : new String[]{"United Kingdom", "London", "Information Technology",
                "Software Development", "Software Developer", "4-7 years", "Permanent"}) {
            idle(1000);
            ListView list = openSublist(rows);
            ListAdapter adapter = list.getAdapter();
            int i = 0;
            while (!value.equals(((BaseObject) adapter.getItem(i)).name))
                i++;
            list.performItemClick(list.getChildAt(i), i, i);
        }
        idle(2000);
        assertTrue(activity.findViewById(R.id.result_share).isShown());
    }

    private static ListView openSublist(ViewGroup rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ListView list = rows.getChildAt(i).findViewById(R.id.sublist);
            if (list.getAdapter() != null && list.getAdapter().getCount() > 1)
                return list;
        }
        return null;
    }

    private ListView openShareDialog() {
        activity.findViewById(R.id.result_share).performClick();
        idle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog.getListView();
    }

    /** Share on the result, then the dialog's only entry when no app matches: Facebook. */
    private void openFacebookForm() {
        showResult();
        ListView apps = openShareDialog();
        assertEquals("[Facebook]", names(apps));
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        idle(1000);
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.share_item_name)).getText().toString());
        return names.toString();
    }

    private void addShareApp(String packageName, String activityName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
