/*
 * Creates and upgrades the SQLite file named by PTDBConstants.DB_NAME, with one table of cached
 * devices and one table of timers linked to a device by MAC text. SQLiteOpenHelper calls onCreate
 * the first time the file is opened, and calls onUpgrade when the version passed to the
 * constructor is greater than the stored one. PTDeviceManager builds this helper with DB_VERSION
 * and keeps the writable handle. Each callback runs all of its statements in one transaction and
 * prints any exception instead of rethrowing it.
 */
package com.talmevio.chapter6.bluetooth.PTDeviceProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PTDBHelper extends SQLiteOpenHelper
{
	private static final String TAG = "SQLite Helper";
	private static final boolean D = true;
	
	
	/**
	 * The caller picks the schema version. Passing a number above the file's stored version is the
	 * only way onUpgrade gets run.
	 */
	public PTDBHelper(Context context, int version)
	{
		super(context, PTDBConstants.DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		if (D) Log.d(TAG, "Beagin execute onCreate");
		String sql = ""; 
		String tsql = ""; 
		
		try
		{
			// Both tables are created in one transaction. If the second CREATE fails,
			// setTransactionSuccessful is never reached and the first table is rolled back with
			// it.
			db.beginTransaction();
			
			// _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that omits it gets a
			// new id. MAC_Addr is NOT NULL, so an insert without it fails. The numeric status
			// columns start at 0.
			sql = "CREATE TABLE " + PTDBConstants.TABLE_NAME 
				+ "(" + PTDBConstants.COLUMN_DEVICE_ID + " INTEGER PRIMARY KEY,"
					  + PTDBConstants.COLUMN_MAC_ADDRESS + " TEXT NOT NULL,"
					  + PTDBConstants.COLUMN_DEV_PID + " INTEGER DEFAULT 1, "
					  + PTDBConstants.COLUMN_DEV_NAME + " TEXT DEFAULT 'AppsPower',"
					  + PTDBConstants.COLUMN_DEV_NFC_OL_STATUS + " INTEGER DEFAULT 0,"
					  + PTDBConstants.COLUMN_DEV_TIMER_OL_STATUS + " INTEGER DEFAULT 0,"
					  + PTDBConstants.COLUMN_DEV_NFC_ENABLE + " INTEGER DEFAULT 0,"
					  + PTDBConstants.COLUMN_DEV_NFC_ACT + " INTEGER DEFAULT 0,"
		    		  + PTDBConstants.COLUMN_DEV_GROUNDED + " INTEGER DEFAULT 0,"
		    		  + PTDBConstants.COLUMN_DEV_PROTECTED + " INTEGER DEFAULT 0,"
		    		  + PTDBConstants.COLUMN_DEV_RSSI + " INTEGER DEFAULT 0,"
		    		  + PTDBConstants.COLUMN_DEV_RSSI_LEVEL + " INTEGER DEFAULT 0,"
		    		  + PTDBConstants.COLUMN_DEV_PIN_ENABLE + " INTEGER DEFAULT 0,"
			    	  + PTDBConstants.COLUMN_DEV_PIN  + " BLOB,"
		    		  + PTDBConstants.COLUMN_DEV_READY + " INTEGER DEFAULT 0);";
			
			// The table has no foreign key to TBL_DEVICES. The dev_Addr link is only kept by the
			// delete logic in PTDeviceManager.
			tsql = "CREATE TABLE " + PTDBConstants.TABLE_TIMER 
							+ "(" + PTDBConstants.COLUMN_TIMER_ID + " INTEGER PRIMARY KEY,"
								  + PTDBConstants.COLUMN_DEVICE_MAP + " TEXT NOT NULL,"
								  + PTDBConstants.COLUMN_TIMER_TAG + " INTEGER DEFAULT 0,"
								  + PTDBConstants.COLUMN_TIMER_NAME + " TEXT,"
								  + PTDBConstants.COLUMN_TIMER_REPEAT + " INTEGER DEFAULT 0,"
								  + PTDBConstants.COLUMN_TIMER_START_TIME + " INTEGER DEFAULT 0,"
								  + PTDBConstants.COLUMN_TIMER_END_TIME + " INTEGER DEFAULT 0,"
								  + PTDBConstants.COLUMN_TIMER_ENABLE + " INTEGER DEFAULT 0);";
		
			if (D) Log.d(TAG, "SQL Creat string \"" + sql + "\"");
			db.execSQL(sql);
		    db.execSQL(tsql);
		    db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// endTransaction commits only when setTransactionSuccessful ran first; otherwise it
			// rolls back everything done since beginTransaction.
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Equal or lower versions leave the schema untouched.
		if (!(oldVersion < newVersion))
			return;
		
		if (D) Log.d(TAG, "Database Upgrade...");
		
		String sql = ""; 
		
		try
		{
			db.beginTransaction();
			// SQLite only accepts a NOT NULL column in ALTER TABLE ADD COLUMN when it has a
			// non-null default. That default is also the value every existing row receives.
			sql = "ALTER TABLE " + PTDBConstants.TABLE_NAME + " ADD COLUMN created_dt timestamp NOT NULL " +
				  "DEFAULT '2010-10-01' COLLATE NOCASE;";
			
			// Each ALTER adds one nullable or defaulted column to the existing device rows. An
			// ALTER fails if its column already exists, which rolls back the whole upgrade.
			db.execSQL("ALTER TABLE TBL_DEVICES ADD COLUMN reminder integer DEFAULT 0");
			
			db.execSQL("ALTER TABLE TBL_DEVICES ADD COLUMN type VARCHAR");
			
			db.execSQL("ALTER TABLE TBL_DEVICES ADD COLUMN memo VARCHAR");
			
			if (D) Log.d(TAG, "SQL Upgrade string (" + sql + ")");
			// created_dt is added last, after reminder, type and memo. Because all four statements
			// share one transaction, a failure in any of them undoes all four.
			db.execSQL(sql);
			db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}
}
