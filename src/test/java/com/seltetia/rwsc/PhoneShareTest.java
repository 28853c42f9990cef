/*
 * Tests sharing a salary result on the phone. The share dialog lists apps that handle a plain-text
 * SEND, and tapping one starts an intent that carries the result sentence. The Facebook entry
 * instead opens an in-screen form whose post writes a caption and a chart image through ShareApi
 * and ends with a toast. Each test builds RootController after a fresh install, walks the main
 * path with TestSupport.checkMainPath and opens the dialog from the result's share button. Apps
 * must be registered with Robolectric's package manager before the dialog opens.
 */
package com.seltetia.rwsc;

import static com.seltetia.rwsc.TestSupport.idle;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.ShareApi;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneShareTest {

    private RootController activity;

    @Before
    public void setUp() {
        // background updates go to a closed loopback port: the app is offline, no outside address
        TestSupport.freshInstall();
        activity = Robolectric.setupActivity(RootController.class);
    }

    @After
    public void tearDown() {
        // No controller or server is held here, so both are passed as null.
        TestSupport.stop(null, null);
    }

    @Test
    public void shareToAppListsMatchingAppsAndSendsResultText() {
        // Four apps are registered but only three of them are listed, followed by Facebook, so the
        // dialog both filters and orders the entries.
        addShareApp("com.twitter.android", "com.twitter.composer.ComposerActivity", "Twitter");
        addShareApp("com.example.notes", "com.example.notes.NoteActivity", "Notes");
        addShareApp("com.linkedin.android", "com.linkedin.android.ShareActivity", "LinkedIn");
        addShareApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", "Gmail");
        showResult();

        ListView apps = openShareDialog();
        assertEquals("[Twitter, LinkedIn, Gmail, Facebook]", names(apps));

        // Position 0 is the first listed app.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        // Takes the intent that the item click started.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.twitter.android", sent.getPackage());
        // The text joins the result title with the first bar's range.
        assertEquals("I checked my salary: Software Developer, Financial Services, London: 55k - 70k. "
                + "Check yours with the Salary Checker app.", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToFacebookPostsChartWithTypedTextAndChartTapHidesForm() throws Exception {
        openFacebookForm();
        EditText text = activity.findViewById(R.id.share_form_text);
        assertTrue(text.isShown());
        // The field takes focus so that the first chart tap below has a keyboard to hide.
        text.requestFocus();
        text.setText("My salary");
        activity.findViewById(R.id.share_form_button).performClick();

        // The HUD is created for the post and is already dismissed here, so under the test
        // scheduler the post finished within the click.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD);
        assertFalse(hud.isShowing());
        // The caption and photo are read back from the app's files directory, where ShareApi's
        // file names point.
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
        // Opening the form scrolled the list down to show it; that offset is the bottom used
        // below.
        int bottom = list.getScrollY();
        assertTrue(bottom > 0);

        // Scrolling up by 10 px keeps the form, while scrolling to the top removes it.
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
        // Posts with no caption typed; the save fails, the HUD is still dismissed and the failure
        // toast shows.
        activity.findViewById(R.id.share_form_button).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressHUD);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Could not share on Facebook.", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Walks the main phone path to its result chart. */
    private void showResult() {
        TestSupport.checkMainPath(activity);
        idle(500);
        // The share button being shown confirms the result card is on screen.
        assertTrue(activity.findViewById(R.id.result_share).isShown());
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
        // No apps are registered on this path, so Facebook is the only entry.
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

    /**
     * Registers a ResolveInfo for text/plain SEND; nonLocalizedLabel supplies the name the dialog
     * shows.
     */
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
}
