/*
 * Stand-in for the SIP/media engine's listener: how the core reports its events.
 */
package org.linphone.core;

public interface LinphoneCoreListener {
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
	void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);
	/** type 0: an audio file played into the call ended; otherwise a video message did */
	void playCompleted(LinphoneCore lc, LinphoneCall call, int type);
	void sipMessageReceived(LinphoneCore lc);
}
