/*
 * Keeps the audio path active by playing a short silence clip every two minutes while no Linphone
 * call is in progress. The service owns one ServiceThread: onCreate starts it and onDestroy asks
 * it to stop. The thread and the service share only the context it plays through.
 */
package com.zentaria.ipdoor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.zentaria.ipdoor.R;

import org.linphone.LinphoneManager;

/**
 * Nothing binds to it (onBind returns null), so it runs only while started and stopped through
 * Intents.
 */
public class AudioWatchdog extends Service {
	private static final int WATCHDOG_TIME = 120; // seconds
	
	private ServiceThread serviceThread;

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		// create the thread that periodically plays the silence audio
		serviceThread = new ServiceThread(this);
		serviceThread.start();		
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Only clears the loop flag without interrupting, so the thread ends after its current
		// sleep, which can take up to WATCHDOG_TIME seconds.
		serviceThread.finish();
	}
	
	class ServiceThread extends Thread {
	    Context ctx;
	    /**
	     * Volatile so that a finish() call from the main thread is seen by run() on this thread.
	     */
	    private volatile boolean _go;

	    ServiceThread(Context ctx) {
	        this.ctx = ctx;
	        _go = true;
	    }
	    
	    public void finish() {
	    	_go = false;
	    }
	    
	    public void run() {
	    	while (_go) {
	    		Log.i("Ipdoor", "WatchDog beep");
	    		// Play the audio only if there are no other calls
	    		if (LinphoneManager.getLc().getCallsNb() == 0) {
		    		// Each pass builds a new player, and the completion listener stops, resets and
		    		// releases it.
		    		MediaPlayer mp = MediaPlayer.create(ctx, R.raw.silence);
					mp.start();
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
							mp.reset();
							mp.release();
						}
					});
	    		}

    			try {
					sleep(WATCHDOG_TIME*1000);
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged, and the loop carries on while _go is
					// still true.
					e.printStackTrace();
				}
	    	}

	    }
	}

}
