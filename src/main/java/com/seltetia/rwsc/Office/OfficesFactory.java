/*
 * Serves the offices table to callers as country sections and keeps that table up to date.
 * officesFilteredByKeyword reads the table into a static map, cached until the keyword changes or
 * setNeedReload is called. updateOfficesIfNeeded starts at most one UpdateOfficesTask, and only
 * when the stored data is over a day old. updateOfficesDistanceWithLocation starts an
 * UpdateDistanceTask that rewrites the distance column for a new position. All state is static,
 * and the task callbacks clear their guards from onPostExecute on the main thread.
 */
package com.seltetia.rwsc.Office;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class OfficesFactory {


	/**
	 * Cached result of the last query, keyed by country code in the order the sections first
	 * appear.
	 */
	private static LinkedHashMap<String, ArrayList<Office>> m_lastSections;
	/**
	 * Starts true so the first call always queries the database.
	 */
	private static boolean m_needReloadOffices = true;
	private static UpdateOfficesTask m_task = null;

	private static final String OfficesLastUpdateKey = "OfficesLastUpdateKey";
	/**
	 * In milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long OfficesExpirationTime = 86400000; //one day
	public static String lastSearchKeyword; //current keyword

	/**
	 * This only marks the cache stale; the next officesFilteredByKeyword call does the reload.
	 */
	public static void setNeedReload(){
		m_needReloadOffices = true;
	}
	
	public static LinkedHashMap<String, ArrayList<Office>> officesFilteredByKeyword(String keyword){

		//check if keyword is different from current and rebuild offices if needed
		boolean keywordsEqual;
		// null equals null, but null and "" differ, so switching between them rebuilds the cache
		// even though both run the unfiltered query.
		if (lastSearchKeyword == null){
			if (keyword == null){
				keywordsEqual = true;
			}else {
				keywordsEqual = false;
			}
		}else {
			keywordsEqual = lastSearchKeyword.equals(keyword);
		}

		// The map is rebuilt when nothing is cached, a reload was requested or the keyword
		// changed; otherwise the same map instance is returned unchanged.
		if (m_lastSections==null  || m_needReloadOffices || !keywordsEqual){
			lastSearchKeyword = keyword;
			m_needReloadOffices = false;
			
			SupportDB supportDB = new SupportDB(RootController.getAppContext());
			SQLiteDatabase db = supportDB.connection();

			Cursor c = null; 
			if ((keyword == null) || (keyword.length() == 0)){
				String query = "SELECT _id _ID, countryCode, distance, email, fax, latitude, longitude, name, phone, city, country, line1, line2, line3, line4, otherInfo, postcode, textRepresentation FROM offices ORDER BY ";
				
				// With a known location the nearest rows come first; without one the stored
				// distances may all be 0.0, so the order falls to country, countryCode and name.
				if (LocationUpdater.getLastLocation() != null){
					query += " distance, ";
				}
				
				query += " country, countryCode, name;";

				c = db.rawQuery(query, null);				
			}else {
				String query = "SELECT _id _ID, countryCode, distance, email, fax, latitude, longitude, name, phone, city, country, line1, line2, line3, line4, otherInfo, postcode, textRepresentation FROM offices WHERE name LIKE ? or country LIKE ? ORDER BY ";
					
				if (LocationUpdater.getLastLocation() != null){
					query += " distance, ";
				}
				
				query += " country, countryCode, name;";
				
				// The keyword is wrapped in % on both sides, so "lon" matches any name or country
				// containing it, such as London; it is bound as a parameter rather than spliced
				// into the SQL.
				c = db.rawQuery(query, new String[]{"%"+keyword +"%","%"+keyword+"%",});
			}

			// This places the cursor before the first row, so the while loop's moveToNext visits
			// row 0.
			c.moveToPosition(-1);
			
			int indexId = c.getColumnIndex("_ID");
			int indexTextRepresentation = c.getColumnIndex("textRepresentation");
			int indexCountryCode = c.getColumnIndex("countryCode");

			int indexDistance = c.getColumnIndex("distance");
			int indexEmail = c.getColumnIndex("email");
			int indexFax = c.getColumnIndex("fax");
			int indexLatitude = c.getColumnIndex("latitude");

			int indexLongitude = c.getColumnIndex("longitude");
			int indexName = c.getColumnIndex("name");
			int indexPhone = c.getColumnIndex("phone");
			int indexCity = c.getColumnIndex("city");
			int indexCountry = c.getColumnIndex("country");
			int indexLine1 = c.getColumnIndex("line1");

			int indexLine2 = c.getColumnIndex("line2");
			int indexLine3 = c.getColumnIndex("line3");
			int indexLine4 = c.getColumnIndex("line4");
			int indexOtherInfo = c.getColumnIndex("otherInfo");
			int indexPostcode = c.getColumnIndex("postcode");

			// A new map is built on each rebuild, so callers still holding the previous map keep
			// the old data.
			m_lastSections = new LinkedHashMap<String, ArrayList<Office>>();
			
			while (c.moveToNext()) {
				
					String countryISOCode = c.getString(indexCountryCode);
					
					// Rows with this code are grouped under the "fr" section, while
					// office.countryCode below keeps the stored value.
					if (countryISOCode.equals("r-na")) {
						countryISOCode = "fr";
					}
					
					// LinkedHashMap keeps insertion order, so sections follow the sort order of
					// their first row; with a location, the section holding the nearest office
					// comes first.
					ArrayList<Office> arr = m_lastSections.get(countryISOCode);
					
					if (arr == null){
						arr = new ArrayList<Office>();
						m_lastSections.put(countryISOCode,arr);
					}

					Office office = new Office();
					office.id = c.getInt(indexId);
					office.country = c.getString(indexCountry);
					office.latitude = c.getDouble(indexLatitude);
					office.longitude = c.getDouble(indexLongitude);
					office.textRepresentation = c.getString(indexTextRepresentation);
					office.countryCode = c.getString(indexCountryCode);
					office.distance = c.getDouble(indexDistance);

					office.email = c.getString(indexEmail);
					office.fax = c.getString(indexFax);
					office.name = c.getString(indexName);
					office.phone = c.getString(indexPhone);
					office.city = c.getString(indexCity);
					office.line1 = c.getString(indexLine1);
					office.line2 = c.getString(indexLine2);
					office.line3 = c.getString(indexLine3);
					office.line4 = c.getString(indexLine4);
					office.otherInfo = c.getString(indexOtherInfo);
					office.postcode = c.getString(indexPostcode);

					office.expand = false;
					
					arr.add(office);
				
			}
			
			c.close();
			db.close();
			//end executing query		
		}

		
		return m_lastSections;
	}

	
	public static void updateOfficesIfNeeded(){
		
//		check how old data
		final SharedPreferences preferences = RootController.getAppContext().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
		
		final Calendar c = Calendar.getInstance(); 		
		long currentTime = c.getTimeInMillis();
		
		// This defaults to 0 when no time was ever saved, so the first call always finds the data
		// expired.
		long lastUpdate = preferences.getLong(OfficesLastUpdateKey, 0);
		
		// A non-null m_task means a download is already running, so a second call cannot start
		// another.
		if (((currentTime - lastUpdate) > OfficesExpirationTime) && (m_task == null)) {
			m_task = new UpdateOfficesTask();
			
			m_task.handler = new UpdateOfficesTask.UpdateOfficesTaskHandler()
			{

				@Override
				public void updateOfficesComplete(){

					SharedPreferences.Editor editor = preferences.edit();
					// This stores the time the check began, captured in c, not the time the
					// download finished.
					editor.putLong(OfficesLastUpdateKey, c.getTimeInMillis());
					editor.commit();

					m_task = null;
				}

				@Override
				public void updateOfficesFaild() {
					// Clearing m_task without saving a time lets the next call retry at once.
					m_task = null;
				}
				
				
			};

			m_task.execute();
		}
	}
	
	/**
	 * Prevents overlapping distance updates; a location that arrives while one is running is
	 * dropped, not queued.
	 */
	private static boolean inProgress = false;

	public static void updateOfficesDistanceWithLocation(Location newLocation){
		
		if (!inProgress && (newLocation != null)) {
			inProgress = true;
		
			UpdateDistanceTask task = new UpdateDistanceTask();
			task.handler = new UpdateDistanceTask.UpdateDistanceTaskHandler(){

				@Override
				public void updateComplete(UpdateDistanceTask task) {
					inProgress = false;
				}

			};
			task.execute(newLocation);
		}
		
	}
	
}
