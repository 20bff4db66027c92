/*
 * Stand-in for the SIP/media engine's core interface (liblinphone, native code that can't be had
 * here), with the members the app calls. SimpleCore implements it.
 */
package org.linphone.core;

import java.io.Serializable;
import java.util.List;

public interface LinphoneCore {
	class Transports {
		public int udp;
		public int tcp;
		public int tls;

		public Transports() {
		}

		public Transports(Transports t) {
			udp = t.udp;
			tcp = t.tcp;
			tls = t.tls;
		}

		public String toString() {
			return "udp[" + udp + "] tcp[" + tcp + "] tls[" + tls + "]";
		}
	}

	class RegistrationState implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final RegistrationState RegistrationNone = new RegistrationState(0, "RegistrationNone");
		public static final RegistrationState RegistrationProgress = new RegistrationState(1, "RegistrationProgress");
		public static final RegistrationState RegistrationOk = new RegistrationState(2, "RegistrationOk");
		public static final RegistrationState RegistrationCleared = new RegistrationState(3, "RegistrationCleared");
		public static final RegistrationState RegistrationFailed = new RegistrationState(4, "RegistrationFailed");
		private final int mValue;
		private final String mStringValue;

		private RegistrationState(int value, String name) {
			mValue = value;
			mStringValue = name;
		}

		public boolean match(RegistrationState other) {
			return other != null && other.mValue == mValue;
		}

		public String toString() {
			return mStringValue;
		}
	}

	class FirewallPolicy {
		public static final FirewallPolicy NoFirewall = new FirewallPolicy("NoFirewall");
		public static final FirewallPolicy UseStun = new FirewallPolicy("UseStun");
		private final String name;

		private FirewallPolicy(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	// calls
	LinphoneCallParams createDefaultCallParameters();
	LinphoneAddress interpretUrl(String url) throws LinphoneCoreException;
	LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException;
	void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
	int getCallsNb();
	LinphoneCall getCurrentCall();
	List<LinphoneCall> getCalls();
	boolean isIncall();
	void terminateCall(LinphoneCall call);
	void terminateAllCalls();
	void pauseCall(LinphoneCall call);
	void resumeCall(LinphoneCall call);
	void transferCall(LinphoneCall call, String referTo);
	void transferCallToAnother(LinphoneCall call, LinphoneCall dest);
	void updateCall(LinphoneCall call, LinphoneCallParams params);
	void sendDtmf(char number);
	void muteMic(boolean muted);
	boolean isMicMuted();

	// media
	void setVideoWindow(Object window);
	void setPreviewWindow(Object window);
	boolean isVideoWindowSet();
	void setDeviceRotation(int rotation);
	void setVideoDevice(int id);
	void useFiles(boolean use);
	void setPlayFile(String path);
	void restartStreams(LinphoneCall call);
	void playback(LinphoneCall call, String path);
	void soundConfigRefresh();
	void setUploadBandwidth(int kbps);
	void setDownloadBandwidth(int kbps);

	// door intercom extensions
	void setApplType(int type, int subType);
	void setEarlyVideoAddress(String address);
	void setEarlyVideoPort(int port);
	String getEarlyVideoSDP();
	void restartEarlyVideoStream(LinphoneCall call);
	void dataSipSend(String body, String contentType);
	String getSipMessage();
	void enableDoubleReg(boolean enable);
	int detectNatType(String stunServer);
	void configSetString(String section, String key, String value);
	void configSetInt(String section, String key, int value);
	void configSetFloat(String section, String key, float value);

	// accounts and network
	void clearProxyConfigs();
	void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException;
	void setDefaultProxyConfig(LinphoneProxyConfig cfg);
	LinphoneProxyConfig[] getProxyConfigList();
	void addAuthInfo(LinphoneAuthInfo info);
	void setStunServer(String server);
	void setFirewallPolicy(FirewallPolicy policy);
	void setPrimaryContact(String contact);
	void setNetworkReachable(boolean reachable);
	Transports getSignalingTransportPorts();
	int setSignalingTransportPorts(Transports transports);
	void destroy();
}
