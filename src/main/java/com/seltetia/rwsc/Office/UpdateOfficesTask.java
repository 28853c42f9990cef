/*
 * Fetches the offices JSON over HTTP in the background and, on a 200 response, stores it through
 * storeOfficesInDB. It then reports success or failure to its handler on the main thread.
 */
package com.seltetia.rwsc.Office;

import com.seltetia.rwsc.common.CommonTask;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateOfficesTask extends CommonOfficesTask {

	private static final int UpdateOfficesTaskSuccess = 1;
	private static final int UpdateOfficesTaskFaild = 2;
	
	public interface UpdateOfficesTaskHandler {
		void updateOfficesComplete();
		void updateOfficesFaild();
	}
	
	UpdateOfficesTaskHandler handler = null;
	
	@Override
	protected Integer doInBackground(Void... arg0) {
		int fianlResult;

		final String requestStr = "https://offices.example/offices.json";
		
		// Failure is the default, so a thrown exception or a non-200 status reports
		// updateOfficesFaild.
		fianlResult = UpdateOfficesTaskFaild;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(CommonTask.url(requestStr));
			HttpResponse httpResponse = httpClient.execute(request);
		    
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				InputStream instream = entity.getContent();
				String receivedData = CommonTask.convertStreamToString(instream);
				// Success is set before storing, and storeOfficesInDB catches its own errors, so a
				// 200 response reports success even when parsing stores no rows.
				fianlResult = UpdateOfficesTaskSuccess;
				
				storeOfficesInDB(receivedData);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fianlResult;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// With no handler the result is discarded.
		if (handler != null){
			if (result == UpdateOfficesTaskSuccess){
				handler.updateOfficesComplete();
			}else{
				handler.updateOfficesFaild();
			}
		}
	}
}
