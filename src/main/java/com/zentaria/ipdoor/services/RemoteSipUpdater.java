/*
 * Every ten minutes, when a server URL is set in the preferences, asks that server for this
 * device's SIP settings and pushes any change into the shared system configuration. Run finds the
 * device marked as this one and starts SipFromServerTask with a URL carrying its address and host
 * name. The task parses the XML reply through IpdoorSipConfigHandler into a SipConfiguration and
 * compares it with the device's current proxy entry. When they differ, it replaces the entry,
 * bumps the configuration version, saves it locally and sends it to every other device.
 */
package com.zentaria.ipdoor.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.Static;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteSipUpdater
{
	private ScheduledThreadPoolExecutor checker;
	private ScheduledFuture<?> tsk;

	/**
	 * Seconds between server polls, also used as the initial delay.
	 */
	private static final int TIMEOUT = 600;
	private Activity act;

	/**
	 * Static, so it is shared by all instances and read by Run on the executor thread; each start
	 * call overwrites it.
	 */
	private static String serverUrl;

	public RemoteSipUpdater(Activity act)
	{
		this.act = act;
	}

	public void start()
	{
		if (Static.isIpdoorMobileMonitor())
			return;
		// read the url from pref
		serverUrl = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, "sip_from_server");
		
		// A missing or empty URL leaves nothing scheduled, and stop then has nothing to cancel.
		if (this.serverUrl == null || this.serverUrl.equals(""))
		{
			return;
		}
		
		// schedule the task
		checker = new ScheduledThreadPoolExecutor(1);
		// The first poll happens ten minutes after start, then every ten minutes, on the
		// executor's single thread.
		tsk = checker.scheduleAtFixedRate(new Run(), TIMEOUT, TIMEOUT, TimeUnit.SECONDS);
	}

	public void stop()
	{
		if (tsk != null)
		{
			tsk.cancel(false);
			tsk = null;
		}
		if (checker != null)
		{
			checker.purge();
			// Shutting down and dropping the executor lets a later start create a new one.
			checker.shutdown();
			checker = null;
		}
	}

	class Run implements Runnable
	{
		@Override
		public void run()
		{
			IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
			// A fresh configuration object is filled on every poll; the task later edits and
			// distributes this same copy.
			systemConfig.getFromDB();

			String myIp = null;
			String myHost = null;
			IpdoorSystemConfig.SystemConfigDevice me = null;
			
			for (IpdoorSystemConfig.SystemConfigDevice device : systemConfig.devices)
			{
				// If several devices report isMe, the last one wins; with none, me stays null and
				// no request is made.
				if (device.isMe())
				{
					me = device;
					myIp = device.addr;
					myHost = device.hostName;
				}
			}

			// Address and host name are appended as they are, giving
			// serverUrl?ip=<addr>&hostname=<host>.
			String url = serverUrl + "?ip=" + myIp + "&hostname=" + myHost;

			if (me != null)
			{
				SipFromServerTask sipTask = new SipFromServerTask(url, me, systemConfig);
				// execute returns at once; download and parsing happen in doInBackground on an
				// AsyncTask worker thread, not on the executor thread.
				sipTask.execute();
			}
		}
	}

	private class SipFromServerTask extends AsyncTask<Void, Void, Void>
	{
		String url;
		SipConfiguration sipConf;
		IpdoorSystemConfig.SystemConfigDevice me;
		IpdoorSystemConfig systemConfig;

		SipFromServerTask(String url, IpdoorSystemConfig.SystemConfigDevice me, IpdoorSystemConfig systemConfig)
		{
			this.url = url;
			Log.i("Ipdoor","SipFromServerTask url: " + url);
			// A new, empty SipConfiguration per task, so settings the reply omits stay false or
			// null.
			this.sipConf = new SipConfiguration();
			this.me = me;
			this.systemConfig = systemConfig;
		}

		@Override
		protected void onPostExecute(Void param) {
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // the handler matches elements by local name
			SAXParser sp;
			try
			{
				sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr;

				xr = sp.getXMLReader();
				/* Create a new ContentHandler and apply it to the XML-Reader */
				URL sourceUrl = new URL(url);
				IpdoorSipConfigHandler myXMLHandler = new IpdoorSipConfigHandler();
				// The handler writes straight into sipConf, which doInBackground reads after parse
				// returns.
				myXMLHandler.setCommand(sipConf);
				xr.setContentHandler(myXMLHandler);

				/* Never resolve external entities of the received document */
				xr.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});

				/* Parse the xml-data received from the server */
				InputStream in = sourceUrl.openStream();
				try
				{
					// The stream is closed in finally, so it is released even when parsing throws.
					xr.parse(new InputSource(in));
				}
				finally
				{
					in.close();
				}
			}
			catch (ParserConfigurationException e)
			{
				// Every failure (parser setup, malformed XML, bad URL, network) ends the task with
				// the configuration untouched.
				e.printStackTrace();
				return null;
			}
			catch (SAXException e0)
			{
				e0.printStackTrace();
				return null;
			}
			catch (MalformedURLException e1)
			{
				e1.printStackTrace();
				return null;
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				return null;
			}

			// Nothing changes when the device has no proxy list. With an existing entry, the reply
			// is skipped only when it is enabled and the first entry matches it field by field.
			// With an empty list, it is skipped when it carries no values. A disabled reply
			// against an existing entry therefore falls through and removes it.
			if (me.proxies != null)
			{
				if (!me.proxies.isEmpty())
				{
					IpdoorSystemConfig.SystemConfigDevice.SystemConfigProxy lastProxy = me.proxies.get(0);
					// equals is called on the stored side, so a null field in the reply counts as
					// different; outboundProxy is compared with the route flag.
					if (sipConf.enableSipProxy && lastProxy.domain.equals(sipConf.sipDomain) && lastProxy.passwd.equals(sipConf.sipPassword) && lastProxy.outboundProxy==sipConf.enableSipRoute && lastProxy.proxy.equals(sipConf.sipProxy) && lastProxy.stunServer.equals(sipConf.sipStun) && lastProxy.userName.equals(sipConf.sipUser))
						return null;
				}
				else
					if ((sipConf.sipDomain == null || sipConf.sipDomain.equals("")) && (sipConf.sipPassword == null || sipConf.sipPassword.equals("")) && sipConf.enableSipRoute==false && (sipConf.sipProxy == null || sipConf.sipProxy.equals("")) && (sipConf.sipStun == null || sipConf.sipStun.equals("")) && (sipConf.sipUser == null || sipConf.sipUser.equals("")))
						return null;

				// first, remove old proxy config
				me.removeProxies();

				// second, add new proxy config
				if (sipConf.enableSipProxy)
					me.addProxy(me.new SystemConfigProxy(sipConf.sipProxy, sipConf.sipDomain, sipConf.sipUser, true, sipConf.enableSipRoute, sipConf.sipStun, sipConf.sipPassword, ""));

				// The incremented version travels in both the locally saved copy and the copies
				// sent out.
				systemConfig.version++;

				for (IpdoorSystemConfig.SystemConfigDevice sysDev : systemConfig.devices)
				{
					try
					{
						// This device saves its copy, and every other device is sent the whole
						// configuration at its address. An IOException for one device is logged,
						// and the loop goes on with the rest.
						if (sysDev.isMe())
						{
							systemConfig.saveToDB();
						}
						else
							systemConfig.send(sysDev.addr);
					}
					catch (IOException e)
					{
						Log.e("Ipdoor", "SipFromServerTask: could not store or send system config to " + sysDev.addr, e);
					}
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * Fills the SipConfiguration given to setCommand. A known setting tag seen inside
	 * ipdoorm_command raises its flag. The next characters call stores that text and clears the
	 * flag, so only the first chunk of an element's text is kept. Tags are matched
	 * case-insensitively.
	 */
	class IpdoorSipConfigHandler extends DefaultHandler
	{
		static final String TAG_COMMAND = "ipdoorm_command";
		static final String TAG_ENABLE_SIP = "enable_sip_proxy";
		static final String TAG_SIP_PROXY = "sip_proxy";
		static final String TAG_SIP_DOMAIN = "sip_domain";
		static final String TAG_SIP_USER = "sip_user";
		static final String TAG_SIP_PASSWORD = "sip_password";
		static final String TAG_SIP_STUN = "sip_stun_server";
		static final String TAG_SIP_ROUTE = "enable_sip_route";

		static final String TAG = "IpdoorSipConfigHandler";
		
		static final boolean debug = true;

		/**
		 * Set by the command start tag; setting elements outside a command element are ignored.
		 */
		boolean inCommand = false;
		boolean inEnableSip = false;
		boolean inSipProxy = false;
		boolean inSipDomain = false;
		boolean inSipUser = false;
		boolean inSipPassword = false;
		boolean inSipStun = false;
		boolean inEnableSipRoute = false;

		boolean currentElement;
		String currentValue;
		SipConfiguration sipConf;

		void setCommand(SipConfiguration motionDetection)
		{
			sipConf = motionDetection;
		}

		// Called to parse the start tag of an element. Like <Title
		// attribute="value">
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException
		{
			if (localName.equalsIgnoreCase(TAG_COMMAND))
			{
				inCommand = true;
			}
			else if (localName.equalsIgnoreCase(TAG_ENABLE_SIP))
			{
				if (inCommand == true)
					inEnableSip = true;
			}
			else if (localName.equalsIgnoreCase(TAG_SIP_PROXY))
			{
				if (inCommand == true)
					inSipProxy = true;
			}
			else if (localName.equalsIgnoreCase(TAG_SIP_DOMAIN))
			{
				if (inCommand == true)
					inSipDomain = true;
			}
			else if (localName.equalsIgnoreCase(TAG_SIP_USER))
			{
				if (inCommand == true)
					inSipUser = true;
			}
			else if (localName.equalsIgnoreCase(TAG_SIP_PASSWORD))
			{
				if (inCommand == true)
					inSipPassword = true;
			}
			else if (localName.equalsIgnoreCase(TAG_SIP_STUN))
			{
				if (inCommand == true)
					inSipStun = true;
			}
			else if (localName.equalsIgnoreCase(TAG_SIP_ROUTE))
			{
				if (inCommand == true)
					inEnableSipRoute = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		throws SAXException
		{
			// Leaving the command element logs the collected settings, since debug is true.
			if (qName.equalsIgnoreCase(TAG_COMMAND))
			{
				inCommand = false;
				if (this.debug)
					Log.i(TAG, this.sipConf.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Only one flag is handled per call, in the order of these branches.
			if (inCommand == true)
			{
				if (inEnableSip == true)
				{
					String sip = new String(ch, start, length);
					// parseBoolean yields true only for "true" in any letter case; any other text,
					// such as "1", gives false.
					sipConf.enableSipProxy = Boolean.parseBoolean(sip);
					inEnableSip = false;
				}
				else if (inSipProxy == true)
				{
					sipConf.sipProxy = new String(ch, start, length);
					// An element holding just a line break is read as empty; the same rule is
					// applied to every string setting below.
					if (sipConf.sipProxy.equals("\n"))
						sipConf.sipProxy = "";
					inSipProxy = false;
				}
				else if (inSipDomain == true)
				{
					sipConf.sipDomain = new String(ch, start, length);
					if (sipConf.sipDomain.equals("\n"))
						sipConf.sipDomain = "";
					inSipDomain = false;
				}
				else if (inSipUser == true)
				{
					sipConf.sipUser = new String(ch, start, length);
					if (sipConf.sipUser.equals("\n"))
						sipConf.sipUser = "";
					inSipUser = false;
				}
				else if (inSipPassword == true)
				{
					sipConf.sipPassword = new String(ch, start, length);
					if (sipConf.sipPassword.equals("\n"))
						sipConf.sipPassword = "";
					inSipPassword = false;
				}
				else if (inSipStun == true)
				{
					sipConf.sipStun = new String(ch, start, length);
					if (sipConf.sipStun.equals("\n"))
						sipConf.sipStun = "";
					inSipStun = false;
				}
				else if (inEnableSipRoute == true)
				{
					String route = new String(ch, start, length);
					sipConf.enableSipRoute = Boolean.parseBoolean(route);
					inEnableSipRoute = false;
				}
			}
		}

	}

	/**
	 * Holds the settings parsed from one server reply.
	 */
	class SipConfiguration
	{
		boolean enableSipProxy;
		String sipProxy;
		String sipDomain;
		boolean enableSipRoute;
		String sipUser;
		String sipPassword;
		String sipStun;

		/**
		 * Every string field of this object must be non-null, since equals is called on them.
		 */
		boolean isTheSame(SipConfiguration s)
		{
			return ((enableSipProxy == s.enableSipProxy) 
					&& (enableSipRoute == s.enableSipRoute) 
					&& (sipProxy.equals(s.sipProxy)) 
					&& (sipDomain.equals(s.sipDomain)) 
					&& (sipUser.equals(s.sipUser))
					&& (sipPassword.equals(s.sipPassword))
					&& (sipStun.equals(s.sipStun)));
		}

		@Override
		public String toString()
		{
			// the password is masked, this text ends up in the log
			return "enableSipProxy: " + enableSipProxy + " enableRoute: " + enableSipRoute + " proxy: " + sipProxy + " domain: " + sipDomain + " user: " + sipUser + " pwd: ****" + " stun: " + sipStun;
		}
	}
}
