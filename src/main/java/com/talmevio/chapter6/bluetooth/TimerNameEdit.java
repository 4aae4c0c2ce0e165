/*
 * Edits a device name prefilled from the "namedata" extra, with a limit of 16 characters and no
 * suggestions. Releasing Enter calls endTimerNameEdit. When the name passes its checks,
 * endTimerNameEdit returns the name bytes with result code 1, which Setting stores, and then
 * closes the screen. A single leading space typed into an empty field is removed at once.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class TimerNameEdit extends Activity {

	EditText et_name;
	ImageButton btn_home;
	
	private void endTimerNameEdit(){
		// A name is accepted only if it is not blank after trimming and its character count equals
		// its byte count in the default charset. So "Desk" (4 and 4) passes, while "é" (1
		// character, 2 bytes in UTF-8) fails and the screen stays open.
		if(!et_name.getText().toString().trim().equals("")&&et_name.getText().toString().length()==et_name.getText().toString().getBytes().length){
			Intent i = new Intent();
			i.putExtra("namedata", et_name.getText().toString().getBytes());
			// Result code 1 is the case that Setting's onActivityResult handles as a name change.
			setResult(1, i);
			finish();
		}
		
	}
	
	/**
	 * When true, key events and typed text are written to the debug log.
	 */
	private static final boolean D = true;

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	
	
	@Override
	public void onStart(){
		super.onStart();
		
		//Selecting All Words in editText
		et_name.selectAll();
		et_name.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = true;
				if(D)Log.d("Key Event Log","Keyevent = "+event+"\nKeyCode = "+event.getKeyCode());
				
				// Only the key release triggers the action; key presses and other keys return
				// false.
				if(event.getAction()==KeyEvent.ACTION_UP){
					switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_ENTER:
						endTimerNameEdit();
						break;
					default:
						result = false;
						break;
					}	
				}
				else result = false;

				return result;
			}	
		});
		
		et_name.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(D)Log.d("Input Char","Char : "+s+"\nCount : "+count);
				
				// If the whole text is one space (char 32), it is cleared, so a name cannot begin
				// with a space typed into an empty field.
				if(et_name.length()==1){
					if(s.charAt(0)==32){
						et_name.setText("");
					}
				}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		ImageButton home = (ImageButton) findViewById(R.id.btn_home);
		home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		home.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TimerNameEdit.this, HelpView.class);
				startActivity(i);
			}
		});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.timer_name_edit);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
        
		TextView tv_title = (TextView)findViewById(R.id.titleitem);
		tv_title.setText("Name Edit");
		Button addButton = (Button)findViewById(R.id.addbutton);
		addButton.setVisibility(View.INVISIBLE);
		Button editButton = (Button)findViewById(R.id.editButton);
		editButton.setVisibility(View.INVISIBLE);
		
		
		et_name = (EditText)findViewById(R.id.et_name);
		btn_home = (ImageButton)findViewById(R.id.btn_home);
		
		
		Intent i=getIntent();
		// Setting passes the current device_name in this extra, so editing starts from the stored
		// name.
		et_name.setText(i.getStringExtra("namedata"));
		
		et_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filter = new InputFilter[1];
		// Input is cut off after 16 characters, whether it is typed or set in code.
		filter[0]=new InputFilter.LengthFilter(16);

		et_name.setFilters(filter);
		
	}
}
