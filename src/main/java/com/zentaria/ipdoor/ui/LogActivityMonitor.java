/*
 * A LogActivity subclass that adds no behavior of its own.
 */
package com.zentaria.ipdoor.ui;

public class LogActivityMonitor extends LogActivity {

}
