/*
 * Colour-named variant that reuses every behaviour of CamActivity unchanged.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityGreen extends CamActivity{


}
