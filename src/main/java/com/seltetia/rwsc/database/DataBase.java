/*
 * Base for databases shipped as assets. createDBIfNotExist copies the asset named by dbResName
 * into the app's databases directory under dbName when that file is missing, before a subclass
 * opens it.
 */
package com.seltetia.rwsc.database;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DataBase {
	
	/**
	 * Static, so copies by all subclasses run one at a time.
	 */
	private static Object stateChanged = new Object();
	protected static final int DB_VERSION=1;
	protected static final String DB_PATH = "/data/data/com.seltetia.rwsc/databases/";
	protected static Context m_context;
	
	public abstract String dbName();
	public abstract String dbResName();
	
	protected void createDBIfNotExist(Context ctx) throws IOException {
		
		synchronized (stateChanged) {
			boolean needDB = false;

			// The last context passed in is kept statically for subclasses; SupportDB, for
			// example, sends broadcasts through it.
			m_context = ctx;
			File dbDir = new File(DB_PATH);
			File DBFile = new File(DB_PATH + dbName());
			
			if (!dbDir.exists()) {
				dbDir.mkdir();
				needDB = true;
			} else  if (!DBFile.exists())
				needDB = true;
			
			if (needDB){
				InputStream resDB = ctx.getAssets().open(this.dbResName());
				OutputStream userDB = new FileOutputStream(DBFile);
				byte[] buffer = new byte[1024];
				int length;
			
				try {
					// Copies in 1024-byte chunks until read returns 0 or -1 at the end of the
					// stream.
					while ((length = resDB.read(buffer)) > 0){
						userDB.write(buffer, 0, length);
					}
				
					userDB.flush();
				} finally {
					userDB.close();
					resDB.close();
				}
			} 
		}
	}
}
