/*
 * Shows the HTML text from PageStore.aboutPhonePage() in a transparent WebView, titles the screen
 * "About Us", and logs a Flurry event each time the fragment attaches to an activity.
 */
package com.seltetia.rwsc;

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
import com.seltetia.rwsc.cache.PageStore;

import java.net.URLEncoder;

public class AboutUs extends CommonFragment {
	@Override
	public String navigationTitle() {
		return "About Us";
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View mainView = inflater.inflate(R.layout.about_us, container, false);
		
		WebView webview = (WebView)mainView.findViewById(R.id.about_us_webview);
		// setLayerType only exists from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		  	webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		webview.setBackgroundColor(Color.TRANSPARENT);
		try {
			// URLEncoder writes spaces as '+', which loadData would show literally, so they are
			// turned back into spaces; if encoding throws, the WebView stays empty.
			webview.loadData(
				URLEncoder.encode(PageStore.aboutPhonePage(), "utf-8")
				.replaceAll("\\+"," "), "text/html", "utf-8");
		} catch (Exception ex) {
		}
		
		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		FlurryAgent.logEvent("ABOUT_US");
	}
}
