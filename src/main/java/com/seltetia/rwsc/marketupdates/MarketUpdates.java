/*
 * Fragment that lists market update documents for a chosen country. The header starts collapsed to
 * its button's height. Tapping it expands it to the full view height and shows a country list,
 * which is read from the ss_country table on the first expansion. Picking a country collapses the
 * header, shows the country's name, and asks MarketUpdatesFactory for that country's updates,
 * which fill the main list through MarketUpdateAdapter. Tapping a row opens that update's PDF,
 * downloading it behind a progress HUD when FileDownloader has no local copy.
 */
package com.seltetia.rwsc.marketupdates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetia.rwsc.CommonFragment;
import com.seltetia.rwsc.DecreaseAnimation;
import com.seltetia.rwsc.ExpandAnimation;
import com.seltetia.rwsc.MarketUpdatesFactory.FileDownloader;
import com.seltetia.rwsc.MarketUpdatesFactory.MarketUpdatesFactory;
import com.seltetia.rwsc.MultiListView;
import com.seltetia.rwsc.Office.Country;
import com.seltetia.rwsc.ProgressHUD;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.database.SalariesDB;

import java.io.FileInputStream;
import java.util.ArrayList;

public class MarketUpdates extends CommonFragment {
    
	private ViewGroup m_header;
	/**
	 * True while the header is expanded; it gates both animations so repeated calls are ignored.
	 */
	private boolean m_listIsExpanded;
	private MultiListView m_mainList;
	/**
	 * Height of the header with only its button showing; shrinkCountryList animates back to it.
	 */
	private int m_headerCollapsedHeight = 0;
	/**
	 * The activity captured in onCreateView, used for toasts and for opening thumbnail files.
	 */
	private Context m_context;
	
	@Override
	public String navigationTitle() 
	{
		return "Market updates";
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View mainView = inflater.inflate(R.layout.market_updates, container, false);
    	
    	m_context = getActivity();
		m_listIsExpanded = false;
		
		//	Setup header
		m_header = (ViewGroup)mainView.findViewById(R.id.header_container);
		View btn = m_header.findViewById(R.id.header_btn);		
		int heightSpec;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
		// The button is measured with no height limit to find its natural height. The header's
		// layout height is then fixed to that value.
		heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		btn.measure(widthSpec, heightSpec);
		m_headerCollapsedHeight = btn.getMeasuredHeight();
		m_header.getLayoutParams().height = m_headerCollapsedHeight;

		TextView header_name = (TextView) m_header.findViewById(R.id.category_list_item_name);
        header_name.setTypeface(RootController.fontBold);
        
		TextView header_small_name = (TextView) m_header.findViewById(R.id.category_list_item_name_small);
        header_small_name.setTypeface(RootController.fontBold);
        
		TextView header_small_value = (TextView) m_header.findViewById(R.id.category_list_item_value);
        header_small_value.setTypeface(RootController.fontBold);

		// Each tap toggles between the expanded and collapsed header.
		m_header.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (!m_listIsExpanded)
					expandCountryList();
				else
					shrinkCountryList();
			}
        });
       
        m_mainList = (MultiListView) mainView.findViewById(R.id.updates_list);
        // Starts with no rows until a country is selected.
        m_mainList.setAdapter(new MarketUpdateAdapter(getActivity(), new Update[0]));
        
        return mainView;
    }

    /**
     * Method to expand country list
     */
    
	private void expandCountryList()
	{
		if (!m_listIsExpanded)
		{
			m_listIsExpanded = true;
			
            // The country list lives inside the header; both listeners are reattached on every
            // expansion.
            final ListView listView = (ListView)m_header.findViewById(R.id.country_list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
				{
					// Hides the large title, moves its text into the small label, and shows the
					// chosen country as the value, then collapses and loads updates.
					TextView name = (TextView) m_header.findViewById(R.id.category_list_item_name);
					name.setVisibility(View.GONE);					
		            TextView smallName = (TextView) m_header.findViewById(R.id.category_list_item_name_small);
		            smallName.setText( name.getText());
		            smallName.setTypeface(RootController.fontBold);					
		            Country selected = (Country)listView.getAdapter().getItem(position);
		            TextView value = (TextView) m_header.findViewById(R.id.category_list_item_value);
		            value.setText(selected.name);
		            value.setTypeface(RootController.fontBold);
		            
		            shrinkCountryList();
		            selectedCountry(selected);
				}            	
            });

            listView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) 
                {
                	int action = motionEvent.getAction(); 
                	// Only DOWN and UP change the main list's enabled state; moves and other
                	// actions pass through unchanged.
                	switch (action)
                	{ 
                		case MotionEvent.ACTION_DOWN:
                			//  Disable the main list while the country list is touched. 
                			m_mainList.setEnabled(false); 
                			break; 

                		case MotionEvent.ACTION_UP: 
                			//  Enable the main list again. 
                			m_mainList.setEnabled(true); 
                			break; 
                	} 

                	//  Let the country list handle the event itself. 
                	return false;
                }
            });
            
            // Countries are queried only on the first expansion; the adapter is kept for later
            // ones.
            if (listView.getAdapter() == null)
            {
    			SalariesDB db = new SalariesDB(getActivity());
    			
    			// countryid is aliased to _ID, and rows come back in alphabetical order by name.
    			String query = "SELECT countryid _ID, countryname, isocode FROM ss_country ORDER BY countryname;";

    			Cursor cursor = db.connection().rawQuery(query, null);
    			// Places the cursor before the first row so moveToNext visits every row; an empty
    			// table yields an empty adapter.
    			cursor.moveToPosition(-1);
    			
    			int idColumn = cursor.getColumnIndex("_ID");
    			int nameColumn = cursor.getColumnIndex("countryname");
    			int codeColumn = cursor.getColumnIndex("isocode");
    			
    			ArrayList<Country> countries = new ArrayList<Country>();
    			while (cursor.moveToNext())
    			{
    				Country co = new Country();
    				co.name = cursor.getString(nameColumn);
    				co.id = cursor.getInt(idColumn);
    				co.isocode = cursor.getString(codeColumn);
    				
    				countries.add(co);
    			}
    			cursor.close();
    			db.close();
    			
                CountryListAdapter aa = new CountryListAdapter(getActivity(), countries.toArray(new Country[countries.size()]));
                listView.setAdapter(aa);
            }
			
			// Grows from the header's current measured height to the fragment's full view height,
			// with 300 as the duration argument.
			m_header.startAnimation(new ExpandAnimation(m_header, 
					300,
					m_header.getMeasuredHeight(),
					this.getView().getMeasuredHeight()));
		}
	}

	/**
     * Method to close country list
     */
    
	private void shrinkCountryList()
	{
		// A no-op when already collapsed.
		if (m_listIsExpanded)
		{
			m_listIsExpanded = false;

			m_header.startAnimation(new DecreaseAnimation(m_header, 
					300,
					m_header.getMeasuredHeight(),
					m_headerCollapsedHeight));
		}
	}

	/**
	 * Slide menu clicks are ignored on this screen.
	 */
	public void onSlideMenuItemClick(int id) 
	{}

    /**
     * Download update pdf and view for user.
     */
    
	public void viewPdfForUpdate(Update update)
    {
    	// A null Uri means no local copy exists yet; otherwise the stored file is opened straight
    	// away.
    	Uri uri = FileDownloader.getUriForFilename(update.filename);
    	if (uri == null)
    	{
    		// Each download callback dismisses this HUD before reporting the result.
    		final ProgressHUD hud = ProgressHUD.show(getActivity(), null, true, false, null);
    		
    		FileDownloader fd = new FileDownloader();
    		fd.handler = new FileDownloader.FileDownloaderHandler()
    		{
				@Override
				public void fileDownloadingFailed(FileDownloader downloader) 
				{
					hud.dismiss();
					Toast.makeText(m_context, "Can't download file.", Toast.LENGTH_SHORT).show();					
				}

				@Override
				public void fileDownloaded(FileDownloader downloader, Uri fileURI) 
				{
					hud.dismiss();
					openForView(fileURI);
				}
    		};
    		fd.execute(update.fileURL);
    	}
    	else
    	{
    		openForView(uri);
    	}
    }
    
    /**
     * Open user PDF file for view.
     */
    
    private void openForView(Uri pdfURI)
    {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(pdfURI, "application/pdf");
		// FLAG_ACTIVITY_CLEAR_TOP is set on the viewer intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		try
		{
			// With no installed app able to handle application/pdf, startActivity throws
			// ActivityNotFoundException and a toast is shown instead.
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(m_context, "No application available to view PDF", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Selected country to display updates.
     */
    
    public void selectedCountry(Country country)
    {
    	final Context context = getActivity();
    	
    	// The HUD is dismissed in both the success and the failure callback.
    	final ProgressHUD hud = ProgressHUD.show(context, null, true, false, null);
    	
    	MarketUpdatesFactory factory = new MarketUpdatesFactory();
    	factory.handler = new MarketUpdatesFactory.MarketUpdatesFactoryHandler()
    	{
			public void updatesFinded(MarketUpdatesFactory factory, ArrayList<Update> updates) 
			{
				hud.dismiss();
				
				// An empty result empties the list.
				if (updates.size() > 0)
				{
					Update[] updts = updates.toArray(new Update[updates.size()]);
			        m_mainList.setAdapter(new MarketUpdateAdapter(context, updts));
				}
				else
					m_mainList.setAdapter(null);
			}
			
			public void updatesFailed(MarketUpdatesFactory factory) 
			{
				hud.dismiss();
				Toast.makeText(context, "Updates failed", Toast.LENGTH_SHORT).show();
			}
    	};
    	factory.execute(country);
    }

    /**
     * The constructor fills only name and size; filename, thumb and fileURL are assigned by
     * whoever builds the update. size holds a byte count as text.
     */
    public static class Update
    {
    	public String filename;
    	public String name;
    	public String size;
    	public String thumb;
    	public String fileURL;
    	
    	public Update(String name, String size)
    	{
    		this.name = name;
    		this.size = size;
    	}
    }
    
    /**
     * Adapter for displaying available updates.
     */
    
    private class MarketUpdateAdapter extends ArrayAdapter<Update> 
    {
        public MarketUpdateAdapter(Context context,  Update[] objects) 
        {
            super(context, 0, objects);
        }
        
        /**
         * Rows are not selectable through the list; taps reach the click listener set on each row
         * view instead.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }
        
        /**
         * The list never reports itself as empty, even with zero updates.
         */
        @Override
        public boolean isEmpty()
        {
            return false;
        }
        
        public View getView(int position, View v, ViewGroup parent) 
        {
            // Recycled rows are reused; the click listener is replaced on every bind so it refers
            // to this position's update.
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.market_update_cell, null);
            }
            
            final Update update = getItem(position);
            v.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) 
				{
					viewPdfForUpdate(update);
				}
            });
            
            TextView updateName = (TextView) v.findViewById(R.id.update_name);
            updateName.setTypeface(RootController.fontRoman);
            updateName.setText(update.name);
            
            TextView updateSize = (TextView) v.findViewById(R.id.update_size);
            updateSize.setTypeface(RootController.fontRoman);
            // Parses size as bytes and shows kilobytes to one decimal, e.g. "2048" becomes
            // "2.0KB". A non-numeric size throws NumberFormatException, and the default locale
            // chooses the decimal separator.
            updateSize.setText(String.format("%.1fKB", Double.parseDouble(update.size) / 1024.0));
            
            // thumb names a file in the app's private storage. If it cannot be opened or decoded,
            // the image view shows the placeholder.
            ((ImageView) v.findViewById(R.id.update_thumb)).setImageResource(R.drawable.scr_update_thumb);
            // The placeholder is set first so a recycled row does not keep an earlier update's
            // thumbnail.
            if (update.thumb != null)
            {
            	try
            	{
	            	ImageView iv = (ImageView) v.findViewById(R.id.update_thumb);
	            	FileInputStream in = m_context.openFileInput(update.thumb);
	            	iv.setImageBitmap(BitmapFactory.decodeStream(in));
	            	in.close();
            	}
            	catch (Exception e)
            	{}
            }

            return v;
        }
    }
}
