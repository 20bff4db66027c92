/*
 * Runs as a thread that waits for the device clock to become plausible. If the clock still reads
 * too early a year, it fetches the time over SNTP and sets the system clock. Each round sleeps a
 * minute before checking, and the thread ends once a check succeeds or it is interrupted.
 */
package com.zentaria.ipdoor.services;

import android.os.SystemClock;
import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NtpClient extends Thread{
	/**
	 * Fallback servers, tried in this order, and only when no custom server is configured.
	 */
	private static final String[] NTP_SERVERS = {"89.46.70.230",
												"212.45.144.88",
												"178.63.135.195",
												"95.141.36.27",
												"185.19.184.35",
												"193.234.225.237",
												"85.119.80.233",
												"89.238.66.98",};
	
	public static final String CUSTOM_NTP_SERVER = "custom_ntp_server";
	
	private static final int REQUEST_TIME = 2000; // Timeout (ms)
	private static final int REFRESH_TIME = 60000; // Timeout (ms)
	
	private static final String TAG = "IpdoorNTP";
	
	private boolean isOk = false;
	
	@Override
	public void run() 
	{
		while(!isOk)
		{
			try{Thread.sleep(REFRESH_TIME);}
			catch (InterruptedException e) {e.printStackTrace();return;}
			
			// The first check comes only after the first sleep, so even a correct clock is
			// confirmed a minute after start.
			isOk = checkTime();
		}
		Log.i(TAG, "Time is syncronized. Thread exiting...");
	}
	
	private static boolean checkTime()
	{
		Date resultdate = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy");
		String date = sdf1.format(resultdate);
		boolean res = false;
		
		try
		{
			int year = Integer.parseInt(date);
			// A clock at or past the threshold year is taken as correct, and no network request is
			// made.
			if(year < 2016)
				res = requestTime();
			else
				res = true;
		}
		catch (NumberFormatException e) {e.printStackTrace();}
		
		return res;
	}
	
	private static boolean requestTime()
	{
		Log.i(TAG, "requestTime()");
		
		String ntpServer = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, CUSTOM_NTP_SERVER);
		// A configured custom server replaces the built-in list entirely. If it fails, no fallback
		// server is tried, and the thread retries a minute later.
		if(ntpServer != null && !ntpServer.equals(""))
		{
			SntpClient client = new SntpClient();
			if (client.requestTime(ntpServer, REQUEST_TIME)) 
			{
				// The server time is advanced by the monotonic time elapsed since it was received.
				// For example, NTP time 1000000 ms, reference 5000 ms and elapsed 5200 ms give
				// 1000200 ms.
				long t = client.getNtpTime() + SystemClock.elapsedRealtime()- client.getNtpTimeReference();
				Log.i(TAG, "Setting time to " + t + " using custom ntpServer " + ntpServer );
				setTime(t);
			}
			else
			{
				Log.w(TAG, "Time sync not possible using custom ntpServer " + ntpServer);
				Log.e(TAG, "There's not a valid NTP server in the list or there isn't a valid Internet connections!");
				return false;
			}
		}
		else 
		{
			// Try each server until one answers
			for(String s : NTP_SERVERS)
			{
				SntpClient client = new SntpClient();
				if (client.requestTime(s, REQUEST_TIME)) 
				{
					long t = client.getNtpTime() + SystemClock.elapsedRealtime()- client.getNtpTimeReference();
					Log.i(TAG, "Setting time to " + t + " using " + s );
					setTime(t);
					return true;
				}
				else
				{
					Log.w(TAG, "Time sync not possible using " + s);
					Log.e(TAG, "There's not a valid NTP server in the list or there isn't a valid Internet connections!");
				}
			}
			return false;
		}
		return true;
	}
	
	private static void setTime(long time)
	{
		ArrayList<String> cmds = new ArrayList<String>();
		// Write permission on the alarm device is granted through the system command helper before
		// the clock is set.
		cmds.add("chmod 666 /dev/alarm");
		IpdoorConfig.execSystemProc(cmds);
		SystemClock.setCurrentTimeMillis(time);
	}
}
