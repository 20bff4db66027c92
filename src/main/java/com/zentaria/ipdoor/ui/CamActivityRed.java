/*
 * Colour-named variant that runs CamActivity's camera screen as it is.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityRed extends CamActivity{

}
