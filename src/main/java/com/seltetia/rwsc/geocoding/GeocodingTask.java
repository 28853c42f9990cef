/*
 * Reverse-geocodes one Location into a country code and a city name on a background thread.
 * doInBackground sends the latitude and longitude to the Google Geocoding web service, reads the
 * whole response as UTF-8 text, parses it as JSON, and copies fields from the first result's
 * address components into two static fields. onPostExecute then runs on the UI thread and hands
 * those static values to the handler. The fields are static and are written only when a match is
 * found, so a failed lookup, or one that lacks a component, leaves the value from an earlier run
 * in place.
 */
package com.seltetia.rwsc.geocoding;

import android.location.Location;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingTask extends AsyncTask<Location, Void, Void> {

	/**
	 * Callback for finished lookups; assign it before execute so onPostExecute can reach it.
	 */
	public abstract static class GeocodingTaskHandler
	{
		public abstract void geocodingComplete(String country, String city);
	}
	
	/**
	 * When null, results are only left in the static fields and nobody is notified.
	 */
	public GeocodingTaskHandler handler;
	
	/**
	 * Shared by every GeocodingTask instance, so concurrent tasks overwrite each other's results.
	 */
	static private String m_country = null;
	static private String m_city = null;
	
    protected Void doInBackground(Location... locations) 
    { 
    	// Only the first argument is used, and at least one must be passed; a null location skips
    	// the lookup and reports the current static values.
    	Location loc = locations[0];
    	if (loc != null)
    	{
        	double latitude = loc.getLatitude();
        	double longitude = loc.getLongitude();

        	// The doubles are concatenated with their default string form, e.g. latitude 51.5 and
        	// longitude -0.12 give latlng=51.5,-0.12.
        	String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+ ","+longitude+"&sensor=false";

        	HttpClient hc = new DefaultHttpClient();
        	HttpGet GET = new HttpGet(com.seltetia.rwsc.common.CommonTask.url(url)); 
        	  
        	InputStream in = null;
        	StringBuilder sb = new StringBuilder();  
        	  
        	try 
        	{  
        		HttpResponse rp = hc.execute(GET);  
        		HttpEntity entity = rp.getEntity();
        		in = entity.getContent();
        		Reader reader = new InputStreamReader(in, "UTF-8");
        		int data;
        		// Reads one UTF-16 unit at a time until end of stream; any I/O or HTTP failure
        		// leaves sb empty or partial.
        		while ((data = reader.read()) != -1) 
        		{
        			sb.append((char) data);  
        		}
        		reader.close();
        	} 
        	catch (Exception e) 
        	{}
        	
        	// If the body is empty or truncated, the JSONObject constructor throws JSONException,
        	// which is caught below, so the static fields keep their old values.
        	JSONObject responseObject = new JSONObject();
        	try 
        	{
        		responseObject = new JSONObject(sb.toString());
        	
        		String status = responseObject.getString("status");
        	
	        	// Any other status, such as ZERO_RESULTS, skips parsing without raising an error.
	        	if (status.equals("OK"))
	        	{
	        		Object o = responseObject.get("results");
	        		if (o != null)
	        		{
	        			JSONObject results = null;
	        			// An array result uses only its first entry, and an empty array leaves
	        			// results null; a single object is used as it is.
	        			if (o instanceof JSONArray)
	        			{
	        				JSONArray arr = (JSONArray)o;
	        				if (arr.length() > 0)
	        					results = (JSONObject)arr.get(0);
	        			}
	        			else
	        			{
	        				results = (JSONObject)o;
	        			}
	        			if (results != null)
	        			{
	        				JSONArray address_components = (JSONArray)results.get("address_components");
	        				if (address_components != null)
	        				{
	        					for (int i = 0; i < address_components.length(); i++)
	        					{
	        						JSONObject address_comp_obj = address_components.getJSONObject(i);
	        						JSONArray addrComp_type = address_comp_obj.getJSONArray("types");
	        						// A component can list several types. A "locality" type sets
	        						// the city from long_name, and a "country" type sets the
	        						// country from short_name. If several components match, the
	        						// last one wins.
	        						for (int j = 0; j < addrComp_type.length(); j++)
	        						{
	        							String comp = addrComp_type.getString(j);
	        							if (comp.equals("locality"))
	        							{
	        								m_city = address_comp_obj.getString("long_name");
	        							}
	        							else
	        							if (comp.equals("country"))
	        							{
	        								m_country = address_comp_obj.getString("short_name");
	        							}
	        						}
	        					}
	        				}
	        			}
	        		}
	        	}
        	} 
        	catch (JSONException e) 
        	{        		        		
        		e.printStackTrace();
        	}
        }
        return null;
    }
    
    /**
     * Runs on the UI thread after doInBackground and passes the static values, which may be stale
     * or null.
     */
    protected void onPostExecute(Void result) 
    {
    	if (handler != null)
    		handler.geocodingComplete(m_country, m_city);
	}
}
