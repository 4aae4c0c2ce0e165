/*
 * Keeps a background service that connects over Bluetooth RFCOMM to bonded outlet devices whose
 * names contain one of three substrings, and mirrors each device's state into a content provider.
 * Each device gets a SvcDevice record in svcDevices, which moves from a ConnectThread (outgoing
 * connect) or the accept task (incoming connect) to a ConnectedThread that runs a handshake, sets
 * device_ready to 1 and then turns inbound 0xCC 0x55 frames into row updates plus "data updated"
 * broadcasts carrying an i_* Uri. In the other direction, "SendCommand" broadcasts carrying an o_*
 * Uri are matched by uriMatcher, read the current row and are framed as 0xCC 0xAA commands.
 * Adapter and bond broadcasts add, remove, connect or drop devices. All per-device fields are read
 * and changed under the svcDevices lock.
 */
package com.talmevio.chapter6.bluetooth.PTDeviceService;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;
import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDevicesConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothDevicesService extends Service implements PTDBConstants, PTDevicesConstants {

    /**
     * Log tag; D gates the debug logs below.
     */
    private static final String TAG = "PTBluetoothDevicesService";
    private static final boolean D = true;
    private static final boolean I = true;
    private static final boolean E = true;

    /**
     * Service record UUID used both for the listening server socket and as its advertised service.
     */
    private static final UUID SPP_UUID = UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NAME_INSECURE = "PTBluetoothServer";
    /**
     * Per-device connection states kept in SvcDevice.mState; write() only sends when a device is
     * at STATE_CONNECTED.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Maps outbound command Uris to the case numbers switched on in myContentChangedReceiver; *
     * matches one path segment, so segment 1 is the device address and, for timer paths, segment 3
     * is the timer id.
     */
    private static final UriMatcher uriMatcher;
    
    static {
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	// Codes 0 to 5 and 9 are per-device field changes, 6 to 8 are per-timer update, delete and
    	// insert.
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/timer_outletStatus/o_update",0);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/nf_outletStatus/o_update",1);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/nfc_enable/o_update",2);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/device_name/o_update",3);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/PIN_enable/o_update",4);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/PIN_code/o_update",5);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/timers/*/o_update",6);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/timers/*/o_delete",7);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/timers/*/o_insert",8);
    	uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider","PTDeviceCache/*/nfc_act/o_update",9);
    }
	/**
	 * Shared by every ConnectThread so that only one socket connect() runs at a time across the
	 * whole service.
	 */
	private Object syncToken = new Object();
	private BluetoothAdapter btAdapter = null;
    /**
     * Non-null while an accept task exists; startServeThread uses this to avoid starting a second
     * one.
     */
    private AsyncTask ServerThread;
    /**
     * Created in the accept task's onPreExecute and closed by stopServeThread or onCancelled,
     * which is how the blocking accept() is ended.
     */
    private BluetoothServerSocket mmServerSocket = null;
    /**
     * Set in onCreate and cleared in onDestroy, so provider calls only work between the two.
     */
    private ContentResolver myContent = null;
    /**
     * Holds one record per tracked device and doubles as the lock for all connection bookkeeping;
     * the lock is reentrant, so helpers that lock it again can be called while it is held.
     */
    private List<SvcDevice> svcDevices = null;
    /**
     * Binder handed out by onBind; commands that name an address not in svcDevices are ignored.
     */
    private IService.Stub mBinder = new IService.Stub(){

		@Override
		public void setCurrentActivity() throws RemoteException {
			
		}

		@Override
		public void startConnection(String addr) {
			
			SvcDevice sd = findSvcDevice(addr);
			if (sd != null)
				connect(sd);
		}

		@Override
		public void stopConnection(String addr) {
			
			SvcDevice sd = findSvcDevice(addr);
			if (sd != null)
				disconnect(sd);				
		}
		
		@Override
		public void getDevices() throws RemoteException {
			
		}

    	// Command 1 connects every tracked device and 2 disconnects every one; any other value
    	// does nothing.
    	@Override
		public void setActionCommand(int Command)
				throws RemoteException {

    		switch (Command)
    		{
    		case 1:
    			// Held across the loop so the list is not changed by a bond or adapter broadcast
    			// while it is walked.
    			synchronized(svcDevices)
    			{
    			for (final SvcDevice d : svcDevices)
    			{
    				connect(d);    			
    			}
    			}
    			break;
    		case 2:
    			synchronized(svcDevices)
    			{
    				for (final SvcDevice d : svcDevices)
	    			{
	    				disconnect(d);    			
	    			}
    			}
    			break;
    		default:
    			break;
    		}    		
		} 
     
    };

	/**
	 * Turns an outbound "SendCommand" Uri into a framed device command, using the device row as
	 * the source of the value to send.
	 */
	BroadcastReceiver myContentChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with another action are not handled here.
			if (!intent.getAction().equals("SendCommand"))
				return;

			Uri uri = intent.getParcelableExtra("Uri");
			// Segment 0 is the table name and segment 1 the device address, which also keys
			// SvcDevice lookups.
			String updateAddress = uri.getPathSegments().get(1);
			ContentResolver content = getContentResolver();
			Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, updateAddress);
			// Reads the whole device row; it supplies device_ready and, for most cases, the value
			// to send.
			Cursor c = myContent.query(u, null, null, null, null);
			if (!c.moveToNext())
			{
				c.close();
				return;
			}
			// Only send commands to devices that finished their initial sync
			if (c.getInt(c.getColumnIndex("device_ready")) == 0)
			{
				// Rows that are missing or not yet ready drop the command, so changes made before
				// the handshake finishes are not sent.
				c.close();
				return;
			}
			if (D) Log.d(TAG, "Changed Uri ==> " + uri);
			// A Uri that matches none of the registered patterns falls to default and sends
			// nothing.
			switch (uriMatcher.match(uri))
			{
			case 0:
				// Only product_id 2 gets this command; the outlet status is sent as 3 for on and 2
				// for any other value.
				if (c.getInt(c.getColumnIndex("product_id")) == 2)
				{
					int sw;
					if (c.getInt(c.getColumnIndex("timer_outletStatus")) == 1)
						sw = 3;
					else
						sw = 2;
					setDeviceState(updateAddress, SET_TIMER_OUTLET_ST, new byte[]{(byte)sw});
				}
				break;
			case 1:
				{
					// The stored nf_outletStatus is sent as-is in one byte.
					int sw = c.getInt(c.getColumnIndex("nf_outletStatus"));
					setDeviceState(updateAddress, SET_REMOTE_POWER, new byte[]{(byte)sw});
				}
				break;
			case 2:
				{
					int sw = c.getInt(c.getColumnIndex("nfc_enable"));
					SvcDevice sd = findSvcDevice(updateAddress);
					if (sd != null)
					{
						// Clears the RSSI hysteresis counters so range detection starts over after
						// near-field is toggled.
						sd.btConnectedThread.outRangeCnt = 0;
						sd.btConnectedThread.inRangeCnt = 0;
						setDeviceState(updateAddress, SET_NEAR_FIELD, new byte[]{(byte)sw});
					}
				}
				break;
			case 3:
				{
					// Names up to 16 bytes are zero-padded to a fixed 16-byte field; a longer
					// encoding makes arraycopy throw.
					byte[] nameBuff = c.getString(c.getColumnIndex("device_name")).getBytes();
					byte[] output = new byte[16];
					System.arraycopy(nameBuff, 0, output, 0, nameBuff.length);
					setDeviceState(updateAddress, SET_DEVICE_NAME, output);
				}
				break;
			case 4:
				{
					byte[] flag = new byte[1];
					flag[0] = (byte)c.getInt(c.getColumnIndex("PIN_enable"));
					setDeviceState(updateAddress, SET_PIN_ENABLE, flag);
				}
				break;
			case 5:
				{
					// The stored PIN blob is sent as it is, with its own length.
					byte[] pinbuffer = c.getBlob(c.getColumnIndex("PIN_code"));
					setDeviceState(updateAddress, SET_PIN, pinbuffer);
				}
				break;
			case 6:
				{
					// The timer row is read by segment 3 of the incoming Uri; the device row is
					// read again for product_id and outlet status.
					Uri lu = Uri.withAppendedPath(PTDBConstants.DB_URI,
							updateAddress + "/timers/" + uri.getPathSegments().get(3));
					Uri du = Uri.withAppendedPath(PTDBConstants.DB_URI, updateAddress);
					Cursor lc = content.query(lu, null, null, null, null);
					Cursor dc = content.query(du, null, null, null, null);
					lc.moveToNext();
					dc.moveToNext();
					// curTime holds only the current weekday, hour, minute and second copied from
					// now, and is compared by toMillis against start and stop.
					Time t = new Time();
					t.setToNow();
					Time curTime = new Time();
					curTime.weekDay = t.weekDay;
					curTime.hour = t.hour;
					curTime.minute = t.minute;
					curTime.second = t.second;
					Time startTime = new Time();
					Time endTime = new Time();
					// start and stop hold millisecond values; Time.set turns them back into hour
					// and minute for the BCD fields below.
					startTime.set(lc.getInt(lc.getColumnIndex("start")));
					endTime.set(lc.getInt(lc.getColumnIndex("stop")));
					// Weekday bit of the repeat mask, Sunday uses bit 7
					byte week = (byte)Math.pow(2.0, t.weekDay == 0 ? 7 : t.weekDay);
					// Example: a Wednesday run has weekDay 3, so week is 8, and a repeat of 0x0A
					// matches because 0x0A & 8 is nonzero; on Sunday week is 128 cast to byte.
					byte repeat = (byte)(lc.getInt(lc.getColumnIndex("repeat")) & 0xFF);
					byte bIn;
					// bIn tells the device whether the outlet should be on now: for an enabled
					// timer it is 1 only inside [start, stop), and a repeating timer also needs
					// today's bit; for a disabled timer it copies the outlet status,
					// nf_outletStatus for product_id 1, else timer_outletStatus.
					if (lc.getInt(lc.getColumnIndex("enable")) == 1)
					{
						if (repeat == 0)
						{
							if (curTime.toMillis(true) >= startTime.toMillis(true)
									&& curTime.toMillis(true) < endTime.toMillis(true))
								bIn = 1;
							else
								bIn = 0;
						}
						else if ((repeat & week) != 0
								&& curTime.toMillis(true) >= startTime.toMillis(true)
								&& curTime.toMillis(true) < endTime.toMillis(true))
							bIn = 1;
						else
							bIn = 0;
					}
					else if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
						bIn = (byte)(dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1 ? 1 : 0);
					else
						bIn = (byte)(dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1 ? 1 : 0);
					// Timer names are zero-padded into 16 bytes, the same fixed width as device
					// names.
					byte[] nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
					byte[] nameBuf = new byte[16];
					System.arraycopy(nametemp, 0, nameBuf, 0, nametemp.length);
					// Layout: index, repeat mask, start hour and minute, stop hour and minute (all
					// four BCD), enable, 16 name bytes, then bIn; for example 07:30 becomes 0x07
					// 0x30.
					byte[] od = new byte[24];
					od[0] = (byte)lc.getInt(lc.getColumnIndex("timer_index"));
					od[1] = (byte)lc.getInt(lc.getColumnIndex("repeat"));
					od[2] = num_to_bcd((byte)startTime.hour);
					od[3] = num_to_bcd((byte)startTime.minute);
					od[4] = num_to_bcd((byte)endTime.hour);
					od[5] = num_to_bcd((byte)endTime.minute);
					od[6] = (byte)lc.getInt(lc.getColumnIndex("enable"));
					for (int i = 0; i < 16; i++)
						od[7 + i] = nameBuf[i];
					od[23] = bIn;
					// The 24-byte block becomes the data of a SET_REMOTE_TIMER frame, so the frame
					// is 29 bytes with length byte 26.
					setDeviceState(updateAddress, SET_REMOTE_TIMER, od);
					lc.close();
					dc.close();
				}
				break;
			case 7:
				{
					// Reads all remaining timers of the device in timer_index order.
					Uri lu = Uri.withAppendedPath(PTDBConstants.DB_URI, updateAddress + "/timers/*");
					Cursor lc = content.query(lu, null, null, null, "timer_index ASC");
					// Renumber the remaining timers
					int j = 1;
					// Rewrites timer_index as 1, 2, 3 and so on, keyed by _id, so the indices stay
					// contiguous; remaining indices 1, 3, 4 become 1, 2, 3.
					while (lc.moveToNext())
					{
						ContentValues cvs = new ContentValues();
						cvs.put("timer_index", j);
						cvs.put("dev_Addr", uri.getPathSegments().get(1));
						cvs.put("enable", lc.getInt(lc.getColumnIndex("enable")));
						cvs.put("timer_name", lc.getString(lc.getColumnIndex("timer_name")));
						cvs.put("repeat", lc.getInt(lc.getColumnIndex("repeat")));
						cvs.put("start", lc.getInt(lc.getColumnIndex("start")));
						cvs.put("stop", lc.getInt(lc.getColumnIndex("stop")));
						lu = Uri.withAppendedPath(PTDBConstants.DB_URI,
								uri.getPathSegments().get(1) + "/timers/" + "_id" + "/"
								+ lc.getInt(lc.getColumnIndex("_id")));
						content.update(lu, cvs, null, null);
						j++;
					}
					byte[] od = new byte[2];
					// The deleted timer's index comes from Uri segment 3 and must parse as a byte,
					// from -128 to 127.
					od[0] = Byte.valueOf(uri.getPathSegments().get(3));
					// The count of timers left after the delete goes to the device with the
					// deleted index.
					od[1] = (byte)lc.getCount();
					setDeviceState(updateAddress, SET_DELETE_TIMER, od);
					lu = Uri.withAppendedPath(PTDBConstants.DB_URI,
							uri.getPathSegments().get(1) + "/timers/*/i_update");
					// Tells listeners the device's whole timer list changed, since the renumbering
					// touched every row.
					postMessage(lu);
					lc.close();
				}
				break;
			case 8:
				{
					// Same bIn calculation and 24-byte layout as the update case, sent as
					// SET_ADD_TIMER.
					Uri lu = Uri.withAppendedPath(PTDBConstants.DB_URI,
							updateAddress + "/timers/" + uri.getPathSegments().get(3));
					Uri du = Uri.withAppendedPath(PTDBConstants.DB_URI, updateAddress);
					Cursor lc = content.query(lu, null, null, null, null);
					Cursor dc = content.query(du, null, null, null, null);
					lc.moveToNext();
					dc.moveToNext();
					Time t = new Time();
					t.setToNow();
					Time curTime = new Time();
					curTime.weekDay = t.weekDay;
					curTime.hour = t.hour;
					curTime.minute = t.minute;
					curTime.second = t.second;
					Time startTime = new Time();
					Time endTime = new Time();
					startTime.set(lc.getInt(lc.getColumnIndex("start")));
					endTime.set(lc.getInt(lc.getColumnIndex("stop")));
					// Weekday bit of the repeat mask, Sunday uses bit 7
					byte week = (byte)Math.pow(2.0, t.weekDay == 0 ? 7 : t.weekDay);
					byte bIn;
					if (lc.getInt(lc.getColumnIndex("enable")) == 1)
					{
						if (lc.getInt(lc.getColumnIndex("repeat")) == 0)
						{
							if (curTime.toMillis(true) >= startTime.toMillis(true)
									&& curTime.toMillis(true) < endTime.toMillis(true))
								bIn = 1;
							else
								bIn = 0;
						}
						else if ((lc.getInt(lc.getColumnIndex("repeat")) & week) != 0
								&& curTime.toMillis(true) >= startTime.toMillis(true)
								&& curTime.toMillis(true) < endTime.toMillis(true))
							bIn = 1;
						else
							bIn = 0;
					}
					else if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
						bIn = (byte)(dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1 ? 1 : 0);
					else
						bIn = (byte)(dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1 ? 1 : 0);
					byte[] nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
					byte[] nameBuf = new byte[16];
					System.arraycopy(nametemp, 0, nameBuf, 0, nametemp.length);
					byte[] od = new byte[24];
					od[0] = (byte)lc.getInt(lc.getColumnIndex("timer_index"));
					od[1] = (byte)lc.getInt(lc.getColumnIndex("repeat"));
					od[2] = num_to_bcd((byte)startTime.hour);
					od[3] = num_to_bcd((byte)startTime.minute);
					od[4] = num_to_bcd((byte)endTime.hour);
					od[5] = num_to_bcd((byte)endTime.minute);
					od[6] = (byte)lc.getInt(lc.getColumnIndex("enable"));
					for (int i = 0; i < 16; i++)
						od[7 + i] = nameBuf[i];
					od[23] = bIn;
					// Both timer cases close their two cursors only after the frame is sent.
					setDeviceState(updateAddress, SET_ADD_TIMER, od);
					lc.close();
					dc.close();
				}
				break;
			case 9:
				{
					// od[0] is left at zero; the nfc_act flag goes in the second byte.
					byte[] od = new byte[2];
					od[1] = (byte)c.getInt(c.getColumnIndex("nfc_act"));
					setDeviceState(updateAddress, SET_RSSI_ACT, od);
				}
				break;
			default:
				break;
			}
			c.close();
		}
	};

	/**
	 * Tracks adapter and bond changes so svcDevices, the provider rows and the connections follow
	 * the system's paired and powered state.
	 */
	private final BroadcastReceiver systemBTStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			Log.d(TAG, "" + action);
			// ACL-connected events are only logged; connections are started elsewhere.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
				return;

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				int st = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
				BluetoothDevice btd = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// A newly bonded device is taken up only when it is not tracked yet and its name
				// matches one of the three substrings.
				if (st == BluetoothDevice.BOND_BONDED)
				{
					if (!isContains(btd.getAddress()) &&
						(btd.getName().contains("APPSPOWER") ||
						 btd.getName().contains("AppPower_") ||
						 btd.getName().contains("Hype Volt")))
					{
						if (D) Log.d(TAG,"Paired Device : "+btd.getAddress()+
								    " Device Name : "+btd.getName());
						SvcDevice d2 = new SvcDevice();
						d2.btdev = btd;
						synchronized (svcDevices)
						{
							svcDevices.add(d2);
							// A new address gets an inserted row; a known one has device_ready
							// reset to 0 until its handshake completes.
							if (dbisContentDevice(btd) == 0)
							{
								insertNewRecord(btd);
								postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
										btd.getAddress()+"/i_insert"));
							}
							else
							{
								ContentValues cv = new ContentValues();
								cv.put("device_ready", 0);
								updateRecord(btd, cv);
								postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
										btd.getAddress()+"/"+"device_ready"+"/i_update"));
							}
							// connect is called while the lock is held; it only starts a
							// ConnectThread when the device has neither thread.
							connect(d2);
						}
					}
				}
				else if (st == BluetoothDevice.BOND_NONE && isContains(btd.getAddress()) &&
						(btd.getName().contains("APPSPOWER") ||
						 btd.getName().contains("AppPower_") ||
						 btd.getName().contains("Hype Volt")))
				{
					// On unbonding, the connection is torn down before the record is removed and
					// the row deleted, so no thread is left for an untracked device.
					if (D) Log.d(TAG,"Device : "+btd.getAddress()+
							    " Device Name : "+btd.getName()+" no paired!");
					synchronized (svcDevices)
					{
						SvcDevice svcD = findSvcDevice(btd.getAddress());
						disconnect(svcD);
						svcDevices.remove(svcD);
						deleteRecord(btd);
						postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
								btd.getAddress()+"/i_delete"));
					}
				}
			}
			else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
			{
				// Only a transition to disconnected for a tracked device causes a local
				// disconnect; other states are ignored.
				int st = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
				BluetoothDevice btd = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				if (isContains(btd.getAddress()) && st == BluetoothAdapter.STATE_DISCONNECTED)
				{
					synchronized (svcDevices)
					{
						SvcDevice sd = findSvcDevice(btd.getAddress());
						disconnect(sd);
					}
				}
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				int st = extras.getInt(BluetoothAdapter.EXTRA_STATE);
				// On turning off, every connection and the accept task are stopped and the list is
				// emptied; turning on rebuilds both from the bonded set.
				if (st == BluetoothAdapter.STATE_TURNING_OFF)
				{
					synchronized (svcDevices)
					{
						stopAll();
						svcDevices.clear();
					}
				}
				else if (st == BluetoothAdapter.STATE_ON)
				{
					startServeThread();
					enumeratePairedDevice();
				}
			}
		}
	};

	/**
	 * Takes the default adapter at construction, so a device without Bluetooth leaves btAdapter
	 * null.
	 */
	public BluetoothDevicesService() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		svcDevices = new ArrayList<>();
	}
    
    /**
     * Splits packed BCD into tens and units: 0x45 gives 4*10+5 = 45.
     */
    private byte bcd_to_num(byte num)
    {
    	byte i,j,r;
    	i = (byte)((num & 0xF0)>>4);
    	j = (byte)((num & 0x0F));
    	r = (byte)(i*10+j);
    	return r;
    }
    
    /**
     * Packs 0 to 99 as BCD by adding six per ten: 37 gives 3*6+37 = 55 = 0x37.
     */
    private byte num_to_bcd(byte decimal)
    {
    	return (byte) (decimal/10*6+decimal);
    }
	
    /**
     * Returns how many provider rows match the address; callers treat 0 as not stored yet.
     */
    private int dbisContentDevice(BluetoothDevice dev)
	{
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI,dev.getAddress());
		Cursor c = myContent.query(u, null, null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt;
	}
	
	/**
	 * Creates the device row with only MAC_Addr set; the remaining columns are filled by the
	 * handshake.
	 */
	private Uri insertNewRecord(BluetoothDevice dev)
	{
        ContentValues cv = new ContentValues();
        Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI,dev.getAddress());
        cv.put("MAC_Addr", dev.getAddress());
        return myContent.insert(u, cv);     
	}
	
	private int deleteRecord(BluetoothDevice device) {
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI,device.getAddress());
		int res = myContent.delete(u, null, null);
		return res;
	}

	private int updateRecord(BluetoothDevice device,ContentValues values) {
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI,device.getAddress());
		return myContent.update(u, values, null, null);
	}
	
	/**
	 * Posts a "data updated" broadcast that carries the changed i_* Uri as the "Uri" extra.
	 */
	private void postMessage(Uri uri) {

		  Intent i = new Intent();
		  i.setAction("data updated");
		  i.putExtra("Uri", uri);
		  sendBroadcast(i);
	}
	/**
	 * Same as above with a caller-chosen action; the RSSI code uses it to post "SendCommand" back
	 * to this service's own receiver.
	 */
	private void postMessage(String action,Uri uri) {

		  Intent i = new Intent();
		  i.setAction(action);
		  i.putExtra("Uri", uri);
		  sendBroadcast(i);
	}
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Bind be called");
		return mBinder;
	}
	
	/**
	 * Each start rescans bonded devices and starts the accept task if none is running;
	 * START_STICKY asks the system to restart the service after it is killed.
	 */
	@Override
	public int onStartCommand (Intent intent,int flags, int startId) {
			enumeratePairedDevice();
	        startServeThread();
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "Hi !!!! I am stopping!!!!");
		// Receivers are removed first so no broadcast arrives after svcDevices and myContent are
		// cleared below.
		unregisterReceiver(systemBTStatusReceiver);
		unregisterReceiver(myContentChangedReceiver);
			// stopAll already calls stopServeThread, so the second call finds ServerThread null
			// and does nothing.
			stopAll();
			stopServeThread();
			svcDevices = null;
			myContent = null;
			super.onDestroy();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Listens for adapter power, bond and connection changes from the system.
		IntentFilter ift = new IntentFilter();
		ift.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		ift.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		ift.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		ift.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(systemBTStatusReceiver, ift);
		// The resolver must be set before any broadcast can reach the command receiver, which uses
		// it.
		myContent = getContentResolver();
		// The command receiver is kept private to the app: on Android 13 and later with
		// RECEIVER_NOT_EXPORTED, earlier through a package-scoped permission string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(myContentChangedReceiver, new IntentFilter("SendCommand"),
					Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(myContentChangedReceiver, new IntentFilter("SendCommand"),
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		startForeground(0, null);
	}
	/**
	 * Adds matching bonded devices to svcDevices, makes sure each has a row, syncs device_ready
	 * and asks for a connection.
	 */
	private void enumeratePairedDevice() {

		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		for (final BluetoothDevice bd : devices)
		{
			// A device is tracked only when its name contains one of the three substrings.
			if  (bd.getName().contains("APPSPOWER") ||
				 bd.getName().contains("AppPower_")  ||
				 bd.getName().contains("Hype Volt"))				
				synchronized (svcDevices)
				{
					// The address lookup prevents duplicate records when this runs again after
					// start or adapter-on.
					SvcDevice sd = findSvcDevice(bd.getAddress());
					if (sd == null)
					{
						if (D) Log.d(TAG,"Paired Device : "+bd.getAddress()+
								    " Device Name : "+bd.getName());								
						sd = new SvcDevice();
						sd.btdev = bd;
						svcDevices.add(sd);
					}

					if (dbisContentDevice(bd) == 0)
					{
						insertNewRecord(bd);
						postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
								    bd.getAddress()+"/i_insert"));
										
					}
					else
					{
						// device_ready is 1 only when a ConnectedThread already exists, else 0
						// until a new handshake ends.
						ContentValues cv = new ContentValues();
						if (sd.btConnectedThread == null)
							cv.put("device_ready", 0);
						else
							cv.put("device_ready", 1);							
						updateRecord(bd, cv);
						postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
								bd.getAddress()+"/"+"device_ready"+"/i_update"));

					}
					// Tracked devices that already have a connect or connected thread are left as
					// they are.
					connect(sd);
				}
					
		}
	}
	
	/**
	 * Linear search by address under the list lock.
	 */
	private boolean isContains(String Addr)
	{
		synchronized (svcDevices)
		{
			for (SvcDevice d : svcDevices)
			{
				if (d.btdev.getAddress().equals(Addr))
					return true;
			}
			return false;
		}
	}
	/**
	 * Returns the first record whose address equals Addr, or null when none does.
	 */
	private SvcDevice findSvcDevice(String Addr)
	{
		SvcDevice d = null;
		synchronized (svcDevices)
		{
			for (Iterator<SvcDevice> iterator = svcDevices.iterator(); iterator.hasNext();)
			{
				d = iterator.next();
				if (d.btdev.getAddress().equals(Addr))
				{
					return d;
				}
			}
		}
		return null;
	}	

	/**
	 * Starts one accept task for incoming RFCOMM connections; a running one is left alone.
	 */
	public void startServeThread()
	{
		if (ServerThread == null)
		{
			
			ServerThread = new AsyncTask() {
	            
				// Runs stopServeThread on a separate thread once the accept loop ends, which
				// cancels the task, clears ServerThread and closes the socket so a later start can
				// create a new one.
				private Thread cancelThread = new Thread (new Runnable()
	            {
					public void run() {

						stopServeThread();
					}
	            	
	            });
				
				// Accepts connections until the adapter is disabled or accept() throws, the second
				// being what closing mmServerSocket causes.
				@Override
			  		protected Object doInBackground(Object... params)
			  {

		            BluetoothSocket socket = null;

		            if (D) Log.d(TAG, "BEGIN mAcceptThread" + this);
		            // Listen to the server socket while the adapter is enabled
		            while (btAdapter.isEnabled()) {

		                // This is a blocking call and will only return on a
		                // successful connection or an exception
		                try {
		                    socket = mmServerSocket.accept();
		                } catch (IOException e) {
		                    Log.e(TAG, "Socket accept() failed", e);
		                    // connect interrupted!!
		                    break;
		                }
	
		                // A socket from an untracked address is not handed to any device.
		                if (socket != null) {
		                	
			                if (isContains(socket.getRemoteDevice().getAddress()))
			                {
			                	synchronized(svcDevices)
			                	{
			                       	SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());			                	
									// connected ignores the socket when the device already has a
									// ConnectedThread.
									connected (socket, sd);
			                	}
			                }

		                }
		            }
		            if (D) Log.i(TAG, "END mAcceptThread");
		            // Cleanup runs on another thread because stopServeThread cancels this same
		            // task.
		            cancelThread.start();
		            return null;
			  }
	              
			  // Closes the server socket so a blocked accept() returns with an exception.
			  protected void onCancelled() {
		            if (D) Log.d(TAG, "Socket cancel " + this);
		            try {
		                if (mmServerSocket != null)
		                {
		                	mmServerSocket.close();
		                }
		            } catch (IOException e) {
		                Log.e(TAG, "Socket close() of server failed", e);
		            }
			  } 
			  
			  // Runs on the thread that called execute(), so the server socket exists before
			  // doInBackground starts; on failure it stays null.
			  protected void onPreExecute() {
				  
		            BluetoothServerSocket tmp = null;

		            // Create a new listening server socket
		            try {
		                // Insecure listening, so incoming links need no authentication.
		                tmp = btAdapter.listenUsingInsecureRfcommWithServiceRecord(
                                        NAME_INSECURE, SPP_UUID);
		            } catch (IOException e) {
		                Log.e(TAG, "Socket listen() failed", e);
		            }
		            mmServerSocket = tmp;	            
			  }
			};
				
			ServerThread.execute();
		}

	}
	
	public void stopServeThread()
	{
		if (ServerThread != null)
		{
			// cancel(true) interrupts the worker and triggers onCancelled.
			ServerThread.cancel(true);
			ServerThread = null;
			// accept() ignores the interrupt; closing the socket ends it
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Socket close() of server failed", e);
			}
		}
	}
	
    /**
     * Tears down every device connection, marks each row not ready with a notification, then stops
     * the accept task.
     */
    public void stopAll() {
        // Cancel any thread attempting to make a connection
    	synchronized(svcDevices)
    	{
	        for (final SvcDevice sd: svcDevices)
	        {
	        		// cancel() clears the field itself through connectionFailed or connectionLost;
	        		// the null assignment here covers devices no longer found by address.
	        		if (sd.btConnectThread != null) 
	        		{
	        			sd.btConnectThread.cancel();
	        			sd.btConnectThread = null;
	        		}

	        		if (sd.btConnectedThread != null) 
	        		{
	        			sd.btConnectedThread.cancel();
	        			sd.btConnectedThread = null;
	        		}
       		
	        	// Devices with no threads are still reset to STATE_NONE and marked not ready.
	        	sd.setState(STATE_NONE);
	        	Uri u =Uri.withAppendedPath(PTDBConstants.DB_URI,sd.btdev.getAddress());
	        	ContentValues cv = new ContentValues();
	        	cv.put("device_ready", 0);
	        	myContent.update(u, cv, null, null);
				postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
	                                     sd.btdev.getAddress()+"/"+"device_ready"+"/i_update"));
		        
	        }
    	}
        stopServeThread();
    }
    /**
     * Stops a device's connect and connected threads and marks its row not ready; the caller must
     * pass a non-null tracked record.
     */
    public void disconnect (final SvcDevice device)
    {
    	synchronized(svcDevices)
    	{

        	if (D) Log.d(TAG,device.btdev.getAddress()+" Disconnect");
    		
    		if (device.btConnectThread != null) 
    		{
    			device.btConnectThread.cancel();
    			// For a device still in svcDevices, cancel() calls connectionFailed on this same
    			// thread, which nulls the field under the reentrant lock, so this wait ends as
    			// soon as cancel returns.
    			while (device.btConnectThread != null)
    				;
    		}

    		if (device.btConnectedThread != null) 
    		{
    			device.btConnectedThread.cancel();
    			// Same as above through connectionLost.
    			while (device.btConnectedThread != null)
    				;
    		}

	    	device.setState(STATE_NONE);
	    	ContentValues cv = new ContentValues();
	    	cv.put("device_ready", 0);
	    	Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI,device.btdev.getAddress());
	    	myContent.update(u, cv, null, null);
			postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI  ,
	                                 device.btdev.getAddress()+"/"+"device_ready"+"/i_update"));    		
    	}

    }
    
    /**
     * Starts an outgoing connection only when the device has neither a connect nor a connected
     * thread, so repeated calls are harmless.
     */
    public void connect(final SvcDevice device) {
      synchronized (svcDevices)
      {
    	
        if ((device.btConnectThread == null) 
        &&  (device.btConnectedThread == null) 
        ){
                if (D) Log.d(TAG, "connect to: " + device.btdev);
                // Start the thread to connect with the given device
                device.btConnectThread = new ConnectThread(device.btdev);
                device.btConnectThread.start();
                device.setState(STATE_CONNECTING);
        }
      }
    }
    
    /**
     * Starts the ConnectedThread for a socket that came from either ConnectThread or the accept
     * task; a second socket for the same device is not used.
     */
    public void connected(BluetoothSocket socket, SvcDevice device) {

    	synchronized (svcDevices)
    	{
            if (device.btConnectedThread == null ) {
                if (D) Log.d(TAG,device.btdev.getAddress()+" connected....");
                // Start the thread to manage the connection and perform transmissions
                device.btConnectedThread = new ConnectedThread(socket);
                device.btConnectedThread.start();
                device.setState(STATE_CONNECTED);
    		}
        }
        
    }

    /**
     * Sends raw bytes when the device is connected; it locks the service object, not svcDevices,
     * and returns quietly in any other state.
     */
    public void write(SvcDevice device, byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (device.mState != STATE_CONNECTED) return;
            r = device.btConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Called from ConnectThread.cancel to drop the connect attempt and tell listeners the device
     * is not ready.
     */
    private void connectionFailed(BluetoothSocket socket) {
    	synchronized(svcDevices)
    	{
    		SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
	    	if (sd != null)
	    	{
		    	// Only acts while a connect thread is recorded, so a second cancel does not notify
		    	// again.
		    	if (sd.btConnectThread != null)
		    	{
		    		sd.btConnectThread = null;
		    		sd.setState(STATE_NONE);
		    		ContentValues cv = new ContentValues();
		    		cv.put("device_ready", 0);
		    		
		    		Uri u =Uri.withAppendedPath(PTDBConstants.DB_URI,
		    				                    socket.getRemoteDevice().getAddress());
		    		myContent.update(u, cv, null, null);
		    		postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
		    				      socket.getRemoteDevice().getAddress()+"/"+"device_ready"
		    						+"/i_update"));
		    	}
	    	}
    	}

    }

    /**
     * Called from ConnectedThread.cancel; unlike connectionFailed, the row is marked not ready
     * even when no connected thread is recorded.
     */
    private void connectionLost(BluetoothSocket socket) {

    	synchronized(svcDevices)
    	{
			SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
			if (sd != null)
			{
		    	if (sd.btConnectedThread != null)
		    	{
		    		sd.btConnectedThread = null;
			    	sd.setState(STATE_NONE);
		    	}
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				updateRecord (socket.getRemoteDevice(),cv);
				postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
                          socket.getRemoteDevice().getAddress()+"/"+"device_ready"
                          +"/i_update"));
			}
    	}   
    }

	// Frames a command as 0xCC 0xAA <len> <cmd> 0x01 <data...> and sends it
	private void setDeviceState(String addr, int cmd, byte[] data)
	{
		// Commands for an address that is not tracked are dropped; a tracked device must already
		// have a ConnectedThread.
		SvcDevice sd = findSvcDevice(addr);
		if (sd != null)
		{
			byte[] od;
			// With no data the frame is six bytes and its length byte holds the full frame length,
			// 6.
			if (data == null)
			{
				od = new byte[6];
				od[0] = (byte)0xCC;
				od[1] = (byte)0xAA;
				od[3] = (byte)(cmd & 0xFF);
				od[4] = (byte)0x01;
				od[2] = (byte)(od.length & 0xFF);
				sd.btConnectedThread.write(od);
			}
			else
			{
				// With data the length byte counts command, 0x01 and data: one data byte gives
				// 0xCC 0xAA 0x03 cmd 0x01 value.
				od = new byte[data.length + 5];
				od[0] = (byte)0xCC;
				od[1] = (byte)0xAA;
				od[2] = (byte)((od.length - 3) & 0xFF);
				od[3] = (byte)(cmd & 0xFF);
				od[4] = (byte)0x01;
				System.arraycopy(data, 0, od, 5, data.length);
				sd.btConnectedThread.write(od);
			}
		}
	}

	/**
	 * Per-device connection record: the device, at most one connect thread and one connected
	 * thread, and its STATE_* value.
	 */
	private class SvcDevice {
		BluetoothDevice btdev;
		ConnectThread btConnectThread;
		ConnectedThread btConnectedThread;
		protected int mState;
		public void setState(int state) {
			Log.d(TAG,btdev.getAddress() +" setState() " + mState + " -> " + state);
			mState = state;
		}
	}
    
  /**
   * Makes one outgoing insecure RFCOMM connection to a device and hands the socket to connected on
   * success.
   */
  private class ConnectThread extends Thread {
      private final BluetoothSocket mmSocket;
      private final BluetoothDevice mmDevice;

	  public ConnectThread(BluetoothDevice device) {
          BluetoothSocket tmp = null;
          
          String address = device.getAddress();
          // Gets a fresh BluetoothDevice from the default adapter for the address and starts an
          // SDP UUID fetch on it.
          mmDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
          mmDevice.fetchUuidsWithSdp();
          // Get a BluetoothSocket for a connection with the
          // given BluetoothDevice
          Method m = null;
          try {
			// The socket is made through reflection by calling createInsecureRfcommSocket with
			// RFCOMM channel 6 instead of by UUID lookup.
			m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
          } catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.e(TAG, "Socket create() failed", e);
          }
          try 
          {
			tmp = (BluetoothSocket) m.invoke(device,6);
          } catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.e(TAG, "Socket create() failed", e);
          } catch (InvocationTargetException e) {
			e.printStackTrace();
			Log.e(TAG, "Socket create() failed", e);
          }    
    	  

          // mmSocket is null when either reflection step failed.
          mmSocket = tmp;
      }

      public void run() {
          if (D) Log.i(TAG, "BEGIN mConnectThread");
          setName("ConnectThread" + mmDevice.getAddress()  );

          // Always cancel discovery because it will slow down a connection
          btAdapter.cancelDiscovery();

          // Make a connection to the BluetoothSocket
          synchronized (syncToken)
          {
	          // connect() runs under syncToken, so connection attempts to several devices follow
	          // one another.
	          try {
	              // This is a blocking call and will only return on a
	              // successful connection or an exception
	              mmSocket.connect();
	          } catch (IOException e) {
	            // Close the socket
	        	  Log.e(TAG, "connect thread "+mmDevice.getAddress() + " connection failure", e);
		              try {
		                  mmSocket.close();
		              } catch (IOException e2) {
		                  Log.e(TAG, "unable to close() "+mmDevice.getAddress() +" socket during connection failure", e2);
		            }
		            // Failure handling runs on a new thread that calls cancel(), which reaches
		            // connectionFailed, clears btConnectThread and marks the row not ready.
		            new stopThread(this).start() ; 
	                return;
	          }
          }
          
          // The record is looked up again because the device may have been removed while
          // connecting.
          synchronized (svcDevices)
          {
              	SvcDevice sd = findSvcDevice(mmDevice.getAddress());
	        	if (sd != null)
	        	{
		            // Reset the ConnectThread because we're done
		            sd.btConnectThread = null;
		            // Start the connected thread
		            connected(mmSocket, sd);        		
	        	}
          }
      }

      /**
       * Closes the socket, which also ends a blocking connect(), then clears the device's connect
       * bookkeeping.
       */
      public void cancel() {
          try {
              mmSocket.close();
          } catch (IOException e) {
              Log.e(TAG, "close() of connect "+mmDevice.getAddress()+" socket failed", e);
          }
          connectionFailed(mmSocket);
      }
      
      /**
       * Runs cancel() for a ConnectThread on its own thread.
       */
      private class stopThread extends Thread {
    	  
    	  ConnectThread thread;
    	  
    	  
    	  public stopThread (ConnectThread t) {
    		  thread = t;
    	  }
          public void run() {
        	  thread.cancel();
          }
      }
  }    

  /**
   * Owns an open socket: runs the handshake that fills the device row, then reads status frames
   * until the stream fails.
   */
  private class ConnectedThread extends Thread {
      private final BluetoothSocket mmSocket;
      private final InputStream mmInStream;
      private final OutputStream mmOutStream;
      /**
       * RSSI hysteresis counters, also reset from the command receiver's near-field case on
       * another thread.
       */
      public int inRangeCnt;
      public int outRangeCnt;
      /**
       * Stream errors are only logged, leaving the stream fields null.
       */
      public ConnectedThread(BluetoothSocket socket) {
          Log.d(TAG, "create ConnectedThread: "+socket.getRemoteDevice().getAddress());
          mmSocket = socket;
          InputStream tmpIn = null;
          OutputStream tmpOut = null;

          // Get the BluetoothSocket input and output streams
          try {
              tmpIn = socket.getInputStream();
              tmpOut = socket.getOutputStream();
          } catch (IOException e) {
              Log.e(TAG, "temp sockets not created", e);
          }

          mmInStream = tmpIn;
          mmOutStream = tmpOut;
          inRangeCnt = 0;
          outRangeCnt = 0;
      }

      /**
       * Handshake order is clock set, name, PIN code, PIN enable, then full status, and only the
       * last sets device_ready to 1; any failure ends the thread through killSelf, which marks the
       * row not ready.
       */
      public void run() {
          Log.i(TAG, "BEGIN mConnectedThread");

          /*Set remote device RTC from phone time*/
          try {
                 InitRemoteRTC();
          } catch (IOException e) {
        	  e.printStackTrace();
        	  Log.e(TAG, mmSocket.getRemoteDevice().getAddress() +" set RTC fail!!", e);
        	  new killSelf (this).start();
        	  return;
          }

          try {
                 getDeviceName();
          } catch (IOException e) {
        	  e.printStackTrace();
        	  Log.e(TAG, mmSocket.getRemoteDevice().getAddress() +" get device name fail!!", e);        	  
        	  new killSelf (this).start();
          	  return; 
          }

          try {
              getPinCode();
            } catch (IOException e) {
        	  e.printStackTrace();
        	  new killSelf(this).start();
          	  return; 
            }

          try {
              getPinStatus();
            } catch (IOException e) {
        	  e.printStackTrace();
        	  new killSelf(this).start();
          	  return; 
            }
          try {
        	  getAllStatus();
          } catch (IOException e) {
    	  e.printStackTrace();
    	  Log.e(TAG, mmSocket.getRemoteDevice().getAddress() +" get all status fail!!",e);        	  
    	  new killSelf(this).start();
      	  return; 
          }         
          
          // Announces readiness only after getAllStatus has written device_ready 1.
          postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
                  mmSocket.getRemoteDevice().getAddress()+"/"+"device_ready"
                  +"/i_update"));    
          
          // Each inbound frame starts with a 4-byte header: 0xCC, 0x55, length, command.
          byte[] head = new byte[4];          
          // Keep listening to the InputStream while connected
          try
          {
          while (true) 
          {
        	  try {
        		  // Repeats the read until it returns at least one byte.
        		  while (mmInStream.read(head, 0, head.length) <=0) {}
        	  } catch (IOException e) {
        		  Log.e(TAG, " Connected thread stop!!", e);
        		  e.printStackTrace();
        		  new killSelf (this).start();
        		  return;
        	  }
        	  // Headers without the 0xCC 0x55 marker are skipped and the next four bytes are read
        	  // as a new header.
        	  if ( (head[0] == (byte)0xCC) && (head[1] == (byte)0x55))
        	  {
            	  // The length byte counts the command plus payload; realdatalen is length minus
            	  // one bytes, read next, after which slot 0 is set to the command from the
            	  // header.
            	  int realdatalen = (head[2] & 0xFF)-1;
            	  byte[] realdata ;
            	  if (realdatalen > 0)
            		  realdata = new byte[realdatalen];
            	  else
            		  realdata = new byte[1];
            	  for (int i1 = 0; i1 < realdatalen; i1++)
            		  realdata[i1] = (byte)mmInStream.read();
            	  realdata[0] = head[3];
            	  Uri u;
            	  ContentValues cv ;
            	  switch (realdata[0])
            	  {
            	  // nf_outletStatus becomes 1 only when the first payload byte is 1.
            	  case GET_REMOTE_POWER:
            		  u = Uri.withAppendedPath(PTDBConstants.DB_URI,
            				  mmSocket.getRemoteDevice().getAddress());
            		  cv = new ContentValues();
            		  cv.put("nf_outletStatus",  realdata[1] == 1?1:0);
            		  myContent.update(u, cv, null, null);
            		  
          			postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
								mmSocket.getRemoteDevice().getAddress()+"/"+"nf_outletStatus"
								+"/i_update"));		

            		  break;
            	  case GET_NEAR_FIELD:
					  cv = new ContentValues();
					  cv.put("nfc_enable",realdata[1]);
					  myContent.update(Uri.withAppendedPath(PTDBConstants.DB_URI,
							                                mmSocket.getRemoteDevice().getAddress()),
							                                cv, null, null);	            	
    				  postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
    						  mmSocket.getRemoteDevice().getAddress()+"/"+"nfc_enable"
    								  +"/i_update"));	            		  	    				  
            		  break;
            	  case GET_PROTECTION_STATUS:
        			u = Uri.withAppendedPath(PTDBConstants.DB_URI,
        					                 mmSocket.getRemoteDevice().getAddress());
        			cv = new ContentValues();
        			// Bit 1 of the status byte is ground, bit 0 protection: 0x03 sets both to 1,
        			// 0x02 only ground_status.
        			cv.put("ground_status",  (realdata[1] & 2) != 0 ?1:0);
        			cv.put("protect_status", (realdata[1] & 1) != 0 ?1:0);
        			myContent.update(u, cv, null, null);
        			
    				postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
    						mmSocket.getRemoteDevice().getAddress()+"/"+"ground_status"
								+"/i_update"));		    				
	    				
    				  postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
    						  mmSocket.getRemoteDevice().getAddress()+"/"+"protect_status"
								+"/i_update"));		    				  
            		  break;
            	  case GET_TIMER_OUTLET_ST:
    				  u = Uri.withAppendedPath(PTDBConstants.DB_URI,
    						  mmSocket.getRemoteDevice().getAddress());
    				  cv = new ContentValues();
    				  cv.put("timer_outletStatus", realdata[1] == 1?1:0);
    				  myContent.update(u, cv, null, null);
    				  
    				postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,
						  mmSocket.getRemoteDevice().getAddress()+"/"+"timer_outletStatus"
								  +"/i_update"));		    				  
    				  
            		  break;
            	  case GET_DISABLE_TIMERS:
    				  u = Uri.withAppendedPath(PTDBConstants.DB_URI,
    						  mmSocket.getRemoteDevice().getAddress());
    				  u = Uri.withAppendedPath(u,"timers/*");
    				  cv = new ContentValues();
    				  cv.put("enable", 0);
    				  myContent.update(u, cv, null, null);
    				  
    				  postMessage(Uri.withAppendedPath(u,
					  "i_update"));		    				  

    				  break;
            	  case GET_ENABLE_TIMERS:
    				  u = Uri.withAppendedPath(PTDBConstants.DB_URI,
    						  mmSocket.getRemoteDevice().getAddress());
    				  // The first payload byte chooses the timer and the second byte becomes its
    				  // enable value.
    				  u = Uri.withAppendedPath(u,"timers/"+ realdata[1]);
    				  cv = new ContentValues();
    				  cv.put("enable", realdata[2]);
    				  myContent.update(u, cv, null, null);
    				  
    				  postMessage(Uri.withAppendedPath(u,
						  "i_update"));		    				  	    				  

            		  break;
            	  case GET_RSSI_DATA:
    				  {
	    				  // RSSI samples are used only once the row shows device_ready 1.
	    				  Cursor c = myContent.query(Uri.withAppendedPath(PTDBConstants.DB_URI,
	    						  mmSocket.getRemoteDevice().getAddress()),null,null,null,null);		    				  
	    				  c.moveToNext();
	    				  if (c.getInt(c.getColumnIndex("device_ready")) == 1)
	    				  {
		    				  int temp = realdata[1];
		    				  int lvalue = c.getInt(c.getColumnIndex("RSSI_value"));
	    					  // Averages the new sample with the stored value: a sample of -80
	    					  // with a stored -60 gives -40 + -30 = -70.
	    					  lvalue = (int)((int)(temp * 0.5) + lvalue * 0.5);
		    				  if (D) Log.d(TAG,"Get RSSI ==> "+lvalue);
			    				  

		    					cv = new ContentValues();
		    					cv.put("RSSI_value", lvalue);
			    				myContent.update(Uri.withAppendedPath(PTDBConstants.DB_URI,
						    		        	mmSocket.getRemoteDevice().getAddress()),
			    				        	cv, null, null);  
			    				  // Above -70 counts as in range and below -75 as out of range;
			    				  // values from -75 to -70 change neither counter.
			    				  if (lvalue > -70)
			    				  {
			    					  outRangeCnt =0;
			    					  if (inRangeCnt >= 0)
			    					  {
				    					cv.clear();
				    					cv.put("nfc_act", 1);
				    					myContent.update(Uri.withAppendedPath(PTDBConstants.DB_URI,
				    						mmSocket.getRemoteDevice().getAddress()),
				    						cv, null, null);
			    						   					  
				    					// Setting nfc_act and sending it as a SendCommand o_update
				    					// makes the command receiver frame SET_RSSI_ACT with the
				    					// flag in byte 1.
				    					postMessage("SendCommand",
				      							Uri.withAppendedPath(PTDBConstants.DB_URI,
				      						mmSocket.getRemoteDevice().getAddress()+"/"+"nfc_act"
											+"/o_update"));
			    					  }
			    					  else
			    						  inRangeCnt ++;
			    				  }
			    				  if (lvalue < -75)
			    				  {
			    					  inRangeCnt = 0;
			    					  // outRangeCnt rises by one per out-of-range sample, so with
			    					  // the counter starting at 0 the ninth sample in a row below
			    					  // -75 clears nfc_act; any in-range sample resets it to 0.
			    					  if (outRangeCnt >= 8)
			    					  {
				    					cv.clear();
				    					cv.put("nfc_act", 0);
				    					myContent.update(Uri.withAppendedPath(PTDBConstants.DB_URI,
						    						mmSocket.getRemoteDevice().getAddress()),
				    					cv, null, null);	    					
				      				  
				    					postMessage("SendCommand",
				      							Uri.withAppendedPath(PTDBConstants.DB_URI,
				      						mmSocket.getRemoteDevice().getAddress()+"/"+"nfc_act"
											+"/o_update"));
			    					  }
			    					  else
			    						  outRangeCnt ++;
			    				  }
	    				  }
	    				  c.close();
    				  }
            		break;
            	  default:
            		  break;
            	  }
        	  }
          }
          } catch (IOException e) {
              // Thrown reads from the payload loop end the thread here through killSelf.
              Log.e(TAG, "disconnected", e);
        	  new killSelf (this).start();
          }
      }

      /**
       * Write to the connected OutStream.
       *
       * @param buffer The bytes to write
       */
      public void write(byte[] buffer) {
          // Write errors are only logged; a lost link is found by the reader loop.
          try {
              mmOutStream.write(buffer);
          } catch (IOException e) {
              Log.e(TAG, "Exception during write", e);
          }
      }

      /**
       * Closing the socket ends a blocking read in run, then connectionLost clears the record and
       * marks the row not ready.
       */
      public void cancel() {
          try {
              mmSocket.close();
          } catch (IOException e) {
              Log.e(TAG, "close() of connect socket failed", e);
              
          }
          connectionLost(mmSocket);
      }
      /**
       * Calls cancel() for the ConnectedThread from a separate thread.
       */
      private class killSelf extends Thread {
    	  
    	  ConnectedThread thread;
    	  
    	  
    	  public killSelf (ConnectedThread t) {
    		  thread = t;
    	  }
          public void run() {
        	  thread.cancel();
          }
      }
      
      /**
       * Sends the phone's current time as BCD and waits for the matching acknowledgement before
       * the handshake continues.
       */
      private void InitRemoteRTC() throws IOException
      {
	        Time t = new Time();
	        t.setToNow();

	        byte[] cmd = new byte[12];
	        cmd[0] = (byte)0xCC;
			cmd[1] = (byte)0xAA;
			cmd[3] = SET_REMOTE_RTC; // Init device clock
			cmd[4] = (byte)0x01;
			// The year is sent as an offset from 2000 and the month is made 1-based; 59 seconds
			// are sent as 0x59.
			cmd[5] = num_to_bcd((byte)(t.year - 2000));
			cmd[6] = num_to_bcd((byte) (t.month+1) );
			cmd[7] = num_to_bcd((byte)t.monthDay);		
			cmd[8] = num_to_bcd((byte)t.hour);
			cmd[9] = num_to_bcd((byte)t.minute);
			cmd[10] = num_to_bcd((byte)t.second);
			cmd[11] = num_to_bcd((byte)t.weekDay);
	        // Length byte 9 counts command, 0x01 and the seven clock bytes.
	        cmd[2] = (byte)(cmd.length - 3);
	        write(cmd);
	        byte[] buf = new byte[4];
	        try {
		        // Headers for GET_RSSI_DATA are passed over while waiting; any other command
		        // header makes the handshake fail.
		        while (true)
		        {
			        if (mmInStream.read(buf, 0, buf.length) > 0)
			        {
				           	if ( (buf[0] == (byte)0xCC) && (buf[1] == (byte)0x55))
				           	{
					           	if (buf[3] == SET_REMOTE_RTC)
					           	{
					           		if (D) Log.d(TAG, mmSocket.getRemoteDevice().getAddress()+" Set Remote RTC finish");
					           		break;
					           	}
					           	else if (buf[3] != GET_RSSI_DATA)
						        {
					           		throw new IOException("RTC Initial fail");
						        }
				           	}
			        }
		        }
	        } catch (IOException e) {
	        	Log.e(TAG, "read data error", e);
	        	throw e;
	        }

      }
      /**
       * Asks for the device name and stores it in the row before the next handshake step.
       */
      private void getDeviceName() throws IOException
      {
	        // Three-byte body of command, 0x01 and a checksum; the sum includes the still-zero
	        // last byte, so the checksum is the command plus one.
	        byte[] cmd = new byte[3];
	        cmd[0] = GET_DEVICE_NAME;
	        cmd[1] = (byte)0x01;
	        int sum = 0;
	        for (final byte d : cmd)
	        {
	        		sum+=d;
	        }
	        cmd[cmd.length-1] = (byte)(sum & 0xFF);
	        // Frame is 0xCC 0xAA 0x03 then the body, six bytes in all.
	        byte[] od = new byte[cmd.length+2+1];

	        od[0] = (byte)0xCC;
			od[1] = (byte)0xAA;
	        od[2] = (byte)cmd.length;
	        int j = 3;
	        for (final byte d : cmd)
	        {
	        		od[j++] = (d);        			
	        }
	        write(od);
	        byte[] buf = new byte[4];
	        while (true)
	        {
		        if (mmInStream.read(buf, 0, buf.length) > 0)
		        {
			           	if ( (buf[0] == (byte)0xCC) && (buf[1] == (byte)0x55))
			           	{
				           	if (buf[3] == GET_DEVICE_NAME)
				           	{
				           		// The reply's name field is read as exactly 16 bytes after the
				           		// header.
				           		byte[] indata = new byte[16];
				           		for (int i1 = 0; i1 < indata.length; i1++)
				           		{
				           			byte v = (byte)mmInStream.read();
				           			// Bytes whose signed value is negative leave that slot at
				           			// zero.
				           			if (v >= 0x0000)
				           				indata[i1] = v;
				           		}
				           		// Slot 0 is cleared and trim removes leading and trailing bytes at
				           		// or below space, so the stored name comes from bytes 1 to 15.
				           		indata[0] = 0x00;
				           		String namedata = new String(indata).trim(); 
				           		ContentValues cv = new ContentValues();
				           		cv.put("device_name", (namedata));
				           		updateRecord(mmSocket.getRemoteDevice(),cv);
				           		if (D) Log.d(TAG, mmSocket.getRemoteDevice().getAddress()+" get device name finish");
				           		break;
				           	}
				           	else if (buf[3] != GET_RSSI_DATA)
					        {
				           		throw new IOException("get device name fail");
					        }
			           	}
		        }
	        }	        	        
	        return;
      }
      /**
       * Asks for the PIN code with the same request framing as getDeviceName and stores four bytes
       * as a blob.
       */
      private void getPinCode() throws IOException
      {
	        byte[] cmd = new byte[3];
	        cmd[0] = GET_PIN;
	        cmd[1] = (byte)0x01;
	        int sum = 0;
	        for (final byte d : cmd)
	        {
	        		sum+=d;
	        }
	        cmd[cmd.length-1] = (byte)(sum & 0xFF);
	        byte[] od = new byte[cmd.length+2+1];

	        od[0] = (byte)0xCC;
			od[1] = (byte)0xAA;
	        od[2] = (byte)cmd.length;
	        int j = 3;
	        for (final byte d : cmd)
	        {
	        		od[j++] = (d);        			
	        }
	        write(od);
	        byte[] buf = new byte[4];
	        while (true)
	        {
		        if (mmInStream.read(buf, 0, buf.length) > 0)
		        {
			           	if ( (buf[0] == (byte)0xCC) && (buf[1] == (byte)0x55))
			           	{
				           	if (buf[3] == GET_PIN)
				           	{
				           		// The payload length is the header length minus one, masked to 0
				           		// to 255.
				           		int len = (buf[2] - 1) & 0xFF;
				           		byte[] indata = new byte[len];			           		
				           		for (int i = 0; i < indata.length; i++)
				           		{	           		
				           				indata[i] = (byte)mmInStream.read();
				           		}
				           		byte[] pin = new byte[4];
				           		// The PIN is payload bytes 1 to 4, so the payload must hold at
				           		// least five bytes.
				           		System.arraycopy(indata,1,pin,0,pin.length);
				           		ContentValues cv = new ContentValues();
				           		cv.put("PIN_code", pin);
				           		updateRecord(mmSocket.getRemoteDevice(),cv);
				           		if (D) Log.d(TAG, mmSocket.getRemoteDevice().getAddress()+" get PIN Code finish");
					           	break;
				           	}
				           	else if (buf[3] != GET_RSSI_DATA)
					        {
				           		throw new IOException("get device name fail");
					        }
			           	}
		        }
	        }	        
	        return;
      }
 
      /**
       * Asks for the PIN enable flag and stores payload byte 1 as PIN_enable.
       */
      private void getPinStatus() throws IOException
      {
	        byte[] cmd = new byte[3];
	        cmd[0] = GET_PIN_ENABLE;
	        cmd[1] = (byte)0x01;
	        int sum = 0;
	        for (final byte d : cmd)
	        {
	        		sum+=d;
	        }
	        cmd[cmd.length-1] = (byte)(sum & 0xFF);
	        byte[] od = new byte[cmd.length+2+1];

	        od[0] = (byte)0xCC;
			od[1] = (byte)0xAA;
	        od[2] = (byte)cmd.length;
	        int j = 3;
	        for (final byte d : cmd)
	        {
	        		od[j++] = (d);        			
	        }
	        write(od);
	        byte[] buf = new byte[4];
	        while (true)
	        {
		        if (mmInStream.read(buf, 0, buf.length) > 0)
		        {
			           	if ( (buf[0] == (byte)0xCC) && (buf[1] == (byte)0x55))
			           	{
				           	if (buf[3] == GET_PIN_ENABLE)
				           	{
				           		int len = (buf[2] - 1) & 0xFF;
				           		byte[] indata = new byte[len];			           		
				           		for (int i = 0; i < indata.length; i++)
				           		{	           		
				           			indata[i] = (byte)mmInStream.read();
				           		}
				           		ContentValues cv = new ContentValues();
				           		cv.put("PIN_enable", indata[1]);
				           		updateRecord(mmSocket.getRemoteDevice(),cv);
				           		if (D) Log.d(TAG, mmSocket.getRemoteDevice().getAddress()+" get PIN Code finish");
				           		  break;
				           	}
				           	else if (buf[3] != GET_RSSI_DATA)
					        {
				           		throw new IOException("get device name fail");
					        }
			           	}
		        }
	        }	        
	        return;
      }
 /**
  * Asks for the full status, writes the status columns, rebuilds the device's timer rows and then
  * marks the device ready.
  */
 private void getAllStatus() throws IOException
      {

	        byte[] cmd = new byte[3];
	        cmd[0] = GET_ALL_STATUS;
	        cmd[1] = (byte)0x01;
	        int sum = 0;
	        for (final byte d : cmd)
	        {
	        		sum+=d;
	        }
	        cmd[cmd.length-1] = (byte)(sum & 0xFF);
	        byte[] od = new byte[cmd.length+2+1];

	        od[0] = (byte)0xCC;
			od[1] = (byte)0xAA;
	        od[2] = (byte)cmd.length;
	        int j = 3;
	        for (final byte d : cmd)
	        {
	        		od[j++] = (d);        			
	        }
	        write(od);
	        byte[] buf = new byte[4];
	        while (true)
	        {
		        if (mmInStream.read(buf, 0, buf.length) > 0)
		        {
			           	if ( (buf[0] == (byte)0xCC) && (buf[1] == (byte)0x55))
			           	{
				           	// Unlike the other handshake steps, the payload is read before the
				           	// command is checked, so payloads of skipped RSSI frames are consumed
				           	// too.
				           	int len = (buf[2] - 1) & 0xFF;
				           	byte [] indata = new byte[len];
				           	for (int i = 0; i < len; i++)
				           	{
				           		indata[i] = (byte)mmInStream.read();
				           	}

				           	if (buf[3] == GET_ALL_STATUS)
				           	{      	
		    					ContentValues cv = new ContentValues();
		    					// Payload bytes 1 to 5 are product id, near-field enable, both
		    					// outlet states and the protection bits.
		    					cv.put("product_id",indata[1]);
		    					cv.put("nfc_enable",indata[2]);
		    					cv.put("nf_outletStatus",indata[3]);
		    					cv.put("timer_outletStatus",indata[4]);
		    					cv.put("ground_status",(indata[5] & 2) != 0 ?1:0);
		    					cv.put("protect_status",(indata[5] & 1) != 0 ?1:0);
		    					int timerlen;
		    				
		    					// Existing timer rows are deleted first so the device's list
		    					// replaces them.
		    					myContent.delete(Uri.withAppendedPath(PTDBConstants.DB_URI,mmSocket.getRemoteDevice().getAddress()+"/timers/*"),
		    							null,null);
		    					// Timer records are 23 bytes each, after 6 status bytes
		    					if ((indata.length-6) %23 != 0)
		    						timerlen = (indata.length-7);
		    					else
		    						timerlen = (indata.length-6);
		    					// A payload length of 53 leaves 47 after the six status bytes; 47
		    					// mod 23 is 1, so timerlen is 46 and two timers are read.
		    					if (timerlen != 0)
		    					{		    		            		
		    		            	int timerset = timerlen/23;
		    		            	byte[] timerdata = new byte[timerlen];
		    		            	System.arraycopy(indata,6,timerdata,0,timerlen);							            	
		    		            	Time t = new Time();
		    		            	byte [] namebuf = new byte[16];					
		    		            	for (int i = 0; i < timerset; i++)
		    		            	{
		    		            		ContentValues tcv = new ContentValues();					            		
		    		            		// Each 23-byte record is index, repeat mask, BCD start
		    		            		// hour and minute, BCD stop hour and minute, enable, then
		    		            		// a 16-byte name.
		    		            		int tag = timerdata[i*23];
		    		            		tcv.put("dev_Addr",mmSocket.getRemoteDevice().getAddress());
		    		            		tcv.put("timer_index",tag);				            		
		    		            		tcv.put("repeat",timerdata[i*23+1]);
		    		            		// The same Time object is reused, with only hour and
		    		            		// minute set before each toMillis, so start and stop
		    		            		// differ only by time of day.
		    		            		t.hour = bcd_to_num(timerdata[i*23+2]);
		    		            		t.minute= bcd_to_num(timerdata[i*23+3]);
		    		            		tcv.put("start", t.toMillis(false));						            		
		    		            		t.hour = bcd_to_num(timerdata[i*23+4]);
		    		            		t.minute = bcd_to_num(timerdata[i*23+5]);						            		
		    		            		tcv.put("stop", t.toMillis(false));					            		
		    		            		tcv.put("enable", timerdata[i*23+6] == 1 ? 1:0);						            		
		    		            		for (int j1 = 0; j1 < 16 ; j1++)
		    		            			namebuf[j1] = timerdata[j1+7+i*23];
		    		            		tcv.put("timer_name", new String(namebuf).trim());			    		            		
		    		    				Uri u;
		    		    				
		    		    				u = Uri.withAppendedPath(PTDBConstants.DB_URI, mmSocket.getRemoteDevice().getAddress());
		    		    				u = Uri.withAppendedPath(u,"timers/"+Integer.toString(tag));
		    	    					// Inserts or updates by timer index, so a repeated index
		    	    					// in one reply ends as a single row holding the last
		    	    					// record.
		    	    					Cursor c0 = myContent.query(u, null, null, null, null);
		    	    					if (c0.getCount() > 0)
		    	    					{
		    	    						myContent.update(u, tcv, null, null);
		    	    					}
		    	    					else
		    	    					{
		    	    						myContent.insert(u, tcv);
		    	    					}
		    	    					c0.close();
		    						}
		    					}

		    					// device_ready is written in the same update as the status
		    					// columns, once the timers are in place.
		    					cv.put("device_ready", 1);
		    					updateRecord(mmSocket.getRemoteDevice(),cv);   			
		    	    			if (D) Log.d(TAG, mmSocket.getRemoteDevice().getAddress()+" get all status finish");
				           		break;
				           	}
				           	else if (buf[3] != GET_RSSI_DATA)
					        {
				           		throw new IOException("get all status fail");
					        }
			           	}
		        }
	        }	        
	        return;
      }     
      
  }
}
