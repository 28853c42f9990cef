/*
 * Downloads USD-based rates on a background thread and writes each one into the value column of
 * the matching currency row in the support database. doInBackground returns OK or Fail.
 * onPostExecute runs on the main thread and passes that result to the optional listener.
 */
package com.seltetia.rwsc.currency;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.seltetia.rwsc.common.CommonTask;
import com.seltetia.rwsc.database.SupportDB;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UpdateExchangeRateTask extends AsyncTask<Void, Void, Integer> {

    public UpdateExchangeRateTaskListener listener;

    public static final int UpdateExchangeRateTaskOK = 1;
    public static final int UpdateExchangeRateTaskFail = 0;

    private Context m_ctx = null;

    public UpdateExchangeRateTask(Context ctx) {
        this.m_ctx = ctx;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(CommonTask.url("http://api.fixer.io/latest?base=USD"));
            HttpResponse httpResponse = httpClient.execute(request);

            // Any status other than 200, or a null body string, ends as Fail.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = httpResponse.getEntity();
                InputStream input = entity.getContent();
                String response = CommonTask.convertStreamToString(input);
                if (response != null) {
                    JSONObject obj = new JSONObject(response);
                    // A body without a rates object still returns OK, with no rows changed.
                    if (obj.has("rates")) {
                        JSONObject rates = obj.getJSONObject("rates");
                        Iterator<String> keys = rates.keys();

                        // String literals are interned, so this locks the same object as
                        // SupportDB.lock and excludes other blocks synchronized on it.
                        synchronized ("lock") {
                            SupportDB db = new SupportDB(this.m_ctx);
                            SQLiteDatabase connection = db.connection();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                double val = rates.getDouble(key);
                                // Non-positive rates are stored as 1, and the key is upper-cased,
                                // e.g. eur becomes EUR. A code with no matching row updates
                                // nothing.
                                connection.execSQL("UPDATE `currency` SET `value` = ? WHERE code LIKE ?;",
                                        new Object[] {((val <= 0) ? 1:val), key.toUpperCase()});
                            }
                            
                            db.close();
                        }

                    }

                    return UpdateExchangeRateTaskOK;
                }
            }
        } catch (Exception e) {
            // Network, JSON and database errors all end here and fall through to Fail.
            e.printStackTrace();
        }

        return UpdateExchangeRateTaskFail;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Without a listener the result is dropped.
        if (this.listener != null) {
            if (result == UpdateExchangeRateTaskOK) {
                this.listener.updateExchangeRateTaskComplete(this);
            } else if (result == UpdateExchangeRateTaskFail) {
                this.listener.updateExchangeRateTaskFail(this);
            }
        }
    }

    public interface UpdateExchangeRateTaskListener {
        void updateExchangeRateTaskFail(UpdateExchangeRateTask task);

        void updateExchangeRateTaskComplete(UpdateExchangeRateTask task);
    }
}
