/*
 * Shows the tablet about page in a WebView and logs an analytics event each time the fragment
 * attaches. The title is read from string resources on first request and then kept in a static
 * field shared by all instances. onCreateView inflates the tablet layout and clears the WebView
 * background. It then loads HTML text obtained from PageStore, which is either a saved download or
 * a bundled asset.
 */
package com.seltetia.rwsc.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.CommonFragment;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.cache.PageStore;

import java.net.URLEncoder;

public class AboutUsTablet extends CommonFragment {

	private static String m_name = null;
	
	@Override
	public String navigationTitle() {
		if (m_name == null)
			m_name = RootController.getAppContext().getResources().getString(
					R.string.about_us);
		return m_name;
		
	}

	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.about_us_tablet, container, false);
		
		WebView webview = (WebView) mainView.findViewById(R.id.about_us_webview);
		// setLayerType exists only from Honeycomb on, so older devices skip it and keep their
		// default rendering.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webview.setBackgroundColor(Color.TRANSPARENT);
		try {
			// loadData expects percent-encoded data, but URLEncoder writes spaces as '+', so each
			// '+' is turned back into a space; a literal '+' in the page was already encoded as
			// %2B and survives, e.g. "a b+c" becomes "a+b%2Bc" and then "a b%2Bc". If encoding
			// throws, the exception is dropped and the view is returned with no content.
			webview.loadData(
					URLEncoder.encode(PageStore.aboutTabletPage(), "utf-8")
							.replaceAll("\\+", " "), "text/html", "utf-8");
		} catch (Exception e) {
		}
		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		FlurryAgent.logEvent("ABOUT_US");
	}
}
