/*
 * Stand-in for the media streamer's capability query.
 */
package org.linphone.mediastream;

public class Version {
	public static boolean isVideoCapable() {
		return true;
	}
}
