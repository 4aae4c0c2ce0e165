/*
 * Supplies the rows for the two settings lists, either a name row or a PIN toggle row, chosen by
 * setSettingField. Each getView queries the device row at DB_URI plus the address and copies
 * device_name or PIN_enable into the row. A view holder is kept in the row's tag so that recycled
 * rows skip the findViewById lookups. Clicks on the toggle are passed to the EventListener that
 * the activity registered.
 */
package com.talmevio.chapter6.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

public class Setting_ListViewAdapter extends BaseAdapter implements PTDBConstants {
	private Context myContext;
	private EventListener eventListener = null;
	private String currentAddress = null;
	
	/**
	 * While this is 0, getCount returns 0 and the list shows no rows.
	 */
	private int settingField = 0;
	
	public static final int DEVICE_INFO_FIELD = 1;
	public static final int DEVICE_PIN_FIELD = 2;
	

	
	/**
	 * Receives the toggle button and its checked state after each click on the PIN switch.
	 */
	public interface EventListener{
		public void buttonChangedListener(View v, boolean isChecked);
	}
	
	LayoutInflater inflater = null;
	
	public Setting_ListViewAdapter(Context context,String devAddr) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myContext = context;
		currentAddress = devAddr;
	}
	
	public void setSettingField(int field) {
		settingField = field;
	}
	
	public void setButtonOnChangedListener(EventListener listener) {
		eventListener = listener;
	}

	@Override
	public int getCount() {
		switch (settingField) {
		case DEVICE_INFO_FIELD:
			return 1;
		case DEVICE_PIN_FIELD:
			return 1;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resView = null;
		
		// The query runs on every bind, so notifyDataSetChanged always shows the latest stored
		// values.
		Cursor c = myContext.getContentResolver().query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);
		c.moveToNext();
		
		// A null convertView means a new row must be inflated and given a holder; otherwise the
		// holder is read back from the tag.
		if(convertView==null) {
			ToggleItemHolder vh1 = null;
			StringItemHolder vh2 = null;
			switch(settingField) {
			// Device name
			case DEVICE_INFO_FIELD:
				resView = inflater.inflate(R.layout.string_item, null);
				vh2 = new StringItemHolder(resView);
				vh2.tv_2.setText(c.getString(c.getColumnIndex("device_name")));
				resView.setTag(vh2);
				break;
			// PIN enable switch
			case DEVICE_PIN_FIELD:
				resView = inflater.inflate(R.layout.toggle_item, null);
				vh1 = new ToggleItemHolder(resView);
				// A stored value of 1 checks the switch, and any other value leaves it unchecked.
				vh1.btn_switch.setChecked(c.getInt(c.getColumnIndex("PIN_enable")) == 1);
				if (eventListener != null) {
					// A fresh click handler is attached on every bind, replacing the one set on
					// the button before.
					vh1.btn_switch.setOnClickListener(new ItemCheck_Change());
				}
				resView.setTag(vh1);
				break;
			}
		}
		else {
			switch(settingField) {
			// Device name
			case DEVICE_INFO_FIELD:
				resView = convertView;
				StringItemHolder vh2 = (StringItemHolder)convertView.getTag();
				vh2.tv_2.setText(c.getString(c.getColumnIndex("device_name")));
				convertView.setTag(vh2);
				break;
			case DEVICE_PIN_FIELD:
				resView = convertView;
				ToggleItemHolder vh1 = (ToggleItemHolder)convertView.getTag();
				vh1.btn_switch.setChecked(c.getInt(c.getColumnIndex("PIN_enable")) == 1);
				if (eventListener != null) {
					vh1.btn_switch.setOnClickListener(new ItemCheck_Change());
				}
				convertView.setTag(vh1);
				break;
			}
		}
		
		// Every row gets a white background, whether it was newly inflated or recycled.
		resView.setBackgroundColor(Color.WHITE);
		
		c.close();
		return resView;
	}
	
	/**
	 * Passes the toggle and its post-click checked state to the registered listener, if one is
	 * set.
	 */
	class ItemCheck_Change implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton btn = (ToggleButton) v;
			if (eventListener != null) {
				eventListener.buttonChangedListener(btn, btn.isChecked());
			}
		}
	}

	private class ToggleItemHolder {
		ToggleButton btn_switch;
		TextView tv_1;
		
		ToggleItemHolder(View v) {
			btn_switch = (ToggleButton) v.findViewById(R.id.btn_switch);
			tv_1 = (TextView) v.findViewById(R.id.tv_1);
			// The label text is fixed; only the switch state depends on the data.
			tv_1.setText("Enable");
		}
	}
	
	private class StringItemHolder {
		TextView tv_1;
		TextView tv_2;
		
		StringItemHolder(View v) {
			tv_1 = (TextView) v.findViewById(R.id.tv_1);
			tv_2 = (TextView) v.findViewById(R.id.tv_2);
			tv_1.setText("Name");
			// The "Computer" text is replaced by the stored device_name right after the holder is
			// built in getView.
			tv_2.setText("Computer");
		}
	}
}
