package com.seltetia.rwsc.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.seltetia.rwsc.common.CommonTask;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads each page given to execute() and stores it in "MyPreferences" under md5(url) + "_page",
 * where PageStore looks for it. Only a 200 response with a non-empty body is stored; otherwise the
 * previous copy (or PageStore's bundled asset) stays.
 */
public class RetreivePage extends AsyncTask<String, Void, Void> {

    private Context m_context;

    public RetreivePage(Context context) {
        m_context = context;
    }

    @Override
    protected Void doInBackground(String... urls) {
        for (String url : urls) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(CommonTask.url(url));
                HttpResponse httpResponse = httpClient.execute(request);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String page = CommonTask.convertStreamToString(httpResponse.getEntity().getContent());
                    if (page != null && page.length() > 0) {
                        SharedPreferences preferences = m_context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Keyed by the address the app knows, not the one actually called.
                        editor.putString(md5(url) + "_page", page);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new RuntimeException(e);
        }
    }
}
