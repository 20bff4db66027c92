/*
 * Separately named subclass of MirrorActivity that adds no members.
 */
package com.zentaria.ipdoor.ui;

public class MirrorActivityGreen extends MirrorActivity
{

}
