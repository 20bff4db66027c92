package com.zentaria.ipdoor.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a 16-bit mono PCM WAV file, until stopRecording.
 */
public class WavRecorder {
	private static final String TAG = "WavRecorder";
	private static final int RATE = 8000;
	private final String path;
	private AudioRecord record;
	private Thread thread;
	private volatile boolean recording;

	public WavRecorder(String path) {
		this.path = path;
	}

	public void startRecording() {
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		final byte[] buf = new byte[size];
		recording = true;
		record.startRecording();
		thread = new Thread("WavRecorder") {
			public void run() {
				RandomAccessFile f = null;
				try {
					f = new RandomAccessFile(path, "rw");
					f.setLength(0);
					f.write(new byte[44]);
					int total = 0;
					while (recording) {
						int n = record.read(buf, 0, buf.length);
						if (n > 0) {
							f.write(buf, 0, n);
							total += n;
						} else if (n < 0) {
							break;
						}
					}
					f.seek(0);
					f.write(header(total));
					f.close();
				} catch (IOException e) {
					Log.e(TAG, "recording to " + path + ": " + e);
				} finally {
					if (f != null) {
						try {
							f.close();
						} catch (IOException e) {
							Log.w(TAG, "closing " + path + ": " + e);
						}
					}
				}
			}
		};
		thread.start();
	}

	public void stopRecording() {
		recording = false;
		try {
			if (thread != null)
				thread.join(2000);
		} catch (InterruptedException e) {
			Log.w(TAG, "interrupted");
		}
		if (record != null) {
			record.stop();
			record.release();
			record = null;
		}
	}

	private static byte[] header(int dataLength) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		le(h, 4, 36 + dataLength, 4);
		put(h, 8, "WAVEfmt ");
		le(h, 16, 16, 4);
		le(h, 20, 1, 2);           // PCM
		le(h, 22, 1, 2);           // mono
		le(h, 24, RATE, 4);
		le(h, 28, RATE * 2, 4);    // byte rate
		le(h, 32, 2, 2);           // block align
		le(h, 34, 16, 2);          // bits per sample
		put(h, 36, "data");
		le(h, 40, dataLength, 4);
		return h;
	}

	private static void put(byte[] b, int off, String s) {
		for (int i = 0; i < s.length(); i++)
			b[off + i] = (byte) s.charAt(i);
	}

	private static void le(byte[] b, int off, int v, int n) {
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}
}
