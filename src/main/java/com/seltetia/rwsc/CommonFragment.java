/*
 * Base fragment with default hooks: no view, an empty title, view id 0, and empty added/appear
 * callbacks, which subclasses such as AboutUs override as needed.
 */
package com.seltetia.rwsc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CommonFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	public String navigationTitle() {
		return "";
	}
	
	public int navigationViewId() {
		return 0;
	}
	
	public void navigationViewAdded(View view) {
	}
	
	public void appear() {
	}
}
