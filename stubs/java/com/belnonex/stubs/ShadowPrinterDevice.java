/*
 * Stand-in for the Bluetooth serial (SPP) receipt printer, not a real device: a Robolectric shadow
 * of BluetoothDevice. The newest RFCOMM socket it created is served on a daemon thread that keeps
 * all the bytes the SDK writes and answers each real-time status request DLE EOT n with 0x12
 * (online, no error). Switched off, it closes the socket before the SDK connects, so connect() fails.
 */
package com.belnonex.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static volatile boolean switchedOn = true;
	/** The connection being served, guarded by printed. */
	private static ShadowBluetoothSocket line;
	private static Thread reader;

	public static void switchOn(boolean on) {
		switchedOn = on;
	}

	/** Everything the printer has received since the last reset, once it has read all that was sent. */
	public static byte[] received() throws IOException, InterruptedException {
		while (true) {
			synchronized (printed) {
				if (line == null || line.getOutputStreamSink().available() == 0)
					return printed.toByteArray();
			}
			Thread.sleep(1);
		}
	}

	public static void reset() {
		synchronized (printed) {
			printed.reset();
		}
		switchedOn = true;
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		if (!switchedOn) {
			socket.close();
			return socket;
		}
		synchronized (printed) {
			line = Shadow.extract(socket);
		}
		if (reader == null) {
			reader = new Thread(ShadowPrinterDevice::serve, "stand-in printer");
			reader.setDaemon(true);
			reader.start();
		}
		return socket;
	}

	/** Reads what the SDK writes on the newest connection; a byte and its answer are one step. */
	private static void serve() {
		ShadowBluetoothSocket served = null;
		int last = -1, beforeLast = -1;
		while (true) {
			synchronized (printed) {
				if (served != line) {
					served = line;
					last = beforeLast = -1;
				}
				try {
					PipedInputStream in = served.getOutputStreamSink();
					for (int n = in.available(); n > 0; n--) {
						int b = in.read();
						printed.write(b);
						if (beforeLast == 0x10 && last == 0x04)
							served.getInputStreamFeeder().write(0x12);
						beforeLast = last;
						last = b;
					}
				} catch (IOException e) {
					// The SDK closed its input before the answer went out.
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
