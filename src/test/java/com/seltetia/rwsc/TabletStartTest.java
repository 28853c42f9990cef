/*
 * Starts the tablet activity with no saved data and a local server with no data, then checks the
 * first screen: the title, the six category rows, four empty drop slots, an empty role strip, and
 * the chart and currency button.
 */
package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestSupport.TABLET)
public class TabletStartTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing the databases and the static state first makes the start behave as a first run.
        TestSupport.freshInstall();
        // The app's servers stand in as a local one with no data, so that nothing leaves this machine.
        server = TestSupport.startServer(Files.createTempDirectory("empty"), null, null);
    }

    @After
    public void tearDown() {
        TestSupport.stop(null, server);
    }

    @Test
    public void startShowsCategoriesRoleStripSlotsAndChart() {
        // setupActivity takes the activity up to the resumed state.
        RootControllerTablet activity = Robolectric.setupActivity(RootControllerTablet.class);

        TextView title = activity.findViewById(R.id.navigationbar).findViewById(R.id.navigation_bar_title);
        assertEquals("Salary Checker", title.getText().toString());

        View left = activity.findViewById(R.id.left_selection_list);
        // Each category name must appear exactly once in the left list, and a failure names the
        // category.
        for (String category : new String[]{"Country", "City", "Specialism", "Expertise", "Sector", "Job type"})
            assertEquals(category, 1, TestSupport.texts(left, category).size());

        // Four placeholders mean all four slots are empty.
        assertEquals(4, TestSupport.texts(activity.findViewById(R.id.drop_container_row), "Drop a role here").size());
        // No check has run yet, so the strip holds no cards.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.roles_container)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.graph).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.currency_btn).getVisibility());
    }
}
