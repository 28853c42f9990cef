/*
 * Phone fragment for the British Lions section that shows the bundled aboutUs.html asset in a
 * transparent WebView and logs an analytics event on attach. Its title string is looked up once
 * and cached in a static field.
 */
package com.seltetia.rwsc.britishlions;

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

@SuppressLint("NewApi")
public class BritishLions extends CommonFragment {
	private static String m_name = null;
	@Override
	public String navigationTitle() {
		// The lookup goes through RootController's application context, so it needs that context
		// to be available on the first call; later calls reuse the cached string.
		if (m_name == null)
			m_name = RootController.getAppContext().getResources().getString(
					R.string.british_lions);
		return m_name;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View mainView = inflater.inflate(R.layout.about_us, container, false);
		
		WebView webview = (WebView) mainView.findViewById(R.id.about_us_webview);
		// The software layer call is guarded because the API only exists from Honeycomb on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webview.setBackgroundColor(Color.TRANSPARENT);
		// The page is read straight from packaged assets rather than through PageStore, so pages
		// saved to preferences by updates do not reach this view.
		webview.loadUrl("file:///android_asset/aboutUs.html");
		
		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		FlurryAgent.logEvent("BRITISH_LIONS");
	}
}
