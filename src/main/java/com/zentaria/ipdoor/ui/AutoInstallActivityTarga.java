/*
 * Subclasses AutoInstallActivity unchanged, as a separate Targa activity class.
 */
package com.zentaria.ipdoor.ui;

public class AutoInstallActivityTarga extends AutoInstallActivity {

}
