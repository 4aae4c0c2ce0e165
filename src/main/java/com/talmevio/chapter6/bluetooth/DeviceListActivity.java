/*
 * Shows a list of Bluetooth devices and sends a tap on a row to one of three outcomes: connecting,
 * a PIN check, or the device's MainPage. onCreate starts and binds BluetoothDevicesService, whose
 * IService handle arrives later in ServiceConn. It also sets Main_ListViewAdapter on the list and
 * registers devicelistMessageReceiver, which refreshes the list when a "data updated" broadcast
 * carries a URI that uriMatcher recognises. A row tap looks the device up in the provider by its
 * MAC. A device that is not ready goes to mService.startConnection, a ready device with its PIN
 * enabled goes through PopupPinCheckDialog, and any other opens MainPage through EntryDetailView.
 * A version logo dialog is shown at start and closed by a timer thread or in onDestroy.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;
import com.talmevio.chapter6.bluetooth.PTDeviceService.BluetoothDevicesService;
import com.talmevio.chapter6.bluetooth.PTDeviceService.IService;

public class DeviceListActivity extends Activity implements PTDBConstants {
	// 宣告TAG語句字串
	final static String TAG = DeviceListActivity.class
			.getSimpleName();
	// 宣告Debug終端操作狀態常數，可在稍後用來控制后續if判斷式不被觸發
	static final boolean D = BuildConfig.DEBUG;
	// 宣告ListView使用的Adapter物件
	Main_ListViewAdapter listViewAdapter;
	// 宣告ContentProvider使用的ContentResolver物件
	ContentResolver DeviceListContent;
	// 宣告ContentProvider使用的UriMatcher物件
	private static final UriMatcher uriMatcher;
	static {
		// Paths under the provider authority map to code 0 for ".../device_ready/i_update", 1 for
		// ".../i_delete" and 2 for ".../i_insert". "*" matches exactly one segment, such as a MAC.
		// Any other URI yields NO_MATCH, which the receiver's default case ignores.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// For example, the path PTDeviceCache/12:34:56:78:9A:BC/i_delete under this authority
		// matches code 1.
		uriMatcher
				.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", 0);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/i_delete", 1);
		uriMatcher.addURI("com.talmevio.chapter6.bluetooth.PTDeviceProvider", "PTDeviceCache/*/i_insert", 2);

	}

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so every use must
	 * check it first, as the row click does.
	 */
	IService mService = null; // Service interface
	boolean mBound;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the binding and the receiver taken in onCreate. Because the service was also
		// started with startService, it keeps running after this unbind.
		unbindService(ServiceConn);
		unregisterReceiver(devicelistMessageReceiver);
		// Dismisses the logo dialog if the timer thread has not done so yet, so the dialog does
		// not outlive the activity's window.
		if (logoDialog != null) {
			logoDialog.dismiss();
			logoDialog = null;
		}
		// Clearing the drawable callback detaches the background drawable from the button, so the
		// drawable keeps no reference back to the view.
		ImageButton home = (ImageButton) findViewById(R.id.btn_home);
		home.getBackground().setCallback(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before setContentView and filled in with
		// setFeatureInt after it. Requesting a window feature after the content is set throws.
		super.onCreate(savedInstanceState);
		// 設定使用自訂的TitleBar
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 設定Activity的UI Layout xml文件
		setContentView(R.layout.activity_test_activity01);
		// 從xml文件build元件並且註冊使用
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);

		// 設定TitleBar名稱
		TextView mTitleBarText = (TextView) findViewById(R.id.titleitem);
		mTitleBarText.setText("Accessories");
		// 如果藍芽未開啟則送出對話方塊
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Only asks the system to show its enable prompt. startActivity does not wait for the
		// answer, so the rest of onCreate runs while Bluetooth may still be off.
		if (!mAdapter.isEnabled()) {
			// If Bluetooth is not on, request that it be enabled.
			Intent intent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(intent);
		}
		// 開啟Service來執行後端搜尋,連接,斷線,取得資料等等動作
		Intent t = new Intent(this, BluetoothDevicesService.class);
		// Starting before binding keeps the service alive beyond unbindService. The bind delivers
		// the IService handle through ServiceConn asynchronously, after onCreate has returned.
		this.startService(t);
		// 狀態為應用程式連線管理
		this.bindService(t, ServiceConn, Context.BIND_AUTO_CREATE);

		// 取得ContentResolver物件,後續可用來寫入或更新資料庫
		DeviceListContent = this.getContentResolver();

		ImageButton home = (ImageButton) findViewById(R.id.btn_home);
		home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 開啟另一個Activity
				Intent i = new Intent(DeviceListActivity.this,
						HelpView.class);
				startActivity(i);
			}
		});

		// 取得ListView UI物件
		ListView devicelist = (ListView) findViewById(R.id.deviceList);
		devicelist.setSmoothScrollbarEnabled(true);
		// 使用UI Layout設計的項目內容Layout來設定ListView內容格式
		listViewAdapter = new Main_ListViewAdapter(this);
		devicelist.setAdapter(listViewAdapter);

		devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, // The AdapterView
															// where the click
															// happened.
					View view, // The view within the AdapterView that was
								// clicked (this will be a view provided by the
								// adapter)
					int position, // The position of the view in the adapter.
					long id // The row id of the item that was clicked.
			) {
				// The MAC is cut from the row text, which must begin with "address : " followed by
				// a 17-character address. For example, "address : 12:34:56:78:9A:BC" gives
				// characters 10 to 27. PatternMAC is used only for its length. Shorter text makes
				// substring throw.
				Main_ListViewAdapter.ViewHolder viewHolder = (Main_ListViewAdapter.ViewHolder) view.getTag();
				String s = viewHolder.tx_mac.getText().toString();
				String PatternAddr = "address : ";
				String PatternMAC = "00:00:00:00:00:00";
				String MAC = s.substring(PatternAddr.length(), PatternAddr.length()
						+ PatternMAC.length());
				// The MAC becomes one path segment after DB_URI, so the query returns at most that
				// device's row. When there is no row, the tap only closes the cursor.
				Uri u = Uri.withAppendedPath(DB_URI, MAC);
				Cursor c = getContentResolver().query(u, null, null, null, null);
				// The cursor is closed on every branch here except the PIN branch, where
				// PopupPinCheckDialog takes it over and its buttons close it.
				if (c.moveToNext()) {
					// With device_ready 0 the service is asked to connect using the MAC stored in
					// the row, and the user stays on this list.
					if (c.getInt(c.getColumnIndex("device_ready")) == 0) {
						try {
							if (mService != null) {
								mService.startConnection(c.getString(c.getColumnIndex("MAC_Addr")));
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						c.close();
					} else {
						// A ready device with PIN_enable 1 must pass the PIN dialog before
						// MainPage opens.
						if (c.getInt(c.getColumnIndex("PIN_enable")) == 1) {
							PopupPinCheckDialog(c);
						} else {
							EntryDetailView(c);
							c.close();
						}
					}
				} else {
					c.close();
				}
			}
		});
		// Updates arrive with action "data updated" and the changed URI in the "Uri" extra. The
		// receiver stays registered until onDestroy.
		registerReceiver(devicelistMessageReceiver, // The receiver you've
													// created
				new IntentFilter("data updated") // Which intents you're
													// interested in
		);
        
		// Shows the version logo for 3 seconds, which the timer thread turns into 3 * 1000 = 3000
		// ms.
		popupLogo(this, 3);
	}

	@Override
	protected void onStart() {
		// cancelAll removes every notification this app has posted, each time the list comes to
		// the foreground.
		super.onStart();

		// Get a handle to the Notification Manager
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Cancel the persistent notification.
		notificationManager.cancelAll();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the list whenever the activity returns to the foreground, in addition to the
		// broadcast-driven refreshes.
		listViewAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown.
		return false;
	}

	// 在foreground用來接收資料表內容更新的廣播
	private BroadcastReceiver devicelistMessageReceiver = new BroadcastReceiver() {
		// 執行广播到来时的响应动作
		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			if (mIntent.getAction().equals("data updated")) {
				Uri u = mIntent.getParcelableExtra("Uri");
				// All three matched codes lead to the same refresh. A URI outside the three
				// patterns falls to default and changes nothing.
				switch (uriMatcher.match(u)) {

				// 項目中識別燈號資料表內容發生改變
				case 0:
					listViewAdapter.notifyDataSetChanged(); // 重取資料並更新ListView內容
					break;
				// 項目刪除資料表內容發生改變
				case 1:
					listViewAdapter.notifyDataSetChanged(); // 重取資料並更新ListView內容
					break;
				case 2:
					listViewAdapter.notifyDataSetChanged(); // 重取資料並更新ListView內容
					break;
				default:
					break;
				}

			}

		}
	};

	private ServiceConnection ServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			// asInterface turns the binder into an IService proxy. From this point the row click
			// can call startConnection.
			mService = IService.Stub.asInterface(service);
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
		}

	};
	
	/**
	 * Opens MainPage for the cursor's current row, passing its MAC and name as the "device addr"
	 * and "device name" extras. The caller still owns the cursor and must close it.
	 */
	private void EntryDetailView(Cursor cursor) {
		Intent t = new Intent(DeviceListActivity.this, MainPage.class);
		t.putExtra("device addr", cursor.getString(cursor.getColumnIndex("MAC_Addr")));
		t.putExtra("device name", cursor.getString(cursor.getColumnIndex("device_name")));
		startActivity(t);
	}
	
	private void PopupPinCheckDialog(final Cursor deviceCursor) {
		final View pincheck = LayoutInflater.from(DeviceListActivity.this)
				.inflate(R.layout.pincheck, null);
		AlertDialog.Builder pinCheckDB = new AlertDialog.Builder(
				DeviceListActivity.this);

		// Not cancelable, so the dialog ends only through Ok or Cancel. Both close deviceCursor.
		pinCheckDB.setCancelable(false);
		pinCheckDB.setTitle("Request Pin Code");
		pinCheckDB.setMessage("Please input:");
		pinCheckDB.setView(pincheck);
		pinCheckDB.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText te = (EditText) pincheck
								.findViewById(R.id.pinEdit);
						// The first four bytes of the PIN_code blob are each printed in decimal
						// and joined. For example, bytes {1, 2, 3, 4} give "1234", which must
						// equal the typed text exactly.
						byte[] pin = deviceCursor.getBlob(deviceCursor.getColumnIndex("PIN_code"));
						String PinCode = String.format("%d%d%d%d",pin[0],pin[1],pin[2],pin[3]);
						if (PinCode.equals(te.getText().toString())) {
							dialog.dismiss();
							EntryDetailView(deviceCursor);
						} else {
							Toast.makeText(DeviceListActivity.this,
									"PIN Code incorrect !!", Toast.LENGTH_LONG)
									.show();
						}
						deviceCursor.close();
					}
				});
		pinCheckDB.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						deviceCursor.close();
					}
				});

		AlertDialog mpin = pinCheckDB.create();
		// Requests the soft keyboard together with the dialog so the PIN field can be typed into
		// at once.
		mpin.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mpin.show();
	}
	
	// 显示带版本名称的logo对话框，经过指定秒数后自动关闭
	private Dialog logoDialog = null;
	private void popupLogo(Context context, final int delaytime) {
		 // Stays null if the package lookup fails, and the logo dialog then gets a null title.
		 String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 删除已经存在的界面
		if (logoDialog != null) {
			// A repeated call replaces the dialog, so the earlier one is dismissed here instead of
			// staying on screen.
			logoDialog.dismiss();
		}

		logoDialog = new Dialog(this);
		logoDialog.setContentView(R.layout.logo);
		logoDialog.setTitle(verName);
		logoDialog.show();

		// 等待一段时间后删除logo界面
		new Thread() {
			public void run() {
				// Waits delaytime seconds, for example 3 gives 3000 ms. An interrupt only ends the
				// wait early.
				try {
					sleep(delaytime * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The shared field is read once so dismiss acts on a single dialog. If onDestroy
				// has already cleared the field, nothing is done.
				Dialog shown = logoDialog;
				if (shown != null) {
					shown.dismiss();
					logoDialog = null;
				}
			}
		}.start();
	}

}
