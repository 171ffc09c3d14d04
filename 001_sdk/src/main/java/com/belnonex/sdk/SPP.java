package com.belnonex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Class SPP is a low-level class which can support SPP (Serial Port Profile) to connect Bluetooth printer.<br>
 * 
 * <br>This class can create bluetooth connection, close bluetooth connection, flush buffer, 
 * write data to printer directly, and also read data from bluetooth printer.<br>
 */
public class SPP {
	
	/** The my bluetooth adapter. */
	private static BluetoothAdapter myBluetoothAdapter;
	
	/** The my bluetooth device. */
	private static BluetoothDevice myDevice;
	
	/** The my socket. */
	private static BluetoothSocket mySocket = null;
	
	/** The my out stream. */
	private static OutputStream myOutStream = null;
	
	/** The my in stream. */
	private static InputStream myInStream = null;

	/**
	 * SPP open.
	 *
	 * @param BT_Adapter the bluetooth adapter
	 * @param BT_Device the bluetooth printer device
	 * @return the int
	 */
	public static int SPPOpen(BluetoothAdapter BT_Adapter,BluetoothDevice BT_Device) {

		// Adapter and device are stored even when a socket is already open and no new connection
		// is made.
		myBluetoothAdapter = BT_Adapter;
		myDevice = BT_Device;
			// Bluetooth is closed.
			if (!myBluetoothAdapter.isEnabled()) {
				// Error codes: -1 Bluetooth off, -2 socket creation, -3 connect, -4 output stream,
				// -5 input stream.
				return -1;
			}

			// Connect device
			// Try SPP connection if no socket is open yet.
			if (mySocket == null) {
				// This "UUID" is the specific code for serial port profile.
				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
				// Get Bluetooth Socket.
				try {
					mySocket = myDevice.createRfcommSocketToServiceRecord(uuid);
				} catch (IOException e) {
					// Failed to getSocket
					return -2;
				}

				try {
					mySocket.connect();
				} catch (IOException e) {
					// Failed to connect
					try {
						mySocket.close();
						return -3;
					} catch (IOException e1) {
						return -3;
					} finally {
						// Clearing the socket makes the next SPPOpen attempt a fresh connection.
						mySocket = null;
					}
				}

				try {

					myOutStream = mySocket.getOutputStream();
				} catch (IOException e) {
					myOutStream = null;
					// SPPClose resets every static stream and socket field, so a later SPPOpen
					// starts over.
					SPPClose();
					
					return -4;
				}

				try {
					 myInStream = mySocket.getInputStream();
				} catch (IOException e) {
					myInStream = null;
					SPPClose();
					
					return -5;
				}
			}
		// Also reached when a socket was already open; that connection is kept even if BT_Device
		// differs.
		return 0;
	}

	/**
	 * SPP close.
	 *
	 * @return true, if successful
	 */
	public static boolean SPPClose() {
		// Try to flush the remaining outputstream.
		if (myOutStream != null) {
			try {
				myOutStream.flush();
			} catch (IOException e) {
			}
			try {
				myOutStream.close();
			} catch (IOException e) {
			}
			myOutStream = null;
		}

		// Try to close the inputstream of the socket.
		if (myInStream != null) {
			try {
				myInStream.close();
			} catch (IOException e) {
			}
			myInStream = null;
		}

		// Try to close the socket.
		if (mySocket != null) {
			try {
				mySocket.close();
			} catch (IOException e) {
			}
			mySocket = null;

		}
		try {
			// Every close waits 500 ms, even when nothing was open.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		return true;
	}

	/**
	 * SPP write.
	 *
	 * @param data the outputstring data
	 * @return true, if successful
	 */
	public static boolean SPPWrite(byte[] data) {
		return SPPWrite(data, data.length);
	}

	/**
	 * SPP write string to port.
	 *
	 * @param data the outputstring data
	 * @param dataLen the outputstring length
	 * @return true, if successful
	 */
	public static boolean SPPWrite(byte[] data, int dataLen) {
		if (myOutStream != null) {
			try {
				myOutStream.write(data, 0, dataLen);
				// Wait about 1 ms per 5 bytes written, at least 1 ms.
				int delay = dataLen / 5;
				if (delay==0)
					delay = 1;
				try {
					// A 12-byte write pauses 12 / 5 = 2 ms. An interrupt ends the pause early but
					// still reports success.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				return true;
			} catch (IOException e) {
				return false;
			}

		} else {
			return false;
		}
	}
	
	/**
	 * Discard up to 7 pending bytes sent by the printer.
	 *
	 */
	public static void SPPFlush() {
		int dataLen = 0;
		byte[] data = new byte[7];
		if (myInStream == null)
			return;
		try {
			// Only one read of up to 7 bytes is made; further pending bytes remain.
			dataLen=myInStream.available();
			if(dataLen>0){
				try {
					myInStream.read(data, 0, 7);
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * SPP Read the returned data from the printer to the cache,
	 *  and retain what cannot be read.
	 *
	 * @param data the received string data
	 * @param dataLen the received string length
	 * @return the length of read data string
	 */
	public static int SPPReadData(byte[] data,int dataLen){
		
		int iCount = 0;
		byte[] b = new byte[8];
		
		// Reads one byte at a time and stops at dataLen bytes or after 500 ms with no new byte.
		// dataLen must not exceed data.length.
		while(SPPReadTimeout(b, 1, 500)){
			
			data[iCount]= b[0];
			iCount++;
			if (iCount>=dataLen)
				break;
		}
		
		return iCount;
	}

	/**
	 * SPP received the data from bluetooth printer.
	 *
	 * @param data the received string data
	 * @param dataLen the received string length
	 * @return true, if successful
	 */
	public static boolean SPPRead(byte[] data,int dataLen) {
		return SPPReadTimeout(data, dataLen, 2000);
	}

	/**
	 * SPP received the data from bluetooth printer with assigned waiting time.
	 *
	 * @param data the received string data
	 * @param dataLen the received string length
	 * @param timeout the time before waiting timeout
	 * @return true, if successful
	 */
	public static boolean SPPReadTimeout(byte[] data,int dataLen,int timeout) {
		// Polls every 50 ms, timeout / 50 times, so 2000 gives 40 polls and a timeout under 50
		// fails at once. It succeeds only when all dataLen bytes are available together.
		for ( int i = 0; i < timeout/50; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
			try {
				if (myInStream != null && myInStream.available() >= dataLen) {
					try {
						myInStream.read(data, 0, dataLen);
						return true;
					} catch (IOException e) {
						return false;
					}
				}
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Read state from bluetooth printer.
	 *
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param length the length
	 * @param timeout_read the value of maximum timeout_read
	 * @return true, if successful
	 */
	public static boolean readstate(byte[] buffer, int offset, int length, int timeout_read) {
		long start_time;
		long cur_time;
		int cur_readed;
		int need_read;

		if (timeout_read < 200) {
			timeout_read = 200;
		}
		try {
			start_time = SystemClock.elapsedRealtime();
			cur_time = 0;
			cur_readed = 0;
			need_read = length;
			do {
				if (myInStream.available() > 0) {

					// The read is capped at the bytes still needed, so it never writes past offset
					// + length.
					cur_readed = myInStream.read(buffer, offset, need_read);
					offset += cur_readed;
					need_read -= cur_readed;
				}
				if (need_read == 0) {
					return true;
				}
				cur_time = SystemClock.elapsedRealtime();
				// The timeout counts from the start of the call, not from the last byte received.
				if ((cur_time - start_time) > timeout_read) {
					break;
				}
				Thread.sleep(20);
			} while (true);
			// A timeout closes the connection, as does any exception, including an interrupted
			// sleep.
			SPPClose();
			return false;
		} catch (Exception ex) {
			SPPClose();
			return false;
		}
	}
}
