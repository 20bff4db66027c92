/*
 * Simple device editor inheriting all behaviour from DeviceConfigActivitySimple unchanged.
 */
package com.zentaria.ipdoor.ui;

public class DeviceConfigActivitySimpleTarga extends DeviceConfigActivitySimple {
}
