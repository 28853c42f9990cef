/*
 * Downloads a replacement salaries database from the URL left in DataBaseCheckRequest.dbFileURL
 * and hands the stream to SalariesDB.updateDBFile. It then records DataBaseCheckRequest.timestamp
 * under timestamp_unixv34 in preferences. The background step returns 1 only after both succeed,
 * otherwise 0. On the main thread it dismisses DataBaseCheckRequest.hud and, for 1, logs a Flurry
 * DB_UPDATED event carrying the saved timestamp.
 */
package com.seltetia.rwsc.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.RootController;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataBaseDownloader extends AsyncTask<Integer, Void, Integer> {

    @Override
    protected Integer doInBackground(Integer... p_params) {
        // With no URL set nothing is fetched and the result is 0.
        if (DataBaseCheckRequest.dbFileURL != null) {
            String dbUrlString = DataBaseCheckRequest.dbFileURL;

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(dbUrlString);
                HttpResponse response = httpclient.execute(request);

                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream input = entity.getContent();
                    SalariesDB.updateDBFile(input);
                    SharedPreferences preferences = RootController.getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The timestamp is written only after updateDBFile returns, so a failed
                    // replacement leaves the old value in place.
                    editor.putLong("timestamp_unixv34", Long.valueOf(DataBaseCheckRequest.timestamp));
                    editor.commit(); // Apply our save
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The analytics event also depends on hud being set, since it sits inside this check.
        if (DataBaseCheckRequest.hud != null) {
            DataBaseCheckRequest.hud.dismiss();

            // Only a stored download is logged as an update.
            if (result == 1) {
                SharedPreferences preferences = RootController.getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                // The value is read back from preferences, so the event reports what was stored.
                long timestamp = preferences.getLong("timestamp_unixv34", 0);

                Map<String, String> params = new HashMap<String, String>();
                params.put("DB_Timestamp", String.format("%d", timestamp));
                FlurryAgent.logEvent("DB_UPDATED", params);
            }
        }
    }

}
