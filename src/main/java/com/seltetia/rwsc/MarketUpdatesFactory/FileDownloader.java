package com.seltetia.rwsc.MarketUpdatesFactory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.common.CommonTask;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the file at the address given to execute() into the app's files folder, under the
 * last path segment of the address (the name MarketUpdatesFactory puts in Update.filename), and
 * reports its Uri. getUriForFilename finds a file downloaded earlier.
 */
public class FileDownloader extends AsyncTask<String, Void, Uri> {

	public interface FileDownloaderHandler {
		void fileDownloadingFailed(FileDownloader downloader);
		void fileDownloaded(FileDownloader downloader, Uri fileURI);
	}

	public FileDownloaderHandler handler = null;

	/** Authority of the FileProvider declared in the manifest (paths in res/xml/file_paths.xml). */
	private static final String AUTHORITY = "com.seltetia.rwsc.fileprovider";

	/**
	 * content:// Uri of the stored file with that name, or null if it has not been downloaded. A
	 * file:// Uri in an Intent throws FileUriExposedException (targetSdk 24+), and the callers' view
	 * intent carries no grant flag, so the PDF viewers are granted read access here.
	 */
	public static Uri getUriForFilename(String filename) {
		Context context = RootController.getAppContext();
		File file = context.getFileStreamPath(filename);
		if (!file.exists())
			return null;
		Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
		for (ResolveInfo viewer : context.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY))
			context.grantUriPermission(viewer.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return uri;
	}

	/**
	 * The local name of the file at that address: its last path segment.
	 */
	static String filenameForURL(String url) {
		return Uri.parse(url).getLastPathSegment();
	}

	@Override
	protected Uri doInBackground(String... urls) {
		Context context = RootController.getAppContext();
		String filename = null;

		try {
			filename = filenameForURL(urls[0]);
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(CommonTask.url(urls[0]));
			HttpResponse httpResponse = httpClient.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				CommonTask.copyStream(httpResponse.getEntity().getContent(),
						context.openFileOutput(filename, Context.MODE_PRIVATE));
				return getUriForFilename(filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file would later be taken for a downloaded one.
			if (filename != null) {
				context.deleteFile(filename);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Uri result) {
		if (handler != null){
			if (result != null){
				handler.fileDownloaded(this, result);
			}else{
				handler.fileDownloadingFailed(this);
			}
		}
	}
}
