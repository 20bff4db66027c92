/*
 * Colour-named variant that reuses CamActivity with no overridden behaviour.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityYellow extends CamActivity{

}
