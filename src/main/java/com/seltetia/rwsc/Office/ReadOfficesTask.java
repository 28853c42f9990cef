package com.seltetia.rwsc.Office;

import android.content.Context;

import com.seltetia.rwsc.common.CommonTask;

import java.io.InputStream;

/**
 * Imports the offices bundled in the asset "offices.json" (the server's offices.json format)
 * through storeOfficesInDB. The handler is told when it ends, whether the import worked or not.
 */
public class ReadOfficesTask extends CommonOfficesTask {

	private static final String OfficesAssetName = "offices.json";

	public interface ReadOfficesTaskHandler {
		void readOfficesTaskComplete();
	}

	public ReadOfficesTaskHandler handler = null;

	private Context m_context;

	public ReadOfficesTask(Context context) {
		m_context = context;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			InputStream instream = m_context.getAssets().open(OfficesAssetName);
			String receivedData = CommonTask.convertStreamToString(instream);

			storeOfficesInDB(receivedData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (handler != null){
			handler.readOfficesTaskComplete();
		}
	}
}
