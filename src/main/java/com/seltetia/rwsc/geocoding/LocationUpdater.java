/*
 * Keeps the app's last known position, and the country and city derived from it, in static state.
 * updateLocationIfNeeded first takes the newer of the cached network and GPS fixes, then registers
 * one listener on every enabled provider. The first fix it receives replaces the position, starts
 * geocoding, refreshes office distances, and unregisters through stopUpdating. checkLocation runs
 * a GeocodingTask whose callback stores country and city and sends BROADCAST_ACTION_FINDED, after
 * which receivers read the values through the getters.
 */
package com.seltetia.rwsc.geocoding;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.seltetia.rwsc.Office.OfficesFactory;
import com.seltetia.rwsc.RootController;

import java.util.List;

public class LocationUpdater {
    
	public final static String BROADCAST_ACTION_FINDED = "com.seltetia.rwsc.geocoding.locationupdater.finded";
	
	/**
	 * Non-null while updates are registered; it also stops updateLocationIfNeeded from registering
	 * a second time.
	 */
	static private LocationListener m_listener = null;
	static private Location m_lastLocation = null;
	static private String m_country;
	static private String m_city;

	public static void stopUpdating()
	{
		Context ctx = RootController.getAppContext();
		// Without a context the listener stays assigned, so later updateLocationIfNeeded calls do
		// nothing.
		if ((m_listener != null) && (ctx != null)) 
		{
			LocationManager manager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			manager.removeUpdates(m_listener);
			m_listener = null;
		}
	}
	
	public static void updateLocationIfNeeded()
	{
		// While a listener is waiting for a fix, calls return immediately without re-reading
		// cached fixes.
		if (m_listener == null)
		{
			Context ctx = RootController.getAppContext();
			LocationManager manager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			
			// If the network provider is disabled, m_lastLocation keeps whatever it held from an
			// earlier run.
			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				m_lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// GPS replaces the current fix when there is none or when it is newer, e.g.
				// network at time 1000 and GPS at 2000 selects GPS.
				if ((m_lastLocation == null) || ((gps != null) && (gps.getTime() > m_lastLocation.getTime())))
				{
					m_lastLocation = gps;
				}
			}

			if (m_lastLocation != null)
			{
				OfficesFactory.updateOfficesDistanceWithLocation(m_lastLocation);
				checkLocation(m_lastLocation);
			}
			
			m_listener = new LocationListener()
			{
				public void onStatusChanged(String provider, int status, Bundle extras) 
				{}
				
				public void onProviderEnabled(String provider) 
				{}
				
				public void onProviderDisabled(String provider) 
				{}
				
				// The first fix from any provider ends updating, so this listener delivers at most
				// one fix.
				public void onLocationChanged(Location location) 
				{
					m_lastLocation = location;
					
					checkLocation(m_lastLocation);
					
					OfficesFactory.updateOfficesDistanceWithLocation(m_lastLocation);
					
					LocationUpdater.stopUpdating();
				}
			};

			// Failures such as a missing permission are only printed, and m_listener stays set, so
			// later calls will not retry.
			try
			{
		        List<String> providers = manager.getAllProviders();
		        for (String provider : providers)
		        {
		        	if (manager.isProviderEnabled(provider))
		        	{
		        		// Zero minimum time and distance ask for fixes as soon as possible; all
		        		// providers share the one listener, so the fastest provider wins.
		        		manager.requestLocationUpdates(provider, 0, 0, m_listener);
		        	}
		        }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void checkLocation(Location location)
	{
        if (location != null)
        {
            //	Run geocoding
            GeocodingTask gt = new GeocodingTask();
            // Called on the UI thread through GeocodingTask.onPostExecute.
            gt.handler = new GeocodingTask.GeocodingTaskHandler()
            {
				public void geocodingComplete(String country, String city) 
				{
					m_country = country;
					m_city = city;
					
					Context ctx = RootController.getAppContext();
					// The intent carries no extras; receivers call getCountry and getCity.
					ctx.sendBroadcast(new Intent(BROADCAST_ACTION_FINDED));
				}
            };
            gt.execute(location);			
        }
	}
	
	public static String getCountry()
	{
		return m_country;
	}
	
	public static String getCity()
	{
		return m_city;
	}
	
	public static Location getLastLocation()
	{
		return m_lastLocation;
	}
}
