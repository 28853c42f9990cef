/*
 * Checks the phone start screen after a fresh install: the navigation bar title, each of the eight
 * category labels appearing exactly once in the content fragment, and the side menu's rows
 * including the empty-favourites note.
 */
package com.seltetia.rwsc;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    @Test
    public void startShowsSalaryCheckerCategoriesAndMenu() {
        RootController activity = Robolectric.setupActivity(RootController.class);

        TextView title = activity.findViewById(R.id.navigationbar).findViewById(R.id.navigation_bar_title);
        assertEquals("Salary Checker", title.getText().toString());

        // The category is passed as the assert message, so a failure names the missing label.
        for (String category : new String[]{"Country", "City", "Specialism", "Expertise", "Sector",
                "Job title", "Years experience", "Job type"})
            assertEquals(category, 1, TestSupport.texts(activity.findViewById(R.id.content_fragment), category).size());

        ListView menu = activity.findViewById(R.id.menuList);
        // The menu is measured and laid out by hand at 480 × 4000 so that its adapter rows exist
        // as child views for texts() to search.
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 4000);
        for (String row : new String[]{"Salary Checker", "Request Free Book", "About Us", "Find Us", "Follow Us"})
            assertEquals(row, 1, TestSupport.texts(menu, row).size());
        assertEquals(1, TestSupport.texts(menu, "No favourites yet").size());
    }
}
