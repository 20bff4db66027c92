/*
 * Maintenance screen type that adds nothing to MaintenanceActivity.
 */
package com.zentaria.ipdoor.ui;

public class MaintenanceActivityMonitor extends MaintenanceActivity {}
