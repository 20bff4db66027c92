/*
 * Stand-in for the SIP/media engine's call parameters.
 */
package org.linphone.core;

public interface LinphoneCallParams {
	void setVideoEnabled(boolean enabled);
	void setAudioBandwidth(int kbps);
}
