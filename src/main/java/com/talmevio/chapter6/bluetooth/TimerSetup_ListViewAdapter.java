/*
 * Shows the TimerSetup.TimeDataSet as four fixed rows (name, repeat, start time, end time), whose
 * positions match TimerSetup's click handling. It holds a reference to that data set, not a copy,
 * so the activity changes fields and calls notifyDataSetChanged to redraw. Repeat flags become
 * weekday text, and times are formatted with the device's time format.
 */
package com.talmevio.chapter6.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class TimerSetup_ListViewAdapter extends BaseAdapter {
	public static final int MESSAGE_TIMER_SETUP = 11 ;

	/**
	 * -1 means no row is selected; only rows 2 and 3 are ever highlighted when selected.
	 */
	private int selectedPosition = -1;

	LayoutInflater inflater = null;

	Context myContext;

	public TimerSetup_ListViewAdapter(Context context, TimerSetup.TimeDataSet dataSet) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentData = dataSet;
		myContext = context;
	}

	public int getSelectedPosition() {
		return (selectedPosition);
	}

	@Override
	public int getCount() {
		return (4); // fixed 4 item
	}

	@Override
	public Object getItem(int position) {
		// Returns a freshly inflated and filled row view rather than a data object.
		return getView(position, null, null);
	}

	@Override
	public long getItemId(int position) {
		return (0);
	}

	/**
	 * The byte arrives sign-extended, so bits 1-7 all set (0xFE) is -2 and only bits 6-7 (0xC0) is
	 * -64. Otherwise bits 1..6 map to Monday..Saturday through getShortWeekdays indices 2..7, and
	 * bit 7 maps to index 1, Sunday; e.g. 0x0A gives "Mon Wed".
	 */
	private String genWeekDay(int flag) {

		Locale l = new Locale("en");
		DateFormatSymbols dfs = new DateFormatSymbols(l);
		String[] weekDays = dfs.getShortWeekdays();
		
		int j;
		String res = "";

		switch (flag) {
		case 0:
			res = "Never";
			break;
		case -2:	//0xFE	, 1111 1110
			res = "Every day";
			break;
		case -64:
			res = "Weekend";
			break;
		default:
			j = 2;
			for (int i = 0; i < 7; i++) {
				if ((j & flag) != 0) {
					if (res.length() != 0)
						res += " ";
					if (i<6) {
						res += weekDays[i + 2];
					} else{
						res += weekDays[1];
					}
				}
				j <<= 1;
			}
			break;
		}
		return res;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view ;

		// Reuses a recycled row and its cached holder when one is passed, and inflates only when
		// none is.
		if (convertView == null) {
			view = inflater.inflate(R.layout.timer_setup_list, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		if (position == selectedPosition && position>=2) {
			view.setBackgroundColor(Color.GREEN);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

		switch (position) {
		case 0:
			holder.tx_title.setText("Timer Name");
			holder.tx_content.setText(currentData.name);
			break;
		case 1:
			holder.tx_title.setText("Repeat");
			holder.tx_content.setText(genWeekDay(currentData.repeatflags));
			break;
		case 2:
			holder.tx_title.setText("Start time") ;
			// Follows the device's 12/24-hour setting and shows only the time of day taken from
			// the stored millis.
			DateFormat format=  android.text.format.DateFormat.getTimeFormat(myContext);
			Date date = new Date(currentData.startTime.toMillis(true)) ;
			String timeStr = format.format(date) ;
			holder.tx_content.setText(timeStr);
			break;
		case 3:
			holder.tx_title.setText("End time") ;
			format=  android.text.format.DateFormat.getTimeFormat(myContext);
			date = new Date(currentData.endTime.toMillis(true)) ;
			timeStr = format.format(date) ;
			holder.tx_content.setText(timeStr);
			break;
		}
		return view ;
	}

	/*
	 * Set indicator image
	 */
	private void updateIndicatorAndAlarm(boolean enable, ImageView view) {
		view.setImageResource(enable ? R.drawable.ic_indicator_on
				: R.drawable.ic_indicator_off);
	}

	// cache row view in memory
	class ViewHolder {
		TextView tx_title;
		TextView tx_content;
		RelativeLayout rl;

		public ViewHolder(View base) {
			tx_title = (TextView) base.findViewById(R.id.tx_title);
			tx_content = (TextView) base.findViewById(R.id.tx_content);
			rl = (RelativeLayout) base.findViewById(R.id.listitem);
		}
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	TimerSetup.TimeDataSet currentData = null;
}
