/*
 * Colour-named variant that runs CamActivity's camera screen with no changes.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityBlu extends CamActivity{

}
