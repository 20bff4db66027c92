/*
 * Separately named menu activity whose whole behaviour comes from MenuActivity.
 */
package com.zentaria.ipdoor.ui;

public class MenuActivityMobile extends MenuActivity
{

}
