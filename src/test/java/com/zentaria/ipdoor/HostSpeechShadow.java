package com.zentaria.ipdoor;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's speech engine, which has no voice: what the app speaks is printed, text synthesized
 * to a file becomes a WAV of a quiet tone, 60 ms a character, and the app hears that the utterance
 * is done.
 */
@Implements(TextToSpeech.class)
public class HostSpeechShadow extends ShadowTextToSpeech {
	/** What the app says is printed, as the person would hear it. */
	@Implementation
	@Override
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		System.out.println("speech: " + text);
		return super.speak(text, queueMode, params, utteranceId);
	}

	@Implementation
	@Override
	protected int synthesizeToFile(CharSequence text, Bundle params, File file, final String utteranceId) throws IOException {
		System.out.println("speech: " + text);
		int samples = 480 * text.length(); // 60 ms at 8000 samples a second
		byte[] data = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			short v = (short) (800 * Math.sin(2 * Math.PI * 220 * i / 8000.0));
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(wavHeader(data.length));
		out.write(data);
		out.close();
		final UtteranceProgressListener l = getUtteranceProgressListener();
		if (l != null)
			new Thread(() -> l.onDone(utteranceId), "speech").start();
		return TextToSpeech.SUCCESS;
	}

	private static byte[] wavHeader(int dataLength) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
		return b.array();
	}
}
