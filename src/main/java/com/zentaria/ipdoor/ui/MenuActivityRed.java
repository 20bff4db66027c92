/*
 * Red-theme menu that the theme button starts; all behaviour is inherited.
 */
package com.zentaria.ipdoor.ui;

public class MenuActivityRed extends MenuActivity
{

}
