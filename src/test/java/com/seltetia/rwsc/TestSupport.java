package com.seltetia.rwsc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: a fresh install, waiting for background work, finding views. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Deletes the app's databases, as a fresh install has none, and points the app's servers at a
     * closed port on this machine, so that background updates fail at once; a test that needs
     * them starts the local server and sets rwsc.server after this.
     */
    public static void freshInstall() {
        System.setProperty("rwsc.server", "http://127.0.0.1:1");
        deleteTree(new File("/data/data/com.seltetia.rwsc/databases"));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Every shown TextView below root whose text equals the given one. */
    public static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), text, found);
    }

    /**
     * Forgets what a previous test left in the tablet app's static state (fragment cache, category
     * values, favourites cache), as a new process would, and switches off the auto-open of the first
     * empty row, which would fire 2 s after the first start in the middle of a test.
     */
    public static void newTabletProcess() {
        try {
            setStatic(RootControllerTablet.class, "m_fragmentsCache", null);
            setStatic(com.seltetia.rwsc.salarycheckertablet.SalaryChecker.class, "firstStart", false);
            setStatic(com.seltetia.rwsc.salarycheckertablet.SalaryChecker.class, "lastSelected",
                    new com.seltetia.rwsc.SalaryChecker.BaseObject[6]);
            setStatic(com.seltetia.rwsc.database.SupportDB.class, "m_needUpdateFavourites", true);
            Field f = com.seltetia.rwsc.salarycheckertablet.SalaryChecker.class.getDeclaredField("m_categories");
            f.setAccessible(true);
            for (com.seltetia.rwsc.SalaryChecker.Category c : (com.seltetia.rwsc.SalaryChecker.Category[]) f.get(null)) {
                c.setValue(null);
                c.expanded = false;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Clears the static state that a new process starts without and that earlier tests' activities may still
     * hold: both fragment caches, the views the phone Salary Checker and the tablet Find Us keep, the offices
     * import task.
     */
    public static void newProcess() throws ReflectiveOperationException {
        String[][] fields = {{"com.seltetia.rwsc.RootController", "m_fragmentsCache"},
                {"com.seltetia.rwsc.RootControllerTablet", "m_fragmentsCache"},
                {"com.seltetia.rwsc.SelectionList", "m_lastView"},
                {"com.seltetia.rwsc.findus.FindUsTablet", "m_mainView"},
                {"com.seltetia.rwsc.sidemenu.SideMenuController", "m_readTask"}};
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
