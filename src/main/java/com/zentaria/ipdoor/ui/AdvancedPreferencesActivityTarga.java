/*
 * Subclasses AdvancedPreferencesActivity with nothing added, as a separate Targa class.
 */
package com.zentaria.ipdoor.ui;

public class AdvancedPreferencesActivityTarga extends AdvancedPreferencesActivity {

}
