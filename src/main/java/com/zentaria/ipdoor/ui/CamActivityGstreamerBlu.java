/*
 * Colour-named variant that inherits the stream-view camera screen as it is.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityGstreamerBlu extends CamActivityGstreamer {

}
