/*
 * Empty subclass that reuses the inherited volume configuration screen as is.
 */
package com.zentaria.ipdoor.ui;

public class VolumeConfigActivityTarga extends VolumeConfigActivity {

}
