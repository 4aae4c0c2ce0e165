/*
 * Host stand-in, not app code: Robolectric's Service shadow made to act as a phone does for
 * startForeground(0, null). A phone takes id 0 as "not foreground" and returns; Robolectric's
 * shadow would dereference the null notification. Other ids go to Robolectric as before.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {
	@Override
	@Implementation
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id != 0)
			super.startForeground(id, notification);
	}
}
