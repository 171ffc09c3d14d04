/*
 * Prints what PrinterInit, CheckValidPrinter for all printers and for index 1, and CheckPrinter
 * for the first listed printer and for VID_FFFF&PID_FFFF return.
 */
package com.qr.printer;

import java.util.Arrays;

/**
 * Lists the USB printers in the folder QR386_USB_ROOT names and checks two of them.
 * Run: QR386_USB_ROOT=$PWD/stubs/usb mvn -q -pl 002_printer test-compile exec:exec
 */
public class QRSDKExample {

	public static void main(String[] args) {
		System.out.println("PrinterInit: " + QRSDK.PrinterInit());
		int[] all = QRSDK.CheckValidPrinter(-1);
		System.out.println("CheckValidPrinter(-1): " + Arrays.toString(all));
		System.out.println("CheckValidPrinter(1): " + Arrays.toString(QRSDK.CheckValidPrinter(1)));
		if (all[0] > 0) {
			// The list runs count, then PID and VID, so all[2] is the first vendor ID and all[1]
			// its product ID.
			String first = String.format("VID_%04X&PID_%04X", all[2], all[1]);
			System.out.println("CheckPrinter(" + first + "): " + QRSDK.CheckPrinter(first));
		}
		System.out.println("CheckPrinter(VID_FFFF&PID_FFFF): " + QRSDK.CheckPrinter("VID_FFFF&PID_FFFF"));
	}
}
