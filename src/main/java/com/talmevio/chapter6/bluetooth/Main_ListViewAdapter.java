/*
 * Fills a list with one row per device record from the content URI in PTDBConstants.DB_URI,
 * showing a product image, name, MAC address and a coloured connection status. getCount and
 * getView each run the same query with the same "device_ready DESC" order, so a row position names
 * the same record in both while the data is unchanged. Rows are recycled through a ViewHolder kept
 * in each view's tag.
 */
package com.talmevio.chapter6.bluetooth;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

import java.util.ArrayList;
import java.util.List;

public class Main_ListViewAdapter extends BaseAdapter {
	LayoutInflater inflater = null;
	private Context mainContext;
	/**
	 * Cursor of the query in progress; getCount and getView each open it and close it before
	 * returning normally.
	 */
	private Cursor lc;
	/**
	 * Indexed by product id minus one, so id 1 maps to product_a and id 2 to product_b.
	 */
	private List<Drawable> productImages;

	public Main_ListViewAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainContext = context;
		productImages = new ArrayList<Drawable>();
		productImages.add(context.getResources().getDrawable(
				R.drawable.product_a));
		productImages.add(context.getResources().getDrawable(
				R.drawable.product_b));
		lc = null;
	}

	@Override
	public int getCount() {
		int value = 0;
		ContentResolver cr = mainContext.getContentResolver();
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, "*");
		// Descending order on device_ready puts records with a nonzero ready value, the connected
		// ones, at the top of the list.
		lc = cr.query(u, null, null, null, "device_ready DESC");
		value = lc.getCount();
		lc.close();
		return value;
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
	public View getView(int position, View convertview, ViewGroup parent) {
		View view = convertview;
		ViewHolder holder;

		// A null convertview means no recycled row is available, so a row is inflated and its
		// child views are looked up once and cached in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.device_list, null);

			holder = new ViewHolder(view);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) convertview.getTag();
		}

		ContentResolver cr = mainContext.getContentResolver();
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, "*");
		lc = cr.query(u, null, null, null, "device_ready DESC");
		// The query repeats getCount's, so position 0 is the first record in device_ready
		// descending order.
		lc.moveToPosition(position);

		int pid = lc.getInt(lc.getColumnIndex("product_id"));

		// product ids start at 1; 0 shows the layout's default image
		if (pid != 0)
			holder.iv_device.setImageDrawable(productImages.get(pid - 1));
		else
			holder.iv_device.setImageResource(R.drawable.product_a);

		// add device name
		holder.tx_devicename.setText(lc.getString(lc
				.getColumnIndex("device_name")));

		// add mac address
		holder.tx_mac.setText("Address : "
				+ lc.getString(lc.getColumnIndex("MAC_Addr")));

		// add connection status
		int status = lc.getInt(lc.getColumnIndex("device_ready"));
		// Any nonzero device_ready counts as connected, e.g. 1 gives a green "Connected" and 0 a
		// red "Disconnected".
		holder.tx_status.setText((status == 0) ? "Disconnected" : "Connected");
		if (status == 0)
			holder.tx_status.setTextColor(Color.RED);
		else
			holder.tx_status.setTextColor(Color.GREEN);

		lc.close();
		return view;
	}

	/**
	 * Holds a row's child views, found once at inflation, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		ImageView iv_device;
		TextView tx_devicename, tx_mac, tx_status;
		RelativeLayout rl_itemlist;

		public ViewHolder(View view) {
			iv_device = (ImageView) view.findViewById(R.id.iv_device);
			tx_devicename = (TextView) view.findViewById(R.id.tx_devicename);
			tx_mac = (TextView) view.findViewById(R.id.tx_mac);
			tx_status = (TextView) view.findViewById(R.id.tx_status);
			rl_itemlist = (RelativeLayout) view.findViewById(R.id.listitem);
		}

	}

}
