package com.seltetia.rwsc.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.seltetia.rwsc.ProgressHUD;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.common.CommonTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Asks the server for the latest salaries database ({"url": ..., "timestamp": unix seconds}). When
 * its timestamp is newer than the stored "timestamp_unixv34", it fills dbFileURL and timestamp,
 * shows the HUD and starts DataBaseDownloader, which stores the new stamp and dismisses the HUD.
 * Otherwise dbFileURL stays null and nothing is shown.
 */
public class DataBaseCheckRequest extends AsyncTask<Void, Void, Boolean> {

    private static final String CHECK_URL = "https://content.example/database/latest.json";

    static String dbFileURL = null;
    static String timestamp = null;
    static ProgressHUD hud = null;

    @Override
    protected Boolean doInBackground(Void... params) {
        dbFileURL = null;

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(CommonTask.url(CHECK_URL));
            HttpResponse httpResponse = httpClient.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String response = CommonTask.convertStreamToString(httpResponse.getEntity().getContent());
                if (response != null) {
                    JSONObject obj = new JSONObject(response);
                    long serverTimestamp = obj.getLong("timestamp");

                    SharedPreferences preferences = RootController.getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    if (serverTimestamp > preferences.getLong("timestamp_unixv34", 0)) {
                        timestamp = String.valueOf(serverTimestamp);
                        // DataBaseDownloader opens dbFileURL as it is, so it is mapped here.
                        dbFileURL = CommonTask.url(obj.getString("url"));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean newer) {
        if (newer) {
            hud = ProgressHUD.show(RootController.getAppContext(), null, true, false, null);
            new DataBaseDownloader().execute();
        }
    }
}
