/*
 * Another separately named activity class that inherits the whole streaming configuration screen
 * unchanged.
 */
package com.zentaria.ipdoor.ui;

public class StreamingConfigActivityTarga extends StreamingConfigActivity {
}
