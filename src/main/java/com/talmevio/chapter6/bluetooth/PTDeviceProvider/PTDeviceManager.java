/*
 * Exposes the two cache tables through a ContentProvider. It turns URIs under
 * PTDBConstants.AUTHORITY into SQL on a single writable database that onCreate opens and that
 * query, insert, update and delete all share. Each call first gets a code from the static
 * UriMatcher, then builds its WHERE clause from path segments. Segment 1 holds a device MAC or
 * numeric id; in timer URIs segment 2 is "timers" and segment 3 picks a timer index, a wildcard or
 * a row id. Where a segment decides the clause, it replaces the caller's selection, and deleting a
 * device also deletes its timers.
 */
package com.talmevio.chapter6.bluetooth.PTDeviceProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class PTDeviceManager extends ContentProvider implements PTDBConstants
{
	private PTDBHelper dbhelper;
	/**
	 * This handle is opened once in onCreate. Every other method uses it without checking it
	 * first.
	 */
	private SQLiteDatabase sqliteWRDB;
	private static final UriMatcher uriMatcher;
	
	private static final String TAG = "SQLiteContentProvider";
	/**
	 * matches() must cover the whole segment: MacFilter accepts exactly six colon-separated pairs
	 * of hex digits, and idFilter accepts only decimal digits.
	 */
	static final Pattern MacFilter = Pattern.compile("((?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2})");
	static final Pattern idFilter = Pattern.compile("[0-9]+");
	
	static
	{
		// '*' matches one segment of any text and '#' matches one segment of digits. The
		// five-segment timer pattern serves update's "_id" form, e.g. ".../timers/_id/7" gives
		// TIMER with segment 4 set to "7".
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PTDBConstants.AUTHORITY, "PTDeviceCache/*", DEVICE);
		uriMatcher.addURI(PTDBConstants.AUTHORITY, "PTDeviceCache/*/timers/*", TIMER);
		uriMatcher.addURI(PTDBConstants.AUTHORITY, "PTDeviceCache/*/timers/*/#", TIMER);
		uriMatcher.addURI(PTDBConstants.AUTHORITY, "PTDeviceCache/#", DEVICE_ID);
		uriMatcher.addURI(PTDBConstants.AUTHORITY, "PTDeviceCache/*/timers/#", TIMER_ID);
	}
	
	@Override
	public boolean onCreate()
	{
		dbhelper = new PTDBHelper(getContext(), DB_VERSION);
		// The first open of a new file runs PTDBHelper.onCreate, which creates both tables.
		sqliteWRDB = dbhelper.getWritableDatabase(); // Create a Writable Database
		
		if(sqliteWRDB == null)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		
		switch (uriMatcher.match(uri))
		{
			case DEVICE:
				// Example: a segment 1 of "42" matches idFilter, giving "_id=?" with argument
				// "42". A segment 1 such as "devices" matches neither filter, so the caller's
				// selection and arguments pass through unchanged.
				if (uri.getPathSegments().size() >= 2)
				{
					if (MacFilter.matcher(uri.getPathSegments().get(1)).matches()) {
						selection = PTDBConstants.COLUMN_MAC_ADDRESS + "=?";
						selectionArgs = new String[] { uri.getPathSegments().get(1) };
					} else if (idFilter.matcher(uri.getPathSegments().get(1)).matches()) {
						selection = PTDBConstants.COLUMN_DEVICE_ID + "=?";
						selectionArgs = new String[] { uri.getPathSegments().get(1) };
					}
				}
				
				cursor = sqliteWRDB.query(PTDBConstants.TABLE_NAME, projection, selection, 
										  selectionArgs, null, null, sortOrder);
				break;
				
			case TIMER:
				// If segment 3 is digits, the query is narrowed to that timer index of the device.
				// Otherwise it returns every timer whose dev_Addr equals segment 1. In both cases
				// the caller's selection is discarded.
				if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? and " + 
								PTDBConstants.COLUMN_TIMER_TAG + " = ? ";
					selectionArgs = new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(3) };
				} else {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? ";
					selectionArgs = new String[] { uri.getPathSegments().get(1) };
				}
				
				cursor = sqliteWRDB.query(PTDBConstants.TABLE_TIMER, projection, selection, 
										  selectionArgs, null, null, sortOrder);
				break;
			case DEVICE_ID:
				// Segment 1 is pasted into the clause as literal text. The caller's selection is
				// dropped, but its selectionArgs are still passed on.
				String id = uri.getPathSegments().get(1);	 
				cursor = sqliteWRDB.query(PTDBConstants.TABLE_NAME, projection, COLUMN_DEVICE_ID + "=" + id ,  
						selectionArgs, null, null, sortOrder);
				break;
			case TIMER_ID:
				// Segment 3 is matched against timer_index, not against the timer's _id.
				String MacAddr = uri.getPathSegments().get(1);
				String Tag = uri.getPathSegments().get(3);
				selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? and " + 
				PTDBConstants.COLUMN_TIMER_TAG + " = ? ";
				selectionArgs = new String[] { MacAddr, Tag };
				
				cursor = sqliteWRDB.query(PTDBConstants.TABLE_TIMER, projection, selection, 
				  selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
		
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long rowId = 0;
		Uri resUri = null;
		
		
		switch (uriMatcher.match(uri))
		{
			case DEVICE:	 
				// Passing _id as the nullColumnHack lets an empty ContentValues still insert a
				// row. SQLiteDatabase.insert returns -1 on failure, and this code catches its own
				// exception, so the caller just receives null. On success, e.g. ".../devices" with
				// row 5 becomes ".../devices/5".
				rowId = sqliteWRDB.insert(PTDBConstants.TABLE_NAME, PTDBConstants.COLUMN_DEVICE_ID, values);
				
				try
				{				
					if (rowId <= 0)
						throw new SQLException("Insert device data fail : " + uri);
					resUri = ContentUris.withAppendedId(uri, rowId);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}

				break;
				
			case TIMER:
				// The values must include dev_Addr, because that column is NOT NULL.
				rowId = sqliteWRDB.insert(PTDBConstants.TABLE_TIMER, PTDBConstants.COLUMN_TIMER_ID, values);
				
				try
				{				
					if (rowId <= 0)
						throw new SQLException("Insert timer data fail : " + uri);
					resUri = ContentUris.withAppendedId(uri, rowId);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}

				break;
		}
		
		// Stays null for any URI code other than DEVICE and TIMER.
		return resUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int res = 0;
		
		switch (uriMatcher.match(uri))
		{
			case DEVICE:
				// Segment 1 is used as the MAC without a MacFilter check. The returned count
				// covers device rows only, not the timers removed on the next line.
				String mac[] = new String[] {uri.getPathSegments().get(1)};
				res = sqliteWRDB.delete(PTDBConstants.TABLE_NAME, PTDBConstants.COLUMN_MAC_ADDRESS + " = ?", mac);
				sqliteWRDB.delete(PTDBConstants.TABLE_TIMER, PTDBConstants.COLUMN_DEVICE_MAP + " = ?", mac);
				break;
				
			case TIMER:
				// Three forms of segment 3: digits delete that timer index, a literal "*" deletes
				// all timers of the device, and any other value deletes by _id taken from the last
				// segment.
				if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? and " +
								PTDBConstants.COLUMN_TIMER_TAG + " = ?";
					selectionArgs = new String[] {uri.getPathSegments().get(1), uri.getPathSegments().get(3)};
				
				} else if (uri.getPathSegments().get(3).equals("*")){
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ?";
					selectionArgs = new String[] {uri.getPathSegments().get(1)};
				
				} else {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? and " +
							PTDBConstants.COLUMN_DEVICE_ID + " = ?";
					selectionArgs = new String[] {uri.getPathSegments().get(1), uri.getLastPathSegment()};
				}
								
				res = sqliteWRDB.delete(PTDBConstants.TABLE_TIMER, selection, selectionArgs);
				break;
				
			case DEVICE_ID:
				// Unlike query, this reads segment 2 as the row id.
				String id = uri.getPathSegments().get(2);
				res = sqliteWRDB.delete(TABLE_NAME, COLUMN_DEVICE_ID + "=" + id, selectionArgs);
				break;
				
			case TIMER_ID:
				String tid = uri.getPathSegments().get(2);
				res = sqliteWRDB.delete(TABLE_TIMER, COLUMN_DEVICE_ID + "=" + tid, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
		
		return res;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// -1 marks an unhandled URI code, so callers can tell it apart from an update that matched
		// 0 rows.
		int res = -1;
		
		switch (uriMatcher.match(uri))
		{
			case DEVICE:
				// Devices can only be updated by MAC. A segment 1 that is not a MAC returns 0
				// without touching the database.
				if (MacFilter.matcher(uri.getPathSegments().get(1)).matches()) {
					String []		mac = new String[] {uri.getPathSegments().get(1)};
					res = sqliteWRDB.update(PTDBConstants.TABLE_NAME, values, PTDBConstants.COLUMN_MAC_ADDRESS + " = ?", mac);
				} else {
					res = 0;
				}
				
				break;
			case TIMER:
				String map = uri.getPathSegments().get(1);
				
				// Digits in segment 3 select a timer index. A literal "_id" there selects the row
				// id from segment 4, e.g. ".../timers/_id/7" becomes dev_Addr=? and _id=7.
				// Anything else updates all timers of the device.
				if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? and " + 
								PTDBConstants.COLUMN_TIMER_TAG + " = ? ";
					selectionArgs = new String[] { map, uri.getPathSegments().get(3) };
				} else if (uri.getPathSegments().get(3).equals(COLUMN_DEVICE_ID)) {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? and " + 
								PTDBConstants.COLUMN_DEVICE_ID + " = ? ";
					selectionArgs = new String[] { map, uri.getPathSegments().get(4) };
				} else {
					selection = PTDBConstants.COLUMN_DEVICE_MAP + " = ? ";
					selectionArgs = new String[] { map };
				}
				
				res = sqliteWRDB.update(PTDBConstants.TABLE_TIMER, values, selection, selectionArgs);
				break;
			default:
				break;
		}
		
		return res;
	}
}
