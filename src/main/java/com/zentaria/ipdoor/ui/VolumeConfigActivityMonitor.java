/*
 * Subclass that adds nothing and reuses the inherited volume screen unchanged.
 */
package com.zentaria.ipdoor.ui;

public class VolumeConfigActivityMonitor extends VolumeConfigActivity {
}
