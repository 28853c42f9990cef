/*
 * Provides about-page HTML for phone and tablet. A page saved in shared preferences under the MD5
 * of its URL plus "_page" is preferred; otherwise the bundled asset is read and kept in memory.
 * updateIfNeeded starts one RetreivePage task per URL to fetch newer copies. The static context
 * must be assigned first, or updates do nothing and lookups return an empty string.
 */
package com.seltetia.rwsc.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;

public class PageStore {
	private static String ABOUT_PHONE = "https://content.example/html/aboutUs-phone.html";
	private static String ABOUT_TABLET = "https://content.example/html/aboutUs-tablet.html";
	
	/**
	 * Shared by updates and lookups; while it is null, neither touches preferences or assets.
	 */
	public static Context context;
	
	public static void updateIfNeeded() {
		if(context != null) {
			RetreivePage pp = new RetreivePage(context);
			pp.execute(new String[] {ABOUT_PHONE});
			RetreivePage ppt = new RetreivePage(context);
			ppt.execute(new String[] {ABOUT_TABLET});
		}
	}

	/**
	 * One-entry cache holding only the last asset read, so alternating phone and tablet lookups
	 * with nothing saved re-read the asset on every switch.
	 */
	private static String m_cachedPage = null;
	private static String m_cachedName = null;

	private static String pageWithURL(String URLStr, String defaultName) {
		String resPage = null;

		if(context == null) {
			resPage = "";
		} else {
			SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		    resPage = prefs.getString(RetreivePage.md5(URLStr) + "_page", null);
		    if(resPage == null) {
		    	// returns default page from assets
		    	if(m_cachedPage != null && defaultName.equals(m_cachedName)) {
		    		resPage = m_cachedPage;
		    	}
		    	else {
		    		try {
		    		    InputStream is = context.getAssets().open(defaultName);
		    		    // available() is taken as the whole asset length, and a single read is
		    		    // expected to fill the buffer.
		    		    int size = is.available();
		    		    byte[] buffer = new byte[size];
		    		    is.read(buffer);
		    		    is.close();
		    		    m_cachedPage = new String(buffer);
		    		    m_cachedName = defaultName;
		    		}
		    		catch (Exception e) { }
		    		resPage = m_cachedPage;
		    	}
		    }
		}
	    return resPage;
	}
	
	public static String aboutPhonePage() {
		return pageWithURL(ABOUT_PHONE, "aboutUs.html");
	}
	
	public static String aboutTabletPage() {
		return pageWithURL(ABOUT_TABLET, "aboutUsTablet.html");
	}
	
	
}
