package com.belnonex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.UnsupportedEncodingException;

/**
 * The Interface Class for Printer.
 * This class is designed for controlling sending or reading data to printer,
 * opening or closing printer, do some basic printer control.
 */
public class Printer {

	/** Object representing the local Bluetooth adapter. */
	private BluetoothAdapter mBluetoothAdapter = null;

	/** The Bluetooth Printer . */
	private BluetoothDevice device = null;

	/** Encapsulate SPP to communicate with Bluetooth Printer. */
	private SPP spp = new SPP();

	/** The msg content for tag. */
	private static final String TAG = "Printer";

	/** Message types. */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/** Define states in Bluetooth connection. */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/** The Constant DEVICE_NAME. */
	public static final String DEVICE_NAME = "device_name";

	/** The Constant TOAST. */
	public static final String TOAST = "toast";

	/** Error codes. */
	private static final int ER_NOCHATSERVICE = -1;

	protected static final int ER_COMWRITEFAIL = -2;

	private static final int ER_COMMRANGE = -3;

	private static final int ER_INTERRUPT = -4;

	private Context mContext;

	private Handler mContextHandler;

	/**
	 * Returns 0 on success, -1 when there is no adapter or no device, else the negative code from
	 * SPPOpen. deviceAddr must be a valid Bluetooth address because the lookup runs outside the
	 * try.
	 */
	public int openDevice(String deviceAddr) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// No Bluetooth adapter on this device.
			return -1;
		}
		device = mBluetoothAdapter.getRemoteDevice(deviceAddr);
		if (mBluetoothAdapter != null && device != null) {
			try {
				// Returns 0 on success or the negative error code of SPPOpen.
				return spp.SPPOpen(mBluetoothAdapter, device);
			} catch (Exception e) {
				// Cannot find printer device.
				return -1;
			}
		}
		// Cannot find printer device.
		return -1;
	}

	/**
	 * SPPClose always reports true and waits about 500 ms, so false here comes only from an
	 * unexpected exception.
	 */
	public boolean closeDevice() {
		try
		{
			return spp.SPPClose();
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Send command to Bluetooth printer.
	 *
	 * @param data
	 *            The data in hex which will be sent to Bluetooth printer.
	 * @return Execution result.
	 */
	public boolean sendCommand(byte[] data) {
		// SPP keeps one static connection, so every Printer writes to the same socket. Returns
		// false when nothing is open or the write fails.
		return spp.SPPWrite(data);
	}

	/**
	 * Read status data from Bluetooth printer.
	 *
	 * @param data
	 *            The data in hex which is sent by the Bluetooth printer.
	 * @param dataLen
	 *            The data length.
	 * @param timeout_read
	 *            The read timeout threshold.
	 * @return Execution result.
	 */
	public boolean readCommand(byte[] data, int dataLen, int timeout_read) {
		// The timeout is raised to at least 200 ms. A timeout or read error closes the connection,
		// so openDevice must run again.
		return spp.readstate(data, 0, dataLen, timeout_read);
	}

	public void clear() {
		// Discards at most 7 bytes already waiting; anything beyond that stays in the stream.
		spp.SPPFlush();
	}

	/**
	 * Print text on the Bluetooth printer, encoded as GB2312.
	 *
	 * @param str
	 *            The text to print.
	 */
	public boolean printContent(String str) {
		try {
			return sendCommand(str.getBytes("GB2312"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Sounds the printer beeper. */
	public boolean NFCP_printerBeep() {
		byte[] bytes = { 0x07 };
		return sendCommand(bytes);
	}

	public boolean NFCP_printerReset() {
		byte[] bytes = { 0x1B, 0x40 };
		return sendCommand(bytes);
	}

	public boolean NFCP_printerWake() {
		try {
			byte[] bytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			// The send result is ignored; only an interrupt during the 100 ms pause returns false.
			sendCommand(bytes);
			Thread.sleep(100);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public boolean NFCP_printStr(String str) throws UnsupportedEncodingException {
		return printContent(str);
	}

	public boolean NFCP_printStrLine(String str) throws UnsupportedEncodingException {
		return printContent(str + "\r\n");
	}

	public boolean NFCP_printLF() {
		byte[] bytes = { 0x0A };
		return sendCommand(bytes);
	}

	public boolean NFCP_printCR() {
		// LF is sent before CR.
		byte[] bytes = { 0x0A, 0x0D };
		return sendCommand(bytes);
	}

	public boolean NFCP_setFontDouble(int op) {
		byte[] bytes = { 0x1B, 0x47, 0x00 };
		// Values other than 0 or 1 are not rejected; the command still goes out with 0.
		if (op == 1 || op == 0)
			bytes[2] = (byte) op;
		return sendCommand(bytes);
	}

	public boolean NFCP_setFontBold(int op) {
		byte[] bytes = { 0x1B, 0x45, 0x00 };
		// Same rule as NFCP_setFontDouble: an out-of-range op sends 0.
		if (op == 1 || op == 0)
			bytes[2] = (byte) op;
		return sendCommand(bytes);
	}

	public boolean NFCP_setUnderLine(int op) {
		// Unlike the font setters, an out-of-range op sends nothing and returns false.
		if (op > 2 || op < 0)
			return false;
		byte[] bytes = { 0x1B, 0x2D, 0x00 };
		bytes[2] = (byte) op;
		return sendCommand(bytes);
	}

	public boolean NFCP_feedToBlack() {
		byte[] bytes = { 0x0C };
		return sendCommand(bytes);
	}

	public boolean NFCP_feed(int n) {
		// Only the low 8 bits of n are sent, so 300 becomes 44.
		byte[] bytes = { 0x1B, 0x4A, (byte) n };
		return sendCommand(bytes);
	}

	public boolean NFCP_setLineSpace(int distance) {
		byte[] bytes = { 0x1B, 0x33, (byte) distance };
		return sendCommand(bytes);
	}

	public boolean NFCP_setAbsPosition(int abspos) {
		// The position goes low byte first, so 300 gives 44 then 1. Only 0..65535 fit in the two
		// bytes.
		byte[] bytes = { 0x1B, 0x24, (byte) (abspos % 256), (byte) (abspos / 256) };
		return sendCommand(bytes);
	}

	public boolean NFCP_setRelPosition(int relpos) {
		// The offset is signed: a negative one moves left, so -10 gives 0xF6 then 0xFF.
		byte[] bytes = { 0x1B, 0x5C, (byte) (relpos % 256), (byte) (relpos >> 8) };
		return sendCommand(bytes);
	}

	public boolean NFCP_setSnapMode(int snapMode) {
		if (snapMode > 2 || snapMode < 0)
			return false;
		byte[] bytes = { 0x1B, 0x61, (byte) snapMode };
		return sendCommand(bytes);
	}

	public boolean NFCP_setRotation(int op) {
		byte[] bytes = { 0x1B, 0x56, 0x00 };
		// An out-of-range rotation falls back to 0 instead of failing.
		if (op < 0 || op > 3)
			op = 0;
		bytes[2] = (byte) op;
		return sendCommand(bytes);
	}

	public boolean NFCP_setLeftMargin(int dot) {
		// Same low/high byte split as the position commands: 512 gives 0 then 2.
		byte[] bytes = { 0x1D, 0x4C, (byte) (dot % 256), (byte) (dot / 256) };
		return sendCommand(bytes);
	}

	public boolean NFCP_setCharSpace(int dot) {
		byte[] bytes = { 0x1B, 0x20, (byte) dot };
		return sendCommand(bytes);
	}

}
