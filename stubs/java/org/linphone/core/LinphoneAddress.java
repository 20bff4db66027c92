/*
 * Stand-in for the SIP/media engine's address: a SIP URI with a display name.
 */
package org.linphone.core;

public interface LinphoneAddress {
	String getUserName();
	String getDisplayName();
	void setDisplayName(String name);
	/** sip:user@host */
	String asString();
	String asStringUriOnly();
}
