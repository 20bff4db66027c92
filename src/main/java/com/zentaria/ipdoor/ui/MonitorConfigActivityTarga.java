/*
 * Subclass that adds nothing to MonitorConfigActivity and gives the same screen its own activity
 * class.
 */
package com.zentaria.ipdoor.ui;

public class MonitorConfigActivityTarga extends MonitorConfigActivity {
}
