/*
 * Exercises the device list screen against simulated outlets: row order and status text, bond and
 * adapter broadcasts, and what a row tap does. Connections are awaited with waitFor before
 * screen(list) is read. Disconnects and unbonding are checked straight after the broadcast.
 */
package com.talmevio.chapter6.bluetooth;

import static com.talmevio.chapter6.bluetooth.AppLauncher.*;
import static com.talmevio.chapter6.bluetooth.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The device list, paired outlets kept, connect and sync, open an outlet. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	final Outlet[] outlets = outlets();
	final Outlet desk = outlets[0], lamp = outlets[1];

	DeviceListActivity list;

	void tapRow(int position) {
		Screens.tapRow(list, R.id.deviceList, position);
	}

	@Test
	public void listShowsVersionLogoAndOutletsReadyFirst() {
		desk.inReach = false;
		list = start(outlets).get();
		// The dialog shown at launch carries the version as its title.
		Dialog logo = ShadowDialog.getLatestDialog();
		assertTrue(logo.isShowing());
		assertEquals("1.0", shadowOf(logo).getTitle().toString());
		// Ready outlets are listed first. The out-of-reach desk comes second and shows AppsPower,
		// not the AppPower_Desk it shows once connected.
		assertEquals("Accessories\n"
				+ "  Hype Volt Lamp | Address : 00:1A:7D:DA:71:02 | Connected\n"
				+ "  AppsPower | Address : 00:1A:7D:DA:71:01 | Disconnected\n", screen(list));
		lamp.drop();
		waitFor(lamp.mac, "device_ready", 0);
		assertTrue(screen(list).contains("Hype Volt Lamp | Address : 00:1A:7D:DA:71:02 | Disconnected"));
	}

	@Test
	public void pairedOutletsKeptThroughPairingAdapterAndLinkLoss() {
		list = start(outlets).get();
		Outlet fan = new Outlet("00:1A:7D:DA:71:03", "APPSPOWER Fan", 1, "0000", false);
		fan.arrive();
		BluetoothDevice fanDevice = device(fan);
		// Bonding a new outlet is enough for the list to add and connect it, with no tap.
		broadcast(bond(fanDevice, BluetoothDevice.BOND_BONDED));
		waitFor(fan.mac, "device_ready", 1);
		assertTrue(screen(list).contains("APPSPOWER Fan | Address : 00:1A:7D:DA:71:03 | Connected"));
		broadcast(bond(fanDevice, BluetoothDevice.BOND_NONE));
		// Unbonding removes the outlet's row from the provider (stored gives -1) and from the
		// screen, with no wait.
		assertEquals(-1, stored(fan.mac, "device_ready"));
		assertFalse(screen(list).contains("APPSPOWER Fan"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_TURNING_OFF));
		// Splitting on Disconnected gives one more piece than there are matches, hence the minus
		// one; both outlets drop while the adapter turns off.
		assertEquals(2, screen(list).split("Disconnected").length - 1);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		waitFor(desk.mac, "device_ready", 1);
		waitFor(lamp.mac, "device_ready", 1);
		assertFalse(screen(list).contains("Disconnected"));

		broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(lamp))
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
		// A link-loss broadcast marks the row at once; settle(100) gives the outlet time before
		// its own link is checked.
		assertTrue(screen(list).contains("Hype Volt Lamp | Address : 00:1A:7D:DA:71:02 | Disconnected"));
		settle(100);
		assertFalse(lamp.connected());
	}

	static Intent bond(BluetoothDevice d, int state) {
		return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
	}

	@Test
	public void tapOnDisconnectedRowConnectsAndSyncs() {
		desk.inReach = false;
		list = start(outlets).get();
		assertTrue(screen(list).contains("AppsPower | Address : 00:1A:7D:DA:71:01 | Disconnected"));
		desk.inReach = true;
		// The desk is back in reach, so tapping its row connects it instead of opening its page.
		// The row is second because the desk was out of reach.
		tapRow(1);
		waitFor(desk.mac, "device_ready", 1);
		assertTrue(screen(list).contains("AppPower_Desk | Address : 00:1A:7D:DA:71:01 | Connected"));
		// These are the command bytes the connect's sync sends, in the order the outlet received
		// them. The syncs also store each outlet's product_id and PIN_enable.
		assertEquals(Arrays.asList(0x09, 0x18, 0x11, 0x0F, 0x12), desk.commands());
		assertEquals(1, stored(desk.mac, "product_id"));
		assertEquals(0, stored(desk.mac, "PIN_enable"));
		assertEquals(1, stored(lamp.mac, "PIN_enable"));
	}

	@Test
	public void tapOnConnectedRowOpensOutletBehindItsPin() {
		list = start(outlets).get();
		tapRow(0);
		// The desk has no PIN, so its page opens straight away with the outlet's address in the
		// device addr extra.
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MainPage.class.getName(), opened.getComponent().getClassName());
		assertEquals(desk.mac, opened.getStringExtra("device addr"));

		tapRow(1);
		enterPin("1111");
		// A wrong PIN shows a toast and starts nothing; the row must be tapped again to be asked
		// anew.
		assertEquals("PIN Code incorrect !!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		tapRow(1);
		enterPin("4321");
		opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MainPage.class.getName(), opened.getComponent().getClassName());
		assertEquals(lamp.mac, opened.getStringExtra("device addr"));
	}
}
