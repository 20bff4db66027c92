/*
 * Subclass of BellConfigActivity that adds nothing to its behaviour.
 */
package com.zentaria.ipdoor.ui;

public class BellConfigActivityMonitor extends BellConfigActivity {
}
