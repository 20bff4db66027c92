/*
 * Colour-named variant that inherits every behaviour of CamActivityGstreamer unchanged.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityGstreamerYellow extends CamActivityGstreamer {

}
