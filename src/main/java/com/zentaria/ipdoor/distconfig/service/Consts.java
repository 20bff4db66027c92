/*
 * Shared string constants for the two node roles and an mDNS service type.
 */
package com.zentaria.ipdoor.distconfig.service;

public class Consts 
{		
	public static final String SLAVE_ROLE = "slave";
	public static final String MASTER_ROLE = "master";
	public static final String MDNS_BROKER_SERVICE = "_ipdoor-config._tcp.local.";	
}
