/*
 * Asks the user for a PIN of four characters twice and returns it to the calling activity. A
 * TextWatcher on the single input field drives the flow: once the text reaches four characters the
 * first entry is kept in firstPass and the field is cleared, and bRepeat makes the next
 * four-character entry a confirmation compared against it. A match finishes with result code 3,
 * enableFlag true and the PIN digit values in pindata; a mismatch restarts from the first entry.
 * The back key finishes with result code 2 and enableFlag false, and the title bar's button opens
 * HelpView.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class PasswActivity extends Activity {
	public EditText et_password;
	public TextView tv_title;

	public byte[] firstPass;
	public byte[] secondPass;
	/**
	 * False while waiting for the first entry and true while waiting for the confirmation;
	 * afterTextChanged switches it.
	 */
	public boolean bRepeat=false;

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 
        // Only the first event of a held back key is handled; the result is set before finish so
        // the caller receives it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

        	Intent intent = new Intent();
    		intent.putExtra("enableFlag",false);
    		
    		setResult(2, intent);
    		
    		finish();
    		
           
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onStart() {
		super.onStart();
		
	    // The listener is attached on every start, and tapping the button opens HelpView above
	    // this screen.
	    ImageButton help_button = (ImageButton) findViewById(R.id.btn_home);		
	    help_button.setBackgroundResource(android.R.drawable.ic_dialog_info); 
	    
	    help_button.setOnClickListener(new View.OnClickListener() {

	    
	            @Override
	            public void onClick(View v) {
	            	
	            	Intent i = new Intent(PasswActivity.this, HelpView.class);
	                startActivity(i);
	               
	            }
	        });
	            
	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout set with
		// setFeatureInt afterwards, or the framework rejects the feature.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	
		setContentView(R.layout.passw_layout);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);
		TextView tx_item = (TextView) findViewById(R.id.titleitem);
		tx_item.setText("Pin Code");

		// The shared title bar's add and edit buttons are hidden here but keep their space in the
		// layout.
		Button btn_item = (Button) findViewById(R.id.addbutton);
		btn_item.setVisibility(View.INVISIBLE);

		btn_item = (Button) findViewById(R.id.editButton);
		btn_item.setVisibility(View.INVISIBLE);

		et_password = (EditText) findViewById(R.id.et_password);
		tv_title = (TextView) findViewById(R.id.tv_title);

		    // the pin is entered twice; both entries must match in the first four bytes
		    et_password.addTextChangedListener(new TextWatcher() {
	            private CharSequence temp;
	            @Override
	            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
	                temp = cs;   
	            }
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                
	            	temp=s;
	                
	            }
	            @Override
	            public void afterTextChanged(Editable s) {
	                
	               
	              
	                // Acts only once at least four characters are in the field; the setText("")
	                // calls below re-enter this method with empty text, which this check skips.
	                if (et_password.getText().length()>=4){
	                	
	                	if (bRepeat){
	                		
	                		secondPass=et_password.getText().toString().getBytes();
	                		
	                	    // Only the first four bytes of each entry are compared, which the
	                	    // length check above guarantees exist.
	                	    if ( (secondPass[0]==firstPass[0]) && 
	                	    	 (secondPass[1]==firstPass[1]) && 
	                	    	 (secondPass[2]==firstPass[2]) &&
	                	    	 (secondPass[3]==firstPass[3])	)
	                	      {
	                	    	// Converts the first entry's four digit characters to their values, e.g.
	                	    	// "1234" becomes {1, 2, 3, 4}, before they are returned as pindata.
	                	    	secondPass = new byte[4];
	                	    	for (int i=0;i<secondPass.length;i++)
	                	    		secondPass[i] = (byte) Character.getNumericValue(firstPass[i]);
	                	    	
	                	    	Intent intent = new Intent();
	                		  		
	                	    	
	                	    	
	                	    	intent.putExtra("enableFlag",true);
	                	    	intent.putExtra("pindata", secondPass);
	                	    	
	                	    	// Code 3 with enableFlag true sets a confirmed PIN apart from the
	                	    	// back key's code 2 with enableFlag false.
	                	    	setResult(3, intent);
	                	    	
	                	    	finish();
	                	     }
	                	      else
	                	      { tv_title.setText("password error");
	                	       // A mismatch discards both entries and waits for a new first entry,
	                	       // while the title keeps showing the error until that entry replaces
	                	       // it.
	                	       bRepeat=false;
	                	       et_password.setText("");
	                	   
	                	       for (int i=0;i<4;i++)
	                	    	{
	                	    	   firstPass[i]=0;
	                	    	   secondPass[i]=0;
	                	    	}
	                	      }
	                	}
	                	else
	                	{
	                   
	                		// Keeps the raw bytes of the first entry; clearing the field next
	                		// fires this watcher again with empty text, and only the following
	                		// four characters are checked as the confirmation.
	                		firstPass=et_password.getText().toString().getBytes();
	                	
	                		et_password.setText("");
	                		String title="Please input password again";
	                		tv_title.setText(title);
	                		bRepeat = true;
	                	
	                	}
	                	
	                }
	                
	              
	            }
	        });

		
	}

}
