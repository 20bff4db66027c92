/*
 * Holds one Ethernet address setup (mode, IPv4 address, prefix length, gateway, two DNS servers)
 * and moves it between the shared IpdoorConfig singleton, the running system and a remote device.
 * load copies the singleton's current fields into a new instance. save writes them back, persists
 * and applies them, then reads the leased values back from system properties for DHCP, or
 * announces a static address by multicast and updates this device's contact row. read and send
 * exchange the setup as JSON with a remote server through the "GK" and "SK" commands.
 */
package com.zentaria.ipdoor.config;

import android.content.ContentValues;

import com.google.gson.JsonSyntaxException;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.services.Multicaster;
import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.IpdoorDevices;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.NetworkUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class NetworkConfig
{
	/** IPv4 */
	public String deviceAddress;
	public String gatewayAddress;
	public String dns1Address;
	public String dns2Address;
	/** Netmask/mask in slash notation (32 bits max) */
	public int netmaskClass;
	/** Use static or dhcp values? */
	public int addressMode;

	public NetworkConfig(int addressMode, String deviceAddress, int netmaskClass, String gatewayAddress, String dns1Address, String dns2Address)
	{
		super();
		this.addressMode = addressMode;
		this.deviceAddress = deviceAddress;
		this.netmaskClass = netmaskClass;
		this.gatewayAddress = gatewayAddress;
		this.dns1Address = dns1Address;
		this.dns2Address = dns2Address;
	}

	/**
	 * Builds an instance from the values the IpdoorConfig singleton holds right now; save writes
	 * the same fields back.
	 */
	public static NetworkConfig load()
	{
		IpdoorConfig ic = IpdoorConfig.getInstance();
		return new NetworkConfig(ic.addressMode, ic.addressEth, ic.addressEthClass, ic.defaultGateway, ic.dns1,
				ic.dns2);
	}

	/**
	 * Order matters: notify hardware, persist the requested values, apply them with
	 * configure(true), then refresh and persist DHCP-derived values, then notify hardware again.
	 */
	public void save()
	{
		IpdoorConfig ic = IpdoorConfig.getInstance();
		// Forces Ethernet, so each branch below depends on addressMode (2 for DHCP, 1 for static),
		// because wifiMode is tested again after configure(true).
		ic.wifiMode = 0;
		ic.addressMode = addressMode;
		ic.addressEth = deviceAddress;
		ic.addressEthClass = netmaskClass;
		ic.defaultGateway = gatewayAddress;
		ic.dns1 = dns1Address;
		ic.dns2 = dns2Address;

		HardwareManager hardwareManager = HardwareManager.getInstance();
		// Hardware manager may be absent; both notifications are then skipped.
		if (hardwareManager != null)
			hardwareManager.notifyBeforeNetworkDisconnection();

		// This first save stores the requested values; for DHCP the leased ones replace them in
		// the second saveToDB below.
		ic.saveToDB();
		ic.configure(true);
		
		// Ethernet with DHCP: read back the leased values
		if (ic.wifiMode == 0 && ic.addressMode == 2)
		{
			// These properties are read after configure(true) has run; a missing property yields
			// an empty string.
			ic.defaultGateway = IpdoorConfig.getProp("dhcp.eth0.gateway", "");
			ic.addressEth = IpdoorConfig.getProp("dhcp.eth0.ipaddress", "");
			// Static.isA33() selects which property names hold the DNS servers and domain.
			ic.dns1 = Static.isA33()
                        ? IpdoorConfig.getProp("dhcp.eth0.dns1", "") 
                        : IpdoorConfig.getProp("net.dns1", "");
			ic.dns2 = Static.isA33()
                        ? IpdoorConfig.getProp("dhcp.eth0.dns2", "")
                        : IpdoorConfig.getProp("net.dns2", "");
			ic.domainName = Static.isA33()
                          ? IpdoorConfig.getProp("dhcp.eth0.domain", "")
                          : IpdoorConfig.getProp("dhcp.eth0.domain_name", "");
			String netmask = IpdoorConfig.getProp("dhcp.eth0.mask", "");
			// When the lease reports no mask, a /24 prefix is assumed.
			if (netmask != null && !netmask.equals(""))
				ic.addressEthClass = NetworkUtils.netmaskStringToBits(netmask);
			else
				ic.addressEthClass = 24; // don't know, so let's use this one
			ic.saveToDB();
		}
		
		// Ethernet with static address
		if (ic.wifiMode == 0 && ic.addressMode == 1)
		{
			// announce the new address
			IpdoorDevice mySelf = IpdoorDevices.getMySelf(IpdoorApplication.getAppContext());
			if (mySelf != null)
			{
				// Repeats the announcement 10 times with a delay of 500 between sends;
				// createNotifier may return null, and then nothing is sent.
				Multicaster.MulticastNotifier mn = Multicaster.createNotifier(
						9, /* myIp is set as foundIp */ic.addressEth, mySelf.hostName,
						mySelf.userName, /* nbTimes */ 10, /* delay */500);
				if (mn != null)
					mn.start();
			
				// update the DB entry for mySelf
				ContentValues cv = new ContentValues();
				// Stores the static address in the contact row that matches this device's host and
				// user name.
				cv.put("contact_ip_addr", ic.addressEth);
				cv.put("contact_address_type", Integer.valueOf(1));
				String where = "contact_host_name=?" + " AND " + 
								"contact_user_name=?";
				String[] whereArgs = new String[] { String.valueOf(mySelf.hostName), String.valueOf(mySelf.userName) };
				Static.dataBase.update("contact", cv , where, whereArgs);
			}
		}
		
		// If no errors, notify hardware if needed.
		if (hardwareManager != null)
			hardwareManager.notifyAfterNetworkConnection();
	}

	/**
	 * Sends "GK" through IpdoorServer.secure and parses the whole reply as JSON. Malformed JSON is
	 * rethrown as IOException, so callers handle one exception type.
	 */
	public static NetworkConfig read(String serverAddress) throws IOException
	{
		Socket socket = null;
		PrintWriter out = null;
		try
		{
			socket = IpdoorServer.buildSocket(serverAddress);
			// Autoflush makes println send the command at once, before the reply is read.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(IpdoorServer.secure("GK\r"));
			NetworkConfig netConf = Utils.gson.fromJson(Utils.readTextInputStream(socket.getInputStream()),NetworkConfig.class);
			return netConf;
		}
		catch (JsonSyntaxException ex)
		{
			ex.printStackTrace();
			throw new IOException(ex);
		}
		finally
		{
			// Both resources are closed on every path, including when parsing fails.
			if (out!=null)
			{
				out.close();
			}
			if (socket!=null)
			{
				socket.close();
			}
		}
	}

	/**
	 * Sends "SK" and waits for one reply line as an acknowledgement, whose text is ignored. Only
	 * then is this object written as JSON.
	 */
	public void send(String serverAddress) throws IOException
	{
		Socket socket = null;
		BufferedReader in = null;
		PrintWriter out = null;
		try
		{
			socket = IpdoorServer.buildSocket(serverAddress);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(IpdoorServer.secure("SK\r"));
			in.readLine();
			// PrintWriter autoflush applies only to println, so the print needs the explicit
			// flush.
			out.print(Utils.gson.toJson(this));
			out.flush();
		}
		finally
		{
			if (in!=null)
			{
				in.close();
			}
			if (out!=null)
			{
				out.close();
			}
			if (socket!=null)
			{
				socket.close();
			}
		}
	}
}
