/*
 * Colour-named variant that reuses CamActivityGstreamer with no added behaviour.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityGstreamerGreen extends CamActivityGstreamer {

}
