/*
 * Shows the settings screen for one device, picked by the "device address" extra, as two one-row
 * lists: the device name and a PIN enable switch. Tapping the name opens TimerNameEdit, and the
 * switch opens PasswActivity or turns the PIN off directly. Each returned edit is written to the
 * device row at DB_URI plus the address. Then a "SendCommand" broadcast goes out with a URI of the
 * form address/column/o_update, and the affected list is refreshed so its adapter re-reads the
 * row.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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
import android.widget.ToggleButton;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

public class Setting extends Activity implements PTDBConstants {

	Setting_ListViewAdapter deviceInfoAdp;
	Setting_ListViewAdapter pinEnableAdp;
	ContentResolver myContent;
	String currentAddress;
	
	public ListView deviceInfo;
	public ListView pinEnable;
	/**
	 * Request code used when asking PasswActivity for a PIN; onActivityResult switches on the
	 * result code, not on this value.
	 */
	private final static int REQUEST_ENABLE_PIN = 10;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 carries the new name bytes from TimerNameEdit; codes 2 and 3 carry an
		// "enableFlag" extra, and 3 also carries "pindata".
		switch(resultCode){
		case 1:
		{
			ContentValues cv = new ContentValues();
			byte[] nameRes = data.getByteArrayExtra("namedata");
			// The name arrives as raw bytes, so it is rebuilt as a String and trimmed before being
			// stored.
			cv.put("device_name",new String(nameRes).trim());
			myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
			
			// For an address A the broadcast URI is DB_URI/A/device_name/o_update, naming the
			// single column that changed.
			postMessage(Uri.withAppendedPath(Setting.DB_URI, currentAddress + "/" + "device_name" + "/" + "o_update"));
			
			// The adapter queries the provider in each getView, so this refresh shows the value
			// just written.
			deviceInfoAdp.notifyDataSetChanged();
		}
			break;
		case 2:
		{
			ContentValues cv = new ContentValues();
			boolean enableFlag = data.getExtras().getBoolean("enableFlag");
			// The provider column holds the flag as an integer, 1 for enabled and 0 for disabled.
			cv.put("PIN_enable", enableFlag ? 1 : 0);
			myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
			
			postMessage(Uri.withAppendedPath(Setting.DB_URI, currentAddress + "/" + "PIN_enable" + "/" + "o_update"));
			
			pinEnableAdp.notifyDataSetChanged();
			
		}
			break;
		case 3:
			ContentValues cv = new ContentValues();
			boolean enableFlag = data.getExtras().getBoolean("enableFlag");
			cv.put("PIN_enable", enableFlag ? 1 : 0);
			// Case 3 stores the PIN bytes together with the flag, so one broadcast is sent for
			// each changed column.
			cv.put("PIN_code", data.getExtras().getByteArray("pindata"));
			myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);

			postMessage(Uri.withAppendedPath(Setting.DB_URI, currentAddress + "/" + "PIN_enable" + "/" + "o_update"));
			postMessage(Uri.withAppendedPath(Setting.DB_URI, currentAddress + "/" + "PIN_code" + "/" + "o_update"));
			
			pinEnableAdp.notifyDataSetChanged();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ImageButton home = (ImageButton) findViewById(R.id.btn_home);
		home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		home.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Setting.this, HelpView.class);
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.setting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
        
		TextView tv_title = (TextView)findViewById(R.id.titleitem);
		tv_title.setText("Setting");
		Button addButton = (Button)findViewById(R.id.addbutton);
		addButton.setVisibility(View.INVISIBLE);
		Button editButton = (Button)findViewById(R.id.editButton);
		editButton.setVisibility(View.INVISIBLE);
		
		// Every query, update and broadcast URI in this activity appends this address to DB_URI.
		currentAddress = (String) getIntent().getExtras().get("device address");
		myContent = getContentResolver();
		
		deviceInfo = (ListView)findViewById(R.id.list1);
		pinEnable = (ListView)findViewById(R.id.list2);
		
		// Both adapters read the same device row and differ only in the field set on them next.
		deviceInfoAdp = new Setting_ListViewAdapter(Setting.this,currentAddress);
		deviceInfoAdp.setSettingField(Setting_ListViewAdapter.DEVICE_INFO_FIELD);
		pinEnableAdp = new Setting_ListViewAdapter(Setting.this,currentAddress);
		pinEnableAdp.setSettingField(Setting_ListViewAdapter.DEVICE_PIN_FIELD);

		deviceInfo.setAdapter(deviceInfoAdp);
		pinEnable.setAdapter(pinEnableAdp);
		
		deviceInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentResolver content = getContentResolver();
				Cursor c = content.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);
				// Moves onto the first and only row returned for this device before its columns
				// are read.
				c.moveToNext();
				
				final Intent intent = new Intent(Setting.this, TimerNameEdit.class);
				intent.putExtra("namedata", c.getString(c.getColumnIndex("device_name")));
				// TimerNameEdit returns result code 1, which lands in the first case of
				// onActivityResult.
				startActivityForResult(intent,1);
				c.close();
			}
		});
		
		// Only the PIN list gets a listener; the adapter attaches click handling in getView only
		// while a listener is set.
		pinEnableAdp.setButtonOnChangedListener(toggleButtonChanged);
	}
	
	/**
	 * Every change in this activity is announced with the "SendCommand" action and the changed URI
	 * in the "Uri" extra.
	 */
	private void postMessage(Uri uri) {
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		sendBroadcast(i);
	}

	
	private Setting_ListViewAdapter.EventListener toggleButtonChanged = new Setting_ListViewAdapter.EventListener() {
		
		@Override
		public void buttonChangedListener(View v, boolean isChecked) {
			ToggleButton btn = (ToggleButton) v;
			Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);
			c.moveToNext();
			// The stored PIN state decides the action, not the button's new checked state.
			if (c.getInt(c.getColumnIndex("PIN_enable")) == 0) {
				Intent intent = new Intent(Setting.this,PasswActivity.class);
				startActivityForResult(intent, REQUEST_ENABLE_PIN);
				// The switch is reset here, and it shows as on only after a PIN result is saved
				// and the list re-reads the row.
				btn.setChecked(false);
			}
			else {
				ContentValues cv = new ContentValues();
				cv.put("PIN_enable", 0);
				myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
				
				postMessage(Uri.withAppendedPath(Setting.DB_URI, currentAddress + "/" + "PIN_enable" + "/" + "o_update"));
				
				// The PIN was just set to 0, so the switch is shown as off to match the stored
				// value.
				btn.setChecked(false);
			}
			c.close();
		}
	};
}
