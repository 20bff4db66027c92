/*
 * Stand-in for the SIP/media engine's call interface, with the members the app calls.
 */
package org.linphone.core;

public interface LinphoneCall {
	class State {
		public static final State Idle = new State("Idle");
		public static final State IncomingReceived = new State("IncomingReceived");
		public static final State OutgoingInit = new State("OutgoingInit");
		public static final State OutgoingProgress = new State("OutgoingProgress");
		public static final State OutgoingRinging = new State("OutgoingRinging");
		public static final State OutgoingEarlyMedia = new State("OutgoingEarlyMedia");
		public static final State Connected = new State("Connected");
		public static final State StreamsRunning = new State("StreamsRunning");
		public static final State Pausing = new State("Pausing");
		public static final State Paused = new State("Paused");
		public static final State Resuming = new State("Resuming");
		public static final State Refered = new State("Refered");
		public static final State Error = new State("Error");
		public static final State CallEnd = new State("CallEnd");
		public static final State PausedByRemote = new State("PausedByRemote");
		public static final State CallUpdatedByRemote = new State("CallUpdatedByRemote");
		public static final State CallIncomingEarlyMedia = new State("CallIncomingEarlyMedia");
		public static final State CallUpdated = new State("CallUpdated");
		public static final State CallReleased = new State("CallReleased");
		private final String name;

		private State(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	State getState();
	LinphoneAddress getRemoteAddress();
	CallDirection getDirection();
	float getCurrentQuality();
	void processSDP();
	void setVideoSendOnly(boolean sendOnly);
	void setVideoFake(boolean fake);
	String[] getConnectionData();
	void restartEarlyVideoStream();
}
