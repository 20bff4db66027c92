/*
 * Converts a device's configuration packet to and from JSON with Utils.gson, where isMaster is a
 * boolean in the JSON text but an int in the Java field. Each direction patches isMaster in the
 * intermediate JsonObject before the text is read or written.
 */
package com.zentaria.ipdoor.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.zentaria.ipdoor.utils.Utils;

import java.io.Serializable;

public class IpdoorConfigPacket implements Serializable {
	

	private static final long serialVersionUID = 2361386583811126654L;
	public String hostName = null;
	public String address = null;
	public String domainName;
	public int addressMode;
	public int wifiRSSI;
	@SerializedName("wifiLinkSpeed")
	public int wifilinkSpeed;
	public String userName = null;
	@SerializedName("networkInterfaceType")
	public int netIfType;
	@SerializedName("applicationType")
	public int applType;
	public int type;
	public int isMaster;
	public int systemId;
	public String softwareVersion;
	public int systemConfigVersion = 0;
	public boolean autoAddressInitiator = false;
	public Integer unique;
	
	/**
	 * The JSON must contain isMaster, as its element is read without a null check; it is then
	 * rewritten as 1 or 0 so gson can bind it to the int field.
	 */
	public static IpdoorConfigPacket fromJson(String json) {
		JsonParser parser = new JsonParser();
		JsonElement el = parser.parse(json);
		JsonObject thisAsJson = el.getAsJsonObject();
		JsonElement m = thisAsJson.get("isMaster");
		boolean isMaster = m.getAsBoolean();
		if (isMaster)
			thisAsJson.addProperty("isMaster", 1);
		else
			thisAsJson.addProperty("isMaster", 0);
		return Utils.gson.fromJson(thisAsJson, IpdoorConfigPacket.class);
	}
	
	/**
	 * Only an isMaster of exactly 1 becomes true; 0 or any other value is written as false.
	 */
	public String toJson() {
		JsonObject thisAsJson = Utils.gson.toJsonTree(this).getAsJsonObject();
		if (this.isMaster == 1)
			thisAsJson.addProperty("isMaster", true);
		else
			thisAsJson.addProperty("isMaster", false);
		return thisAsJson.toString();
	}
}
