package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * Changes to calls in progress.
 */
public class CallManager {
	private static final CallManager instance = new CallManager();

	public static CallManager getInstance() {
		return instance;
	}

	/** Offers the current call again with the parameters of the bandwidth profile now in force. */
	public void reinvite() {
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		if (call == null)
			return;
		LinphoneCallParams params = lc.createDefaultCallParameters();
		BandwidthManager.getInstance().updateWithProfileSettings(lc, params);
		lc.updateCall(call, params);
	}
}
