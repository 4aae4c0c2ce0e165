/*
 * Checks the outlet control page opened from the device list. It covers which views the product's
 * layout has, how the power, near-field and timer-outlet buttons change provider columns and send
 * frames, how outlet reports reach the page, and how losing the outlet closes it. Provider columns
 * are asserted right after a click. Outlet state and frames are awaited with until, because they
 * arrive later.
 */
package com.talmevio.chapter6.bluetooth;

import static com.talmevio.chapter6.bluetooth.AppLauncher.*;
import static com.talmevio.chapter6.bluetooth.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The control page, its buttons, the outlet's reports, and losing the outlet. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	final Outlet[] outlets = outlets();
	final Outlet desk = outlets[0], lamp = outlets[1];

	static ToggleButton toggle(Activity page, int id) {
		return (ToggleButton) page.findViewById(id);
	}

	static int icon(Activity page, int id) {
		// Identifies the image by the drawable resource it was created from.
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int enabledTimers(String mac) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(PTDBConstants.DB_URI, mac + "/timers/*"), null, null, null, null);
		int n = 0;
		// Sums the enable column over the outlet's timers, so it counts the enabled ones and is 0
		// when there are none.
		while (c.moveToNext())
			n += c.getInt(c.getColumnIndex("enable"));
		c.close();
		return n;
	}

	/** Frames the outlet received after the connect's sync, as command bytes. */
	static Object[] sentSince(Outlet o, int from) {
		// Callers record commands().size() right after opening the page and pass it as from, so
		// only the button's own frames are compared.
		return o.commands().subList(from, o.commands().size()).toArray();
	}

	@Test
	public void pageShowsProductLayoutNameStatusAndMode() {
		desk.powerOutlet = 1;
		desk.addTimer(0, 8, 0, 9, 0, true, "Morning");
		lamp.nearField = 1;
		lamp.groundSurgeBits = 2;
		lamp.addTimer(0, 8, 0, 9, 0, true, "Morning");
		DeviceListActivity list = start(outlets).get();
		MainPage page = openPage(list, 0, null);
		assertEquals("AppPower_Desk", text(page, R.id.titleitem));
		assertTrue(toggle(page, R.id.tv_power_status).isChecked());
		// The desk's power status reads Timer Control because its timer is enabled. The desk
		// layout has no separate timer status or ground icon.
		assertEquals("Timer Control", text(page, R.id.tv_power_status));
		assertNull(page.findViewById(R.id.tv_timer_status));
		assertNull(page.findViewById(R.id.iv_ground));

		page = openPage(list, 1, "4321");
		assertEquals("Hype Volt Lamp", text(page, R.id.titleitem));
		assertFalse(toggle(page, R.id.tv_power_status).isChecked());
		// With near field on, the lamp's power status reads NFControl, while its enabled timer
		// shows under the timer status.
		assertEquals("NFControl", text(page, R.id.tv_power_status));
		assertEquals("Timer Control", text(page, R.id.tv_timer_status));
		// groundSurgeBits 2 lights only the ground icon; 3, reported later in
		// outletReportsUpdateRowAndPage, lights protect as well.
		assertEquals(R.drawable.grounded_on, icon(page, R.id.iv_ground));
		assertEquals(R.drawable.prodected_off, icon(page, R.id.iv_protect));
	}

	@Test
	public void powerButtonSwitchesOutletOutOfOtherModes() {
		desk.nearField = 1;
		desk.addTimer(0, 8, 0, 9, 0, true, "Morning");
		MainPage page = openPage(start(outlets).get(), 0, null);
		assertEquals("NFControl", text(page, R.id.tv_power_status));
		int synced = desk.commands().size();
		click(page, R.id.btn_power);
		// The press is stored at once: outlet on, near field off and every timer disabled, with
		// the label Instant. The toggle is awaited because it changes later.
		assertEquals(1, stored(desk.mac, "nf_outletStatus"));
		assertEquals(0, stored(desk.mac, "nfc_enable"));
		assertEquals(0, enabledTimers(desk.mac));
		assertEquals("Instant", text(page, R.id.tv_power_status));
		until(() -> toggle(page, R.id.tv_power_status).isChecked());
		// Exactly two frames are sent, 0x0C then 0x01, and the outlet ends up on with near field
		// off.
		assertArrayEquals(new Object[] { 0x0C, 0x01 }, sentSince(desk, synced));
		assertEquals(1, desk.powerOutlet);
		assertEquals(0, desk.nearField);
	}

	@Test
	public void nearFieldButtonFlipsNearFieldControl() {
		desk.addTimer(0, 8, 0, 9, 0, true, "Morning");
		lamp.addTimer(0, 8, 0, 9, 0, true, "Morning");
		DeviceListActivity list = start(outlets).get();
		click(openPage(list, 0, null), R.id.btn_nfc);
		// On the desk, the near-field button disables the timer; on the lamp below, the timer
		// stays enabled.
		assertEquals(0, enabledTimers(desk.mac));
		MainPage page = openPage(list, 1, "4321");
		click(page, R.id.btn_nfc);
		assertEquals(1, stored(lamp.mac, "nfc_enable"));
		assertEquals(1, enabledTimers(lamp.mac));
		assertEquals("Timer Control", text(page, R.id.tv_timer_status));
		assertEquals("NFControl", text(page, R.id.tv_power_status));
		until(() -> lamp.nearField == 1);
		// The 0x0C frame carries 1 when near field goes on, and 0 when the second press turns it
		// off.
		assertArrayEquals(new byte[] { 1 }, lamp.last(0x0C));
		click(page, R.id.btn_nfc);
		assertEquals("Instant", text(page, R.id.tv_power_status));
		until(() -> lamp.nearField == 0);
		assertArrayEquals(new byte[] { 0 }, lamp.last(0x0C));
	}

	@Test
	public void timerOutletButtonSwitchesTimerOutlet() {
		lamp.addTimer(0, 8, 0, 9, 0, true, "Morning");
		MainPage page = openPage(start(outlets).get(), 1, "4321");
		click(page, R.id.btn_timer_enable);
		// Switching the timer outlet disables the lamp's timers and shows Instant. The 0x21 frame
		// carries 3 when turning it on and 2 when turning it off.
		assertEquals(0, enabledTimers(lamp.mac));
		assertEquals("Instant", text(page, R.id.tv_timer_status));
		until(() -> toggle(page, R.id.tv_timer_status).isChecked());
		assertArrayEquals(new byte[] { 3 }, lamp.last(0x21));
		assertEquals(1, lamp.timerOutlet);
		click(page, R.id.btn_timer_enable);
		until(() -> !toggle(page, R.id.tv_timer_status).isChecked());
		assertArrayEquals(new byte[] { 2 }, lamp.last(0x21));
		assertEquals(0, stored(lamp.mac, "timer_outletStatus"));
	}

	@Test
	public void outletReportsUpdateRowAndPage() {
		lamp.addTimer(0, 8, 0, 9, 0, false, "Morning");
		MainPage page = openPage(start(outlets).get(), 1, "4321");
		lamp.reportBare(0x08);
		lamp.pressPower();
		// Changes the outlet reports by itself reach the page without any tap: a power press, near
		// field, ground and surge bits, and timer changes.
		until(() -> toggle(page, R.id.tv_power_status).isChecked());
		assertEquals(1, stored(lamp.mac, "nf_outletStatus"));
		lamp.setNearField(1);
		until(() -> "NFControl".equals(text(page, R.id.tv_power_status)));
		lamp.setGroundSurge(3);
		until(() -> icon(page, R.id.iv_protect) == R.drawable.prodected_on);
		assertEquals(R.drawable.grounded_on, icon(page, R.id.iv_ground));
		lamp.pressTimerOutlet();
		until(() -> toggle(page, R.id.tv_timer_status).isChecked());
		lamp.enableTimer(1, true);
		until(() -> "Timer Control".equals(text(page, R.id.tv_timer_status)));
		lamp.disableTimers();
		until(() -> "Instant".equals(text(page, R.id.tv_timer_status)));

		lamp.signal(-40);
		// One reading of -40 is enough to set nfc_act, and a 0x27 frame carrying 0, 1 follows.
		waitFor(lamp.mac, "nfc_act", 1);
		until(() -> Arrays.equals(new byte[] { 0, 1 }, lamp.last(0x27)));
		// The test sends twelve weak readings before expecting nfc_act to clear and 0, 0 to be
		// sent; the stored RSSI_value ends below -75.
		for (int i = 0; i < 12; i++)
			lamp.signal(-100);
		waitFor(lamp.mac, "nfc_act", 0);
		until(() -> Arrays.equals(new byte[] { 0, 0 }, lamp.last(0x27)));
		assertTrue(stored(lamp.mac, "RSSI_value") < -75);
	}

	@Test
	public void lostOrRemovedOutletReturnsToList() {
		DeviceListActivity list = start(outlets).get();
		MainPage page = openPage(list, 1, "4321");
		click(page, R.id.btn_timer);
		TimerList timers = follow(page, TimerList.class);
		lamp.drop();
		waitFor(lamp.mac, "device_ready", 0);
		// Dropping the lamp finishes its page and the timer list opened from it. It also returns
		// to the device list and shows the lost-connection toast.
		assertBackToList(page);
		assertTrue(timers.isFinishing());

		page = openPage(list, 0, null);
		// Unbonding the outlet shown on the page closes it the same way.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(desk))
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
		assertBackToList(page);
	}

	static void assertBackToList(MainPage page) {
		assertTrue(page.isFinishing());
		Intent back = shadowOf(page).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("This device is lost connection", ShadowToast.getTextOfLatestToast());
	}
}
