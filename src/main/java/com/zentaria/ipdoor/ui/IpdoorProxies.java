/*
 * Builds SIP registration settings from rows of the reg table and applies them to the Linphone
 * core held by LinphoneManager. getFromDB fills items for one contact id or one user name. config
 * then registers an auth entry and a proxy config for each item, or clears all proxy configs when
 * the list is empty. Each IpdoorProxy normalizes its proxy URI and builds its identity when
 * constructed. Both equals overrides compare field by field and in list order, so two lists with
 * the same entries in a different order are unequal.
 */
package com.zentaria.ipdoor.ui;

import android.database.Cursor;
import android.util.Log;

import com.zentaria.ipdoor.services.GCMService;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

public class IpdoorProxies {
	static public class IpdoorProxy {
		public int index;
		public String proxy;
		public String domain;
		public boolean defaultProxy;
		public boolean outboundProxy;
		public String userName;
		public String passwd;
		public String identity;
		public int contactId;
		public String stunServer;
		
		public IpdoorProxy(int i, String p, String d, boolean dp, boolean op, String u, String pw, int cid, String stun, String display) {
			index = i;
			if ((p!=null) && (p.length()!=0)) {
				proxy = p;
			} else {
				proxy = d;
			}
			if (! proxy.startsWith("sip:")) {
				proxy = "sip:" + proxy;
			}
			domain = d;
			defaultProxy = dp;
			outboundProxy = op;
			userName = u;
			passwd = pw;
			identity = (display != null && !display.equals("") ? ("\"" + display + "\" ") : "")  + "<sip:" + userName + "@" + domain + ">";
			contactId = cid;
			stunServer = stun;
		}
		
		public void config() throws LinphoneCoreException {
			LinphoneProxyConfig lDefaultProxyConfig;
			LinphoneAuthInfo lAuthInfo;
			LinphoneCore mLc = LinphoneManager.getLc();
			
			// A null or empty stunServer clears the STUN server and selects NoFirewall; any other
			// value sets it and selects UseStun.
			mLc.setStunServer(stunServer != null && stunServer.length()>0 ? stunServer : null);
			mLc.setFirewallPolicy(stunServer != null && stunServer.length()>0 ? LinphoneCore.FirewallPolicy.UseStun : LinphoneCore.FirewallPolicy.NoFirewall); 
			lAuthInfo = LinphoneCoreFactory.instance().createAuthInfo(userName, passwd, domain);
			mLc.addAuthInfo(lAuthInfo);
			// The proxy config is built from the identity and the normalized proxy URI.
			// outboundProxy then decides whether that URI is also set as the route.
			lDefaultProxyConfig = LinphoneCoreFactory.instance().createProxyConfig(identity, proxy, null, true);
			if (outboundProxy) {
				lDefaultProxyConfig.setRoute(proxy);
			} else {
				lDefaultProxyConfig.setRoute(null);
			}
			// Only on the mobile monitor variant are the push parameters from GCMService added to
			// the contact URI and an expiry of 604800 seconds requested.
			if (Static.isIpdoorMobileMonitor()) {
				lDefaultProxyConfig.setContactUriParameters(GCMService.getPushUriParameters());
				lDefaultProxyConfig.setExpires(60*60*24*7); // 7 days
			}
			mLc.addProxyConfig(lDefaultProxyConfig);
			// Items flagged as default each call setDefaultProxyConfig, in list order.
			if (defaultProxy) {
				mLc.setDefaultProxyConfig(lDefaultProxyConfig);
			}
		}
		
		/**
		 * For each string field, two nulls count as equal and a null never equals a non-null.
		 * Every field is compared, including passwd and contactId, and proxy is compared in its
		 * normalized form.
		 */
		@Override
		public boolean equals(Object obj) {
			IpdoorProxy other;
			if ((obj == null) || (! (obj instanceof IpdoorProxy))) {
				return false;
			}
			
			other = (IpdoorProxy) obj;
			return 
					(index == other.index) &&
					(((proxy == null) && (other.proxy == null)) ||
							(((proxy != null) && (other.proxy != null)) &&
							 proxy.equals(other.proxy))) &&
					(((domain == null) && (other.domain == null)) ||
							((domain != null) && (other.domain != null) &&
							 domain.equals(other.domain))) &&
					(((identity == null) && (other.identity == null)) ||
							(((identity != null) && (other.identity != null)) &&
							 identity.equals(other.identity))) &&
					(outboundProxy == other.outboundProxy) &&
					(defaultProxy == other.defaultProxy) &&
					(((userName == null) && (other.userName == null)) ||
							(((userName != null) && (other.userName != null)) &&
							 userName.equals(other.userName))) &&
					(((passwd == null) && (other.passwd == null)) ||
							(((passwd != null) && (other.passwd != null)) &&
							 passwd.equals(other.passwd))) &&
					(contactId == other.contactId) &&
					(((stunServer == null) && (other.stunServer == null)) ||
							(((stunServer != null) && (other.stunServer != null)) &&
							 stunServer.equals(other.stunServer)));
		}
	}
	
	public List<IpdoorProxy> items = new ArrayList<IpdoorProxy>();
	
	/**
	 * Returns the first item flagged as default, or null when none is.
	 */
	public IpdoorProxy getDefault() {
		for (IpdoorProxy proxy : items) {
			if (proxy.defaultProxy) {
				return proxy;
			}
		}
		return null;
	}
	
	/**
	 * An empty list clears all proxy configs. A non-empty one adds each item's config without
	 * calling resetConfig first.
	 */
	public void config() throws LinphoneCoreException {
		if (items.isEmpty()) {
			resetConfig();
		} else {
			for (IpdoorProxy proxy : items) {
				proxy.config();
			}
		}
	}
	
	public void resetConfig() {
		LinphoneCore mLc = LinphoneManager.getLc();
		mLc.clearProxyConfigs();
	}
	
	/**
	 * Replaces items with every reg row for the contact id. Columns are looked up by name, so
	 * their order in the array does not matter. Row order is whatever the query returns, and
	 * equals between two lists depends on it.
	 */
	public void getFromDB(int id) {
		Cursor c;
		items.clear();
		c = Static.dataBase.query("reg", 
				new String[]{"reg_id", "reg_proxy", "reg_domain", "reg_default_proxy", "reg_outbound_proxy", "reg_user_name", "reg_passwd", "reg_stun_server", "reg_contact_id", "reg_display_name"}, 
				"reg_contact_id = " + id, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				IpdoorProxy p = new IpdoorProxy(
						c.getInt(c.getColumnIndex("reg_id")),
						c.getString(c.getColumnIndex("reg_proxy")),
						c.getString(c.getColumnIndex("reg_domain")),
						c.getInt(c.getColumnIndex("reg_default_proxy"))!=0,
						c.getInt(c.getColumnIndex("reg_outbound_proxy"))!=0,
						c.getString(c.getColumnIndex("reg_user_name")),
						c.getString(c.getColumnIndex("reg_passwd")),
						c.getInt(c.getColumnIndex("reg_contact_id")),
						c.getString(c.getColumnIndex("reg_stun_server")),
						c.getString(c.getColumnIndex("reg_display_name"))
				);
				items.add(p);
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Same as the contact lookup but matched on user name through a bound argument; String.valueOf
	 * turns a null name into the text "null".
	 */
	public void getFromDB(String user_name) {
		Cursor c;
		items.clear();
		c = Static.dataBase.query("reg", 
				new String[]{"reg_id", "reg_proxy", "reg_domain", "reg_default_proxy", "reg_outbound_proxy", "reg_user_name", "reg_passwd", "reg_stun_server", "reg_contact_id", "reg_display_name"}, 
				"reg_user_name = ?", new String[]{String.valueOf(user_name)}, null, null, null);
		if (c.moveToFirst()) {
			do {
				IpdoorProxy p = new IpdoorProxy(
						c.getInt(c.getColumnIndex("reg_id")),
						c.getString(c.getColumnIndex("reg_proxy")),
						c.getString(c.getColumnIndex("reg_domain")),
						c.getInt(c.getColumnIndex("reg_default_proxy"))!=0,
						c.getInt(c.getColumnIndex("reg_outbound_proxy"))!=0,
						c.getString(c.getColumnIndex("reg_user_name")),
						c.getString(c.getColumnIndex("reg_passwd")),
						c.getInt(c.getColumnIndex("reg_contact_id")),
						c.getString(c.getColumnIndex("reg_stun_server")),
						c.getString(c.getColumnIndex("reg_display_name"))
				);
				items.add(p);
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Null item lists on both sides count as equal, with a warning logged. Otherwise the sizes
	 * must match and the items are compared pairwise in order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (! (obj instanceof IpdoorProxies)) {
			return false;
		}
		
		IpdoorProxies other = (IpdoorProxies) obj;
		if ((items == null) && (other.items != null)) {
			return false;
		} else if ((items != null) && (other.items == null)) {
			return false;
		} else if ((items == null) && (other.items == null)) {
			Log.w("Ipdoor", "IpdoorProxies equals returns true, but items are null!");
			return true;
		} else if (items.size() != other.items.size()) {
			return false;
		} else {
			for (int i=0; i<items.size(); i++) {
				if (! items.get(i).equals(other.items.get(i))) {
					return false;
				}
			}
			return true;
		}
	}
}
