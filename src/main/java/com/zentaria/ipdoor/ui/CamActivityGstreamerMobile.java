/*
 * Mobile-named variant of the stream-view camera screen, with nothing overridden.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityGstreamerMobile extends CamActivityGstreamer {

}
