/*
 * Host stand-in, not app code: the RFCOMM socket that ConnectThread opens, as a phone's would
 * behave. connect() reaches the Outlet stand-in paired under the socket's address (and fails when
 * it is out of reach); once connected, the outlet serves the socket's pipes on a thread of its
 * own. A read fails with an IOException when the socket is closed or the outlet drops the link,
 * as a phone's Bluetooth socket does, where a bare Robolectric pipe would block or end.
 */
package com.talmevio.chapter6.bluetooth;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class ShadowOutletSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket socket;
	private volatile Thread link;

	@Override
	@Implementation
	protected void connect() throws IOException {
		final Outlet outlet = Outlet.near(socket.getRemoteDevice().getAddress());
		if (outlet == null)
			throw new IOException("read failed, socket might closed or timeout");
		super.connect();
		link = new Thread(() -> outlet.serve(getOutputStreamSink(), getInputStreamFeeder(), this::isConnected),
				"outlet " + outlet.mac);
		link.start();
	}

	@Override
	@Implementation
	protected InputStream getInputStream() {
		final InputStream pipe = super.getInputStream();
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				read(b, 0, 1);
				return b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (pipe.available() == 0) {
					if (link == null || !link.isAlive() || !isConnected())
						throw new IOException("bt socket closed, read return: -1");
					Outlet.pause();
				}
				return pipe.read(b, off, len);
			}
		};
	}
}
