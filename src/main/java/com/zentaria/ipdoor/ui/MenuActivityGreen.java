/*
 * Green-theme menu that the theme button starts; adds nothing of its own.
 */
package com.zentaria.ipdoor.ui;

public class MenuActivityGreen extends MenuActivity
{

}
