/*
 * Stand-in for the SIP/media engine's call direction.
 */
package org.linphone.core;

public class CallDirection {
	public static final CallDirection Incoming = new CallDirection("CallIncoming");
	public static final CallDirection Outgoing = new CallDirection("CallOutgoing");
	private final String name;

	private CallDirection(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
