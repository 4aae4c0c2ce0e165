package com.talmevio.chapter6.bluetooth;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class ListViewAdapter extends BaseAdapter implements PTDBConstants {
	// 宣告一個Interface
	public interface timerSwitchEvent {
		// 定義點選開關或刪除按鈕時會執行的方法
		public void enableButtonListener(View v, boolean isOn, int timer_index);

		public void deleteButtonListener(View v, int timer_index);
	}

	LayoutInflater inflater = null;

	// 宣告interface物件
	public timerSwitchEvent onClickListener;
	/**
	 * Path segment placed after DB_URI in every query. It selects whose timers are shown.
	 */
	private String currentAddress;

	private ContentResolver myContent;
	private Context mContext;

	public ListViewAdapter(Context context, String addr) {
		// 設定ListViewAdapter建構子函式
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentAddress = addr;
		myContent = context.getContentResolver();
		mContext = context;
	}

	public void setTimerSwitchEvent(timerSwitchEvent event) {
		// 儲存實作以上兩方法的物件(實作interface的目地)
		onClickListener = event;
	}

	// 獲取列表項的Count(計數)
	/*
	 * 决定了有多少项要显示 ，返回值决定显示的item数目。
	 */
	public int getCount() {
		// Both branches close the cursor. An empty result leaves cnt at 0.
		int cnt = 0;
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress);
		u = Uri.withAppendedPath(u, "timers/*");
		Cursor c = myContent.query(u, null, null, null, null);
		if (c.moveToNext()) {
			cnt = c.getCount();
			c.close();
		} else {
			c.close();
		}
		return cnt;
	}

	// 获取当前位置的项
	public Object getItem(int position) {
		return null;
	}

	// 获取某一项的id
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		public TextView tv_name;
		public TextView tv_start;
		public TextView tv_end;
		public TextView tv_week;
		Button btn_delete;
		ToggleButton btn_enable;

		public ViewHolder(View view) {
			this.tv_name = (TextView) view.findViewById(R.id.tx_name);
			this.tv_start = (TextView) view.findViewById(R.id.tx_start);
			this.tv_end = (TextView) view.findViewById(R.id.tx_end);
			this.tv_week = (TextView) view.findViewById(R.id.tx_week);
			this.btn_delete = (Button) view.findViewById(R.id.btn_delete);
			this.btn_enable = (ToggleButton) view.findViewById(R.id.clock_onoff);
		}
	}

	@SuppressLint("DefaultLocale")
	// 获取在每一行上最终要显示的视图
	/*
	 * position是当前列表项的位置， 具体的显示都是从View这个参数来确定。 convertView显示的一个列表项。
	 * 如果View为空则需要根据layout文件创建一个新的view。
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		/*** 优化ListView效率 */
		/* convertView重用 */
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered. The ViewHolder kept as the
			// tag saves repeated findViewById calls.
			convertView = inflater.inflate(R.layout.browse_app_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// English short weekday names are used whatever the device language. The array is indexed
		// by Calendar day: 1 is Sunday through 7 is Saturday, and index 0 is unused.
		Locale l = new Locale("en");
		DateFormatSymbols dfs = new DateFormatSymbols(l);
		String[] week_name = dfs.getShortWeekdays();
		// Rows are fetched by number starting at 1, so position 0 reads .../timers/1. For each
		// position to find a row, the numbering must run without gaps up to getCount.
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/"
				+ Integer.toString(position + 1));
		Cursor c = myContent.query(u, null, null, null, null);
		if (c.moveToNext()) {

			holder.tv_name.setText(c.getString(c
					.getColumnIndex("timer_name")));
			holder.tv_name.setTextSize(20.0f);

			DateFormat time = android.text.format.DateFormat
					.getTimeFormat(mContext);
			// start and stop are read as int milliseconds since the epoch. They are formatted in
			// the device's time zone with its 12- or 24-hour setting.
			Date date = new Date(c.getInt(c.getColumnIndex("start")));
			String sTime = String.format("Start time : %s",
					time.format(date));
			holder.tv_start.setText(sTime);

			date.setTime(c.getInt(c.getColumnIndex("stop")));
			sTime = String.format("End time : %s", time.format(date));
			holder.tv_end.setText(sTime);

			String weeks = "Repeat :";
			byte repeat = (byte) c.getInt(c.getColumnIndex("repeat"));
			// Three masks get fixed labels: 0xFE sets bits 1 to 7, which is all seven days, and
			// 0xC0 sets bits 6 and 7, which is Saturday and Sunday. Any other value lists its
			// days.
			switch (repeat) {
			case (byte) 0x00:
				weeks = "Repeat : Never";
				break;
			case (byte) 0xFE:
				weeks = "Repeat : Every day";
				break;
			case (byte) 0xC0:
				weeks = "Repeat : Weekend";
				break;
			default:
				// 位元1~6對應星期一至星期六，位元7對應星期日
				byte mask = 0x02;
				// i runs from 1 to 7 while mask moves from 0x02 to 0x80. i from 1 to 6 picks
				// week_name[i + 1], Mon to Sat, and i 7 picks week_name[1], Sun. For example,
				// repeat 0x06 gives "Repeat : Mon Tue".
				for (int i = 1; i < week_name.length; i++) {
					if ((repeat & mask) != 0) {
						if (i < 7)
						weeks = String.format(weeks + " %s", week_name[i + 1]);
						else
						weeks = String.format(weeks + " %s", week_name[1]);
					}
					// At i = 6 the shift makes 0x80, which is negative as a byte. repeat is
					// sign-extended in the same way, so the AND still tests bit 7.
					mask <<= 1;
				}
			}
			holder.tv_week.setText(weeks);

			holder.btn_enable.setChecked(c.getInt(c.getColumnIndex("enable")) == 1);
			// New listeners are set on every bind, so a recycled row's buttons report this row's
			// timer_index and not the previous row's.
			holder.btn_enable.setOnClickListener(new ItemCheck_Change(c
					.getInt(c.getColumnIndex("timer_index"))));

			holder.btn_delete.setOnClickListener(new ItemButton_Click(c
					.getInt(c.getColumnIndex("timer_index"))));
			c.close();

		} else {
			// When the numbered row is missing, null is returned in place of a row view.
			convertView = null;
			c.close();
		}
		return convertView;
	}

	/*** ToggleButton 的监听类 */
	// 此類別實作View.OnClickListener，並轉呼叫timerSwitchEvent介面的方法
	class ItemCheck_Change implements View.OnClickListener {
		/**
		 * Holds the row's timer_index column value, not its list position.
		 */
		private int index;

		ItemCheck_Change(int pos) {
			index = pos;
		}

		public void onClick(View v) {
			// A ToggleButton flips its state before the click listener runs, so the state read
			// here is the new one.
			ToggleButton aButton = (ToggleButton) v;
			boolean b = aButton.isChecked(); // 单击后，判断当前是否选中
			// Clicks are dropped until setTimerSwitchEvent has been called.
			if (onClickListener != null)
				onClickListener.enableButtonListener(v, b, index);
		}
	}

	/*** Button 的监听类 */
	// 此類別實作View.OnClickListener，並轉呼叫timerSwitchEvent介面的方法
	class ItemButton_Click implements View.OnClickListener {
		/**
		 * Holds the row's timer_index column value, which is passed to deleteButtonListener.
		 */
		private int index;

		ItemButton_Click(int pos) {
			index = pos;
		}

		public void onClick(View v) {
			if (onClickListener != null)
				onClickListener.deleteButtonListener(v, index);
		}
	}
}
