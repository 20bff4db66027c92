package com.zenlador.streamingserver;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioStreamer extends Thread {
	private static final String TAG = "AudioStreamer";
	private boolean running = false;
	private AudioRecord recorder = null;
	private boolean forceStop = false;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_CHANNELS = 2;
    private static final int RECORDER_SAMPLERATE = 44100;
    /**
     * Minimum size for these settings; the constructor doubles it before use.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING);
	
	public AudioStreamer()
	{
		// correct buffer size
		bufferSize = 2*bufferSize;

		
	}
	 /**
	  * Blocks until run() has stopped and released the recorder, so it must not be called from
	  * this thread itself, where join() would wait forever.
	  */
	 public void terminate()
	    {
	    	running = false;
	    	forceStop= true;
	        this.interrupt();
	        try
			{
	        	this.join();
			}
	        catch (InterruptedException e)
			{
			}
	    	
	    }
	 @Override
	public void run()
	{
		Log.d(TAG,"thread started");
		ByteBuffer audioBuffer = ByteBuffer.allocateDirect(bufferSize);
		
        recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,
        		RECORDER_SAMPLERATE,
        		RECORDER_CHANNELS,
        		RECORDER_AUDIO_ENCODING,
        		bufferSize);
        recorder.startRecording();
		
		running=true;
		while (running && !forceStop)
		{
			try {
	    		// The buffer's position and limit never move, so every pass hands writeAudio the
	    		// full bufferSize as the length.
	    		recorder.read(audioBuffer,bufferSize);
	    		
	    		StreamingServer.writeAudio(audioBuffer);


	    		
			} catch (Exception e) {
				// A failed read or send is logged and the loop carries on.
				Log.e(TAG,"audio read loop",e);
			}
		}
		
		recorder.stop();
		recorder.release();
		recorder=null;
		Log.d(TAG,"thread exited!");
	}
}
