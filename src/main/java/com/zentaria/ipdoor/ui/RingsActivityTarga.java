/*
 * Subclass of RingsActivity that adds nothing, so it behaves identically.
 */
package com.zentaria.ipdoor.ui;

public class RingsActivityTarga extends RingsActivity {
}
