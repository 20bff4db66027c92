/*
 * Stand-in for the SIP/media engine's proxy (SIP account) configuration.
 */
package org.linphone.core;

public interface LinphoneProxyConfig {
	void setIdentity(String identity) throws LinphoneCoreException;
	String getIdentity();
	void setRoute(String route);
	void setExpires(int seconds);
	void setContactUriParameters(String params);
}
