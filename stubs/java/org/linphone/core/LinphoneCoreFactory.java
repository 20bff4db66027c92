/*
 * Stand-in for the SIP/media engine's factory: it makes the SimpleCore of this folder.
 */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener) {
		return new SimpleCore(listener);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		return new SimpleCore.ProxyConfig(identity, proxy, route, enableRegister);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm) {
		return new LinphoneAuthInfo() {
		};
	}
}
