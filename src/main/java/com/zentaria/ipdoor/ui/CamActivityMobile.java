/*
 * Mobile-named variant of CamActivity, inheriting all of its playback unchanged.
 */
package com.zentaria.ipdoor.ui;

public class CamActivityMobile extends CamActivity{

}
