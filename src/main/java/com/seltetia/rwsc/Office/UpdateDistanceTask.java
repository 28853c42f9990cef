/*
 * Background job that recomputes the distance column of every offices row from one given location,
 * in a single transaction, and then tells its handler it has finished. OfficesFactory uses that
 * callback to allow the next update.
 */
package com.seltetia.rwsc.Office;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;

import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.database.SupportDB;

public class UpdateDistanceTask extends AsyncTask<Location,Void, Integer>{

	UpdateDistanceTaskHandler handler;
	
	@Override
	protected Integer doInBackground(Location... location) {

		// Any exception is swallowed and the task still returns 1, so the handler is called
		// whether or not any rows were updated.
		try{
			// Only the first location passed to execute is used.
			Location userLocation = location[0];

			Context context = RootController.getAppContext();
			SupportDB supportDB = new  SupportDB(context);
			SQLiteDatabase db = supportDB.connection();
			db.beginTransaction();
			
			Cursor c = db.rawQuery("SELECT _id _ID, latitude, longitude FROM offices;",null);
			c.moveToPosition(-1);
			
			int indexId = c.getColumnIndex("_ID");
			int indexlatitude = c.getColumnIndex("latitude");
			int indexlongitude = c.getColumnIndex("longitude");
			
			// The user location is copied once and only its latitude and longitude are set for
			// each row, so one object serves every office; distanceTo gives metres.
			Location officeLocation = new Location(userLocation);
			while (c.moveToNext()) {
				Integer _id = c.getInt(indexId);
				Double latitude = c.getDouble(indexlatitude);
				Double longitude = c.getDouble(indexlongitude);
				
				officeLocation.setLatitude(latitude);
				officeLocation.setLongitude(longitude);
				float distance = userLocation.distanceTo(officeLocation);
				
				ContentValues values = new ContentValues();
				values.put("distance", distance);

				db.update("offices", values, "_id = ?", new String[]{String.valueOf(_id)});
			}
			c.close();
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}catch (Exception e){
		}
		
		return 1;
	}
	
	@Override
	  protected void onPostExecute(Integer result) {

		// This runs on the main thread, so the handler can reset shared static flags here.
		if (handler != null){
			handler.updateComplete(this);
		}
	  }
	
	public static abstract class UpdateDistanceTaskHandler{
			public abstract void updateComplete(UpdateDistanceTask task);
	}
	

}
