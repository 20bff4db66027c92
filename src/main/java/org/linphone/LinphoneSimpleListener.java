package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * What a screen or helper can hear from LinphoneManager; each implements the parts it needs and
 * registers with LinphoneManager.addListener. Events come on the engine's thread.
 */
public interface LinphoneSimpleListener {

	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	interface LinphoneOnDtmfReceivedListener extends LinphoneSimpleListener {
		void onDtmfReceived(LinphoneCall call, int dtmf);
	}

	/** type 0: an audio file played into the call ended; otherwise a video message did */
	interface LinphoneOnPlayCompletedListener extends LinphoneSimpleListener {
		void onPlayCompleted(LinphoneCall call, int type);
	}

	interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(LinphoneCore.RegistrationState state, String message);
	}

	/** The message is then read with LinphoneManager.getLc().getSipMessage(). */
	interface LinphoneOnSipMessageReceivedListener extends LinphoneSimpleListener {
		void onSipMessageReceived();
	}

	/** The notifications of the door stations: 0 new message, 1 message deleted, 2 status changed, 3 alarm. */
	interface LinphoneOnIpdoorListener extends LinphoneSimpleListener {
		void onIpdoorNotified(int state);
	}
}
