package com.talmevio.chapter6.bluetooth;

import static com.talmevio.chapter6.bluetooth.AppLauncher.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the screens: taps, typing, following the screen that opens. */
final class Screens {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void tapRow(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		l.performItemClick(row(l, position), position, 0);
		idle();
	}

	static void broadcast(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle();
	}

	static void enterPin(String pin) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Request Pin Code", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.pinEdit)).setText(pin);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The screen the activity started, created as Android would. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Hands the finished screen's result back to the screen that asked for it, as Android does. */
	static void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	static void press(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Taps an outlet's row on the list (typing its PIN when asked) and opens its page. */
	static MainPage openPage(DeviceListActivity list, int position, String pin) {
		tapRow(list, R.id.deviceList, position);
		if (pin != null)
			enterPin(pin);
		return follow(list, MainPage.class);
	}
}
