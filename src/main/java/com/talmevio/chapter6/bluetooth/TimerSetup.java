/*
 * Edits one timer for a device address. onCreate builds a TimeDataSet, either from defaults or
 * from the provider row at DB_URI/<address>/timers/<tag>, and hands that same object to the list
 * adapter, which renders it. Row clicks set up in onStart open the name screen, the repeat screen
 * or a time picker. Their results arrive in onActivityResult or the picker callback, change the
 * shared TimeDataSet and refresh the list. Saving checks that start is before end and that the
 * span does not overlap the device's other timers, then writes the row, broadcasts its Uri and
 * closes with RESULT_OK.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

public class TimerSetup extends Activity implements
		PTDBConstants {

	private static final String TAG = "TimerSetupActivity";
	private static final boolean D = true;

	/**
	 * Sends a broadcast with action "SendCommand" whose "Uri" extra is the saved row's Uri; its
	 * last segment is "o_insert" or "o_update", depending on which write was made.
	 */
	private void postMessage(Uri insert_uri) {
		// Send a broadcast message,
		Intent intent = new Intent();
		intent.setAction("SendCommand");
		intent.putExtra("Uri", insert_uri);
		sendBroadcast(intent);
	}

	Button saveButton;
	public ListView listview;
	TimerSetup_ListViewAdapter listAdapter;
	/**
	 * Intent extra "edit mode": the value "new" builds defaults and inserts on save, while any
	 * other value loads the stored row and updates it on save; equals is called on it, so it must
	 * be non-null.
	 */
	String editmode = null;
	String currentAddr = null;
	/**
	 * Timer index from the intent; in edit mode it selects both the row to load and the row to
	 * update.
	 */
	int currentTag = 0;
	int selectionPos = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.timersetup);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);
		TextView text = (TextView) findViewById(R.id.titleitem);
		text.setText("Timer Setting");
		((Button) findViewById(R.id.addbutton)).setVisibility(View.INVISIBLE);
		saveButton = (Button) findViewById(R.id.editButton);
		saveButton.setBackgroundResource(android.R.drawable.ic_menu_save);

		// All three extras are read without checks, so the launching intent must supply them.
		editmode = this.getIntent().getExtras().getString("edit mode");
		currentTag = this.getIntent().getExtras().getInt("timer tag");
		currentAddr = this.getIntent().getExtras().getString("device address");

		setupdata = new TimeDataSet();
		// Timer Data

		if (editmode.equals("new")) {
			// Only hour and minute are copied into the two fresh Time objects, so start and end
			// share the same default date and compare by time of day; for example, now 09:10 gives
			// start 09:10 and end 09:15.
			Time t = new Time() ;
			t.setToNow() ;
			setupdata.startTime = new Time();
			setupdata.endTime = new Time();
			setupdata.startTime.hour = t.hour ;
			setupdata.startTime.minute = t.minute ;
			t.set(t.toMillis(true) + (1000 * 60 * 5)) ;	//Default time span is 5 min
			setupdata.endTime.hour = t.hour ;
			setupdata.endTime.minute = t.minute ;
			setupdata.enable = false;
			setupdata.tag = currentTag;
			setupdata.name = "New Timer";
			setupdata.repeatflags = 0;
		} else {
			// load data from DB
			ContentResolver content = getContentResolver();
			// Queries the single row for this address and timer index; the stored start and stop
			// millisecond values are read as ints and set back into full Time values.
			Uri u = Uri.withAppendedPath(DB_URI, currentAddr + "/timers/"
					+ currentTag);
			Cursor cursor = content.query(u, null, null, null, null);
			cursor.moveToNext();
			setupdata.startTime = new Time();
			setupdata.endTime = new Time();
			setupdata.startTime.set(cursor.getInt(cursor
					.getColumnIndex("start")));
			setupdata.endTime.set(cursor.getInt(cursor
					.getColumnIndex("stop")));
			// A stored 1 means enabled; any other value reads as false.
			setupdata.enable = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
			setupdata.tag = cursor.getInt(cursor.getColumnIndex("timer_index"));
			// The repeat column holds the weekday bitmap, and narrowing to byte restores the
			// signed form the adapters expect, e.g. a stored 254 becomes -2.
			setupdata.repeatflags = (byte) cursor.getInt(cursor
					.getColumnIndex("repeat"));
			setupdata.name = cursor
					.getString(cursor.getColumnIndex("timer_name"));
			cursor.close();
		}

		listview = (ListView) findViewById(R.id.list);
		// The adapter keeps this same TimeDataSet, so later changes to setupdata appear after
		// notifyDataSetChanged without a new adapter.
		listAdapter = new TimerSetup_ListViewAdapter(this, setupdata);
		listview.setAdapter(listAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		selectionPos = 0;

		// Positions follow the adapter's fixed row order: 0 name, 1 repeat, 2 start time, 3 end
		// time.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				final int selPos = position;
				Time t = null ;

				switch (selPos) {
				case 0:	// name edit
					Intent intent = new Intent(TimerSetup.this,TimerNameEdit.class) ;
					intent.putExtra("namedata", setupdata.name) ;
					// The request codes passed here are not checked on return; onActivityResult
					// dispatches on the result code instead.
					startActivityForResult(intent, 1) ;
					break ;
					
				case 1: // week map
					Intent i = new Intent(TimerSetup.this,WeekSetup.class) ;
					// repeatflags is a byte, so the extra travels as a Byte, and WeekSetup reads
					// it back with a cast.
					i.putExtra("weekdata", setupdata.repeatflags) ;
					startActivityForResult(i, 0);
					break ;
					
				case 2: // start time
					t = setupdata.startTime ;
					break ;
					
				case 3: // end time
					t = setupdata.endTime ;
					break ;
				}
				
				// Only rows 2 and 3 set t, so the picker opens only for them and is seeded with
				// that time's hour and minute.
				if (position>=2){
					new TimePickerDialog(
							TimerSetup.this ,	// context
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									switch (selPos) {
									case 2:
										setupdata.startTime.hour  = hourOfDay ;
										setupdata.startTime.minute  = minute ;
										// Moving the start to or past the end pushes the end to
										// start plus 5 minutes, e.g. start 10:00 with end 09:50
										// becomes 10:00 to 10:05; a changed end time is not
										// adjusted here and is only checked on save.
										if (setupdata.startTime.toMillis(true) >= setupdata.endTime.toMillis(true)){	// start >= end
											Time tt = new Time() ;
											tt.set(setupdata.startTime.toMillis(true) + (1000 * 60 * 5)) ;	//Default time span is 5 min
											setupdata.endTime.hour = tt.hour ;
											setupdata.endTime.minute = tt.minute ;
										}
										break ;
									case 3:
										setupdata.endTime.hour = hourOfDay ;
										setupdata.endTime.minute = minute ;
										break ;
									}
									listAdapter.notifyDataSetChanged();
								}
							}, 
							t.hour, 
							t.minute,  
							DateFormat.is24HourFormat(TimerSetup.this)	// follow the system 24-hour setting
					).show();
				}
				
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() { // save database
					@Override
					public void onClick(View v) {

						// Rejects zero-length or reversed spans before touching the provider.
						if (setupdata.startTime.toMillis(true) >= setupdata.endTime.toMillis(true)){		// start time >= end time
							Toast.makeText(getApplicationContext(), "The start time should be less than end time",Toast.LENGTH_SHORT).show();
							return ;
						}
						
						ContentResolver content = getContentResolver();
						Uri qu = Uri.withAppendedPath(DB_URI, currentAddr
								+ "/timers/*");
						Cursor cursor = content.query(qu, null, null, null, null);
						// Checks every timer of this address; the row with the same timer_index is
						// the one being edited and is skipped.
						while (cursor.moveToNext()){
							if (cursor.getInt(cursor.getColumnIndex("timer_index")) != setupdata.tag){
								int stTms = cursor.getInt(cursor.getColumnIndex("start")) ;
								int edTms = cursor.getInt(cursor.getColumnIndex("stop")) ;
								int setupstTms = (int)setupdata.startTime.toMillis(true) ;
								int setupedTms = (int)setupdata.endTime.toMillis(true) ;
								boolean overlap = false ;
								// The four tests catch containment in either direction and either
								// endpoint of the new span falling inside an existing one; bounds
								// are inclusive, so an existing 10:00-10:30 and a new 10:30-10:45
								// overlap through the third test.
								if (stTms <=setupstTms && setupedTms<=edTms){
									overlap = true ;
								} else if (stTms>=setupstTms && setupedTms>=edTms){
									overlap = true ;
								} else if (stTms<=setupstTms && setupstTms<=edTms){
									overlap = true ;
								} else if (stTms<=setupedTms && setupedTms<=edTms){
									overlap = true ;
								}
								if (overlap){
									Toast.makeText(getApplicationContext(), "The action time overlap other timers",Toast.LENGTH_SHORT).show();
									// The cursor is closed on this early return as well as after
									// the loop.
									cursor.close();
									return ;
								}
							}
						}
						cursor.close();
						
						ContentValues cv = new ContentValues();
						// Masking keeps the stored value in 0..255, so the all-days byte -2 is
						// written as 254.
						int repeat = setupdata.repeatflags & 0xff;
						cv.put("dev_Addr", currentAddr);
						cv.put("timer_index", setupdata.tag);
						cv.put("timer_name", setupdata.name);
						cv.put("repeat",repeat);
						cv.put("start", setupdata.startTime.toMillis(true));
						cv.put("stop", setupdata.endTime.toMillis(true));
						// A new timer is inserted through the wildcard timers Uri; an existing one
						// is updated at its own Uri, built from currentTag.
						if (editmode.equals("new")) {
							Uri u = Uri.withAppendedPath(DB_URI, currentAddr
									+ "/timers/*");
							content.insert(u, cv);
							Uri valUri = Uri.withAppendedPath(DB_URI,
									currentAddr + "/timers/" + setupdata.tag
											+ "/o_insert");
							postMessage(valUri);
						} else {	// edit mode
							Uri u = Uri.withAppendedPath(DB_URI, currentAddr
									+ "/timers/" + currentTag);
							content.update(u, cv, null, null);
							Uri valUri = Uri.withAppendedPath(DB_URI,
									currentAddr + "/timers/" + setupdata.tag
											+ "/o_update");
							postMessage(valUri);
						}
						// return back
						TimerSetup.this.setResult(RESULT_OK);
						TimerSetup.this.finish();
					}
				});

		ImageButton home = (ImageButton)findViewById(R.id.btn_home);
		home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent (TimerSetup.this,HelpView.class) ;
				startActivity(i);
			}
		});
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Dispatches on the result code, not the request code: 1 carries the edited name as bytes
		// and 2 the weekday byte from WeekSetup; any other code, such as a cancel, only refreshes
		// the list.
		switch (resultCode) {
		case 1:	// name
			// The name arrives as a byte array and is trimmed; a blank result keeps the old name.
			String nameStr = new String(data.getExtras().getByteArray("namedata")).trim() ;
			if (!nameStr.equals("")){
				setupdata.name = nameStr ;
			}
			break ;
		case 2:	// week
			setupdata.repeatflags = data.getExtras().getByte("weekdata") ;
			break ;
		}
		listAdapter.notifyDataSetChanged();
	}

	
	/*
	 * Time data set
	 */
	public class TimeDataSet {
		/**
		 * The pickers set only hour and minute; the date part comes from creation or from the
		 * loaded row.
		 */
		Time startTime;
		Time endTime;
		/**
		 * Weekday bitmap with bit 1 for Monday through bit 7 for Sunday; bit 0 is never set or
		 * read, and 0 means no repeat.
		 */
		byte repeatflags = 0;
		String name = null;
		boolean enable = false;
		/**
		 * Timer index; together with the device address it identifies the stored row.
		 */
		int tag;
	}

	TimeDataSet setupdata = null; // Data set
}
