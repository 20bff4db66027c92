/*
 * Subclasses ActuatorsConfigActivity unchanged, as a separate Targa activity class.
 */
package com.zentaria.ipdoor.ui;

public class ActuatorsConfigActivityTarga extends ActuatorsConfigActivity{

}
