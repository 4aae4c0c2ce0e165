/*
 * Covers an outlet's timer screens: the list with its per-row switch and delete, the setup screen
 * with its time pickers and checks, the repeat-day picker and the name editor. Timers are
 * preloaded on the simulated outlet before start(outlets). Edits are checked both on screen and in
 * the frames and timer records the outlet receives, the latter awaited with until.
 */
package com.talmevio.chapter6.bluetooth;

import static com.talmevio.chapter6.bluetooth.AppLauncher.*;
import static com.talmevio.chapter6.bluetooth.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The timer list, timer setup, repeat days and name edit. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
	final Outlet[] outlets = outlets();
	final Outlet desk = outlets[0], lamp = outlets[1];

	TimerList openTimers(DeviceListActivity list, int row, String pin) {
		MainPage page = openPage(list, row, pin);
		click(page, R.id.btn_timer);
		return follow(page, TimerList.class);
	}

	static View timerRow(Activity a, int listId, int position) {
		return row((ListView) a.findViewById(listId), position);
	}

	static String rowText(Activity a, int position) {
		View r = timerRow(a, R.id.listviewApp, position);
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.tx_name, R.id.tx_start, R.id.tx_end, R.id.tx_week })
			s.append(((TextView) r.findViewById(id)).getText()).append(" | ");
		// Joins the name, start, end and repeat texts with the switch state. The narrow no-break
		// space that some locales put before AM or PM becomes a plain space, so expectations can
		// use ordinary spaces.
		return s.append(((ToggleButton) r.findViewById(R.id.clock_onoff)).isChecked() ? "on" : "off").toString()
				.replace('\u202F', ' ');
	}

	static String setupRow(TimerSetup setup, int position) {
		return ((TextView) timerRow(setup, R.id.list, position).findViewById(R.id.tx_content)).getText().toString()
				.replace('\u202F', ' ');
	}

	static void pickTime(TimerSetup setup, int row, int hour, int minute) {
		tapRow(setup, R.id.list, row);
		// Tapping a time row shows a TimePickerDialog; the new time is set on it and confirmed
		// with its positive button.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String name(byte[] timer) {
		// The timer's name is read from the 16 bytes starting at offset 7, then trimmed.
		return new String(timer, 7, 16).trim();
	}

	@Test
	public void timerListShowsSwitchesDeletesAndAddsTimers() {
		lamp.addTimer(0x00, 8, 0, 9, 0, true, "Morning");
		lamp.addTimer(0xFE, 12, 0, 13, 0, false, "Noon");
		lamp.addTimer(0x0A, 18, 0, 19, 0, false, "Evening");
		lamp.addTimer(0xC0, 22, 0, 23, 0, false, "Night");
		// Six timers fill the desk, which is why the add button later refuses.
		for (int i = 0; i < 6; i++)
			desk.addTimer(0, i, 0, i, 30, false, "T" + i);
		DeviceListActivity list = start(outlets).get();
		MainPage page = openPage(list, 1, "4321");
		assertEquals("Timer Control", text(page, R.id.tv_timer_status));
		click(page, R.id.btn_timer);
		TimerList timers = follow(page, TimerList.class);
		assertEquals("Morning | Start time : 8:00 AM | End time : 9:00 AM | Repeat : Never | on", rowText(timers, 0));
		// The repeat byte decides the Repeat text: 0x00 gives Never, 0xFE Every day, 0x0A Mon Wed
		// and 0xC0 Weekend.
		assertEquals("Noon | Start time : 12:00 PM | End time : 1:00 PM | Repeat : Every day | off", rowText(timers, 1));
		assertTrue(rowText(timers, 2).contains("Repeat : Mon Wed | off"));
		assertTrue(rowText(timers, 3).contains("Repeat : Weekend | off"));

		timerRow(timers, R.id.listviewApp, 0).findViewById(R.id.btn_delete).performClick();
		idle();
		until(() -> lamp.timers.size() == 3);
		// Deleting the first row leaves three timers with Noon first. The page's timer status
		// falls back to Instant, since Morning was the only enabled timer.
		assertArrayEquals(new byte[] { 1, 3 }, lamp.last(0x19));
		assertEquals("Noon", name(lamp.timers.get(0)));
		assertTrue(rowText(timers, 0).startsWith("Noon"));
		assertTrue(rowText(timers, 2).startsWith("Night"));
		assertEquals(3, ((ListView) timers.findViewById(R.id.listviewApp)).getChildCount());
		assertEquals("Instant", text(page, R.id.tv_timer_status));

		// Switching Noon on sends a 0x03 frame whose byte 6 is 1, and the outlet's record for Noon
		// holds the same byte.
		timerRow(timers, R.id.listviewApp, 0).findViewById(R.id.clock_onoff).performClick();
		idle();
		until(() -> lamp.last(0x03) != null);
		assertEquals(1, lamp.last(0x03)[0]);
		assertEquals(1, lamp.last(0x03)[6]);
		assertEquals(1, lamp.timers.get(0)[6]);
		assertTrue(rowText(timers, 0).endsWith("Every day | on"));

		click(timers, R.id.addbutton);
		TimerSetup setup = follow(timers, TimerSetup.class);
		assertEquals("new", setup.getIntent().getStringExtra("edit mode"));
		assertEquals(4, setup.getIntent().getIntExtra("timer tag", 0));

		timers = openTimers(list, 0, null);
		click(timers, R.id.addbutton);
		// With six timers, the add button only shows this toast and opens nothing.
		assertEquals("The number of timer shound be less than 6", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(timers).getNextStartedActivity());
	}

	@Test
	public void timerSetupSavesNewAndEditedTimersAndRefusesBadSpans() {
		lamp.addTimer(0x00, 8, 0, 9, 0, true, "Morning");
		TimerList timers = openTimers(start(outlets).get(), 1, "4321");
		click(timers, R.id.addbutton);
		TimerSetup setup = follow(timers, TimerSetup.class);
		assertEquals("New Timer", setupRow(setup, 0));
		assertEquals("Never", setupRow(setup, 1));
		pickTime(setup, 2, 10, 0);
		pickTime(setup, 3, 11, 0);
		assertEquals("10:00 AM", setupRow(setup, 2));
		assertEquals("11:00 AM", setupRow(setup, 3));
		click(setup, R.id.editButton);
		assertTrue(setup.isFinishing());
		until(() -> lamp.timers.size() == 2);
		// The frame starts with 2, the number after the one existing timer. Then come the times,
		// written so that the hex digits read as the clock: 10:00 becomes 0x10, 0x00 and 11:00
		// becomes 0x11, 0x00. Byte 6 is 0, not enabled.
		assertArrayEquals(new byte[] { 2, 0, 0x10, 0x00, 0x11, 0x00, 0 }, Arrays.copyOf(lamp.last(0x20), 7));
		assertEquals("New Timer", name(lamp.timers.get(1)));
		returnResult(timers, setup);
		assertTrue(rowText(timers, 1).startsWith("New Timer | Start time : 10:00 AM | End time : 11:00 AM"));

		click(timers, R.id.addbutton);
		setup = follow(timers, TimerSetup.class);
		pickTime(setup, 2, 8, 30);
		pickTime(setup, 3, 8, 45);
		click(setup, R.id.editButton);
		// 8:30 to 8:45 falls inside Morning's 8:00 to 9:00, so it is refused as an overlap. Moving
		// the end to 8:00 is then refused as ending before it starts, and the screen stays open.
		assertEquals("The action time overlap other timers", ShadowToast.getTextOfLatestToast());
		pickTime(setup, 3, 8, 0);
		click(setup, R.id.editButton);
		assertEquals("The start time should be less than end time", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());

		tapRow(timers, R.id.listviewApp, 0);
		setup = follow(timers, TimerSetup.class);
		assertEquals("Morning", setupRow(setup, 0));
		assertEquals("8:00 AM", setupRow(setup, 2));
		pickTime(setup, 3, 9, 30);
		click(setup, R.id.editButton);
		until(() -> lamp.last(0x03) != null);
		// Editing Morning sends a 0x03 frame for timer 1 with the end now 0x09, 0x30, and byte 6
		// still 1, as Morning was enabled.
		assertArrayEquals(new byte[] { 1, 0, 0x08, 0x00, 0x09, 0x30, 1 }, Arrays.copyOf(lamp.last(0x03), 7));
	}

	@Test
	public void repeatDaysComeBackAsBitMask() {
		lamp.addTimer(0x0A, 8, 0, 9, 0, true, "Morning");
		TimerList timers = openTimers(start(outlets).get(), 1, "4321");
		tapRow(timers, R.id.listviewApp, 0);
		TimerSetup setup = follow(timers, TimerSetup.class);
		assertEquals("Mon Wed", setupRow(setup, 1));
		tapRow(setup, R.id.list, 1);
		WeekSetup week = follow(setup, WeekSetup.class);
		assertEquals("Monday", ((TextView) timerRow(week, R.id.list, 0).findViewById(R.id.tx_title)).getText());
		assertTrue(((CheckBox) timerRow(week, R.id.list, 2).findViewById(R.id.ck_en)).isChecked());
		timerRow(week, R.id.list, 0).findViewById(R.id.ck_en).performClick();
		timerRow(week, R.id.list, 6).findViewById(R.id.ck_en).performClick();
		press(week, KeyEvent.KEYCODE_BACK);
		assertTrue(week.isFinishing());
		assertEquals(2, shadowOf(week).getResultCode());
		// The mask starts at 0x0A. Unticking Monday clears 0x02 and ticking Sunday sets 0x80,
		// giving 0x88, which reads back as Wed Sun. Back returns the mask with result code 2.
		assertEquals((byte) 0x88, shadowOf(week).getResultIntent().getByteExtra("weekdata", (byte) 0));
		returnResult(setup, week);
		assertEquals("Wed Sun", setupRow(setup, 1));
	}

	@Test
	public void nameEditAcceptsOnlyShortOneByteNames() {
		TimerList timers = openTimers(start(outlets).get(), 0, null);
		click(timers, R.id.addbutton);
		TimerSetup setup = follow(timers, TimerSetup.class);
		tapRow(setup, R.id.list, 0);
		TimerNameEdit edit = follow(setup, TimerNameEdit.class);
		EditText field = (EditText) edit.findViewById(R.id.et_name);
		assertEquals("New Timer", field.getText().toString());
		// An all-blank name and one containing é are both refused, and the editor stays open.
		for (String refused : new String[] { "   ", "Caf\u00e9" }) {
			field.setText(refused);
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			assertFalse(edit.isFinishing());
		}
		field.setText("Living room lamp 2");
		// The field holds at most 16 characters, so the trailing 2 is cut off before submission.
		assertEquals("Living room lamp", field.getText().toString());
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(edit.isFinishing());
		// An accepted name finishes with result code 1 and shows up in the setup screen's first
		// row.
		assertEquals(1, shadowOf(edit).getResultCode());
		returnResult(setup, edit);
		assertEquals("Living room lamp", setupRow(setup, 0));
	}
}
