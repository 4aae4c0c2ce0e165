/*
 * Stand-in for the Bluetooth power outlet device, not app code. It sits at the far end of the
 * RFCOMM socket (see ShadowOutletSocket), reads the app's frames (CC AA len cmd 01 data...), keeps
 * its own state and answers from it in the device's frames (CC 55 len cmd 01 data...). A set that
 * changes an outlet or the near-field control is answered by its report, as the device does. It
 * can be out of reach, report on its own, and drop the link.
 */
package com.talmevio.chapter6.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

public class Outlet {
	private static final Map<String, Outlet> around = new ConcurrentHashMap<>();

	public final String mac;
	public final int productId;
	public volatile String name;
	public volatile byte[] pin;
	public volatile boolean pinEnabled;
	public volatile int nearField, nearFieldAct, powerOutlet, timerOutlet, groundSurgeBits;
	/** Timer records as the device keeps them: index, repeat, start h, m, end h, m (BCD), enable, 16-byte name. */
	public final List<byte[]> timers = new ArrayList<>();
	/** Every frame received from the app, as cmd followed by its data. */
	public final List<byte[]> received = new ArrayList<>();
	public volatile boolean inReach = true;
	private final ConcurrentLinkedQueue<byte[]> reports = new ConcurrentLinkedQueue<>();
	private volatile boolean serving, dropped;

	public Outlet(String mac, String name, int productId, String pin, boolean pinEnabled) {
		this.mac = mac;
		this.name = name;
		this.productId = productId;
		this.pin = new byte[4];
		for (int i = 0; i < 4; i++)
			this.pin[i] = (byte) Character.getNumericValue(pin.charAt(i));
		this.pinEnabled = pinEnabled;
	}

	/** The outlets around the phone from now on; those of an earlier start go away. */
	public static void only(Outlet... outlets) {
		for (Outlet o : around.values())
			o.drop();
		around.clear();
		for (Outlet o : outlets)
			o.arrive();
	}

	/** Brings one more outlet around the phone. */
	public void arrive() {
		around.put(mac, this);
	}

	static Outlet near(String mac) {
		Outlet o = around.get(mac);
		return o != null && o.inReach ? o : null;
	}

	static void pause() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Serves one connection until the app closes the socket or the link drops. */
	void serve(InputStream fromApp, OutputStream toApp, BooleanSupplier open) {
		DataInputStream in = new DataInputStream(fromApp);
		dropped = false;
		reports.clear();
		serving = true;
		try {
			while (!dropped && open.getAsBoolean()) {
				byte[] report;
				if (fromApp.available() >= 3) {
					if (in.readUnsignedByte() != 0xCC || in.readUnsignedByte() != 0xAA)
						continue;
					byte[] body = new byte[in.readUnsignedByte()];
					in.readFully(body);
					answer(body, toApp);
				} else if ((report = reports.poll()) != null) {
					send(toApp, report);
				} else {
					pause();
				}
			}
		} catch (IOException e) {
			// the phone went away
		} finally {
			serving = false;
		}
	}

	/** Breaks the radio link: the phone's socket read fails. */
	public void drop() {
		dropped = true;
	}

	public boolean connected() {
		return serving;
	}

	/** Command bytes received so far, in order. */
	public synchronized List<Integer> commands() {
		List<Integer> cmds = new ArrayList<>();
		for (byte[] f : received)
			cmds.add(f[0] & 0xFF);
		return cmds;
	}

	/** Data of the last frame received with this command, or null. */
	public synchronized byte[] last(int cmd) {
		for (int i = received.size() - 1; i >= 0; i--)
			if ((received.get(i)[0] & 0xFF) == cmd)
				return Arrays.copyOfRange(received.get(i), 1, received.get(i).length);
		return null;
	}

	/** A timer the outlet holds already, numbered after the others. */
	public synchronized void addTimer(int repeat, int startH, int startM, int endH, int endM, boolean enable,
			String name) {
		byte[] t = new byte[23];
		int[] head = { timers.size() + 1, repeat, startH / 10 * 16 + startH % 10, startM / 10 * 16 + startM % 10,
				endH / 10 * 16 + endH % 10, endM / 10 * 16 + endM % 10, enable ? 1 : 0 };
		for (int i = 0; i < head.length; i++)
			t[i] = (byte) head[i];
		System.arraycopy(name.getBytes(), 0, t, 7, Math.min(16, name.length()));
		timers.add(t);
	}

	// Reports the outlet sends on its own, as when a user presses its button or it measures.

	public void pressPower() {
		powerOutlet ^= 1;
		report(0x02, powerOutlet);
	}

	public void pressTimerOutlet() {
		timerOutlet ^= 1;
		report(0x22, timerOutlet);
	}

	public void setNearField(int on) {
		nearField = on;
		report(0x0D, on);
	}

	public void setGroundSurge(int bits) {
		groundSurgeBits = bits;
		report(0x16, bits);
	}

	public synchronized void disableTimers() {
		for (byte[] t : timers)
			t[6] = 0;
		report(0x23);
	}

	public synchronized void enableTimer(int index, boolean enable) {
		for (byte[] t : timers)
			if (t[0] == index)
				t[6] = (byte) (enable ? 1 : 0);
		report(0x24, index, enable ? 1 : 0);
	}

	public void signal(int rssi) {
		report(0x25, rssi);
	}

	/** A report of the command alone, its length byte 1, as the outlet's clock answer is. */
	public void reportBare(int cmd) {
		if (serving)
			reports.add(new byte[] { (byte) 0xCC, 0x55, 0x01, (byte) cmd });
	}

	private void report(int cmd, int... data) {
		if (serving)
			reports.add(frame(cmd, data));
	}

	private synchronized void answer(byte[] body, OutputStream out) throws IOException {
		byte[] d = Arrays.copyOfRange(body, Math.min(2, body.length), body.length);
		received.add(concat(body[0], d));
		switch (body[0]) {
		case 0x09:
			out.write(new byte[] { (byte) 0xCC, 0x55, 0x01, 0x09 });
			out.flush();
			break;
		case 0x18:
			send(out, frameBytes(0x18, Arrays.copyOf(name.getBytes(), 15)));
			break;
		case 0x11:
			send(out, frameBytes(0x11, pin));
			break;
		case 0x0F:
			send(out, frame(0x0F, pinEnabled ? 1 : 0));
			break;
		case 0x12: {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(new byte[] { (byte) productId, (byte) nearField, (byte) powerOutlet, (byte) timerOutlet,
					(byte) groundSurgeBits });
			for (byte[] t : timers)
				all.write(t);
			send(out, frameBytes(0x12, all.toByteArray()));
			break;
		}
		case 0x01:
			powerOutlet = d[0] == 1 ? 1 : 0;
			send(out, frame(0x02, powerOutlet));
			break;
		case 0x0C:
			nearField = d[0];
			send(out, frame(0x0D, nearField));
			break;
		case 0x21:
			timerOutlet = d[0] == 3 ? 1 : 0;
			send(out, frame(0x22, timerOutlet));
			break;
		case 0x27:
			nearFieldAct = d[1];
			if (nearField == 1 && powerOutlet != nearFieldAct) {
				powerOutlet = nearFieldAct;
				send(out, frame(0x02, powerOutlet));
			}
			break;
		case 0x17:
			name = new String(d).trim();
			break;
		case 0x0E:
			pinEnabled = d[0] == 1;
			break;
		case 0x10:
			pin = Arrays.copyOf(d, 4);
			break;
		case 0x03:
			for (int i = 0; i < timers.size(); i++)
				if (timers.get(i)[0] == d[0])
					timers.set(i, Arrays.copyOf(d, 23));
			break;
		case 0x20:
			if (timers.size() < 6)
				timers.add(Arrays.copyOf(d, 23));
			break;
		case 0x19:
			timers.removeIf(t -> t[0] == d[0]);
			for (int i = 0; i < timers.size(); i++)
				timers.get(i)[0] = (byte) (i + 1);
			break;
		default:
			break;
		}
	}

	private static byte[] concat(byte first, byte[] rest) {
		byte[] b = new byte[rest.length + 1];
		b[0] = first;
		System.arraycopy(rest, 0, b, 1, rest.length);
		return b;
	}

	private static byte[] frame(int cmd, int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			b[i] = (byte) data[i];
		return frameBytes(cmd, b);
	}

	private static byte[] frameBytes(int cmd, byte[] data) {
		byte[] f = new byte[data.length + 5];
		f[0] = (byte) 0xCC;
		f[1] = 0x55;
		f[2] = (byte) (data.length + 2);
		f[3] = (byte) cmd;
		f[4] = 0x01;
		System.arraycopy(data, 0, f, 5, data.length);
		return f;
	}

	private static void send(OutputStream out, byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}
}
