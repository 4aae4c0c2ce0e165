/*
 * Lets the user choose the weekdays a timer repeats on. The byte extra "weekdata" is decoded by
 * WeekSetup_ListViewAdapter into seven checkbox rows, and on the back key WeekFormat packs the
 * checked rows into a byte again. That byte is returned under "weekdata" with result code 2, the
 * code TimerSetup treats as the week result.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class WeekSetup extends Activity {

	public Button btn_ok;
	public ListView listview;
	WeekSetup_ListViewAdapter listAdapter;
	
	private byte weekdata ;				
	
	ImageButton btn_home;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check ignores auto-repeats of a held back key, so the result is packed
		// and set once.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			
			// return the week settings data
			WeekFormat() ;
			Intent i = new Intent() ;
			i.putExtra("weekdata", weekdata) ;
			WeekSetup.this.setResult(2,i);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.week);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);
		TextView text = (TextView) findViewById(R.id.titleitem);
		text.setText("Repeat select");

		// initial list view
		listview = (ListView) findViewById(R.id.list);
		
		Intent i = getIntent();
		// TimerSetup puts the extra as a byte, so it arrives boxed as a Byte and is unboxed here.
		weekdata = (Byte)i.getExtras().get("weekdata");

		listAdapter = new WeekSetup_ListViewAdapter(this, weekdata) ;
		listview.setAdapter(listAdapter);
		
		ImageButton home = (ImageButton)findViewById(R.id.btn_home);
		home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent (WeekSetup.this,HelpView.class) ;
				startActivity(i);
			}
		});

	}

	/*
	 * Reset weekdata
	 */
	public void WeekFormat() {
		Boolean b;
		int pos = 0;
		int pow = 0;
		byte week = 0;
		// Row pos sets bit pos+1, so Monday is bit 1 and Sunday bit 7 (128 narrows to -128 but
		// still ORs in that bit); checking Monday and Wednesday gives 2|8 = 10, and checking all
		// seven gives -2.
		while (pos < listAdapter.getCount()) {
			b = listAdapter.getFlagItem(pos);
			pow = pos + 1;
			if (b == true){
				week = (byte) (week | (byte)Math.pow(2.0, pow)) ; 
			}
			pos += 1;
		}
		weekdata = week ;
	}
}
