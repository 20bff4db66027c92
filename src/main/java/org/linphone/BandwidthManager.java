/*
 * Chooses one of four upload/download bandwidth profiles for the Linphone core and moves between
 * them while a call runs. A single shared instance loads the profile table and the default profile
 * from preferences, applies them through configure, and starts a background quality thread. That
 * thread samples call quality every five seconds and lowers the profile when quality stays poor.
 * On a mobile monitor, a telephony listener also drops to the minimum profile when the cellular
 * signal is weak and off the local network, and returns to the medium profile when the signal
 * recovers. Each profile change pushes the new limits to the core, re-invites a running call, and
 * refreshes the monitor screen if one is open.
 */
package org.linphone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;

import java.net.InetAddress;
import java.util.ArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;

public class BandwidthManager
{
	public static final String PREF_NET_BANDWIDTH_Q_MONITOR = "bandwidth_q_monitor";
	public static final String PREF_NET_BANDWIDTH = "bandwidth";
	public static final String PREF_NET_BANDWIDTH_MIN_UP = "bandwidth_min_up";
	public static final String PREF_NET_BANDWIDTH_MIN_DOWN = "bandwidth_min_down";
	public static final String PREF_NET_BANDWIDTH_MEDIUM_UP = "bandwidth_medium_up";
	public static final String PREF_NET_BANDWIDTH_MEDIUM_DOWN = "bandwidth_medium_down";
	public static final String PREF_NET_BANDWIDTH_HIGH_UP = "bandwidth_high_up";
	public static final String PREF_NET_BANDWIDTH_HIGH_DOWN = "bandwidth_high_down";
	public static final String PREF_NET_BANDWIDTH_MAX_UP = "bandwidth_max_up";
	public static final String PREF_NET_BANDWIDTH_MAX_DOWN = "bandwidth_max_down";
	public static final String PREF_3G_STRENGHT_L = "three_g_signal_strenght_low_thres";
	public static final String PREF_3G_STRENGHT_H = "three_g_signal_strenght_high_thres";
	public static final int BW_MIN = 0;
	public static final int BW_MEDIUM = 1;
	public static final int BW_HIGH = 2;
	public static final int BW_MAX = 3;
	public static final int BW_REMOTE_CALL = 2;
	
	private static BandwidthManager instance = null;
	/**
	 * The rows are profiles BW_MIN to BW_MAX, and the columns are upload then download. The array
	 * is static, so values loaded from preferences outlive reset() and are shared by every
	 * instance.
	 */
	private static final int ipdoorBw[][] = {{80, 80},
										     {160, 160},
										     {500, 500},
										     {1000, 1000}};
	private int currentProfile;
	/**
	 * -1 means no quality sample yet, and getQAsString reports it as the lowest bucket.
	 */
	float currentQ = -1;
	QMonitor qMonitor = null;
	PhoneStateListener signalListener = null;
	boolean userRestriction = false;
	/**
	 * Written by the signal listener and read by setProfile, which caps the profile while this is
	 * true.
	 */
	boolean signalStrenghUnderThreashold = false; 

	/**
	 * Overwrites one table cell and reports whether the value actually changed.
	 */
	boolean setBw(int x, int y, int val)
	{
		boolean ret = false;
		
		if (ipdoorBw[x][y] != val)
		{
			ipdoorBw[x][y] = val;
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Loads the default profile index and all eight table cells from preferences. Returns true if
	 * at least one cell differed from its previous value. currentProfile is not range-checked
	 * here, so a stored value outside 0 to 3 fails at the next table lookup.
	 */
	public boolean getFromPref() 
	{
		{
			boolean ret = false;
			
			currentProfile = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH);
		
			boolean r = setBw(0, 0, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_MIN_UP));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(0, 1, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_MIN_DOWN));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(1, 0, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_MEDIUM_UP));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(1, 1, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_MEDIUM_DOWN));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(2, 0, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_HIGH_UP));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(2, 1, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_HIGH_DOWN));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(3, 0, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_MAX_UP));
			if (r||ret)
				ret = true;
			else
				ret = false;
			r = setBw(3, 1, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_MAX_DOWN));
			if (r||ret)
				ret = true;
			else
				ret = false;
		
			return ret;
		} 
	}

	public synchronized static final BandwidthManager getInstance()
	{
		if (instance == null)
		{
			instance = new BandwidthManager();
		}
		return instance;
	}

	/**
	 * Stops the old instance's quality loop and signal listener, then builds a fresh instance,
	 * which rereads preferences and reapplies the profile.
	 */
	public static final BandwidthManager reset()
	{
		if (instance != null)
			instance.release();
		instance = new BandwidthManager();
		return instance;
	}

	public int getUpLink()
	{
		return ipdoorBw[currentProfile][0];
	}

	public int getDownLink()
	{
		return ipdoorBw[currentProfile][1];
	}
	
	public float getQ()
	{
		return currentQ;
	}
	
	/**
	 * Splits quality into one-unit buckets: below 0, then [0,1), [1,2), [2,3), [3,4), and 4 or
	 * above. For example, 2.7 falls in the [2,3) bucket.
	 */
	public String getQAsString()
	{
		if(currentQ < 0)
			return "sconosciuta";
		else if (currentQ < 1)
			return "pessima";
		else if (currentQ < 2)
			return "cattiva";
		else if (currentQ < 3)
			return "scarsa";
		else if (currentQ < 4)
			return "buona";
		else
			return "ottima";
	}
	
	/**
	 * Steps up one profile, stopping at BW_MAX. The monitor is refreshed even when the profile was
	 * already at the top.
	 */
	public void increase()
	{
		if (currentProfile < 3)
		{
			currentProfile++;
			configure();
		}
		
		MonitorActivity monitor = MonitorActivity.getInstance();
		if (monitor != null)
			monitor.setQ(ipdoorBw[currentProfile][0], ipdoorBw[currentProfile][1], currentQ);
		
	}

	/**
	 * Steps down one profile, stopping at BW_MIN. Reaching BW_MIN also tells the monitor that
	 * video is off, which matches isVideoPossible.
	 */
	public void decrease()
	{
		if (currentProfile > 0)
		{
			currentProfile--;
			
			configure();
			
			if (currentProfile == 0)
			{
				MonitorActivity monitor = MonitorActivity.getInstance();
				if (monitor != null)
					monitor.setQNoVideo();
			}
		}
		MonitorActivity monitor = MonitorActivity.getInstance();
		if (monitor != null)
			monitor.setQ(ipdoorBw[currentProfile][0], ipdoorBw[currentProfile][1], currentQ);
	}

	public void setProfile(int profile)
	{
		// On a mobile monitor off the local network with weak signal, any requested profile, even
		// a lower one, is replaced by profile 1.
		if (Static.isIpdoorMobileMonitor() &&
				!NetworkManager.isLocalNetConnected(LinphoneService.getInstance()) &&
				signalStrenghUnderThreashold)
			profile = 1;
		
		currentProfile = profile;
		
		configure();
		
		MonitorActivity monitor = MonitorActivity.getInstance();
		if (monitor != null)
			monitor.setQ(ipdoorBw[currentProfile][0], ipdoorBw[currentProfile][1], 5);
	}
	
	/**
	 * Rereads the default from preferences on each call, so preference edits take effect here
	 * without reloading the table.
	 */
	public void setDefaultProfile()
	{
		int defaultProfile = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH);
		
		Log.d("Bandwidth Manager set default profile: cur " + currentProfile + " def " + defaultProfile);
		
		currentProfile = defaultProfile;
		
		configure();
		
		MonitorActivity monitor = MonitorActivity.getInstance();
		if (monitor != null)
			monitor.setQ(ipdoorBw[currentProfile][0], ipdoorBw[currentProfile][1], 5);
	}
	
	/**
	 * Restriction forces BW_MIN. Lifting it goes to BW_MEDIUM, not back to the earlier profile.
	 */
	void setUserRestriction(boolean val)
	{
		userRestriction = val;
		if (val)
			setProfile(BandwidthManager.BW_MIN);

		else
			setProfile(BandwidthManager.BW_MEDIUM);
	}
	
	boolean isUserRestriction()
	{
		return userRestriction;
	}
	
	public int getCurrentProfile()
	{
		return currentProfile;
	}
	
	/**
	 * Signals the quality thread to exit its loop without waiting for it, and unregisters the
	 * telephony listener so it no longer changes profiles.
	 */
	private void release()
	{
		if (qMonitor != null)
			qMonitor.go = false;
		
		if (signalListener != null)
		{
			TelephonyManager Tel = (TelephonyManager) LinphoneService.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			Tel.listen(signalListener, PhoneStateListener.LISTEN_NONE);
			signalListener = null;
		}
	}
	
	/**
	 * getFromPref and setDefaultProfile both set currentProfile from the same preference, so
	 * configure runs twice with the same profile. The quality thread starts only after the profile
	 * is applied.
	 */
	BandwidthManager()
	{
		getFromPref();
		configure();
		
		setDefaultProfile();
		
		qMonitor = new QMonitor();
		qMonitor.start();
		
		if (Static.isIpdoorMobileMonitor())
		{
			TelephonyManager Tel = (TelephonyManager) LinphoneService.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	        
			final PhoneStateListener listener = new PhoneStateListener() 
		    {
				public void onSignalStrengthsChanged(SignalStrength signalStrength) 
			   {
					int ASU_TH_L = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_3G_STRENGHT_L);
					int ASU_TH_H = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_3G_STRENGHT_H);
					
					// With both thresholds at zero, the signal always counts as weak and the
					// profile is left untouched.
					if (ASU_TH_L == 0 && ASU_TH_H == 0)
					{
						signalStrenghUnderThreashold = true;
						return;
					}
					
					// 99 is the GSM "unknown" ASU value, and it also stays 99 when neither CDMA
					// nor EVDO gives a negative dBm. Either way it counts as weak.
					int asu = 99;
					// check if GSM
					if (signalStrength.isGsm())
						asu = signalStrength.getGsmSignalStrength();
					else // else check if cdma
					{
						int strength = -1;
						if (signalStrength.getEvdoDbm() < 0) 
							strength = signalStrength.getEvdoDbm();
						else if(signalStrength.getCdmaDbm() < 0)
							strength = signalStrength.getCdmaDbm();
						
						if (strength < 0)
						{
							// Converts dBm to an ASU-like scale. For example, -85 dBm gives
							// round(28 / 2) = 14.
							asu = Math.round((strength + 113.0f) / 2.0f);
						}
					}
					
					// Acts as a hysteresis band. Values between the low and high thresholds leave
					// the state unchanged, so the profile does not flip back and forth near one
					// threshold.
					if (asu < ASU_TH_L || asu == 99)
					{
						if (!signalStrenghUnderThreashold)
						{
							signalStrenghUnderThreashold = true;
							if (!NetworkManager.isLocalNetConnected(LinphoneService.getInstance()))
				    			setProfile(BW_MIN);						
							
							super.onSignalStrengthsChanged(signalStrength);
						}
					}
					else if (asu > ASU_TH_H)
					{
						if (signalStrenghUnderThreashold)
						{
							signalStrenghUnderThreashold = false;
							if (!NetworkManager.isLocalNetConnected(LinphoneService.getInstance()))
				    			setProfile(BW_MEDIUM);						
						}
					}
			   }  
		    };
		    
		    signalListener = listener;
		    Tel.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	/**
	 * Owns the run flag `go`, which the thread polls. stop() clears it and joins the thread, so
	 * start() never leaves two loops running.
	 */
	class QMonitor
	{
		 public class QMonitorThread extends Thread
		 {
			final static int Q_LEN = 2;
			final static float Q_THREASHOLD = 2.5f;
			final static int Q_DELAY = 5000;
			
			/**
			 * A sliding window of the last Q_LEN quality samples. It is emptied whenever a reading
			 * is unusable or a downgrade fires.
			 */
			ArrayList<Float> q = new ArrayList<Float>();
			
			void terminate()
			{
				go = false;
			}
			
			public void run() 
			{
				while (go)
				{
					try
					{
						// Samples only while the current call is streaming. Any other state
						// empties the window, so quality from an earlier call never counts.
						if (LinphoneManager.getLc().isIncall() && LinphoneManager.getLc().getCurrentCall()!= null && LinphoneManager.getLc().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning)
						{
							if (LinphoneManager.getLc().getCurrentCall() != null)
							{
								currentQ = LinphoneManager.getLc().getCurrentCall().getCurrentQuality();
								Log.i("Bandwidth Manager  quality " + getQAsString());
							
								if (currentQ  < 0)
									q.clear();
								else
								{
									MonitorActivity monitor = MonitorActivity.getInstance();
									if (monitor != null)
										monitor.setQ(ipdoorBw[currentProfile][0], ipdoorBw[currentProfile][1], currentQ);		
								
									q.add(currentQ);
									if (q.size() > Q_LEN)
										q.remove(0);
										
									// A downgrade needs Q_LEN consecutive samples, none above 2.5.
									// For example, samples 2.0 and 2.4 trigger a step down, while
									// 2.0 and 3.0 do not. Clearing the window afterwards makes the
									// next step wait another two samples, about ten seconds.
									if (q.size() == Q_LEN)
									{
										boolean bad = true;
										
										for (float f:q)
										{
											if (f > Q_THREASHOLD)
												bad = false;
										}
										
										if (bad)
										{
											q.clear();
											
											// A value of 1 for the quality-monitor preference
											// enables automatic downgrades. Otherwise samples are
											// only shown on the monitor.
											if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH, PREF_NET_BANDWIDTH_Q_MONITOR) == 1)
												decrease();
										}
									}				
								}
							}
						}
						else
							q.clear();
					}  
					catch (NullPointerException e) {
						q.clear();
			        }
				    
				    try {
						// The loop sees a cleared flag only after this sleep, so it can take up to
						// Q_DELAY ms to exit.
						sleep(Q_DELAY);
					} catch (InterruptedException e) 
					{
					}
				}
			}
		 };
		
		 QMonitorThread thread = null;
		 boolean go = false;
		 InetAddress ethAddress = null;
		 
		 void start()
		 {
			 stop();
			 
			 thread = new QMonitorThread();
			 go = true;
			 thread.start();
		 }
		 
		 void stop()
		 {
			 go = false;
			 
			 if (thread != null)
			 {
				 try {
					 thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
			}
		 }
	}
  
	/**
	 * Applies the current row's limits to the core. A call that is already connected or streaming
	 * gets a re-invite so the new limits apply to it.
	 */
	private void configure()
	{
		Log.i("Bandwidth Manager set to " + ipdoorBw[currentProfile][0] + " " + ipdoorBw[currentProfile][1] + " quality " + getQAsString());
		LinphoneCore lc = LinphoneManager.getLc();
        
        lc.setUploadBandwidth(ipdoorBw[currentProfile][0]);
        lc.setDownloadBandwidth(ipdoorBw[currentProfile][1]);
            
        LinphoneCall currentCall = lc.getCurrentCall();
        if (currentCall != null && (currentCall.getState() == LinphoneCall.State.StreamsRunning || currentCall.getState() == LinphoneCall.State.Connected))
        {
        	CallManager.getInstance().reinvite();
        }
	}
	
	/**
	 * Enables video for every profile except BW_MIN. The audio bandwidth is set to 0 in both
	 * cases, and null params are ignored.
	 */
	public void updateWithProfileSettings(LinphoneCore lc, LinphoneCallParams callParams) 
	 {
		 if (callParams != null) {
			 
			 if (!isVideoPossible()) 
			 {
				 callParams.setVideoEnabled(false);
				  callParams.setAudioBandwidth(0);
			} else 
			{
				callParams.setVideoEnabled(true);
				callParams.setAudioBandwidth(0);
			}
		 }
	 }
	
	public boolean isVideoPossible() {
		return currentProfile != BW_MIN;
	}
}
