package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorInstaller;
import com.zentaria.ipdoor.ui.AddressText;
import com.zentaria.ipdoor.ui.IpdoorRegistrationStatus;
import com.zentaria.ipdoor.ui.IpdoorRingsConfig;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the SIP core and hands its events to the registered listeners. On a monitor an incoming
 * call rings, and opens the monitor screen when it is not in front.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static final String TAG = "LinphoneManager";
	private static LinphoneManager instance;
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();

	private final Context context;
	private LinphoneCore lc;
	private MediaPlayer ringer;
	private LinphoneCall ringingCall;

	private LinphoneManager(Context context) {
		this.context = context;
	}

	/** Creates the core, with the sounds it plays in the files folder, and its SIP ports. */
	public static synchronized LinphoneManager createAndStart(Context context) {
		if (instance == null) {
			instance = new LinphoneManager(context);
			instance.copySounds();
			instance.lc = LinphoneCoreFactory.instance().createLinphoneCore(instance);
			NetworkManager.setSignallingTransportProtocol(context);
		}
		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.stopRinging();
			instance.lc.destroy();
			instance = null;
		}
	}

	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	/** The core, or null while none is running. */
	public static synchronized LinphoneCore getLc() {
		return instance == null ? null : instance.lc;
	}

	/** A listener added twice still hears each event once. */
	public static void addListener(LinphoneSimpleListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	/** The ring tones, the silence and the pause sound that the screens and the core play. */
	private void copySounds() {
		File files = context.getFilesDir();
		copyRaw(R.raw.silence, new File(files, "silence.wav"));
		copyRaw(R.raw.toy_mono, new File(files, "toy_mono.wav"));
		File rings = new File(files, "rings");
		if (rings.exists())
			return;
		rings.mkdirs();
		copyRaw(R.raw.rings, new File(files, "rings.zip"));
		IpdoorInstaller.install1("rings", files.getPath());
	}

	private void copyRaw(int id, File to) {
		if (to.exists())
			return;
		try {
			InputStream in = context.getResources().openRawResource(id);
			copy(in, to);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "copying " + to + ": " + e);
		}
	}

	private static void copy(InputStream in, File to) throws java.io.IOException {
		OutputStream out = new FileOutputStream(to);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.close();
	}

	// ---- calls

	/** Calls the address; a door station is called with the bandwidth profile's parameters. */
	public void newOutgoingCall(AddressText address, boolean calleeIsTarga) {
		invite(address);
	}

	/** The door station calls: it sends its video and receives none when videoSendOnly is set. */
	public void newOutgoingCallFromTarga(AddressText address, boolean videoSendOnly) {
		LinphoneCall call = invite(address);
		if (call != null)
			call.setVideoSendOnly(videoSendOnly);
	}

	private LinphoneCall invite(AddressText address) {
		try {
			LinphoneAddress to = lc.interpretUrl(address.getText().toString());
			if (address.getDisplayedName() != null)
				to.setDisplayName(address.getDisplayedName());
			LinphoneCallParams params = lc.createDefaultCallParameters();
			BandwidthManager.getInstance().updateWithProfileSettings(lc, params);
			return lc.inviteAddressWithParams(to, params);
		} catch (LinphoneCoreException e) {
			Log.e(TAG, "cannot call " + address.getText() + ": " + e.getMessage());
			return null;
		}
	}

	/** False when the call can't be taken. */
	public boolean acceptCall(LinphoneCall call) {
		try {
			LinphoneCallParams params = lc.createDefaultCallParameters();
			BandwidthManager.getInstance().updateWithProfileSettings(lc, params);
			lc.acceptCallWithParams(call, params);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(TAG, "accept: " + e.getMessage());
			return false;
		}
	}

	public void routeAudioToSpeaker(boolean speaker) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speaker);
	}

	/** A door station's notification: 0 new message, 1 deleted, 2 status changed, 3 alarm. */
	public void ipdoorEvent(int event) {
		for (LinphoneSimpleListener l : listeners)
			if (l instanceof LinphoneSimpleListener.LinphoneOnIpdoorListener)
				((LinphoneSimpleListener.LinphoneOnIpdoorListener) l).onIpdoorNotified(event);
	}

	// ---- the core's events

	public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.IncomingReceived && Static.isIpdoorMonitor()) {
			startRinging(call);
			MonitorActivity monitor = MonitorActivity.getInstance();
			if (monitor == null || !monitor.isActive) {
				Static.call = call;
				Intent intent = new Intent(context, MonitorActivity.getMonitorActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("incoming_call", true);
				context.startActivity(intent);
			}
		} else if (call == ringingCall && state != LinphoneCall.State.IncomingReceived) {
			stopRinging();
		}
		for (LinphoneSimpleListener l : listeners)
			if (l instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener)
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) l).onCallStateChanged(call, state, message);
	}

	public void registrationState(LinphoneCore core, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
		IpdoorRegistrationStatus status = IpdoorRegistrationStatus.getInstance();
		status.state = state;
		status.message = message;
		for (LinphoneSimpleListener l : listeners)
			if (l instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener)
				((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) l).onRegistrationStateChanged(state, message);
	}

	public void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf) {
		for (LinphoneSimpleListener l : listeners)
			if (l instanceof LinphoneSimpleListener.LinphoneOnDtmfReceivedListener)
				((LinphoneSimpleListener.LinphoneOnDtmfReceivedListener) l).onDtmfReceived(call, dtmf);
	}

	public void playCompleted(LinphoneCore core, LinphoneCall call, int type) {
		for (LinphoneSimpleListener l : listeners)
			if (l instanceof LinphoneSimpleListener.LinphoneOnPlayCompletedListener)
				((LinphoneSimpleListener.LinphoneOnPlayCompletedListener) l).onPlayCompleted(call, type);
	}

	public void sipMessageReceived(LinphoneCore core) {
		for (LinphoneSimpleListener l : listeners)
			if (l instanceof LinphoneSimpleListener.LinphoneOnSipMessageReceivedListener)
				((LinphoneSimpleListener.LinphoneOnSipMessageReceivedListener) l).onSipMessageReceived();
	}

	/** Rings with the tone set for the caller, at the ring volume; unknown callers may ring silence. */
	private synchronized void startRinging(LinphoneCall call) {
		stopRinging();
		try {
			ringer = new MediaPlayer();
			ringer.setAudioStreamType(AudioManager.STREAM_RING);
			ringer.setDataSource(IpdoorRingsConfig.getRingForUserName(call.getRemoteAddress().getUserName()));
			ringer.setLooping(true);
			IpdoorRingsConfig rings = new IpdoorRingsConfig();
			rings.getFromDB();
			float volume = rings.volumePerc / 100f;
			ringer.setVolume(volume, volume);
			ringer.prepare();
			ringer.start();
			ringingCall = call;
		} catch (Exception e) {
			Log.e(TAG, "ringing: " + e);
			stopRinging();
		}
	}

	private synchronized void stopRinging() {
		if (ringer != null) {
			ringer.release();
			ringer = null;
		}
		ringingCall = null;
	}
}
