/*
 * Separately named MonitorActivity subclass, empty apart from its declaration.
 */
package com.zentaria.ipdoor.ui;

public class MonitorActivityYellow extends MonitorActivity
{

}
