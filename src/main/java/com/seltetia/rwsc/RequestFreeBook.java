/*
 * A fragment whose view belongs to a single RequestBookController, which it creates on first use
 * and returns again on every later onCreateView. Each resume gives the window a black background
 * and resize-on-keyboard mode, then reloads the form fields. Attaching logs a Flurry event for the
 * book request form.
 */
package com.seltetia.rwsc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.RequestBook.RequestBookController;

public class RequestFreeBook extends CommonFragment {

    private RequestBookController m_controller = null;

    @Override
    public String navigationTitle() {
        return "Request Free Book";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (m_controller == null)
            m_controller = new RequestBookController(getActivity());
        // A reused view may still sit in the container of an earlier creation, and a view with a
        // parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup)m_controller.getView().getParent();
        if (parent != null)
            parent.removeViewInLayout(m_controller.getView());

        return m_controller.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setBackgroundDrawableResource(android.R.color.black);
        // Makes the window resize when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (m_controller!=null)
            m_controller.reloadFields();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        FlurryAgent.logEvent("BOOK_REQUEST_FORM");
    }
}
