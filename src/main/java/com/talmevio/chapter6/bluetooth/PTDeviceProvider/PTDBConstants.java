/*
 * Shared names for the device cache: the SQLite file name and schema versions, the two table names
 * with their columns, the content URIs under one authority, and the integer codes PTDeviceManager
 * registers with its UriMatcher. PTDBHelper builds its CREATE TABLE statements from the column
 * constants, and PTDeviceManager implements this interface and uses the same names in its
 * selections. Renaming a column here therefore changes the schema and every query together, but a
 * database file that already exists keeps its old columns, because SQLiteOpenHelper runs onCreate
 * only once per file.
 */
package com.talmevio.chapter6.bluetooth.PTDeviceProvider;

import android.net.Uri;

public interface PTDBConstants
{
	/**
	 * Every URI below and every UriMatcher pattern in PTDeviceManager is built on this authority,
	 * so it must equal the authority the provider is registered under.
	 */
	public static final String AUTHORITY = "com.talmevio.chapter6.bluetooth.PTDeviceProvider";
	
	public static final String DB_NAME = "PTDeviceCache.db3";
	/**
	 * PTDeviceManager.onCreate opens the helper with DB_VERSION. Opening an existing version 1
	 * file with DB_UPGRADE_VERSION instead makes SQLiteOpenHelper call onUpgrade(db, 1, 2).
	 */
	public static final int DB_VERSION = 1;
	public static final int DB_UPGRADE_VERSION = 2;
	
	public static final String TABLE_NAME = "TBL_DEVICES";
	public static final String TABLE_TIMER = "TBL_TIMERS";
	
	public static final Uri DB_URI = Uri.parse("content://" + AUTHORITY
			+ "/PTDeviceCache");
	
	public static final Uri DB_DEVICE_URI = Uri.parse("content://" + AUTHORITY
			+ "/PTDeviceCache/devices");
	
	public static final Uri DB_TIMER_URI = Uri.parse("content://" + AUTHORITY
			+ "/PTDeviceCache/timers");
	
	public static final Uri DB_DEVICE_ACTION_ADD_URI = Uri.parse("content://" + AUTHORITY
																  + "/PTDeviceCache/devices/insert");
	public static final Uri DB_DEVICE_ACTION_DEL_URI = Uri.parse("content://" + AUTHORITY
			  + "/PTDeviceCache/devices/delete");
	public static final Uri DB_DEVICE_ACTION_UPDATE_URI = Uri.parse("content://" + AUTHORITY
			  + "/PTDeviceCache/devices/update");
	
	/**
	 * These are the codes uriMatcher.match returns. All are positive, so none collides with
	 * UriMatcher.NO_MATCH (-1).
	 */
	public static final int DEVICE = 1;
	public static final int TIMER = 2;
	public static final int DEVICE_ID = 3;
	public static final int TIMER_ID = 4;
	
	/**
	 * "_id" is the usual Android row key name. COLUMN_TIMER_ID is the same string, which lets
	 * PTDeviceManager use COLUMN_DEVICE_ID in timer-table clauses.
	 */
	public static final String COLUMN_DEVICE_ID = "_id";
	public static final String COLUMN_MAC_ADDRESS = "MAC_Addr";
	public static final String COLUMN_DEV_PID = "product_id";
	public static final String COLUMN_DEV_NAME = "device_name";
	public static final String COLUMN_DEV_NFC_OL_STATUS = "nf_outletStatus";
	public static final String COLUMN_DEV_TIMER_OL_STATUS = "timer_outletStatus";
	public static final String COLUMN_DEV_NFC_ENABLE = "nfc_enable";
	public static final String COLUMN_DEV_NFC_ACT = "nfc_act";
	public static final String COLUMN_DEV_GROUNDED = "ground_status";
	public static final String COLUMN_DEV_PROTECTED = "protect_status";
	public static final String COLUMN_DEV_RSSI = "RSSI_value";
	public static final String COLUMN_DEV_RSSI_LEVEL = "RSSI_level";
	public static final String COLUMN_DEV_PIN_ENABLE = "PIN_enable";
	public static final String COLUMN_DEV_PIN = "PIN_code";
	public static final String COLUMN_DEV_READY = "device_ready";
	
	public static final String COLUMN_TIMER_ID = "_id";
	/**
	 * A timer row points to its device by text that holds the device's MAC_Addr value.
	 * PTDeviceManager.delete removes timers whose dev_Addr equals a deleted device's MAC.
	 */
	public static final String COLUMN_DEVICE_MAP = "dev_Addr";
	public static final String COLUMN_TIMER_TAG = "timer_index";
	public static final String COLUMN_TIMER_NAME = "timer_name";
	public static final String COLUMN_TIMER_REPEAT = "repeat";
	public static final String COLUMN_TIMER_START_TIME = "start";
	public static final String COLUMN_TIMER_END_TIME = "stop";
	public static final String COLUMN_TIMER_ENABLE = "enable";
	
}
