/*
 * Mirror screen under another name; everything comes from MirrorActivity.
 */
package com.zentaria.ipdoor.ui;

public class MirrorActivityRed extends MirrorActivity
{

}
