/*
 * Colour-named variant that runs CamActivityGstreamer's screen without changes.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityGstreamerRed extends CamActivityGstreamer {

}
