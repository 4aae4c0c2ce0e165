/*
 * Drives the settings screen reached from an outlet's page: renaming the outlet, switching its PIN
 * on and off through the PIN entry screen, and opening help. Child screens are followed with
 * follow(), and their results are handed back with returnResult(), since nothing else delivers
 * them here. The outlet side is then awaited with until.
 */
package com.talmevio.chapter6.bluetooth;

import static com.talmevio.chapter6.bluetooth.AppLauncher.*;
import static com.talmevio.chapter6.bluetooth.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings, PIN entry and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final Outlet[] outlets = outlets();
	final Outlet desk = outlets[0], lamp = outlets[1];

	static Setting openSetting(MainPage page) {
		click(page, R.id.btn_setting);
		return follow(page, Setting.class);
	}

	static ToggleButton pinSwitch(Setting setting) {
		// The PIN switch sits in the first row of list2.
		return (ToggleButton) row((ListView) setting.findViewById(R.id.list2), 0).findViewById(R.id.btn_switch);
	}

	/**
	 * Each call is one whole PIN entry: the screen acts on the text change, and idle() lets it
	 * finish.
	 */
	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.et_password)).setText(text);
		idle();
	}

	@Test
	public void settingsRenameOutletAndSwitchPin() {
		DeviceListActivity list = start(outlets).get();
		Setting setting = openSetting(openPage(list, 0, null));
		tapRow(setting, R.id.list1, 0);
		TimerNameEdit edit = follow(setting, TimerNameEdit.class);
		EditText name = (EditText) edit.findViewById(R.id.et_name);
		assertEquals("AppPower_Desk", name.getText().toString());
		name.setText("Desk lamp");
		// Releasing Enter submits the name, and the edit screen finishes with it as its result.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		returnResult(setting, edit);
		assertEquals("Desk lamp", text(row((ListView) setting.findViewById(R.id.list1), 0), R.id.tv_2));
		until(() -> "Desk lamp".equals(desk.name));
		// The outlet gets the new name in a 16-byte 0x17 frame.
		assertEquals(16, desk.last(0x17).length);

		int before = desk.commands().size();
		assertFalse(pinSwitch(setting).isChecked());
		pinSwitch(setting).performClick();
		idle();
		PasswActivity passw = follow(setting, PasswActivity.class);
		type(passw, "2580");
		type(passw, "2580");
		returnResult(setting, passw);
		// Two matching entries turn the switch on and send exactly two frames, 0x0E then 0x10. The
		// PIN reaches the outlet as one byte per digit, not as characters. From then on, opening
		// the page asks for it.
		assertTrue(pinSwitch(setting).isChecked());
		until(() -> desk.commands().size() == before + 2);
		assertEquals(Arrays.asList(0x0E, 0x10), desk.commands().subList(before, before + 2));
		assertTrue(desk.pinEnabled);
		assertArrayEquals(new byte[] { 2, 5, 8, 0 }, desk.pin);
		assertTrue(openPage(list, 0, "2580") != null);

		pinSwitch(setting).performClick();
		idle();
		// Switching off opens no PIN screen; it clears PIN_enable at once and sends 0x0E carrying
		// 0.
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertEquals(0, stored(desk.mac, "PIN_enable"));
		assertFalse(pinSwitch(setting).isChecked());
		until(() -> !desk.pinEnabled);
		assertArrayEquals(new byte[] { 0 }, desk.last(0x0E));
	}

	@Test
	public void pinEntryAsksTwiceRestartsOnMismatchAndBackLeavesPinOff() {
		Setting setting = openSetting(openPage(start(outlets).get(), 0, null));
		pinSwitch(setting).performClick();
		idle();
		PasswActivity passw = follow(setting, PasswActivity.class);
		type(passw, "1234");
		assertEquals("Please input password again", text(passw, R.id.tv_title));
		// The first entry is kept and the field is cleared for the second.
		assertEquals("", text(passw, R.id.et_password));
		type(passw, "5678");
		// A mismatch shows password error and starts over, so two more matching entries are needed
		// before the screen finishes.
		assertEquals("password error", text(passw, R.id.tv_title));
		assertFalse(passw.isFinishing());
		type(passw, "5678");
		type(passw, "5678");
		assertTrue(passw.isFinishing());
		assertEquals(3, shadowOf(passw).getResultCode());
		// Result code 3 carries the digits as bytes under pindata.
		assertArrayEquals(new byte[] { 5, 6, 7, 8 }, shadowOf(passw).getResultIntent().getByteArrayExtra("pindata"));

		pinSwitch(setting).performClick();
		idle();
		passw = follow(setting, PasswActivity.class);
		press(passw, KeyEvent.KEYCODE_BACK);
		assertTrue(passw.isFinishing());
		// Back leaves with result code 2 and enableFlag false. Once handed back, the settings
		// screen turns this into PIN off, both in the provider and on the outlet.
		assertEquals(2, shadowOf(passw).getResultCode());
		assertFalse(shadowOf(passw).getResultIntent().getBooleanExtra("enableFlag", true));
		returnResult(setting, passw);
		assertEquals(0, stored(desk.mac, "PIN_enable"));
		until(() -> desk.last(0x0E) != null);
		assertArrayEquals(new byte[] { 0 }, desk.last(0x0E));
	}

	@Test
	public void helpOpensFromEveryScreenWithFourPages() {
		DeviceListActivity list = start(outlets).get();
		MainPage page = openPage(list, 0, null);
		click(page, R.id.btn_timer);
		TimerList timers = follow(page, TimerList.class);
		click(timers, R.id.addbutton);
		TimerSetup setup = follow(timers, TimerSetup.class);
		tapRow(setup, R.id.list, 0);
		TimerNameEdit edit = follow(setup, TimerNameEdit.class);
		tapRow(setup, R.id.list, 1);
		WeekSetup week = follow(setup, WeekSetup.class);
		Setting setting = openSetting(page);
		pinSwitch(setting).performClick();
		idle();
		PasswActivity passw = follow(setting, PasswActivity.class);
		HelpView help = null;
		// Each screen, from the device list to the PIN entry, opens help from its btn_home button;
		// only the last help screen is inspected.
		for (Activity screen : new Activity[] { list, page, timers, setup, edit, week, setting, passw }) {
			click(screen, R.id.btn_home);
			help = follow(screen, HelpView.class);
		}
		assertEquals("Information", text(help, R.id.titleitem));
		ViewPager pager = (ViewPager) help.findViewById(R.id.vPager);
		assertEquals(4, pager.getAdapter().getCount());
		int[] pages = { R.drawable.info_1, R.drawable.info_2, R.drawable.info_3, R.drawable.info_4 };
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			idle();
			assertEquals(i, pager.getCurrentItem());
			List<Integer> shown = new ArrayList<>();
			// The pager may hold neighbouring pages as children, so the test only asks that the
			// current page's image is among them.
			for (int c = 0; c < pager.getChildCount(); c++)
				shown.add(shadowOf(((ImageView) pager.getChildAt(c)).getDrawable()).getCreatedFromResId());
			assertTrue(shown.contains(pages[i]));
		}
	}
}
