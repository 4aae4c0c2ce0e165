/*
 * Lists the timers of one device and drives their editing. Tapping a row opens TimerSetup in
 * "edit" mode with a 1-based timer tag, and the add button opens it in "new" mode with the next
 * index, capped at six timers. The row's enable switch and delete button update or delete the
 * timer in the provider and then broadcast "SendCommand" with an o_update or o_delete URI. A
 * receiver registered in onCreate and removed in onDestroy listens for "data updated": it
 * refreshes the list when a timer of this device changes, and it closes the screen when the device
 * row disappears or device_ready is 0.
 */
package com.talmevio.chapter6.bluetooth;

import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

@SuppressLint("NewApi")
public class TimerList extends Activity implements PTDBConstants {
	private final static boolean D = false;
	private static final String TAG = "TimerListActivity";
		
	String currentAddress;
	private ListView listview = null;
	Button addButton;
		
	/**
	 * Sorts incoming "data updated" URIs into timer changes, codes 0 and 1, or device-ready
	 * changes, code 2.
	 */
	private static final UriMatcher uriMatcher;
	
	static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // In these paths the segment after PTDeviceCache is the device address, which the receiver
        // reads as path segment 1.
        uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/timers/*/i_update", 0);
        uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/timers/#/i_update", 1);
        uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", 2);
    }
	
    private void postMessage(Uri uri) {
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		sendBroadcast(i);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.browse_app_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
        
		TextView tv_title = (TextView)findViewById(R.id.titleitem);
		tv_title.setText("Timers List");
		addButton = (Button)findViewById(R.id.addbutton);
		Button editButton = (Button)findViewById(R.id.editButton);
		editButton.setVisibility(View.INVISIBLE);
		addButton.setBackgroundResource(android.R.drawable.ic_menu_add);
		
        // Address of the device whose timers are shown
		currentAddress = (String) getIntent().getExtras().get("device address");

        listview = (ListView)findViewById(R.id.listviewApp);
        // The adapter is given the address so that it can load this device's timers itself.
        ListViewAdapter listViewAdapter = new ListViewAdapter(this, currentAddress);
        listViewAdapter.setTimerSwitchEvent(toggleButtonClicked);
        
        listview.setAdapter(listViewAdapter);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(myContentChangeReceiver, new IntentFilter("data updated"));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myContentChangeReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.timer_edit, menu);
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		listview.setOnItemClickListener(timerListSelected);
		addButton.setOnClickListener(btn_newTimerClicked);
		
		ImageButton home = (ImageButton) findViewById(R.id.btn_home);
		home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		home.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TimerList.this, HelpView.class);
				startActivity(i);
			}
		});
	}
	    
	private AdapterView.OnItemClickListener timerListSelected = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(TimerList.this, TimerSetup.class);
			intent.putExtra("device address", currentAddress);
			// The list position is 0-based and the timer tag is 1-based, so the first row opens
			// timer 1.
			intent.putExtra("timer tag", position + 1);
			intent.putExtra("edit mode", "edit");
            
            startActivityForResult(intent,1);
		}
    };
    
	private View.OnClickListener btn_newTimerClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContentResolver content = getContentResolver();
			// Queries every timer of the device in ascending timer_index order, and only the row
			// count is used.
			Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers" + "/*");
			Cursor c = content.query(u, null, null, null, "timer_index ASC");
			while(c.moveToNext());
			
			// With six timers stored, a toast is shown and nothing is opened; with five, the new
			// timer gets tag 6.
			if (c.getCount() >= 6) {
				Toast.makeText(getApplicationContext(), "The number of timer shound be less than 6", Toast.LENGTH_SHORT).show();
				c.close();
			}
			else {
				// For example, three stored timers give insertIndex 4, the next free tag when the
				// tags run 1 to count.
				int insertIndex = c.getCount() + 1;
				
				Intent intent = new Intent(TimerList.this, TimerSetup.class);
				intent.putExtra("device address", currentAddress);
				intent.putExtra("timer tag", insertIndex);
				intent.putExtra("edit mode", "new");
	            
	            startActivityForResult(intent,1);
	            c.close();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is refreshed after any return from TimerSetup, whatever the result code.
		ListViewAdapter la = (ListViewAdapter) listview.getAdapter();
		la.notifyDataSetChanged();
	}
		
	// Handles the enable switch and delete button of each timer row
    private ListViewAdapter.timerSwitchEvent toggleButtonClicked = new ListViewAdapter.timerSwitchEvent() {
		public void enableButtonListener(View v, boolean isChecked, int pos) {			
			ContentResolver content = getContentResolver();
			ContentValues cv = new ContentValues();
			
			Uri u = Uri.withAppendedPath(DB_URI, currentAddress);
			u = Uri.withAppendedPath(u, "timers");
			// The timer URI becomes DB_URI/address/timers/pos, and the update and broadcast below
			// both use it.
			u = Uri.withAppendedPath(u, Integer.toString(pos));
	    	
		    cv.put("enable", isChecked?1:0);
	    	// The broadcast that follows appends o_update to this same timer URI.
	    	content.update(u, cv, null, null);
	    	
	    	ListViewAdapter adapter = (ListViewAdapter)listview.getAdapter();
			adapter.notifyDataSetChanged();

	    	// Broadcast the update command
	    	postMessage(Uri.withAppendedPath(u, "o_update"));
	    	
			Cursor c = content.query(Uri.withAppendedPath(DB_URI,currentAddress), null, null, null, null);
	    	c.moveToFirst();
	    	
	    	// For a device whose product_id is 1, changing a timer also clears nfc_enable on the
	    	// device row, and no broadcast is sent for that column.
	    	if(c.getInt(c.getColumnIndex("product_id")) == 1) {
	    		u = Uri.withAppendedPath(DB_URI, currentAddress);
	    		cv.clear();
	    		cv.put("nfc_enable", 0);
	    		content.update(u, cv, null, null);
	    	}
	    	c.close();
		}
		
		public void deleteButtonListener(View v, int pos) {		
			ContentResolver content = getContentResolver();
			Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/" + pos);
			content.delete(u, null, null);

			// The broadcast is sent after the row is deleted, with o_delete appended to the timer
			// URI.
			postMessage(Uri.withAppendedPath(u, "o_delete"));
			
			ListViewAdapter adapter = (ListViewAdapter)listview.getAdapter();
			adapter.notifyDataSetChanged();
		}	
	}; 
    
	private BroadcastReceiver myContentChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("data updated")) {
				Uri uri = intent.getParcelableExtra("Uri");
				// The address is read before matching, so updates for other devices are ignored
				// even when their pattern would match.
				String changedAddress = uri.getPathSegments().get(1);
				
				if (changedAddress.equals(currentAddress)) {
					switch (uriMatcher.match(uri)) {
					case 2: {
						Uri u = Uri.withAppendedPath(DB_URI, changedAddress);
						Cursor c = getContentResolver().query(u, null, null, null, null);
						// If the device row is gone the screen closes, and the break skips the
						// second close.
						if (!c.moveToNext()) {
							c.close();
							finish();
							break;
						}
						else if (c.getInt(c.getColumnIndex("device_ready")) == 0) {
							// device_ready equal to 0 means the device is no longer usable here,
							// so the screen closes.
							finish();
						}
						c.close();
						} break;
					case 0:
					case 1:
							// Codes 0 and 1 are handled the same way; any timer change for this
							// device re-reads the list.
							ListViewAdapter adapter = (ListViewAdapter)listview.getAdapter();
							adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	};
}
