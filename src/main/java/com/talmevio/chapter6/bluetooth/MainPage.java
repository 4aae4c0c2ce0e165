/*
 * Shows and controls one device's outlets, chosen by the MAC address passed in the launching
 * intent, using the device row and its timer rows from a content provider. onCreate reads
 * product_id to pick a layout (1 has a single NF outlet, 2 adds a timer outlet and ground and
 * surge indicators) and binds the views, onStart attaches click handlers, and onResume fills the
 * views from the stored row. Button handlers write new values through the ContentResolver, then
 * broadcast a "SendCommand" intent carrying an o_update Uri. A receiver for "data updated"
 * broadcasts matches the changed Uri and refreshes the affected views, or leaves the page when the
 * device is deleted or no longer ready.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;
import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDevicesConstants;

public class MainPage extends Activity implements PTDBConstants, PTDevicesConstants {
	/**
	 * Toggle buttons bound in onCreate; btn_TimerInstant and tv_timer_status stay null for product
	 * 1, so code that touches them checks for null.
	 */
	ToggleButton btn_NFInstant;
	ToggleButton btn_TimerInstant;
	ToggleButton btn_nfc_Enter;
	ToggleButton btn_timer_Enter;
	ToggleButton btn_setting;
	/**
	 * Indicator images that exist only in the product 2 layout; they are null for product 1, and
	 * updateSurge and updateGround then do nothing.
	 */
	ImageView iv_protect;
	ImageView iv_ground;
	ToggleButton tv_power_status;
	ToggleButton tv_timer_status;
	LinearLayout layout;
	/**
	 * Turns on the debug logging in the receiver.
	 */
	private static final boolean D = true;
	/**
	 * Set in onCreate and cleared in onDestroy; every query and update below depends on it.
	 */
	private ContentResolver myContent = null;
	/**
	 * MAC address of the device shown here; it becomes path segment 1 of every device Uri built in
	 * this class.
	 */
	private String currentAddr = null;

	private static final String TAG = "DetailView";
	/**
	 * Maps the provider's change-notification Uris to the codes below; the "*" in segment 1 is the
	 * device address that the receiver compares with currentAddr.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int NFON = 0; 									// nfc_enable updated
	private static final int TIMERON = 1;								// any timer updated
	private static final int TIMERSTATUSON = 2;							// timer outlet status update request
	private static final int DEVICEREADY = 3;							// device_ready updated
	private static final int DEVICEPROTECT = 4;							// protect_status updated
	private static final int DEVICEGROUND = 5;							// ground_status updated
	private static final int DEVICESELF = 6;							// device deleted
	private static final int TIMERITEM = 7;								// single timer updated
	private static final int TIMEROUTLETSTATUS = 8;						// timer_outletStatus updated
	private static final int NFOUTLETSTATUS = 9;						// nf_outletStatus updated

	static {
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/nfc_enable/i_update", NFON);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/timers/*/i_update", TIMERON);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/devices/update/*/timer_outletStatus", TIMERSTATUSON);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", DEVICEREADY);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/protect_status/i_update", DEVICEPROTECT);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/ground_status/i_update", DEVICEGROUND);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/i_delete", DEVICESELF);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/timers/#/i_update", TIMERITEM);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/timer_outletStatus/i_update", TIMEROUTLETSTATUS);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/nf_outletStatus/i_update", NFOUTLETSTATUS);
	}

	private BroadcastReceiver controlMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only "data updated" broadcasts are acted on; the Uri extra's second path segment
			// names the device that changed, and updates for any other device are ignored.
			if (intent.getAction().equals("data updated")) {
				Uri uri = intent.getParcelableExtra("Uri");
				String changedAddress = uri.getPathSegments().get(1);
				if (changedAddress.equals(currentAddr)){
					if (D) Log.d(TAG, "Changed Uri ==> "+uri);
					int segCount = 0;
					for(String value : uri.getPathSegments()) {
						if (D) Log.d(TAG, "Path Segment "+segCount+" ==> "+value);
						segCount++;
					}
					Uri dUri = null;
					Cursor c;
					// Each matched code re-reads only the part of the page it affects; an
					// unmatched Uri returns UriMatcher.NO_MATCH and falls through the switch with
					// no effect.
					switch(uriMatcher.match(uri)) {
					case NFON:
						setModeString(OUTLET_NFC);
						break;
					case TIMERON:
						setModeString(OUTLET_TIMER);
						setModeString(OUTLET_NFC);
						break;
					case TIMERSTATUSON:
						break;
					case DEVICEREADY:
						// A missing row ends the page; device_ready 0 returns to
						// DeviceListActivity, where CLEAR_TOP with SINGLE_TOP reuses an existing
						// list instance instead of stacking a new one, and this page finishes.
						dUri = Uri.withAppendedPath(DB_URI,changedAddress);
						c = myContent.query(dUri, null, null, null, null);
						if (c.moveToNext()==false) {
							c.close();
							MainPage.this.finish();
						} else {
							if (c.getInt(c.getColumnIndex("device_ready")) == 0) {
								if (D) Log.d(TAG, "Device"+currentAddr+" Miss!");
								Intent ii = new Intent(MainPage.this,DeviceListActivity.class);
								ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
								MainPage.this.startActivity(ii);
								MainPage.this.finish(); 
								Toast.makeText(MainPage.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
							} 
							c.close();
						}
						break;
					case DEVICEPROTECT:
						dUri = Uri.withAppendedPath(DB_URI,changedAddress);
						c = myContent.query(dUri, null, null, null, null);
						// The row can be gone by the time the query runs, so an empty cursor is
						// closed and the update skipped.
						if (c.getCount()==0) {
							c.close();
							break;
						}
						c.moveToNext();
						updateSurge((c.getInt(c.getColumnIndex("protect_status"))==1));
						c.close();
						break;
					case DEVICEGROUND:
						dUri = Uri.withAppendedPath(DB_URI,changedAddress);
						c = myContent.query(dUri, null, null, null, null);
						if (c.getCount()==0) {
							c.close();
							break;
						}
						c.moveToNext();
						updateGround((c.getInt(c.getColumnIndex("ground_status"))==1));
						c.close();
						break;
					case DEVICESELF:	
						if (D) Log.d(TAG, "Device remove!");
						// A deleted device sends the user back to the device list the same way as
						// a lost connection.
						Intent ii = new Intent(MainPage.this,DeviceListActivity.class);
						ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						MainPage.this.startActivity(ii);
						MainPage.this.finish(); 
						Toast.makeText(MainPage.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
						break;		
					case TIMERITEM:
						setModeString(OUTLET_TIMER);
						setModeString(OUTLET_NFC);
						break;
					case TIMEROUTLETSTATUS:
						dUri = Uri.withAppendedPath(DB_URI,changedAddress);
						c = myContent.query(dUri, null, null, null, null);
						if (c.getCount()==0) {
							c.close();
							break;
						}
						c.moveToNext();
						if (tv_timer_status != null)
							tv_timer_status.setChecked(c.getInt(c.getColumnIndex("timer_outletStatus"))==1);
						// A product 1 device refreshes its NF outlet mode label; any other product
						// refreshes its timer outlet label.
						if (c.getInt(c.getColumnIndex("product_id"))==1) {
							setModeString(OUTLET_NFC);
						} else {
							setModeString(OUTLET_TIMER);
						}
						c.close();
						break;
					case NFOUTLETSTATUS:
						dUri = Uri.withAppendedPath(DB_URI,changedAddress);
						c = myContent.query(dUri, null, null, null, null);
						if (c.getCount()==0) {
							c.close();
							break;
						}
						c.moveToNext();
						// tv_power_status exists in both layouts, so it needs no null check here.
						tv_power_status.setChecked(c.getInt(c.getColumnIndex("nf_outletStatus")) == 1);
						c.close();
						break;			
					}
				}
			}
		}
	};

	/**
	 * Broadcasts a command request whose Uri, of the form DB_URI/address/field/o_update, names the
	 * field that was just written to the provider.
	 */
	private void postMessage(Uri uri) {
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		MainPage.this.sendBroadcast(i);
	}

	/**
	 * Derives the mode label of one outlet from the device's nfc_enable flag and whether any of
	 * its timers has enable set to 1, then sets the status label and the mode buttons to match.
	 * The device row must exist; if not, both cursors are closed and nothing changes.
	 */
	private void setModeString(int outletNo) {
		Uri u=Uri.withAppendedPath(DB_URI,currentAddr);
		Cursor dc = myContent.query(u, null, null, null, null);
		u=Uri.withAppendedPath(u,"timers/*");
		Cursor tc = myContent.query(u, null, null, null, null);
		if (dc.moveToNext()==false) {
			dc.close();
			tc.close();
			return;
		}
		boolean nfc_status;
		if (dc.getInt(dc.getColumnIndex("nfc_enable"))==1) nfc_status=true; else nfc_status=false;
		boolean timer_status = false;
		// One enabled timer is enough to count as timer mode.
		while (tc.moveToNext()) {
			if (tc.getInt(tc.getColumnIndex("enable"))==1) {
				timer_status=true;
			}
		}

		switch(outletNo){
		case OUTLET_NFC:
			// Priority is NFControl, then Timer (only on product 1, whose timers drive this
			// outlet), then Instant; for example nfc_enable 0 with one enabled timer on product 1
			// gives Timer Control, while the same data on product 2 gives Instant.
			int modeNo=OUTLET_MODE_INSTANT;
			if (nfc_status) {
				modeNo=OUTLET_MODE_NFCONTROL;
			} else if (timer_status && dc.getInt(dc.getColumnIndex("product_id"))==1) {
				modeNo=OUTLET_MODE_TIMER;				
			}
			switch (modeNo) {
			case OUTLET_MODE_INSTANT:
				// Setting textOn and textOff to the same word keeps the label fixed, so the
				// toggle's checked state shows only the outlet's on or off status.
				tv_power_status.setTextOn("Instant");
				tv_power_status.setTextOff("Instant");
				tv_power_status.setText("Instant"); 
				btn_NFInstant.setChecked(true); 
				btn_nfc_Enter.setChecked(false);
				if (dc.getInt(dc.getColumnIndex("product_id"))==1)
					btn_timer_Enter.setChecked(false);
				dc.close(); tc.close();				
				break;
			case OUTLET_MODE_TIMER:
				tv_power_status.setTextOn("Timer Control");
				tv_power_status.setTextOff("Timer Control");
				tv_power_status.setText("Timer Control");
				btn_NFInstant.setChecked(false);
				btn_nfc_Enter.setChecked(false);
				if (dc.getInt(dc.getColumnIndex("product_id"))==1)
					btn_timer_Enter.setChecked(true);
				dc.close(); tc.close();				
				break;
			case OUTLET_MODE_NFCONTROL:
				tv_power_status.setTextOn("NFControl");
				tv_power_status.setTextOff("NFControl");
				tv_power_status.setText("NFControl");
				btn_NFInstant.setChecked(false);
				btn_nfc_Enter.setChecked(true);	
				if (dc.getInt(dc.getColumnIndex("product_id"))==1)
					btn_timer_Enter.setChecked(false);
				dc.close(); tc.close();				
				break;
			default:
				break;
			}
			break;
		case OUTLET_TIMER:
			// Only product 2 has a timer outlet; for product 1 this case changes nothing.
			if (dc.getInt(dc.getColumnIndex("product_id"))==2) {
				int modeNo1=OUTLET_MODE_INSTANT;
				if (timer_status) {
					modeNo1=OUTLET_MODE_TIMER;
				}
				switch (modeNo1) {
				case OUTLET_MODE_INSTANT:
					tv_timer_status.setTextOn("Instant");
					tv_timer_status.setTextOff("Instant");
					tv_timer_status.setText("Instant"); 
					btn_timer_Enter.setChecked(false);
					btn_TimerInstant.setChecked(true);
					break;
				case OUTLET_MODE_TIMER:
					tv_timer_status.setTextOn("Timer Control");
					tv_timer_status.setTextOff("Timer Control");
					tv_timer_status.setText("Timer Control");
					btn_timer_Enter.setChecked(true);
					btn_TimerInstant.setChecked(false);
					break;
				}
			}
			break;
		default:
			break;
		}

		dc.close();
		tc.close();
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(controlMessageReceiver);	
		myContent = null;
		currentAddr = null;
		if (tv_timer_status != null) {
			// Clearing each background drawable's callback detaches the drawable from its view
			// before the view references are dropped.
			tv_timer_status.getBackground().setCallback(null);
			tv_timer_status = null;
		}
		if (tv_power_status != null) {
			tv_power_status.getBackground().setCallback(null);
			tv_power_status = null;
		}
		if (btn_nfc_Enter != null) {
			btn_nfc_Enter.getBackground().setCallback(null);
			btn_nfc_Enter = null;
		}
		if (btn_NFInstant != null) {
			btn_NFInstant.getBackground().setCallback(null);
			btn_NFInstant = null;
		}
		if (btn_timer_Enter != null) {
			btn_timer_Enter.getBackground().setCallback(null);
			btn_timer_Enter = null;
		}
		if (btn_TimerInstant != null) {
			btn_TimerInstant.getBackground().setCallback(null);
			btn_TimerInstant = null;
		}
		if (btn_setting != null) {
			btn_setting.getBackground().setCallback(null);
			btn_setting = null;
		}
		// The home button is not kept in a field, so it is looked up again to clear its background
		// callback.
		ImageButton ImgButton = (ImageButton) findViewById(R.id.btn_home);
		ImgButton.getBackground().setCallback(null);
	}

	public void onResume() {
		super.onResume();
		// Refreshes the whole page from the stored row each time the page returns to the front; if
		// the row is gone, the views keep their previous state.
		Uri u=Uri.withAppendedPath(DB_URI,currentAddr);
		Cursor c = myContent.query(u, null, null, null, null);
		if (c.moveToNext()==false) {
			c.close();
		} else {
			if (tv_timer_status != null)
				tv_timer_status.setChecked(c.getInt(c.getColumnIndex("timer_outletStatus"))==1);
			tv_power_status.setChecked(c.getInt(c.getColumnIndex("nf_outletStatus"))==1);
			setModeString(OUTLET_NFC);
			// Both outlets are refreshed; the OUTLET_TIMER call does nothing on product 1.
			setModeString(OUTLET_TIMER);
			updateGround((c.getInt(c.getColumnIndex("ground_status"))==1));
			updateSurge((c.getInt(c.getColumnIndex("protect_status"))==1));
			TextView tView = (TextView)findViewById(R.id.titleitem);
			// The custom title bar shows the stored device name.
			tView.setText(c.getString(c.getColumnIndex("device_name")));
			c.close();
		}
	}
	
	protected void onStart() {
		super.onStart();
		// btn_TimerInstant is null for product 1, so its listener is attached only when the view
		// exists.
		if (btn_TimerInstant != null) {
			btn_TimerInstant.setOnClickListener(btnTimerInstantClicked);
		}
		btn_nfc_Enter.setOnClickListener(btnNFControlButtonClicked);
		btn_NFInstant.setOnClickListener(btnNFCInstantButtonClicked);
		btn_timer_Enter.setOnClickListener(btnTimerEnterButtonClicked);
		btn_setting.setOnClickListener(btnSettingButtonClicked);
		ImageButton ImgButton = (ImageButton) findViewById(R.id.btn_home);
		// The home button gets the platform info icon and opens the help screen.
		ImgButton.setBackgroundResource(android.R.drawable.ic_dialog_info);
		ImgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainPage.this,HelpView.class);
				MainPage.this.startActivity(i);
				}});		
	}
	
	private OnClickListener btnHomeClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(MainPage.this,HelpView.class);
			MainPage.this.startActivity(i);
		}
	};

	private OnClickListener btnBackButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
	};

	/**
	 * Flips timer_outletStatus, for example 1 becomes 0. All timers of the device are disabled
	 * first, so setModeString then shows Instant for the timer outlet.
	 */
	private OnClickListener btnTimerInstantClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Uri du = Uri.withAppendedPath(DB_URI,currentAddr);
			Cursor dc = myContent.query(du, null, null, null, null);
			Uri tu=Uri.withAppendedPath(du,"timers/*");
			if (dc.moveToNext()==false) {
				dc.close();
				return;
			}
			boolean flag = dc.getInt(dc.getColumnIndex("timer_outletStatus"))==1;
			flag = !flag; 
			ContentValues cv = new ContentValues();
			cv.put("enable", 0);
			myContent.update(tu, cv, null, null);
			
			cv.clear();
			cv.put("timer_outletStatus",flag?1:0);
			myContent.update(du, cv, null, null);
			// The provider row is updated before the command broadcast, so whatever handles the
			// command can read the new value.
			postMessage(Uri.withAppendedPath(DB_URI, currentAddr+"/"+"timer_outletStatus"+"/"+"o_update"));
			setModeString(OUTLET_TIMER);
			dc.close();
		}
	};

	/**
	 * Flips nf_outletStatus and turns NF control off in one update; on product 1 every timer is
	 * disabled first, because those timers drive this outlet.
	 */
	private OnClickListener btnNFCInstantButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Uri du = Uri.withAppendedPath(DB_URI,currentAddr);
			Cursor dc = myContent.query(du, null, null, null, null);
			Uri tu=Uri.withAppendedPath(du,"timers/*");
			if (dc.moveToNext()==false) {
				dc.close();
				return;
			}
			Boolean flag = (!(dc.getInt(dc.getColumnIndex("nf_outletStatus"))==1));
			ContentValues cv = new ContentValues();
			if (dc.getInt(dc.getColumnIndex("product_id"))==1) {
				cv.put("enable", 0);
				myContent.update(tu, cv, null, null);
				cv.clear();
			}	
			cv.put("nfc_enable", 0);
			cv.put("nf_outletStatus",flag?1:0);
			myContent.update(du, cv, null, null);
			// Two commands are sent, nfc_enable first and then nf_outletStatus, with a 50 ms pause
			// on the UI thread between the two broadcasts.
			postMessage(Uri.withAppendedPath(DB_URI, currentAddr+"/"+"nfc_enable"+"/"+"o_update"));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			postMessage(Uri.withAppendedPath(DB_URI, currentAddr+"/"+"nf_outletStatus"+"/"+"o_update"));
			setModeString(OUTLET_NFC);
			dc.close();
		}
	};
	
	/**
	 * Opens TimerList for this device under the extra key "device address".
	 */
	private OnClickListener btnTimerEnterButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainPage.this,TimerList.class);
			intent.putExtra("device address",currentAddr);
			MainPage.this.startActivity(intent);
			// A click has already toggled the button, so this flips it back; its checked state is
			// left to setModeString.
			btn_timer_Enter.setChecked(!btn_timer_Enter.isChecked());
		}
	};

	private OnClickListener btnSettingButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the settings screen for this device; the toggle is then unchecked so it never
			// stays pressed.
			Intent intent = new Intent(MainPage.this,Setting.class);
			intent.putExtra("device address",currentAddr);
			MainPage.this.startActivity(intent);
			((ToggleButton)v).setChecked(false);
		}
	};
	
	private OnClickListener btnNFControlButtonClicked = new OnClickListener() {
		public void onClick(View v) {
			// Enabling or disabling NF control first disables every timer on product 1, whose timers
			// drive this outlet; product 2 timers belong to the other outlet.
			Uri tu = Uri.withAppendedPath(Uri.withAppendedPath(DB_URI,currentAddr),"timers/*");
			ContentValues cv = new ContentValues();
			Cursor c = myContent.query(Uri.withAppendedPath(DB_URI,currentAddr), null, null, null, null);
			c.moveToNext();
			if (c.getInt(c.getColumnIndex("product_id"))==1) {
				cv.put("enable", 0);
				myContent.update(tu, cv, null, null);
				cv.clear();
			}
			// Writes the inverse of the stored nfc_enable, for example 1 becomes 0.
			cv.put("nfc_enable", (c.getInt(c.getColumnIndex("nfc_enable"))==1)?0:1);
			myContent.update(Uri.withAppendedPath(DB_URI,currentAddr), cv, null, null);
			postMessage(Uri.withAppendedPath(DB_URI, currentAddr+"/"+"nfc_enable"+"/"+"o_update"));
			c.close();
			setModeString(OUTLET_NFC);
		}
	};

	/**
	 * Product 1 gets the single-outlet grid, product 2 the two-outlet grid; any other value sets
	 * no layout.
	 */
	private void setMainContentView(int pid) {
		switch(pid) {
		case 1:
			setContentView(R.layout.grid_layout1);
			break;
		case 2:
			setContentView(R.layout.grid_layout2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returning false means no options menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { 
		return false;
	}

	/**
	 * Shows the surge-protect image for the given state; nothing happens in the product 1 layout,
	 * where iv_protect is null.
	 */
	private void updateSurge(Boolean flg) {
		if (iv_protect != null)
			iv_protect.setImageDrawable(getResources().getDrawable(flg?R.drawable.prodected_on:R.drawable.prodected_off));
	}

	private void updateGround(Boolean flg) {
		if (iv_ground != null)
			iv_ground.setImageDrawable(getResources().getDrawable(flg?R.drawable.grounded_on:R.drawable.grounded_off));
	}

	/**
	 * The launching intent must carry the device address under "device addr"; it must be read
	 * before the product_id query that selects the layout.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myContent = getContentResolver();
		Bundle extras = getIntent().getExtras();
		currentAddr = (String)extras.get("device addr");
		// Reads product_id from the device table row whose MAC_Addr equals the address; the first
		// row found is used.
		Cursor c = myContent.query(DB_DEVICE_URI, null, "MAC_Addr= ?", new String[]{currentAddr}, null);
		c.moveToNext();
		int pid = (c.getInt(c.getColumnIndex("product_id")));
		c.close();
		// The custom title feature must be requested before setContentView, and its layout is set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setMainContentView(pid);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		((Button)findViewById(R.id.addbutton)).setVisibility(View.INVISIBLE);
		((Button)findViewById(R.id.editButton)).setVisibility(View.INVISIBLE);
		// The receiver is registered here and unregistered in onDestroy, so updates arrive for the
		// whole life of the page.
		registerReceiver(controlMessageReceiver, new IntentFilter("data updated"));
		if (pid == 1) {
			// single-outlet layout: no ground/protect indicators or timer outlet
			iv_ground = null; 
			iv_protect = null;
			btn_TimerInstant = null;
			tv_timer_status = null;
			tv_power_status = (ToggleButton)findViewById(R.id.tv_power_status);
			tv_power_status.setEnabled(false);
			btn_NFInstant = (ToggleButton)findViewById(R.id.btn_power);
			btn_nfc_Enter = (ToggleButton)findViewById(R.id.btn_nfc);
			btn_timer_Enter = (ToggleButton)findViewById(R.id.btn_timer);
			btn_setting = (ToggleButton)findViewById(R.id.btn_setting);
		} else {
			// Product 2 binds both outlets' status labels and disables them so they only show
			// state and never take clicks.
			iv_ground = (ImageView)findViewById(R.id.iv_ground); 
			iv_protect = (ImageView)findViewById(R.id.iv_protect);

			tv_timer_status = (ToggleButton)findViewById(R.id.tv_timer_status);
			tv_power_status = (ToggleButton)findViewById(R.id.tv_power_status);
			tv_timer_status.setEnabled(false);
			tv_power_status.setEnabled(false);

			btn_NFInstant = (ToggleButton)findViewById(R.id.btn_power);
			btn_nfc_Enter = (ToggleButton)findViewById(R.id.btn_nfc);
			btn_timer_Enter = (ToggleButton)findViewById(R.id.btn_timer);
			btn_TimerInstant = (ToggleButton)findViewById(R.id.btn_timer_enable);
			btn_setting = (ToggleButton)findViewById(R.id.btn_setting);
		}
	}
}
