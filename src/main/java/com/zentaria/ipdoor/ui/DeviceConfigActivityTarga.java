/*
 * Adds nothing to DeviceConfigActivity; the simple editor opens it in portrait configuration.
 */
package com.zentaria.ipdoor.ui;

public class DeviceConfigActivityTarga extends DeviceConfigActivity {
}
