/*
 * Stand-in for the small Base64 library that SipMessageHandler decodes with: it hands on to the
 * platform's Base64, which is what the sender encodes with.
 */
package de.timroes.base64;

public class Base64 {
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
