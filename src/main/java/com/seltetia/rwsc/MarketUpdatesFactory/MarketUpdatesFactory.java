package com.seltetia.rwsc.MarketUpdatesFactory;

import android.content.Context;
import android.os.AsyncTask;

import com.seltetia.rwsc.Office.Country;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.common.CommonTask;
import com.seltetia.rwsc.marketupdates.MarketUpdates;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the market updates of a country ({"updates": [{"name", "size", "thumb", "fileURL"}]}),
 * saves each thumbnail in the app's files folder, and reports the updates (possibly none) through
 * updatesFinded, or updatesFailed when the list cannot be had.
 */
public class MarketUpdatesFactory extends AsyncTask<Country, Void, ArrayList<MarketUpdates.Update>> {

	private static final String UpdatesURL = "https://content.example/marketupdates/updates.json?country=";

	public interface MarketUpdatesFactoryHandler {
		void updatesFinded(MarketUpdatesFactory factory, ArrayList<MarketUpdates.Update> updates);
		void updatesFailed(MarketUpdatesFactory factory);
	}

	public MarketUpdatesFactoryHandler handler = null;

	@Override
	protected ArrayList<MarketUpdates.Update> doInBackground(Country... countries) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(CommonTask.url(UpdatesURL + URLEncoder.encode(countries[0].isocode, "UTF-8")));
			HttpResponse httpResponse = httpClient.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String response = CommonTask.convertStreamToString(httpResponse.getEntity().getContent());
				JSONArray items = new JSONObject(response).getJSONArray("updates");
				ArrayList<MarketUpdates.Update> updates = new ArrayList<MarketUpdates.Update>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// size is the byte count as a string; the lists parse it with Double.parseDouble.
					MarketUpdates.Update update = new MarketUpdates.Update(item.getString("name"), item.getString("size"));
					update.fileURL = item.getString("fileURL");
					// FileDownloader is given only the URL, and stores the file under this name.
					update.filename = FileDownloader.filenameForURL(update.fileURL);
					update.thumb = saveThumb(item.getString("thumb"));
					updates.add(update);
				}
				return updates;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Saves the image at url in the app's files folder, and returns its file name, or null when it
	 * could not be had (the list then keeps its default image).
	 */
	private String saveThumb(String url) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(new HttpGet(CommonTask.url(url)));

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String filename = FileDownloader.filenameForURL(url);
				CommonTask.copyStream(httpResponse.getEntity().getContent(),
						RootController.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
				return filename;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<MarketUpdates.Update> result) {
		if (handler != null){
			if (result != null){
				handler.updatesFinded(this, result);
			}else{
				handler.updatesFailed(this);
			}
		}
	}
}
