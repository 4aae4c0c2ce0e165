/*
 * The start, not app code: does a phone's part under Robolectric and no more. It switches the
 * Bluetooth adapter on, pairs the outlet stand-ins, creates and starts BluetoothDevicesService and
 * hands its binder to bindService, launches DeviceListActivity, waits until the outlets in reach
 * are synced, and prints what the screen shows. Run it with: mvn -q test -Dtest=AppLauncher
 */
package com.talmevio.chapter6.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;
import com.talmevio.chapter6.bluetooth.PTDeviceService.BluetoothDevicesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/** The two outlets this start pairs: product 1 without PIN, product 2 with PIN 4321. */
	public static Outlet[] outlets() {
		return new Outlet[] { new Outlet("00:1A:7D:DA:71:01", "AppPower_Desk", 1, "1234", false),
				new Outlet("00:1A:7D:DA:71:02", "Hype Volt Lamp", 2, "4321", true) };
	}

	public static ActivityController<DeviceListActivity> start(Outlet... outlets) {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Outlet.only(outlets);
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		for (Outlet o : outlets)
			bonded.add(device(o));
		shadowOf(adapter).setBondedDevices(bonded);
		BluetoothDevicesService service = Robolectric.buildService(BluetoothDevicesService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDevicesService.class),
				service.onBind(new Intent(app, BluetoothDevicesService.class)));
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		for (Outlet o : outlets)
			if (o.inReach)
				waitFor(o.mac, "device_ready", 1);
			else
				settle(300); // lets its failed connect finish
		return list;
	}

	/** The phone's record of a paired outlet: its address, name and bond. */
	public static BluetoothDevice device(Outlet o) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(o.mac);
		shadowOf(d).setName(o.name);
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		return d;
	}

	/** Runs the phone's main thread until the outlet's stored column holds the value (10 s at most). */
	public static void waitFor(String mac, String column, int value) {
		until(() -> stored(mac, column) == value);
	}

	/** Runs the phone's main thread until the condition holds (10 s at most), then a moment more. */
	public static void until(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			settle(10);
		settle(50);
	}

	/** Runs the phone's main thread for a while as the app's own threads work. */
	public static void settle(int millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Outlet.pause();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored value of a device column, or -1 when there is no row. */
	public static int stored(String mac, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(PTDBConstants.DB_URI, mac), null, null, null, null);
		int v = c.moveToNext() ? c.getInt(c.getColumnIndex(column)) : -1;
		c.close();
		return v;
	}

	/** A row of a list as the screen shows it. */
	public static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public static String screen(DeviceListActivity activity) {
		StringBuilder s = new StringBuilder(((TextView) activity.findViewById(R.id.titleitem)).getText() + "\n");
		ListView list = (ListView) activity.findViewById(R.id.deviceList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = row(list, i);
			s.append("  ").append(((TextView) r.findViewById(R.id.tx_devicename)).getText()).append(" | ")
					.append(((TextView) r.findViewById(R.id.tx_mac)).getText()).append(" | ")
					.append(((TextView) r.findViewById(R.id.tx_status)).getText()).append("\n");
		}
		return s.toString();
	}

	@Test
	public void run() {
		System.out.println(screen(start(outlets()).get()));
	}
}
