package com.seltetia.rwsc;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The app's Application class (named in the manifest), also home of the shared hideKeyboard
 * helper.
 */
public class Application extends android.app.Application {

    /**
     * Hides the soft keyboard of the window that holds v. A view that is not in a window has
     * nothing to hide.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && v.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
