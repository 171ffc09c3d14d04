/*
 * Checks Printer and SPP byte by byte against the shadow printer. Each test starts from a cleared
 * shadow with Bluetooth on, opens the connection, calls the SDK and compares
 * ShadowPrinterDevice.received() with the exact bytes expected. Status reads rely on the shadow
 * answering each DLE EOT n with 0x12, and every test closes the printer afterwards.
 */
package com.belnonex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import com.belnonex.stubs.ShadowPrinterDevice;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterDevice.class)
public class PrinterTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Printer printer = new Printer();

	@Before
	public void bluetoothOn() {
		// The shadow keeps its state in statics, so without this reset, bytes and a switched-off
		// state from an earlier test would carry into this one.
		ShadowPrinterDevice.reset();
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@After
	public void close() {
		// This also runs after tests that already closed the printer, so in writesFailAfterClose
		// closeDevice is called twice.
		printer.closeDevice();
	}

	/**
	 * Narrows each int to a byte, so 0xD6 becomes -42; this lets the tests write unsigned values.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	private void open() {
		assertEquals(0, printer.openDevice(ADDRESS));
	}

	@Test
	public void connectsAndKeepsTheOpenConnection() throws Exception {
		open();
		// A fresh connection would now fail with -3, so getting 0 shows that openDevice kept the
		// connection it already had.
		ShadowPrinterDevice.switchOn(false);
		assertEquals(0, printer.openDevice(ADDRESS));
		assertTrue(printer.NFCP_printerBeep());
		assertArrayEquals(bytes(0x07), ShadowPrinterDevice.received());
	}

	@Test
	public void openFailsWithBluetoothOffOrPrinterOff() {
		BluetoothAdapter.getDefaultAdapter().disable();
		assertEquals(-1, printer.openDevice(ADDRESS));
		BluetoothAdapter.getDefaultAdapter().enable();
		ShadowPrinterDevice.switchOn(false);
		assertEquals(-3, printer.openDevice(ADDRESS));
		ShadowPrinterDevice.switchOn(true);
		open();
	}

	@Test
	public void writesFailAfterClose() {
		open();
		assertTrue(printer.closeDevice());
		assertFalse(printer.sendCommand(bytes(0x07)));
		assertFalse(SPP.SPPWrite(bytes(0x07), 1));
		printer.clear();
		assertFalse(SPP.SPPReadTimeout(new byte[1], 1, 100));
	}

	@Test
	public void sendsRawCommandBytes() throws Exception {
		open();
		assertTrue(printer.sendCommand(bytes(0x1B, 0x40)));
		// Only the first 3 bytes go out: 0x99 lies past the given length and never reaches the
		// printer.
		assertTrue(SPP.SPPWrite(bytes(0x1B, 0x64, 0x03, 0x99), 3));
		assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x64, 0x03), ShadowPrinterDevice.received());
	}

	@Test
	public void printsTextAsGb2312() throws Exception {
		open();
		assertTrue(printer.printContent("A"));
		assertTrue(printer.NFCP_printStr("B"));
		assertTrue(printer.NFCP_printStrLine("中文"));
		assertTrue(printer.NFCP_printLF());
		assertTrue(printer.NFCP_printCR());
		// The GB2312 bytes for 中文 are D6 D0 CE C4. The line ending of printStrLine and the output
		// of printLF and printCR follow them.
		assertArrayEquals(bytes('A', 'B', 0xD6, 0xD0, 0xCE, 0xC4, '\r', '\n', 0x0A, 0x0A, 0x0D),
				ShadowPrinterDevice.received());
	}

	@Test
	public void setsFormatAndLayout() throws Exception {
		open();
		printer.NFCP_setFontDouble(1);
		printer.NFCP_setFontBold(1);
		printer.NFCP_setUnderLine(2);
		printer.NFCP_setSnapMode(2);
		printer.NFCP_setRotation(3);
		printer.NFCP_setLineSpace(30);
		printer.NFCP_setCharSpace(2);
		printer.NFCP_setLeftMargin(512);
		printer.NFCP_setAbsPosition(300);
		printer.NFCP_setRelPosition(258);
		printer.NFCP_setRelPosition(-10);
		// Values above 255 go out low byte first: 512 gives 0, 2, 300 gives 44, 1 (1·256 + 44) and
		// 258 gives 2, 1. The relative move -10 goes out in two's complement as F6 FF. Only the
		// left margin uses GS rather than ESC.
		assertArrayEquals(bytes(0x1B, 0x47, 1, 0x1B, 0x45, 1, 0x1B, 0x2D, 2, 0x1B, 0x61, 2, 0x1B, 0x56, 3,
				0x1B, 0x33, 30, 0x1B, 0x20, 2, 0x1D, 0x4C, 0, 2, 0x1B, 0x24, 44, 1, 0x1B, 0x5C, 2, 1,
				0x1B, 0x5C, 0xF6, 0xFF),
				ShadowPrinterDevice.received());
	}

	@Test
	public void outOfRangeFormatValues() throws Exception {
		open();
		// Out-of-range values split two ways. Font double, bold and rotation are still sent and
		// fall back to 0, while underline 3 and snap mode -1 return false and send nothing.
		assertTrue(printer.NFCP_setFontDouble(2));
		assertTrue(printer.NFCP_setFontBold(-1));
		assertFalse(printer.NFCP_setUnderLine(3));
		assertFalse(printer.NFCP_setSnapMode(-1));
		assertTrue(printer.NFCP_setRotation(4));
		assertArrayEquals(bytes(0x1B, 0x47, 0, 0x1B, 0x45, 0, 0x1B, 0x56, 0), ShadowPrinterDevice.received());
	}

	@Test
	public void movesPaperAndControlsThePrinter() throws Exception {
		open();
		assertTrue(printer.NFCP_feed(300));
		assertTrue(printer.NFCP_feedToBlack());
		assertTrue(printer.NFCP_printerBeep());
		assertTrue(printer.NFCP_printerReset());
		assertTrue(printer.NFCP_printerWake());
		// feed(300) sends only 44, the low byte of 300. Reset is ESC @, and wake sends six zero
		// bytes.
		assertArrayEquals(bytes(0x1B, 0x4A, 44, 0x0C, 0x07, 0x1B, 0x40, 0, 0, 0, 0, 0, 0),
				ShadowPrinterDevice.received());
	}

	@Test
	public void readsThePrinterStatus() {
		open();
		byte[] status = new byte[2];
		printer.sendCommand(bytes(0x10, 0x04, 0x01));
		assertTrue(printer.readCommand(status, 1, 1000));
		assertEquals(0x12, status[0]);
		// Two requests in one write bring two answers, and one SPPRead collects both.
		printer.sendCommand(bytes(0x10, 0x04, 0x02, 0x10, 0x04, 0x03));
		assertTrue(SPP.SPPRead(status, 2));
		assertArrayEquals(bytes(0x12, 0x12), status);
		printer.sendCommand(bytes(0x10, 0x04, 0x04));
		assertTrue(SPP.SPPReadTimeout(status, 1, 500));
		// Only one request was pending, so the second read finds nothing and returns false when
		// its time runs out.
		assertFalse(SPP.SPPReadTimeout(status, 1, 200));
		printer.sendCommand(bytes(0x10, 0x04, 0x01));
		// SPPReadData returns the count it actually got: asked for 2 with one answer pending, it
		// returns 1.
		assertEquals(1, SPP.SPPReadData(status, 2));
	}

	@Test
	public void readTimeoutClosesTheConnection() {
		open();
		// Robolectric's clock stands still: the host moves it on while readCommand waits.
		Executors.newSingleThreadScheduledExecutor()
				.schedule(() -> ShadowSystemClock.advanceBy(Duration.ofSeconds(1)), 100, TimeUnit.MILLISECONDS);
		// The read gives up once the clock moves on, and the write failing afterwards shows that
		// the failed read also closed the connection.
		assertFalse(printer.readCommand(new byte[1], 1, 0));
		assertFalse(printer.sendCommand(bytes(0x07)));
	}

	@Test
	public void clearDiscardsAtMostSevenBytes() throws Exception {
		open();
		for (int i = 0; i < 10; i++)
			printer.sendCommand(bytes(0x10, 0x04, 0x01));
		// Waits until the shadow has read all 30 bytes, and so has queued all ten 0x12 answers,
		// before clear runs.
		ShadowPrinterDevice.received();
		printer.clear();
		// Ten answers were pending, clear dropped seven, so 3 remain.
		assertEquals(3, SPP.SPPReadData(new byte[10], 10));
	}
}
