/*
 * Starts an exchange rate download at most once per 24 hours, judged by a timestamp kept in the
 * MyPreferences shared preferences. On success the listener saves the check time and broadcasts
 * BROADCAST_ACTION so screens can reload rates. On failure nothing is saved, so the next call
 * tries again.
 */
package com.seltetia.rwsc.currency;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.seltetia.rwsc.RootController;

import java.util.Calendar;

public class ExchangeRate {

    private static final String ExchangeRateLastUpdateKey = "ExchangeRateLastUpdateKey";
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private static final long ExchangeRateExpirationTime = 24 * 60 * 60 * 1000;
    public static final String BROADCAST_ACTION = "com.seltetia.rwsc.currency.updated";

    public static void updateExchangeRateIfNeeded() {
        final Context ctx = RootController.getAppContext();

        final SharedPreferences preferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        final Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        // A missing key reads as 0, so the first call always starts a download.
        long lastUpdateTime = preferences.getLong(ExchangeRateLastUpdateKey, 0L);

        if ((currentTime - lastUpdateTime) > ExchangeRateExpirationTime) {
            UpdateExchangeRateTask updateTask = new UpdateExchangeRateTask(ctx);
            updateTask.listener = new UpdateExchangeRateTask.UpdateExchangeRateTaskListener() {
                @Override
                public void updateExchangeRateTaskFail(UpdateExchangeRateTask task) {
                }

                @Override
                public void updateExchangeRateTaskComplete(UpdateExchangeRateTask task) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Stores the time taken when the check began, not when the download finished.
                    editor.putLong(ExchangeRateLastUpdateKey, c.getTimeInMillis());
                    editor.commit();
                    Intent intent = new Intent(BROADCAST_ACTION);
                    ctx.sendBroadcast(intent);
                }
            };
            updateTask.execute();
        }
    }
}
