/*
 * Drives the app's content provider through a ContentResolver, and the device list's bound
 * service, and checks outcomes in provider columns, in the list's text and in the outlets'
 * connection state. Each test sets the outlets up before start(outlets), so the provider already
 * holds their rows when it is read. at() builds paths under DB_URI, and column() flattens a cursor
 * so that one assertEquals checks both the values and the row order.
 */
package com.talmevio.chapter6.bluetooth;

import static com.talmevio.chapter6.bluetooth.AppLauncher.*;
import static com.talmevio.chapter6.bluetooth.PTDeviceProvider.PTDBConstants.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider through the app's content URIs, and the bound service's calls. */
@RunWith(RobolectricTestRunner.class)
public class DataAndServiceTest {
	final Outlet[] outlets = outlets();
	final Outlet desk = outlets[0], lamp = outlets[1];
	final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	static Uri at(String path) {
		return Uri.withAppendedPath(DB_URI, path);
	}

	/** The named column of every row, in order, joined with commas. */
	String column(Cursor c, String name) {
		// Consumes and closes the cursor, so callers must not reuse it; no rows gives the empty
		// string.
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(s.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex(name)));
		c.close();
		return s.toString();
	}

	@Test
	public void providerServesDevicesAndTimersByTheAppsUris() {
		lamp.addTimer(0, 8, 0, 9, 0, true, "Morning");
		lamp.addTimer(0xFE, 12, 0, 13, 0, false, "Noon");
		desk.inReach = false;
		start(outlets);
		assertEquals("Hype Volt Lamp", column(cr.query(at(lamp.mac), null, null, null, null), "device_name"));
		// Sorting on device_ready descending puts the in-reach lamp before the desk, which was set
		// out of reach above.
		assertEquals(lamp.mac + "," + desk.mac, column(cr.query(at("*"), null, null, null, "device_ready DESC"), "MAC_Addr"));
		assertEquals("1", column(cr.query(DB_DEVICE_URI, null, "MAC_Addr= ?", new String[] { desk.mac }, null), "product_id"));
		assertEquals("Morning,Noon", column(cr.query(at(lamp.mac + "/timers/*"), null, null, null, "timer_index ASC"), "timer_name"));
		// /timers/N selects by timer_index, so 2 is Noon, the second timer added.
		assertEquals("Noon", column(cr.query(at(lamp.mac + "/timers/2"), null, null, null, null), "timer_name"));

		ContentValues cv = new ContentValues();
		cv.put("nfc_act", 1);
		assertEquals(1, cr.update(at(lamp.mac), cv, null, null));
		assertEquals(1, stored(lamp.mac, "nfc_act"));
		// The wildcard path updates no device row, so the count is 0.
		assertEquals(0, cr.update(at("*"), cv, null, null));
		cv.clear();
		cv.put("enable", 1);
		assertEquals(1, cr.update(at(lamp.mac + "/timers/2"), cv, null, null));
		assertEquals("1,1", column(cr.query(at(lamp.mac + "/timers/*"), null, null, null, null), "enable"));
		Cursor noon = cr.query(at(lamp.mac + "/timers/2"), null, null, null, null);
		noon.moveToNext();
		String id = noon.getString(noon.getColumnIndex("_id"));
		noon.close();
		cv.clear();
		cv.put("timer_index", 5);
		// /timers/_id/N addresses a row by its _id rather than its timer_index; the next query
		// proves that Noon moved to index 5.
		assertEquals(1, cr.update(at(lamp.mac + "/timers/_id/" + id), cv, null, null));
		assertEquals("Noon", column(cr.query(at(lamp.mac + "/timers/5"), null, null, null, null), "timer_name"));

		cv.clear();
		cv.put("dev_Addr", lamp.mac);
		cv.put("timer_index", 3);
		cv.put("timer_name", "Night");
		assertNotNull(cr.insert(at(lamp.mac + "/timers/*"), cv));
		// No sort order is given, so the rows come back in the order added, even though Noon's
		// index (5) is now above Night's (3).
		assertEquals("Morning,Noon,Night", column(cr.query(at(lamp.mac + "/timers/*"), null, null, null, null), "timer_name"));
		assertEquals(1, cr.delete(at(lamp.mac + "/timers/5"), null, null));
		// Relies on Night's _id being Noon's plus one, since Night was the next row inserted.
		assertEquals(1, cr.delete(at(lamp.mac + "/timers/_id/" + (Integer.parseInt(id) + 1)), null, null));
		assertEquals("Morning", column(cr.query(at(lamp.mac + "/timers/*"), null, null, null, null), "timer_name"));
		assertEquals(0, cr.delete(at(lamp.mac + "/timers/_id"), null, null));
		assertEquals(1, cr.delete(at(lamp.mac + "/timers/*"), null, null));

		cv.clear();
		cv.put("MAC_Addr", "00:1A:7D:DA:71:09");
		cv.put("_id", 12);
		assertNotNull(cr.insert(at("00:1A:7D:DA:71:09"), cv));
		// A device inserted with only MAC_Addr and _id gets the name AppsPower, and the bare _id
		// path finds it again.
		assertEquals("AppsPower", column(cr.query(at("00:1A:7D:DA:71:09"), null, null, null, null), "device_name"));
		assertEquals("00:1A:7D:DA:71:09", column(cr.query(at("12"), null, null, null, null), "MAC_Addr"));
		assertNull(cr.insert(at("00:1A:7D:DA:71:0A"), new ContentValues()));
		cv.clear();
		cv.put("dev_Addr", desk.mac);
		cr.insert(at(desk.mac + "/timers/*"), cv);
		// Deleting a device also removes its timers, so the timer inserted just above leaves
		// column() empty.
		cr.delete(at(desk.mac), null, null);
		assertEquals(-1, stored(desk.mac, "device_ready"));
		assertEquals("", column(cr.query(at(desk.mac + "/timers/*"), null, null, null, null), "dev_Addr"));

		for (Runnable unknown : new Runnable[] { () -> cr.query(at("a/b"), null, null, null, null),
				() -> cr.delete(at("a/b"), null, null) })
			try {
				unknown.run();
				// fail() throws AssertionError, which escapes the catch, so a URI that is accepted
				// fails the test.
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith("Unsupported URI"));
			}
	}

	@Test
	public void boundServiceConnectsAndDisconnectsOutlets() throws Exception {
		DeviceListActivity list = start(outlets).get();
		list.mService.stopConnection(desk.mac);
		// The connected desk is listed as AppPower_Desk; stopping it leaves the lamp ready.
		until(() -> screen(list).contains("AppPower_Desk | Address : 00:1A:7D:DA:71:01 | Disconnected"));
		assertFalse(desk.connected());
		assertEquals(1, stored(lamp.mac, "device_ready"));
		list.mService.startConnection(desk.mac);
		waitFor(desk.mac, "device_ready", 1);
		assertTrue(screen(list).contains("AppPower_Desk | Address : 00:1A:7D:DA:71:01 | Connected"));

		list.mService.setActionCommand(2);
		// Three pieces after splitting mean two Disconnected rows: command 2 drops every outlet,
		// and command 1 below reconnects both.
		until(() -> screen(list).split("Disconnected").length == 3);
		assertFalse(desk.connected() || lamp.connected());
		list.mService.setActionCommand(1);
		waitFor(desk.mac, "device_ready", 1);
		waitFor(lamp.mac, "device_ready", 1);
		assertFalse(screen(list).contains("Disconnected"));
	}
}
