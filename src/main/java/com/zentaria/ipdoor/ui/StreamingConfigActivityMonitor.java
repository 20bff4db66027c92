/*
 * Reuses the streaming configuration screen unchanged as a separately named activity class.
 */
package com.zentaria.ipdoor.ui;

public class StreamingConfigActivityMonitor extends StreamingConfigActivity {
}
