package com.zentaria.ipdoor.hardware;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * This class permits to detect a NFC Badge into the reader "Easy-Nfc"
 */
public class EasyNfcHelper {
	private static final String TAG = EasyNfcHelper.class.getSimpleName();

	private int mHandle;

	static {
		System.loadLibrary("easynfc");
	}

	/**
	 * Build a new Nfc handler from a NFC lib device and a baudrate
	 * @param device a NFC device
	 * @param baudrate baudrate of the device
	 * @throws SecurityException if read and write permission can't be setted on specified device
	 * @throws IOException if interface can't be used
	 */
	public EasyNfcHelper(File device, int baudrate) throws SecurityException, IOException {
		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			/* Missing read/write permission, trying to chmod the file */
			Process su = null;
			try {
				// Reached only when the device node is not both readable and writable. Through su the
				// node is given to this app's user, readable and writable by it alone, and the
				// permissions are checked again afterwards, so a zero exit code alone is not enough.
				su = Runtime.getRuntime().exec("/system/xbin/su");
				String cmd = "chown " + android.os.Process.myUid() + " " + device.getAbsolutePath() + "\n"
						+ "chmod 600 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				su.getOutputStream().flush();
				if (su.waitFor() != 0 || !device.canRead()
						|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the su step, including the re-check above, ends up as a
				// SecurityException.
				throw new SecurityException();
			} finally {
				if (su != null) {
					su.destroy();
				}
			}
		}
		// Only -1 counts as failure. Any other value is kept as the handle that every later native
		// call receives.
		mHandle = open(device.getAbsolutePath(), baudrate);
		if (mHandle == -1) {
			Log.e(TAG,"Native open returns null");
			throw new IOException();
		}
	}


	public int readBadge(int address, byte mode, byte blockIndex, byte numBlocks, byte[] password, byte[] resultBuffer) {
		// The address argument goes into the native hasCRC position. The return value is passed
		// back unchanged from mfRead.
		return mfRead(mHandle, address, mode, blockIndex, numBlocks, password, resultBuffer);
	}

	public void close() {
		// Passes the handle obtained in the constructor to the native close. mHandle keeps its
		// value afterwards.
		close(mHandle);
	}

	// JNI
	private static native int open(String path, int baudrate);
	private native void close(int handle);
	private native int cpuAPDU(int handle, int hasCRC, byte[] recBuf, byte recLen, byte[] sndBuf, byte[] sndSize);
	private native int mfWrite(int handle, int hasCRC, byte mode, byte addr, byte recLen, byte[] key, byte[] data);
	private native int mfRead(int handle, int hasCRC, byte mode, byte addr, byte recLen, byte[] key, byte[] data);
	private native int cpuRST_Ant(int hasCRC, int handle, byte[] sndBuf, byte[] sndSize);
	private native int cpuRATS(int handle, int hasCRC, byte[] sndBuf, byte[] recBuf, byte[] recLen);
	private native int getCardSN(int hasCRC, int handle, byte addr, byte recLen, byte[] key ,byte[] output);

}
