/*
 * Runs one Printer session against the shadowed Bluetooth device. It turns Bluetooth on, opens the
 * printer by address, resets it, and prints a heading between format switches, two more lines and
 * a feed. It then asks for status and closes the printer. Only after that does it print the open
 * result, the status byte and a hex dump of every byte the shadow took in.
 */
package com.belnonex.sdk;

import android.bluetooth.BluetoothAdapter;
import com.belnonex.stubs.ShadowPrinterDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Prints a short receipt on the stand-in printer and shows what it received.
 * Run: mvn -q -pl 001_sdk test -Dtest=PrinterExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterDevice.class)
public class PrinterExample {

	@Test
	public void printReceipt() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable(); // the host's part: Bluetooth on
		Printer printer = new Printer();
		int opened = printer.openDevice("00:11:22:33:44:55");
		printer.NFCP_printerReset();
		printer.NFCP_setSnapMode(1);
		printer.NFCP_setFontBold(1);
		printer.NFCP_printStrLine("RECEIPT");
		printer.NFCP_setFontBold(0);
		printer.NFCP_setSnapMode(0);
		printer.NFCP_printStrLine("Tea x2     6.00");
		printer.NFCP_printStrLine("谢谢惠顾");
		printer.NFCP_feed(48);
		// DLE EOT 1 is a real-time status request, and the shadow answers it with one byte, which
		// readCommand picks up next.
		printer.sendCommand(new byte[] { 0x10, 0x04, 0x01 });
		byte[] status = new byte[1];
		boolean answered = printer.readCommand(status, 1, 1000);
		printer.closeDevice();

		System.out.println("openDevice: " + opened);
		System.out.println("status: " + (answered ? String.format("0x%02X", status[0]) : "no answer"));
		StringBuilder hex = new StringBuilder();
		for (byte b : ShadowPrinterDevice.received())
			hex.append(String.format("%02X ", b));
		System.out.println("printer received: " + hex.toString().trim());
	}
}
