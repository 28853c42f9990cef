/*
 * A ListView that passes touch events straight on to its children while disabled, and intercepts
 * them as usual while enabled.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List view that does not intercept touch events while disabled.
 */
public class MultiListView extends ListView {

    public MultiListView(Context context) {
        super(context);
    }

    public MultiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means a disabled list never takes over a gesture from its children.
        if (this.isEnabled())
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

}
