package com.zenlador.streamingserver;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class AudioStreamerFromQueue extends Thread {
	private static final String TAG = "AudioStreamerFromQueue";
	private boolean running = false;
	private BlockingQueue<byte[]> qArray;
	
	
	public AudioStreamerFromQueue(BlockingQueue<byte[]> q)
	{
		qArray = q;
	}
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Formats the first size bytes as "0xHH " each, five chars per byte; e.g. {0x1F, 0xA0} gives
	 * "0x1F 0xA0 ". size must not exceed bytes.length.
	 */
	public static String bytesToHex(byte[] bytes, int size) {
	    char[] hexChars = new char[size * 5];
	    for ( int j = 0; j < size; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 5] = '0';
	        hexChars[j * 5 + 1] = 'x';
	        hexChars[j * 5 + 2] = hexArray[v >>> 4];
	        hexChars[j * 5 + 3] = hexArray[v & 0x0F];
	        hexChars[j * 5 + 4] = ' ';
	    }
	    return new String(hexChars);
	}
	 /**
	  * interrupt() wakes a blocked take(); the loop then sees running false and exits before
	  * join() returns.
	  */
	 public void terminate()
	    {
	    	running = false;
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
		running=true;
		ByteBuffer audioBuffer = ByteBuffer.allocateDirect(8192);
		this.setPriority(Thread.MAX_PRIORITY);
		while (running )
		{
			try {
				byte[] data = qArray.take();
				
				// A chunk that would push past 8192 bytes is dropped whole, not split.
				if (data.length + audioBuffer.position() <= audioBuffer.limit())
					audioBuffer.put(data);
				else
					Log.w(TAG,"buffer overflow");
				//past 8k
				if (audioBuffer.position()==audioBuffer.capacity())
				{
					// Sends only when exactly 8192 bytes are held; flip() sets the limit to 8192,
					// which writeAudio uses as the size.
					audioBuffer.flip();
	    			StreamingServer.writeAudio(audioBuffer);
	    			audioBuffer.clear();
				}
    			
			} catch (Exception e) {
				Log.e(TAG,"audio read loop",e);
			}
		}
		
		Log.d(TAG,"thread exited!");
	}
}
