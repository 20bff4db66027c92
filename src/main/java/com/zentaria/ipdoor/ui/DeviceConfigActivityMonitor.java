/*
 * Subclass of DeviceConfigActivity that adds no members of its own.
 */
package com.zentaria.ipdoor.ui;

public class DeviceConfigActivityMonitor extends DeviceConfigActivity {
}
