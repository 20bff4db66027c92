/*
 * Yellow-theme menu that the theme button starts; adds no behaviour.
 */
package com.zentaria.ipdoor.ui;

public class MenuActivityYellow extends MenuActivity
{

}
