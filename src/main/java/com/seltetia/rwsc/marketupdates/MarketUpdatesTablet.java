/*
 * Shows a country list read from the local salaries database and, when a country is tapped,
 * fetches that country's market updates in the background and fills a grid with one cell per
 * update. Each cell shows the update's name, its size in kilobytes and a thumbnail loaded from
 * app-private storage. Tapping a cell opens the update's PDF in an external viewer, downloading it
 * first when no local copy is found. A progress HUD covers each background step and is dismissed
 * on both success and failure.
 */
package com.seltetia.rwsc.marketupdates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetia.rwsc.CommonFragment;
import com.seltetia.rwsc.MarketUpdatesFactory.FileDownloader;
import com.seltetia.rwsc.MarketUpdatesFactory.MarketUpdatesFactory;
import com.seltetia.rwsc.Office.Country;
import com.seltetia.rwsc.ProgressHUD;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.RootControllerTablet;
import com.seltetia.rwsc.database.SalariesDB;

import java.io.FileInputStream;
import java.util.ArrayList;

public class MarketUpdatesTablet extends CommonFragment {
	/**
	 * Cached once for all instances and read lazily from the application context, so the title
	 * lookup runs only on the first call.
	 */
	private static String m_name = null;
	
	@Override
	public String navigationTitle() {
		if (m_name == null)
			m_name = RootControllerTablet.getAppContext().getResources().getString(R.string.market_updates);
		return m_name;
	}
	
	private View m_mainView = null;
	private ListView m_countryList = null;
	private CountryListAdapter m_adapter = null;
	private GridView m_updatesGrid = null;
	private Context m_context=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		// A fragment can get a second onCreateView call while keeping its fields; the same view is
		// reused, so the country list and grid keep their contents. A view may have only one
		// parent, so it is detached from the old container before being returned.
		if (m_mainView != null) 
		{
			ViewGroup parent = (ViewGroup)m_mainView.getParent();
			if (parent != null)
				parent.removeViewInLayout(m_mainView);
			return m_mainView;
		}
		// Kept for later callbacks (toasts, openFileInput) that run outside onCreateView.
		m_context=this.getActivity();
		m_mainView = inflater.inflate(R.layout.market_updates, container, false);
		m_updatesGrid = (GridView)m_mainView.findViewById(R.id.updates_grid);
		
		TextView header_name = (TextView)m_mainView.findViewById(R.id.header_textview);
		header_name.setTypeface(RootController.fontRoman);
		
		m_countryList = (ListView)m_mainView.findViewById(R.id.country_list);
		m_countryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				Country selected = (Country)m_countryList.getAdapter().getItem(position);
				countrySelected(selected);
			}
		});
		loadCountries();		
		return m_mainView;
	}

	/**
	 * Runs the query only while m_adapter is null, so the database is read once per fragment
	 * instance. Rows come sorted by country name, and the id is aliased as _ID.
	 */
	private void loadCountries() {
		if (m_adapter == null)
		{
			SalariesDB salariesDB = new SalariesDB(getActivity());
			Cursor itemCursor = salariesDB.connection().rawQuery("SELECT countryid _ID, countryname, isocode FROM ss_country ORDER BY countryname;", null);
			// Places the cursor before the first row so the moveToNext loop visits every row,
			// including the first.
			itemCursor.moveToPosition(-1);
			int idColIndex = itemCursor.getColumnIndex("_ID");
			int nameColIndex = itemCursor.getColumnIndex("countryname");
			int codeColIndex = itemCursor.getColumnIndex("isocode");
			ArrayList<Country> temp = new ArrayList<Country>();
			while (itemCursor.moveToNext())
			{
				Country country = new Country();
				country.name = itemCursor.getString(nameColIndex);
				country.id = itemCursor.getInt(idColIndex);
				country.isocode = itemCursor.getString(codeColIndex);
				temp.add(country);
			}
			// The cursor is closed before its database connection.
			itemCursor.close();
			salariesDB.close();
			m_adapter = new CountryListAdapter(getActivity(), temp.toArray(new Country[temp.size()]));
			m_countryList.setAdapter(m_adapter);
		}
	}

	/**
	 * Each tap builds a new factory whose handler replaces the grid's adapter, so the grid shows
	 * only the latest country's results. Both callbacks dismiss the HUD, so it never stays up
	 * after either outcome.
	 */
	private void countrySelected(Country country) 
	{
		final Context context = getActivity();
		final ProgressHUD hud = ProgressHUD.show(context, null, true, false, null);
		MarketUpdatesFactory factory = new MarketUpdatesFactory();
		factory.handler = new MarketUpdatesFactory.MarketUpdatesFactoryHandler()
		{
			@Override
			public void updatesFinded(MarketUpdatesFactory factory,
					ArrayList<MarketUpdates.Update> updates) 
			{
				hud.dismiss();
				// With no updates the grid is emptied.
				if (updates.size()> 0)
				{
					MarketUpdates.Update[] updts = updates.toArray(new MarketUpdates.Update[updates.size()]);
				
				
				
			
			    m_updatesGrid.setAdapter(new MarketUpdateAdapter(context,updts));
				}
				else
					m_updatesGrid.setAdapter(null);
			}
			
			@Override
			public void updatesFailed(MarketUpdatesFactory factory) 
			{
				hud.dismiss();
				Toast.makeText(context, "Updates failed", Toast.LENGTH_SHORT).show();
			}
		};
		factory.execute(country);
	}
	
	
	/**
	 * Backs the updates grid. It is built only from a non-empty array, because an empty result
	 * clears the grid's adapter instead.
	 */
	private class MarketUpdateAdapter extends ArrayAdapter<MarketUpdates.Update> {
		public MarketUpdateAdapter(Context context, MarketUpdates.Update[] updates) {
			super(context, 0, updates);
		}
		
		/**
		 * Grid items report as disabled, so the grid's own item clicks never fire. Taps reach the
		 * per-cell listener set in getView instead.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Reports non-empty even with no items, so an attached adapter never makes the grid fall
		 * back to an empty view.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.market_update_cell, null);
			}
			
			final MarketUpdates.Update update = getItem(position);
			// Set on every bind because a recycled cell still carries the listener for its
			// previous item. Without this, tapping it would open the wrong PDF.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					viewPdfForUpdate(update);
				}
			});
			
			TextView name = (TextView)convertView.findViewById(R.id.update_name);
			name.setTypeface(RootController.fontRoman);
			name.setText(update.name);
			
			TextView size = (TextView)convertView.findViewById(R.id.update_size);
			size.setTypeface(RootController.fontRoman);
			// The size string is taken as bytes; for example "2048" gives 2048/1024.0 = 2.0 and is
			// shown as "2.0KB".
			size.setText(String.format("%.1fKB", Double.parseDouble(update.size)/1024.0));
			// thumb names a file in app-private storage, opened with openFileInput; without one
			// the cell shows the placeholder.
			((ImageView) convertView.findViewById(R.id.update_thumb)).setImageResource(R.drawable.scr_update_thumb);
			if(update.thumb!=null)
			{
				try
				{
					ImageView iv=(ImageView) convertView.findViewById(R.id.update_thumb);
	                FileInputStream in;
					in = m_context.openFileInput(update.thumb);
	                // If opening the file throws, the exception is swallowed and the placeholder
	                // set above stays.
	                Bitmap b=BitmapFactory.decodeStream(in);
					iv.setImageBitmap(b);
					in.close();
	            
				}catch(Exception e)
				{
				}
			}
			
			return convertView;
		}
	}
	
	
	/**
	 * A non-null URI from getUriForFilename is opened directly. A null one triggers a download of
	 * fileURL, and the file opens only after fileDownloaded delivers its URI.
	 */
	public void viewPdfForUpdate(MarketUpdates.Update update) 
	{
		Uri pdfUri = FileDownloader.getUriForFilename(update.filename);
		if (pdfUri == null)
		{
			final ProgressHUD hud = ProgressHUD.show(getActivity(), null, true, false, null);
			FileDownloader downloader = new FileDownloader();
			downloader.handler = new FileDownloader.FileDownloaderHandler()
			{
				@Override
				public void fileDownloadingFailed(FileDownloader downloader) 
				{
					hud.dismiss();
					Toast.makeText(m_context, "Can't download file.", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void fileDownloaded(FileDownloader downloader, Uri uri) 
				{
					hud.dismiss();
					openForView(uri);
				}
			};
			downloader.execute(update.fileURL);
		}else
		{
			openForView(pdfUri);
		}
		
	}

	/**
	 * Asks the system for any activity that can view the URI as application/pdf. With no such app
	 * installed, the user sees a toast instead of a crash.
	 */
	private void openForView(Uri pdfURI) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(pdfURI, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
		   Toast.makeText(m_context, "No application available to view PDF", Toast.LENGTH_SHORT).show();
		}
	}
}
