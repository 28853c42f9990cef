package com.seltetia.rwsc.RequestBook;

import android.os.AsyncTask;

import com.seltetia.rwsc.common.CommonTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts the JSON body of a RequestBookDetails to the book-request address. A 200 answer calls
 * requestActionComplete; anything else (other status, no body, exception) calls requestActionFail.
 */
public class RequestBookAction extends AsyncTask<RequestBookDetails, Void, Boolean> {

	private static final String RequestBookURL = "https://content.example/requestbook";

	public interface RequestBookActionhandler {
		void requestActionFail();
		void requestActionComplete();
	}

	public RequestBookActionhandler handler = null;

	@Override
	protected Boolean doInBackground(RequestBookDetails... details) {
		try {
			StringEntity entity = details[0].getEntity();
			if (entity != null) {
				// StringEntity(String) encodes in ISO-8859-1; the header says so.
				entity.setContentType("application/json; charset=ISO-8859-1");

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(CommonTask.url(RequestBookURL));
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);

				return httpResponse.getStatusLine().getStatusCode() == 200;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null){
			if (result){
				handler.requestActionComplete();
			}else{
				handler.requestActionFail();
			}
		}
	}
}
