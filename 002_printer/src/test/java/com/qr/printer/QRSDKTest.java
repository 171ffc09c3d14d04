/*
 * Tests QRSDK against a USB device tree built under the folder QR386_USB_ROOT names. Before each
 * test the folder is emptied and recreated, and device() writes a vendor ID, a product ID and an
 * interface class for each device. Only devices of interface class 07, the USB printer class,
 * count as printers.
 */
package com.qr.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order, so beforeInitialise... sees the library before PrinterInit was ever called. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QRSDKTest {

	/**
	 * getenv gives null when the variable is unset, and Paths.get then throws, so the class cannot
	 * load without QR386_USB_ROOT.
	 */
	private static final Path USB = Paths.get(System.getenv("QR386_USB_ROOT"));

	@Before
	public void emptyUsbFolder() throws IOException {
		if (Files.exists(USB))
			try (Stream<Path> paths = Files.walk(USB)) {
				// Reverse order deletes children before their folders, because File.delete cannot
				// remove a folder that still has entries.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		Files.createDirectories(USB);
	}

	private static void device(String name, String vid, String pid, String interfaceClass) throws IOException {
		// A device named 1-1 gets the folder 1-1 holding the ID files and an interface folder
		// 1-1:1.0 holding bInterfaceClass.
		Path interfaceDir = Files.createDirectories(USB.resolve(name).resolve(name + ":1.0"));
		Files.writeString(USB.resolve(name).resolve("idVendor"), vid + "\n");
		Files.writeString(USB.resolve(name).resolve("idProduct"), pid + "\n");
		Files.writeString(interfaceDir.resolve("bInterfaceClass"), interfaceClass + "\n");
	}

	@Test
	public void beforeInitialiseNothingAnswersAndInitialiseNeedsAPrinter() throws IOException {
		device("1-1", "046d", "c31c", "03");
		// With only a class-03 device present there is no printer, so PrinterInit gives -1.
		assertEquals(-1, QRSDK.PrinterInit());
		device("1-2", "04b8", "0202", "07");
		// A printer now exists, but until PrinterInit succeeds, the lookups still answer -1 and
		// false.
		assertArrayEquals(new int[] { -1 }, QRSDK.CheckValidPrinter(-1));
		assertFalse(QRSDK.CheckPrinter("VID_04B8&PID_0202"));
		// Once a printer is there, PrinterInit returns 1, and 2 on the next call.
		assertEquals(1, QRSDK.PrinterInit());
		assertEquals(2, QRSDK.PrinterInit());
	}

	@Test
	public void checksThatAPrinterIsThere() throws IOException {
		device("1-1", "04b8", "0202", "07");
		device("1-2", "046d", "c31c", "03");
		assertTrue(QRSDK.CheckPrinter("VID_04B8&PID_0202"));
		// Hex digits match in either case. A class-03 device, a wrong PID, an empty string,
		// another format and null all give false.
		assertTrue(QRSDK.CheckPrinter("VID_04b8&PID_0202"));
		assertFalse(QRSDK.CheckPrinter("VID_046D&PID_C31C"));
		assertFalse(QRSDK.CheckPrinter("VID_04B8&PID_0203"));
		assertFalse(QRSDK.CheckPrinter(""));
		assertFalse(QRSDK.CheckPrinter("04B8:0202"));
		assertFalse(QRSDK.CheckPrinter(null));
	}

	@Test
	public void listsValidPrintersByPidAndVid() throws IOException {
		device("1-2", "0519", "2013", "07");
		device("1-1", "04b8", "0202", "07");
		device("1-3", "046d", "c31c", "03");
		// The list holds the count, then one PID, VID pair per printer. The class-03 device is
		// left out, and 1-1's printer comes first although it was created second.
		assertArrayEquals(new int[] { 2, 0x0202, 0x04b8, 0x2013, 0x0519 }, QRSDK.CheckValidPrinter(-1));
		// Index 2 gives a count of 2 followed by only that printer's pair. Indexes 0 and 3 fall
		// outside 1..2 and give -1.
		assertArrayEquals(new int[] { 2, 0x2013, 0x0519 }, QRSDK.CheckValidPrinter(2));
		assertArrayEquals(new int[] { -1 }, QRSDK.CheckValidPrinter(0));
		assertArrayEquals(new int[] { -1 }, QRSDK.CheckValidPrinter(3));
		emptyUsbFolder();
		Files.delete(USB);
		// With the folder gone, the result is -1 rather than an empty list.
		assertArrayEquals(new int[] { -1 }, QRSDK.CheckValidPrinter(-1));
	}
}
