/*
 * Base task that turns an offices JSON payload into rows of the offices table. Subclasses do the
 * fetching in doInBackground and pass the JSON text to storeOfficesInDB. That method reads the
 * JSON as a map from country code to one office object or a list of them. It clears the table and
 * writes one row per office, with trimmed address fields and the distance from the last known
 * device location. OfficesFactory later sorts by the stored distance and country columns.
 */
package com.seltetia.rwsc.Office;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;

import com.seltetia.rwsc.RootControllerTablet;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;
import com.seltetia.rwsc.json.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CommonOfficesTask extends AsyncTask<Void, Void, Integer> {
	
	/**
	 * The default body does nothing and returns 1; UpdateOfficesTask replaces it with the
	 * download.
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {
		//execute of this task is implemented in subclass
		return 1;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		//post execute is implemented in subclass
	}
	
	/**
	 * Replaces the whole offices table with the JSON in receivedData. It runs in one transaction,
	 * so the delete and all inserts commit together, and an error leaves the table as it was.
	 */
	protected void storeOfficesInDB(String receivedData){
		SupportDB supportDB = new SupportDB(RootControllerTablet.getAppContext());
		SQLiteDatabase db = supportDB.connection();
		db.beginTransaction();
		
		try {
			JSONObject jsonData = new JSONObject(receivedData);
			Map<String,Object> listJson = JsonHelper.toMap(jsonData);
			Iterator<String> ir = listJson.keySet().iterator();

			// One copy of the current location is reused for every office, with only its latitude
			// and longitude overwritten, so distanceTo measures from the device to each office in
			// metres.
			Location curLocation = LocationUpdater.getLastLocation();
			Location officeLocation = null;
			if (curLocation != null) {
				officeLocation = new Location(curLocation);
			}else {
				officeLocation = null;
			}
			
			// The delete runs only after the JSON has parsed, so malformed input throws before any
			// existing row is touched.
			db.delete("offices", null, null);

//			loop for country
			while( ir.hasNext()) {
				String countryCode = ir.next();
				
				Object countryOfficesTemp =  listJson.get(countryCode);
				ArrayList<Map> countryOffices = null; 

				// A country may hold one office object or an array, and a lone object is wrapped
				// in a one-element list; for example {"gb":[a,b],"fr":c} yields two rows for gb
				// and one for fr.
				if (countryOfficesTemp instanceof ArrayList){
					countryOffices = (ArrayList<Map>) countryOfficesTemp;
				}else {
					countryOffices = new ArrayList<Map>();
					countryOffices.add((Map) countryOfficesTemp);
				}
				
				for (Map office : countryOffices){
					// A failure for one office, such as a non-numeric latitude or a missing
					// structuredAddress map, is caught below, so only that office is skipped and
					// the other rows are still written.
					try{
						Map structAddress = (Map) office.get("structuredAddress");
						ContentValues values = new ContentValues();
						// Going through String.valueOf accepts the coordinate either as a JSON
						// number or as numeric text.
						Double lat = Double.valueOf(String.valueOf(office.get("latitude")));
						Double lon = Double.valueOf(String.valueOf(office.get("longitude")));
						values.put("latitude", lat);
						values.put("longitude", lon);
						values.put("textRepresentation", String.valueOf(office.get("officeAddress")).trim());
						values.put("countryCode", countryCode);
						
//						Calculate distance
						if (curLocation != null) {
							officeLocation.setLatitude(lat);
							officeLocation.setLongitude(lon);
							
							float distance = curLocation.distanceTo(officeLocation);
							values.put("distance", (double) distance);
						}else {
							// Without a location every row gets 0.0, and OfficesFactory then
							// leaves distance out of its ORDER BY.
							values.put("distance",0.0);
						}

						String officePhoneNumber = (String) office.get("officePhoneNumber");
						String officeEmailAddress = (String) office.get("officeEmailAddress");
						String officeFaxNumber = (String) office.get("officeFaxNumber");

						// Missing contact fields are stored as empty strings rather than null.
						if (officeEmailAddress != null){
							officeEmailAddress = officeEmailAddress.trim();
						}else {
							officeEmailAddress = "";
						}
						
						if (officeFaxNumber != null){
							officeFaxNumber = officeFaxNumber.trim();
						}else {
							officeFaxNumber="";
						}

						if (officePhoneNumber != null){
							officePhoneNumber = officePhoneNumber.trim();
						}else {
							officePhoneNumber="";
						}
						
						values.put("email", officeEmailAddress);
						values.put("fax", officeFaxNumber);
						values.put("phone", officePhoneNumber);
						values.put("name", String.valueOf(office.get("officeName")).trim());
						values.put("city", String.valueOf(structAddress.get("city")).trim());
						
						String tmpCountry = (String) structAddress.get("country");
						// A missing or empty country gets a placeholder value, so these rows still
						// sort together under ORDER BY country.
						if (tmpCountry==null || tmpCountry.length() == 0) {
							tmpCountry = "Z"; // to move to bottom
						}else {
							tmpCountry = tmpCountry.trim();
						}
						values.put("country", tmpCountry);
						values.put("line1", String.valueOf(structAddress.get("line1")).trim());
						values.put("line2", String.valueOf(structAddress.get("line2")).trim());
						values.put("line3", String.valueOf(structAddress.get("line3")).trim());
						values.put("line4", String.valueOf(structAddress.get("line4")).trim());
						values.put("otherInfo", String.valueOf(structAddress.get("otherInfo")).trim());
						values.put("postcode", String.valueOf(structAddress.get("postcode")).trim());
						
						db.insert("offices", null, values);
						
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			
			// This is reached only if no exception escaped the loop; endTransaction then commits,
			// and otherwise it rolls back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		db.endTransaction();
		db.close();
	}
}
