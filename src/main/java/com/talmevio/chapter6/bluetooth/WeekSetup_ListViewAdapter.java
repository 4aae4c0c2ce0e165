/*
 * Backs the seven weekday checkbox rows. The constructor splits the bitmap into one mutable flag
 * object per day, Monday first. Each checkbox click writes straight into its day's flag, and
 * WeekSetup reads the flags back through getFlagItem to rebuild the byte.
 */
package com.talmevio.chapter6.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeekSetup_ListViewAdapter extends BaseAdapter {
	public static final int MESSAGE_TIMER_SETUP = 11 ;

	private List<weekDayFlags> flags = null ;
	
	LayoutInflater inflater = null;

	private byte weekdata ;
	
	public WeekSetup_ListViewAdapter(Context context, byte weekFlags  ) {
		
		// save bitmap data, bit 1 - Monday ... bit 7 - Sunday
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		weekdata = weekFlags ;
		flags = new ArrayList<weekDayFlags>();
		for (int i = 0 ; i < 7 ; i++){
			weekDayFlags f = new weekDayFlags() ;
			// Row i reads bit i+1, matching WeekFormat's packing, and bit 0 is ignored; e.g. 10
			// checks rows 0 and 2 (Monday, Wednesday). Every flag is set here, so later unboxing
			// never meets null.
			f.flag = ((weekdata&(2<<i))!=0) ;
			flags.add(f) ;
		}
		
	}


	@Override
	public int getCount() {
		return (flags.size());
	}

	@Override
	public Object getItem(int position) {
		return (flags.get(position));
	}

	public Boolean getFlagItem(int position) {
		return flags.get(position).flag;
	}


	@Override
	public long getItemId(int position) {
		return (0);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view ;
		
		if (convertView == null) {
			view = inflater.inflate(R.layout.week_list, null) ;
			holder = new ViewHolder(view) ;
			view.setTag(holder) ;
		} else {
			holder = (ViewHolder) convertView.getTag() ;
			view = convertView ;
		}
		
		// Full English weekday names, where index 1 is Sunday, so rows 0-5 use indices 2-7 and row
		// 6 uses index 1.
		Locale l = new Locale("en");
		DateFormatSymbols dfs = new DateFormatSymbols(l);
		String[] weekDays = dfs.getWeekdays();

		if (position <6 ) {
			holder.tx_title.setText(weekDays[position + 2]);
		} else {
			holder.tx_title.setText(weekDays[1]);
		}

		weekDayFlags f = (weekDayFlags)getItem(position) ;
		holder.ck_en.setChecked(f.flag);
		// A new listener bound to this position's flag is attached on every bind, so a recycled
		// checkbox writes to the day it now shows.
		holder.ck_en.setOnClickListener(new ItemCheck_Change(f)) ;

		view.setBackgroundColor(Color.WHITE);

		return view;
	}

	/*
	 * Set indicator image
	 */
	private void updateIndicatorAndAlarm(boolean enable, ImageView view) {
		view.setImageResource(enable ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
	}

	class ItemCheck_Change implements View.OnClickListener {
		private weekDayFlags wf ;
		ItemCheck_Change(weekDayFlags item){
			wf = item ;
		}
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox)v ;
			// Reads the state after the click has already toggled the box.
			wf.flag = cb.isChecked() ;
		}
	}
	
	// cache row view in memory
	class ViewHolder {
		TextView tx_title;
		CheckBox ck_en ;
		RelativeLayout rl;

		public ViewHolder(View base) {
			tx_title = (TextView) base.findViewById(R.id.tx_title);
			ck_en = (CheckBox) base.findViewById(R.id.ck_en);
			rl = (RelativeLayout) base.findViewById(R.id.listitem);
		}
	}

	/*
	 * true- checked; false- unchecked
	 */
	private class weekDayFlags{
		Boolean flag ;
	}
}
