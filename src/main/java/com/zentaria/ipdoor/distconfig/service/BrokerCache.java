/*
 * Holds one process-wide Hashtable mapping String keys to MQTTClient objects, created on the first
 * instance() call.
 */
package com.zentaria.ipdoor.distconfig.service;

import com.zentaria.ipdoor.distconfig.mqtt.MQTTClient;

import java.util.Hashtable;

public class BrokerCache extends Hashtable <String, MQTTClient> 
{
	private static BrokerCache _this = null;
	
	private BrokerCache() {}
	
	public static synchronized BrokerCache instance()
	{
		// Because the method is synchronized, concurrent first calls still create only one map.
		if (_this==null) _this = new BrokerCache();
		return _this;
	}
}
