/*
 * Builds spoken menu prompts by synthesizing text to WAV files with the activity's TextToSpeech
 * engine, one file per named item in a speech folder under the app's files directory. The
 * constructor prepares the folder and a version marker. initialize then fills the item list,
 * writing waves only when forced, and update regenerates the door menu wave from the current
 * actuators. Each synthesis blocks on the shared instance's monitor until notified, and static
 * helpers read, write and concatenate 44-byte PCM WAV headers.
 */
package com.zentaria.ipdoor.ui;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.zentaria.ipdoor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class IpdoorSpeech 
{
	// names of the speech items
	static final String SPEECH_MAIN_MENU = "main_menu";
	static final String SPEECH_NO_MSG_RECORDED = "no_msg_recorded";
	static final String SPEECH_NO_MSG_SELECTED = "no_msg_selected";
	static final String SPEECH_DOORS_MENU = "doors_menu";
	static final String SPEECH_MSG_MENU = "msg_menu";
	static final String SPEECH_USER_UNKNOWN = "user_unknown";
	static final String SPEECH_MSG_DETAIL = "msg_details";

	// identifier of version
	static final int version = 2;

	static IpdoorSpeech instance = null;

	TargaActivity context;
	String folder = null;
	/**
	 * True only when the version marker already existed at construction, so the stored waves
	 * belong to the current version.
	 */
	boolean initialized = false;

	/**
	 * Null until initialize runs; update returns early in that case.
	 */
	ArrayList<IpdoorSpeechItem> items;

	IpdoorSpeech(TargaActivity context_) throws IOException
	{
		// store parent context
		context = context_;

		// create sample folder if it does not exist
		String basePath = context.getFilesDir().getAbsolutePath();
		File folderFound = new File(basePath + "/" + "speech");
		if (!folderFound.isDirectory()) {
			folderFound.mkdir();
		}

		// set permissions for sample folder
		ArrayList<String> x = new ArrayList<String>();
		folder = folderFound.getAbsolutePath();
		x.add("busybox chmod 777 " + folder);
		IpdoorConfig.execSystemProc(x);

		// check for version, if not set remove all files
		File readbackFile = new File(folderFound.getAbsolutePath() +"/" + version);
		if (!readbackFile.exists())
		{
			File[] files = folderFound.listFiles();
			for (File file: files)
				file.delete();
			readbackFile.createNewFile();
			initialized = false;
		}
		else
		{
			initialized = true;
		}
	}

	IpdoorSpeechItem find(String name)
	{
		for (IpdoorSpeechItem speech : items)
			if (speech.name.equals(name)) 
				return speech;
		return null;
	}

	/**
	 * Index of the first item with that name, or -1; remove uses it to delete by position.
	 */
	int findId(String name)
	{
		int count = 0;
		for (IpdoorSpeechItem speech : items)
		{
			if (speech.name.equals(name)) 
				return count;
			count ++;
		}
		return -1;
	}

	void remove(String name)
	{
		int id = findId(name);
		if (id >= 0)
			items.remove(id);
	}

	String getFileName(String name)
	{
		IpdoorSpeechItem speechItem = find(name);
		if (speechItem == null)
			return null;
		return speechItem.getFileName();
	}

	/**
	 * Creates the shared instance on the first call that has a context. If the constructor throws
	 * IOException, the failure is logged and null is returned, and a later call tries again.
	 */
	static IpdoorSpeech getInstance(TargaActivity context_)
	{
		if (instance != null)
			return instance;
		try 
		{ 
			instance = new IpdoorSpeech(context_); 
		} 
		catch (IOException e) 
		{ 
			Log.e("Ipdoor", "failure creating speech samples");
		}

		return instance;
	}

	/**
	 * Never creates the instance; it returns null until the context-taking overload has succeeded.
	 */
	static IpdoorSpeech getInstance()
	{
		if (instance != null)
			return instance;
		return null;
	}

	/**
	 * The wave is synthesized before the item is added, so the item appears in the list only after
	 * createWave returns.
	 */
	IpdoorSpeechItem addAndCreate(String name, String text)
	{
		IpdoorSpeechItem s = new IpdoorSpeechItem(name, text);
		s.createWave();
		items.add(s);
		return s;
	}

	/**
	 * Replaces the item list with a fixed set of prompts built from string resources. With
	 * forceCreation false the items exist but no wave file is written, and the files already in
	 * the speech folder are used.
	 */
	void initialize(boolean forceCreation)
	{
		// variable that will contain the text
		String text;

		// initialize list
		items = new ArrayList<IpdoorSpeechItem>();

		// unknown user
		IpdoorSpeechItem s = new IpdoorSpeechItem(SPEECH_USER_UNKNOWN, context.getString(R.string.user_unknown));
		if (forceCreation) s.createWave();
		items.add(s);

		// main menu
		text = context.getString(R.string.main_menu_press);
		text += "1 " + context.getString(R.string.for_recorded_messages);
		text += "4 " + context.getString(R.string.for_door_opening);
		IpdoorSpeechItem s1 = new IpdoorSpeechItem(SPEECH_MAIN_MENU, text);
		if (forceCreation) s1.createWave();
		items.add(s1);

		// no message selected
		IpdoorSpeechItem s2 = new IpdoorSpeechItem(SPEECH_NO_MSG_SELECTED, context.getString(R.string.no_message_selected)); 
		if (forceCreation) s2.createWave();
		items.add(s2);

		// no message recorded
		IpdoorSpeechItem s3 = new IpdoorSpeechItem(SPEECH_NO_MSG_RECORDED, context.getString(R.string.no_message_recorded)); 
		if (forceCreation) s3.createWave();
		items.add(s3);

		// open door menu
		text = context.getString(R.string.door_opening_menu);
		// Only actuators enabled both locally and from remote are announced, each as its index
		// then its name; index 2 named Gate gives "<press> 2 <to open> Gate, ".
		for (IpdoorActuatorsConfig.IpdoorActuator actuator : context.ipdoorActuators.items)
		{
			if (actuator.enabled && actuator.enabledFromRemote)
				text += context.getString(R.string.press) + " " + actuator.index + " " + context.getString(R.string.to_open) + " " + actuator.name  + ", ";
		}
		text += context.getString(R.string.press_asterisk_to_go_back_to_main_menu);
		IpdoorSpeechItem s4 = new IpdoorSpeechItem(SPEECH_DOORS_MENU, text); 
		if (forceCreation) s4.createWave();
		items.add(s4);
		
		// messages menu
		text = context.getString(R.string.press_ash_to_see_messages);
		text += context.getString(R.string.press_0_followed_by_asterisk_to_delete_last_message_seen);
		text += context.getString(R.string.press_asterisk_to_go_back_to_main_menu);
		IpdoorSpeechItem s5 = new IpdoorSpeechItem(SPEECH_MSG_MENU, text); 
		if (forceCreation) s5.createWave();
		items.add(s5);
	}

	/**
	 * Rebuilds the door menu text the same way initialize does and writes a fresh wave. The file
	 * name depends only on the item name, so the old file is replaced, while the item already in
	 * items keeps its previous text.
	 */
	void update()
	{
		// this method will be used to update the open door menu in case the actuator names are modified.
		if (items == null) 
			return;
	
		// variable that will contain the text
		String text;

		// open door menu
		text = context.getString(R.string.door_opening_menu);
		for (IpdoorActuatorsConfig.IpdoorActuator actuator : context.ipdoorActuators.items)
		{
			if (actuator.enabled && actuator.enabledFromRemote)
				text += context.getString(R.string.press) + " " + actuator.index + " " + context.getString(R.string.to_open) + " " + actuator.name  + ", ";
		}
		text += context.getString(R.string.press_asterisk_to_go_back_to_main_menu);
		IpdoorSpeechItem s = new IpdoorSpeechItem(SPEECH_DOORS_MENU, text); 
		s.createWave();
	}

	/**
	 * Concatenates two WAV files into outFileName, taking the format from the first file's header
	 * and skipping the second file's 44-byte header. Returns false on any I/O error or when the
	 * first header can't be read, because readWaveFileHeader then returns null and the
	 * NullPointerException is caught. The output is made readable and writable by everyone.
	 */
	public static boolean CombineWaveFile(String file1, String file2, String outFileName) 
	{
		FileInputStream in1 = null, in2 = null;
		FileOutputStream out = null;

		byte[] data = new byte[1024];
		boolean success = true;

		try {
			in1 = new FileInputStream(file1);
			in2 = new FileInputStream(file2);
			out = new FileOutputStream(outFileName);
			WaveHeader header1 = readWaveFileHeader(in1);
			// Two 44-byte headers are dropped from the total, so files of 1044 and 2044 bytes give
			// audioLen 3000. dataLen adds the other 36 header bytes to give 3036, the RIFF size,
			// which excludes the first 8 bytes.
			header1.audioLen = in1.getChannel().size() + in2.getChannel().size() - 88;
			header1.dataLen = header1.audioLen + 32 + 4;
			writeWaveFileHeader(out, header1); // format taken from the header of the first file
			byte[] header = new byte[44];
			// header of the first file was already read above
			in2.read(header); // read away old header
			int read = 0;
			while ((read = in1.read(data)) != -1) {
				out.write(data, 0, read);
			}
			while ((read = in2.read(data)) != -1) {
				out.write(data, 0, read);
			}
			out.close();
			in1.close();
			in2.close();
			File file = new File(outFileName);
			file.setReadable(true, false);
			file.setWritable(true, false);
		} 
		catch (FileNotFoundException e) { e.printStackTrace(); success = false;} 
		catch (IOException e) 			{ e.printStackTrace(); success = false;} 
		catch (NullPointerException e) 	{ e.printStackTrace(); success = false;}
		finally
		{
			try { if (in1 != null) in1.close(); } catch (IOException e) {}
			try { if (in2 != null) in2.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
		return success;
	}

	/**
	 * Writes a canonical 44-byte PCM header with each multi-byte field in little-endian order, low
	 * byte first. Channels and bits per sample are written as one byte with a zero high byte.
	 */
	static void writeWaveFileHeader(FileOutputStream out, WaveHeader waveHeader) throws IOException 
	{
	byte[] header = new byte[44];

	header[0] = 'R'; // RIFF
	header[1] = 'I';
	header[2] = 'F';
	header[3] = 'F';
	header[4] = (byte) (waveHeader.dataLen & 0xff);		/* file-size (equals file-size - 8) */
	header[5] = (byte) ((waveHeader.dataLen >> 8) & 0xff);
	header[6] = (byte) ((waveHeader.dataLen >> 16) & 0xff);
	header[7] = (byte) ((waveHeader.dataLen >> 24) & 0xff);
	header[8] = 'W'; // Mark it as type "WAVE"
	header[9] = 'A';
	header[10] = 'V';
	header[11] = 'E';
	header[12] = 'f'; // Mark the format section 'fmt ' chunk
	header[13] = 'm';
	header[14] = 't';
	header[15] = ' ';
	header[16] = 16;		/* 4 bytes: size of 'fmt ' chunk, Length of format data.  Always 16 */
	header[17] = 0;
	header[18] = 0;
	header[19] = 0;
	header[20] = 1;		/* format = 1 ([Audio Format] AudioFormat is 1 for PCM. If value is other than 1, this is compression)*/
	header[21] = 0;
	header[22] = (byte) waveHeader.channels;	//Number of channels 1 = Mono 2 = Sterio.
	header[23] = 0;
	header[24] = (byte) (waveHeader.sampleRate & 0xff);// Sampling Frequency in Hz.
	header[25] = (byte) ((waveHeader.sampleRate >> 8) & 0xff);
	header[26] = (byte) ((waveHeader.sampleRate >> 16) & 0xff);
	header[27] = (byte) ((waveHeader.sampleRate >> 24) & 0xff);
	header[28] = (byte) (waveHeader.byteRate & 0xff);  // byte rate
	header[29] = (byte) ((waveHeader.byteRate >> 8) & 0xff);
	header[30] = (byte) ((waveHeader.byteRate >> 16) & 0xff);
	header[31] = (byte) ((waveHeader.byteRate >> 24) & 0xff);
	// Mono 16-bit gives a block align of 1 * 16 / 8 = 2 bytes per frame.
	header[32] = (byte) (waveHeader.channels * waveHeader.bitsPerSample / 8); /* block align */
	header[33] = 0;
	header[34] = (byte) waveHeader.bitsPerSample;/* bits per sample */
	header[35] = 0;
	header[36] = 'd'; // Make the 'data' section
	header[37] = 'a';
	header[38] = 't';
	header[39] = 'a';
	header[40] = (byte) (waveHeader.audioLen & 0xff);/* data size = filesize (bytes) */
	header[41] = (byte) ((waveHeader.audioLen >> 8) & 0xff);
	header[42] = (byte) ((waveHeader.audioLen >> 16) & 0xff);
	header[43] = (byte) ((waveHeader.audioLen >> 24) & 0xff);
	out.write(header, 0, 44);
	}

	/**
	 * Reads the first 44 bytes and returns null if a single read returns fewer. It takes only
	 * channels, sample rate, byte rate and bits per sample, reading channels and bits from their
	 * low byte, and leaves the lengths at 0 for the caller. The stream is left at the start of the
	 * sample data.
	 */
	static WaveHeader readWaveFileHeader(FileInputStream in)  throws IOException
	{
		byte[] headerBuffer = new byte[44];
		int n = in.read(headerBuffer);
		if (n != 44) return null;
		WaveHeader header = new WaveHeader();
		header.channels = headerBuffer[22];
		// Each byte is masked to 0..255 before shifting so Java's signed bytes don't sign-extend
		// into the sum; bytes 0x44 0xAC 0 0 give 68 + 172 * 256 = 44100.
		header.sampleRate =  (((int) headerBuffer[24]) & 0xff) + ((((int) headerBuffer[25]) & 0xff) << 8) + ((((int) headerBuffer[26]) & 0xff) << 16) + ((((int) headerBuffer[27]) & 0xff) << 24);
		header.byteRate =  (((int) headerBuffer[28]) & 0xff) + ((((int) headerBuffer[29]) & 0xff) << 8) + ((((int) headerBuffer[30]) & 0xff) << 16) + ((((int) headerBuffer[31]) & 0xff) << 24);
		header.bitsPerSample = headerBuffer[34];
		return header;
	}

	// class to read/readback header
	static class WaveHeader
	{
		int sampleRate;
		int channels;
		int byteRate;
		int bitsPerSample;
		long audioLen;
		long dataLen;
	}

	// class to store speech item
	public class IpdoorSpeechItem
	{
		String name;
		String text;
		IpdoorSpeechItem(String name_, String text_)
		{
			name = name_;
			text = text_;
		}
		void update(String text_)
		{
			text = text_;
		}
		/**
		 * Stops current speech, deletes any old file of the same name and asks the engine to
		 * synthesize to it. The caller then blocks in wait on the shared instance, which releases
		 * its monitor, until another thread calls notify on it. If the activity has no engine, the
		 * method returns without waiting.
		 */
		void createWave()
		{
			synchronized (instance) 
			{
				if (context.mTts == null) return;
				context.mTts.stop();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "message synth and record");
				if (context.mTts != null) 
				{
					File file = new File(getFileName());
					if (file.exists()) file.delete();
					context.mTts.synthesizeToFile(text, params, getFileName());
				}
				try 
				{
					instance.wait();
				} 
				catch (InterruptedException e) {}
			}
		}
		/**
		 * Depends only on the folder and the item name; main_menu gives the speech folder path
		 * plus "/main_menu.wav".
		 */
		String getFileName()
		{
			return folder + "/" + name + ".wav";
		}
	}


}
