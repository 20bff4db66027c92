/*
 * Stand-in for the SIP/media engine's credentials of an account.
 */
package org.linphone.core;

public interface LinphoneAuthInfo {
}
