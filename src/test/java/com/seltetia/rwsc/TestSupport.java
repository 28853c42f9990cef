package com.seltetia.rwsc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: a fresh install, waiting for background work, finding views. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Deletes the app's databases and preferences, as a fresh install has none. */
    public static void freshInstall() {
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
