/*
 * Lets the user view and edit one device's entry in the shared system configuration held in
 * Static, and act on the matching discovered device. onCreate finds the entry by host name, then
 * by id, or else adds a new one. It then builds the form and shows only the controls that fit the
 * device's type, subType and whether it is this device; onClick handles the buttons. doSave copies
 * the cleaned form back into the entry, raises the configuration version and exports it through
 * IpdoorSystemConfigExportTask, which reports back through refreshAfterExport or
 * exportConfigFailure. Remote actions (reboot, log sending, STUN test, VNC, registration status)
 * run as background tasks that send text commands over sockets built by IpdoorServer; the same
 * actions for this device go to LinphoneManager, ReportSender or the VNC service.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.services.ReportSender;
import com.zentaria.ipdoor.services.VncClient;
import com.zentaria.ipdoor.utils.UiUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCore;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class implements the export callbacks, check-box changes and SIP registration updates
 * itself, so the same instance is handed to the buttons, check boxes, export tasks and
 * LinphoneManager as listener.
 */
public class DeviceConfigActivity extends Activity implements View.OnClickListener, IpdoorSystemConfigExportActivity, CompoundButton.OnCheckedChangeListener, LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener {

	/**
	 * Result codes returned by the network configuration screen; NETWORK_CONFIG_CHANGED makes
	 * onActivityResult close this screen when the device is remote.
	 */
	public static final int NETWORK_CONFIG_CHANGED         = 3;
	public static final int NETWORK_CONFIG_NOT_CHANGED     = 4;
	/**
	 * Result codes from the actuators screen; only ACTUATORS_RESULT_CONFIG_CHANGED triggers a
	 * save.
	 */
	public static final int ACTUATORS_RESULT_CONFIG_CHANGED     = 2;
	public static final int ACTUATORS_RESULT_CONFIG_NOT_CHANGED = 1;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * which child screen returned.
	 */
	private static final int ACTUATORS_REQUEST = 0;
	private static final int PREVIEW_CAM_URL_REQUEST = 1;
	private static final int LOCAL_SIP_PORT_REQUEST = 2;
	private static final int NETWORK_CONFIG_REQUEST = 3;
	/**
	 * VNC server states. RUNNING and NOT_RUNNING also serve as the mode sent in the SV? command
	 * and as the target state that StartVncServerTask polls for; UNKNOWN is the value before any
	 * query.
	 */
	static final int VNC_SERVER_STATUS_NOT_RUNNING = 0;
	static final int VNC_SERVER_STATUS_RUNNING = 1;
	static final int VNC_SERVER_STATUS_UNKNOWN = -1;
    /**
     * NAT test results as returned by detectNatType or by the remote GN: reply; TestStunTask maps
     * each one to a message, and any other value leaves the text unchanged.
     */
    static final int NAT_NO_SERVER = -2;
    static final int NAT_ERROR = -1;
    static final int NAT_TIMEOUT = -3;
    static final int NAT_SYMMETRICAL = 1;
    static final int NAT_CONE = 0;
	
	static final String SIP_DOMAIN_DEFAULT = "sip.doorproxy.example";
	
	/**
	 * Created on the main thread in onCreate, so runnables that background tasks and callbacks
	 * post to it update views on that thread.
	 */
	Handler mHandler;
	/**
	 * Holds this activity for inner callbacks and tasks that need it as a Context or to finish it.
	 */
	Activity my;
	
	TextView natTypeText;
	
	/**
	 * Becomes true after a successful remote VNC start and false after a successful remote stop;
	 * while it is true, onResume asks the remote device to stop its VNC server.
	 */
	boolean vncRunning = false;
	ImageView vncLed;
	LinearLayout remoteConnBtnRow;
		
	ImageView regLed;
	TextView regInfo;
	
	/**
	 * True while the edited entry was added by this screen and has not yet been exported. Exit and
	 * Back remove it again, and doSave treats every field of it as changed.
	 */
	boolean newDevice;
	
	//Ipdoor System Configuration
	IpdoorSystemConfig.SystemConfigDevice device;
	/**
	 * First proxy of the entry, or null when it has none; only this one is shown and edited, and
	 * any further proxies are left as they are.
	 */
	IpdoorSystemConfig.SystemConfigDevice.SystemConfigProxy proxy; 
	/**
	 * Discovered device picked in the device list; its isMe, address and connection state decide
	 * whether actions run locally or over a socket.
	 */
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	Button exitBtn, saveBtn, deleteBtn, rebootBtn, vncBtn, networkBtn, bellBtn, monitorBtn, actBtn, sendLogBtn, streamingBtn,
		ringsBtn, regAutoBtn, logoBtn, soundBtn, sipFromServerBtn;
	ImageView statusIcon;
	TextView statusText;
	Button nfcBtn;
	Button postitBtn;
	Button advancedConfigBtn;
	CheckBox sipAdvancedCheckBox;
	TableRow camUrlRow;
	
	//Display Settings
	EditText displayNameField, userNameField, externalDeviceAddressField, camUrlField, externalDevicePort, externalDeviceUserName, externalDevicePassword, commands, localSipPort;
	TextView presetIpCameraLabel;
	Spinner presetIpCameraSpinner;
	TextView presetIpCameraHelp;
	Spinner externalDeviceModelSpinner;

	//SIP Proxy Settings
	Button targaTextBtn, stunTestBtn;
	CheckBox regEnableField;
	CheckBox regRoute;
	EditText sipProxyField;
	EditText sipDomainField;
	EditText sipUserNameField;
	EditText sipPasswdField;
	TextView sipPasswdFieldLabel;
	EditText sipStunServerField;
	EditText sipFromServerText;
	TableRow sipStunServerRow, masterCfgRow;
	CheckBox masterCfgBox;

	TableRow sipProxyRow, extenalDeviceAddressText;
	TableRow sipDomainRow;
	TableRow sipUserNameRow;
	TableRow sipAdvancedRow;
	TableRow sipFromServerRow;
	TableRow localSipPortRow;
	TableRow externalDevicePortRow;
	TableRow externalDeviceUserNameRow;
	TableRow externalDevicePasswordRow;
	TableRow proxyRegLabelRow;
	TableRow proxyRow;
	TableRow externalDeviceModelRow;
	TableRow commandsRow;
	
	/**
	 * With the hide-system-bar preference set, Back only re-applies the low-profile flag and stays
	 * on this screen. Otherwise it drops an unsaved new entry, as the exit button does, and
	 * closes.
	 */
	@Override
    public void onBackPressed() {		
		if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0){
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else{
			if(newDevice)
				Static.getSystemConfig().removeByHostName(device.hostName);
			finish();
		}
    }

	/**
	 * Needs Static.listDevices; without it the screen closes at once. When no configuration entry
	 * matches the selected device, a new entry is added right away from the discovery data and
	 * flagged newDevice, so everything after this point can rely on device being set.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Static.listDevices == null){
        	finish();
        	return;
        }
        systemDevice = Static.listDevices.getSelectedDevice();
		my = this;
		mHandler = new Handler();
		
		//Check if we clicked a configured or a new device
		newDevice = false;
		if(systemDevice != null && Static.getSystemConfig() != null){
			if(systemDevice.hostName != null)//by host name is more unique
				device = Static.getSystemConfig().getByHostName(systemDevice.hostName);
			if(device == null)
				device = Static.getSystemConfig().getById(systemDevice.deviceId);//by device ID if null above
		}
		if(device == null){
			// The interface flag passed is 1 for any networkInterfaceType other than 0 and -1: for
			// example, 2 gives 1 and -1 gives 0. The remaining arguments are empty or zero
			// defaults.
			device = Static.getSystemConfig().addDevice(this, systemDevice.type, systemDevice.subType, systemDevice.hostName,
					 systemDevice.address, systemDevice.addressMode,
					 systemDevice.networkInterfaceType != 0 && systemDevice.networkInterfaceType != -1 ? 1 : 0,
					 systemDevice.domainName, "", 0, "", "", "", 0);
			newDevice = true;
		}
		setTitle(getString(R.string.configuration)+" "+device.displayName);
		if(device != null && device.proxies != null && device.proxies.size() > 0)
			proxy = device.proxies.get(0);
		else
			proxy = null;
		// The tablet layout is used only on tablets where Static.isIpdoorTarga() is false. Both
		// layouts must define every view id looked up below, or the casts and listener calls fail.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet && !Static.isIpdoorTarga())
			setContentView(R.layout.device_config_activity);
		else
			setContentView(R.layout.device_config_mobile_activity);
		
		statusIcon = (ImageView) findViewById(R.id.dev_cfg_status_icon);
		statusText = (TextView) findViewById(R.id.dev_cfg_status_text);
		saveBtn = (Button) findViewById(R.id.dev_cfg_save_b);
		saveBtn.setOnClickListener(this);
				
		exitBtn = (Button) findViewById(R.id.dev_cfg_exit_b);
		exitBtn.setOnClickListener(this);
		deleteBtn = (Button) findViewById(R.id.dev_cfg_delete_b);
		deleteBtn.setOnClickListener(this);
		
		rebootBtn = (Button) findViewById(R.id.dev_cfg_reboot_b);
		rebootBtn.setOnClickListener(this);
		// Reboot is hidden for this device on a mobile monitor, for foreign devices and for
		// devices that are not connected.
		if((Static.isIpdoorMobileMonitor() && systemDevice.isMe()) || systemDevice.isForeignIpdoorDevice() || !systemDevice.isConnected)
			rebootBtn.setVisibility(View.GONE);
		
		// Can run this early because it depends only on newDevice and on the status views and
		// delete button found above.
		updateStatus();
		vncBtn = (Button) findViewById(R.id.dev_cfg_net_b);
		vncBtn.setOnClickListener(this);
				
		userNameField = (EditText) findViewById(R.id.dev_cfg_user_name_t);
		userNameField.setText(device != null ? device.userName : "");
		displayNameField = (EditText) findViewById(R.id.dev_cfg_display_name_t);
		displayNameField.setText(device != null ? device.displayName : "");
		regEnableField = (CheckBox) findViewById(R.id.dev_cfg_reg_enable);
		externalDeviceAddressField = (EditText) findViewById(R.id.extenal_device_address_address_t);
		camUrlField = (EditText) findViewById(R.id.cam_url_t);
		externalDevicePortRow = (TableRow) findViewById(R.id.extenal_device_port);
		externalDeviceUserNameRow = (TableRow) findViewById(R.id.extenal_device_username);
		externalDevicePasswordRow = (TableRow) findViewById(R.id.extenal_device_password);
		proxyRow = (TableRow) findViewById(R.id.proxy_row);
		commandsRow = (TableRow) findViewById(R.id.commands_row);
		externalDeviceModelRow = (TableRow) findViewById(R.id.external_device_model_row);
		externalDevicePort = (EditText) findViewById(R.id.extenal_device_port_t);
		externalDeviceUserName = (EditText) findViewById(R.id.extenal_device_username_t);
		externalDevicePassword = (EditText) findViewById(R.id.extenal_device_password_t);
		commands = (EditText) findViewById(R.id.commands_t);
		externalDeviceModelSpinner = (Spinner) findViewById(R.id.external_device_model_spinner);
		
		regAutoBtn = (Button) findViewById(R.id.dev_cfg_reg_auto);
		regAutoBtn.setOnClickListener(this);
		sendLogBtn = (Button) findViewById(R.id.dev_send_log_b);
		sendLogBtn.setOnClickListener(this);
		
		logoBtn = (Button) findViewById(R.id.dev_logo_b);
		logoBtn.setOnClickListener(this);
		// The logo button stays only on a mobile monitor, for a type 1 Ipdoor device that is not
		// foreign.
		if(!Static.isIpdoorMobileMonitor() || !device.isIpdoorDevice() || device.type != 1 || device.isForeignIpdoorDevice())
			logoBtn.setVisibility(View.GONE);
		
		// The registration check box starts checked when the entry has a proxy. Its listener is
		// attached afterwards, so this initial state does not run onCheckedChanged.
		if (proxy != null) {
			regEnableField.setChecked(true);
			regAutoBtn.setVisibility(View.VISIBLE);
		}
		else {
			regEnableField.setChecked(false);
			regAutoBtn.setVisibility(View.GONE);
		}
		regEnableField.setOnCheckedChangeListener(this);
		
		sipProxyField = (EditText) findViewById(R.id.dev_cfg_sip_proxy_t);
		sipDomainField = (EditText) findViewById(R.id.dev_cfg_sip_domain_t);
		sipUserNameField = (EditText) findViewById(R.id.dev_cfg_sip_user_name_t);
		sipPasswdField = (EditText) findViewById(R.id.dev_cfg_sip_passwd_t);
		sipPasswdFieldLabel = (TextView) findViewById(R.id.dev_cfg_sip_passwd_l);
		sipStunServerField = (EditText) findViewById(R.id.dev_cfg_sip_stun_server_t);
		regRoute = (CheckBox) findViewById(R.id.dev_cfg_route_enable);
		sipFromServerBtn = (Button) findViewById(R.id.sip_from_server);
		sipFromServerBtn.setOnClickListener(this);
		sipFromServerText = (EditText) findViewById(R.id.dev_cfg_sip_from_server_t);
		// Prefills the server address that the sip-from-server button saved last time.
		sipFromServerText.setText(IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, "sip_from_server"));
		sipAdvancedCheckBox = (CheckBox) findViewById(R.id.dev_cfg_proxy_additional_options);
		sipAdvancedCheckBox.setOnCheckedChangeListener(this);
		bellBtn = (Button) findViewById(R.id.dev_cfg_bell_b);
		bellBtn.setOnClickListener(this);
		
		targaTextBtn = (Button) findViewById(R.id.dev_cfg_targa_b);
		targaTextBtn.setOnClickListener(this);
		
		nfcBtn = (Button) findViewById(R.id.dev_cfg_nfc_b);
		nfcBtn.setOnClickListener(this);

		actBtn = (Button) findViewById(R.id.dev_cfg_act_b);
		actBtn.setOnClickListener(this);

		monitorBtn = (Button) findViewById(R.id.dev_cfg_monitor_b);
		monitorBtn.setOnClickListener(this);
		
		soundBtn = (Button) findViewById(R.id.dev_sound_b);
		soundBtn.setOnClickListener(this);
		
		postitBtn = (Button) findViewById(R.id.dev_cfg_postit_b);
		postitBtn.setOnClickListener(this);
		
		networkBtn = (Button) findViewById(R.id.dev_cfg_network_b);
		networkBtn.setOnClickListener(this);
		advancedConfigBtn = (Button) findViewById(R.id.dev_cfg_advanced_b);
		advancedConfigBtn.setOnClickListener(this);
		
		streamingBtn = (Button) findViewById(R.id.dev_streaming_b);
		streamingBtn.setOnClickListener(this);
		
		// Sound, streaming, advanced and log buttons are offered only for own Ipdoor devices; the
		// network button is also hidden while the entry's wifiOn flag is set.
		if(device.isIpdoorDevice() && !device.isForeignIpdoorDevice()){
			soundBtn.setVisibility(View.VISIBLE);
			streamingBtn.setVisibility(View.VISIBLE);
			networkBtn.setVisibility(Utils.intToBoolean(device.wifiOn) ? View.GONE : View.VISIBLE);
			advancedConfigBtn.setVisibility(View.VISIBLE);
			sendLogBtn.setVisibility(View.VISIBLE);
		}
		else{
			soundBtn.setVisibility(View.GONE);
			streamingBtn.setVisibility(View.GONE);
			networkBtn.setVisibility(View.GONE);
			advancedConfigBtn.setVisibility(View.GONE);
			sendLogBtn.setVisibility(View.GONE);
			hideOtherSettingSeparator();
		}
		
		
		stunTestBtn = (Button) findViewById(R.id.stun_test);
		stunTestBtn.setOnClickListener(this);
		ringsBtn = (Button) findViewById(R.id.dev_cfg_rings_b);
		ringsBtn.setOnClickListener(this);
		sipProxyRow = (TableRow) findViewById(R.id.dev_cfg_sip_proxy_row);
		sipDomainRow = (TableRow) findViewById(R.id.dev_cfg_sip_domain_row);
		sipUserNameRow = (TableRow) findViewById(R.id.dev_cfg_sip_user_name_row);
		sipStunServerRow = (TableRow) findViewById(R.id.dev_cfg_sip_stun_server_row);
		sipFromServerRow = (TableRow) findViewById(R.id.dev_cfg_sip_from_server);
		sipAdvancedRow = (TableRow) findViewById(R.id.proxy_additional_options_row);
		localSipPortRow = (TableRow) findViewById(R.id.dev_cfg_sip_local_port);
		localSipPort = (EditText) findViewById(R.id.dev_cfg_sip_local_port_text);
		
		// All SIP rows start hidden; the proxy block below and the two check-box handlers reveal
		// them.
		sipProxyRow.setVisibility(View.GONE);
		sipDomainRow.setVisibility(View.GONE);
		sipUserNameRow.setVisibility(View.GONE);
		sipPasswdField.setVisibility(View.GONE);
		sipPasswdFieldLabel.setVisibility(View.GONE);
		sipStunServerRow.setVisibility(View.GONE);
		stunTestBtn.setVisibility(View.GONE);
		sipFromServerRow.setVisibility(View.GONE);
		sipAdvancedRow.setVisibility(View.GONE);
		localSipPortRow.setVisibility(View.GONE);
		
		proxyRegLabelRow = (TableRow) findViewById(R.id.label_proxy_row);
		proxyRegLabelRow.setOnClickListener(this);
		
		natTypeText = (TextView) findViewById(R.id.nat_type_text);
			
		// Fills the SIP fields from the existing proxy. Password and STUN test are offered only
		// for Ipdoor devices, while the domain, proxy and STUN rows stay behind the advanced check
		// box.
		if (proxy != null) {
			sipProxyField.setText(proxy.proxy);
			sipDomainField.setText(proxy.domain);
			sipUserNameField.setText(proxy.userName);
			sipPasswdField.setText(proxy.passwd);
			sipStunServerField.setText(proxy.stunServer);
			sipUserNameRow.setVisibility(View.VISIBLE);
			if(systemDevice.isIpdoorDevice()){
				sipPasswdField.setVisibility(View.VISIBLE);
				sipPasswdFieldLabel.setVisibility(View.VISIBLE);
			}
			if(systemDevice.isIpdoorDevice())
				stunTestBtn.setVisibility(View.VISIBLE);
			regRoute.setChecked(proxy.outboundProxy);
			sipAdvancedRow.setVisibility(View.VISIBLE);
		}
		remoteConnBtnRow = (LinearLayout) findViewById(R.id.dev_cfg_net_row);
		vncLed = (ImageView) findViewById(R.id.dev_cfg_vnc_led);
		
		extenalDeviceAddressText = (TableRow) findViewById(R.id.extenal_device_address);
		// These kinds of device use a typed address instead of the remote-connection buttons;
		// checkInput and doSave apply the same condition to that field.
		if((device.type == 2 && device.subType == 3)
				|| (device.isForeignIpdoorDevice())
				|| (device.type == 3)){
			remoteConnBtnRow.setVisibility(View.GONE);
			extenalDeviceAddressText.setVisibility(View.VISIBLE);
			externalDeviceAddressField.setText(device.addr);
		}
		camUrlRow = (TableRow) findViewById(R.id.cam_url);
		presetIpCameraLabel = (TextView) findViewById(R.id.preset_ip_camera_label);
		presetIpCameraSpinner = (Spinner) findViewById(R.id.preset_ip_camera_spinner);
		presetIpCameraHelp = (TextView) findViewById(R.id.preset_ip_camera_help);
		// Shows a suggested stream URL pattern for preset positions 1 to 3; position 0 and any
		// other position only log.
		presetIpCameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 1:
					presetIpCameraHelp.setText(getString(R.string.ip_cam_suggested_help)+" rtsp://USERNAME:PASSWORD@IP/h264/ch1/sub/av_stream");
					break;
				case 2:
					presetIpCameraHelp.setText(getString(R.string.ip_cam_suggested_help)+" rtsp://IP/1/stream2");
					break;
				case 3:
					presetIpCameraHelp.setText(getString(R.string.ip_cam_suggested_help)+" rtsp://IP:554/live/sub");
					break;
				default:
					Log.d("Ipdoor", "PresetIpCameraSpinner nothing to do..");
					break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Type 5 shows the camera URL and preset widgets and hides the whole proxy section.
		if (device.type == 5) {
			remoteConnBtnRow.setVisibility(View.GONE);
			camUrlRow.setVisibility(View.VISIBLE);
			presetIpCameraLabel.setVisibility(View.VISIBLE);
			presetIpCameraSpinner.setVisibility(View.VISIBLE);
			presetIpCameraHelp.setVisibility(View.VISIBLE);
			proxyRow.setVisibility(View.GONE);
			regEnableField.setVisibility(View.GONE);
			
			hideProxySepartor();
			hideOtherSettingSeparator();
		}
		else{
			// Other types show the camera URL row only for subType 3 or for a foreign type 1
			// device.
			if (device.subType == 3 || (device.type == 1 && device.isForeignIpdoorDevice()))
				camUrlRow.setVisibility(View.VISIBLE);
			presetIpCameraLabel.setVisibility(View.GONE);
			presetIpCameraSpinner.setVisibility(View.GONE);
			presetIpCameraHelp.setVisibility(View.GONE);
		}
		camUrlField.setText(device.camUrl);
		
		// Type 3 uses the external-device fields. An entry with an empty address gets sample
		// defaults; otherwise the saved values are shown and the model spinner is set to its last
		// position.
		if(device.type == 3) {
			commandsRow.setVisibility(View.VISIBLE);
			proxyRow.setVisibility(View.GONE);
			regEnableField.setVisibility(View.GONE);
			
			externalDevicePortRow.setVisibility(View.VISIBLE);
			externalDeviceUserNameRow.setVisibility(View.VISIBLE);
			externalDevicePasswordRow.setVisibility(View.VISIBLE);
			externalDeviceModelRow.setVisibility(View.VISIBLE);
			hideProxySepartor();
			hideOtherSettingSeparator();
			
			if(device.addr.equals("")){
				externalDeviceAddressField.setText("192.168.1.2");
				externalDevicePort.setText("80");
				externalDeviceUserName.setText("admin");
				externalDevicePassword.setText("admin");
				commands.setText("status.xml?a=admin:admin&pl1=1");
			} else{
				commands.setText(device.httpCommands);
				externalDevicePort.setText(""+device.port);
				externalDeviceUserName.setText(device.serverUserName);
				externalDevicePassword.setText(device.password);
				// The last position is the custom choice, which would clear the fields in the
				// model listener; that listener skips its first call, so the loaded values
				// survive.
				externalDeviceModelSpinner.setSelection(externalDeviceModelSpinner.getAdapter().getCount()-1);
			}
		}
		else if (device.type == 2 || device.type == 1) {
			// Ports up to 1024 show the default SIP port 5060. For example, a stored 0 shows 5060
			// and a stored 5070 stays 5070; doSave writes the shown value back when it differs.
			if(device.port <= 1024)
				localSipPort.setText("5060");
			else
				localSipPort.setText(""+device.port);
		}
		// Fills address, port, credentials and command for model positions 0 and 1, and clears
		// them for any other position.
		externalDeviceModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// A Spinner reports its initial selection once after layout; skipping that first call
			// keeps the values loaded from the entry.
			private boolean isFirstTimeCall = true;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!isFirstTimeCall) {
					switch (position) {
					case 0:
						externalDeviceAddressField.setText("192.168.1.2");
						externalDevicePort.setText("80");
						externalDeviceUserName.setText("admin");
						externalDevicePassword.setText("admin");
						commands.setText("status.xml?a=admin:admin&pl1=1");
						break;
					case 1:
						externalDeviceAddressField.setText("");
						externalDevicePort.setText("1470");
						externalDeviceUserName.setText("");
						externalDevicePassword.setText("");
						commands.setText("tcp hex 49 00 00 00 00 00 00 00 00 00 00 00 00 46");
						break;
					default://Custom
						externalDeviceAddressField.setText("");
						externalDevicePort.setText(Integer.toString(0));
						externalDeviceUserName.setText("");
						externalDevicePassword.setText("");
						commands.setText("");
						break;
					}
				}
				else
					isFirstTimeCall = false;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Per-device buttons start hidden; only those matching the discovered type are shown
		// again.
		monitorBtn.setVisibility(View.GONE);
		ringsBtn.setVisibility(View.GONE);
		postitBtn.setVisibility(View.GONE);
		bellBtn.setVisibility(View.GONE);
		targaTextBtn.setVisibility(View.GONE);
		nfcBtn.setVisibility(View.GONE);
		actBtn.setVisibility(View.GONE);
		
		// Type 1 always gets the actuators button, and gets bell, text and NFC buttons only when
		// it is not foreign.
		if(systemDevice.type == 1){
			actBtn.setVisibility(View.VISIBLE);
			if(!device.isForeignIpdoorDevice()){
				bellBtn.setVisibility(View.VISIBLE);
				targaTextBtn.setVisibility(View.VISIBLE);
				nfcBtn.setVisibility(View.VISIBLE);
			}
		}
		if(systemDevice.type == 2 && device.subType == 1 && !device.isForeignIpdoorDevice()){
			monitorBtn.setVisibility(View.VISIBLE);
			postitBtn.setVisibility(View.VISIBLE);
			ringsBtn.setVisibility(View.VISIBLE);
		}
		regInfo = (TextView) findViewById(R.id.dev_cfg_reg_info);
		regLed = (ImageView) findViewById(R.id.dev_cfg_reg_led);
		// Registration info is fetched only when a proxy exists; the LED is shown only for Ipdoor
		// devices.
		if (proxy != null) {
			regInfo.setVisibility(View.VISIBLE);
			if(systemDevice.isIpdoorDevice())
				regLed.setVisibility(View.VISIBLE);
			else
				regLed.setVisibility(View.GONE);
			updateRegistrationInfo();
		}
		else {
			regInfo.setVisibility(View.GONE);
			regLed.setVisibility(View.GONE);
		}
		// For this device, LinphoneManager pushes registration changes and the local VNC service
		// state is read; onDestroy removes the listener under the same condition.
		if(systemDevice.isMe()){
			LinphoneManager.addListener(this);
		    runOnUiThread(new Runnable() {
				@Override
				public void run() {
					vncServerStatus();		        
				}
		    });
		}
		
		masterCfgRow = (TableRow) findViewById(R.id.dev_cfg_master_row);
		masterCfgBox = (CheckBox) findViewById(R.id.dev_cfg_master);
		// An entry that is already master shows the box checked and disabled, so it cannot be
		// unset here, and doSave counts every save of such an entry as a change.
		if(device.type == 1){
			masterCfgRow.setVisibility(View.VISIBLE);
			if(device.isMaster == 1){
				masterCfgBox.setChecked(true);
				masterCfgBox.setEnabled(false);
			}
			else
				masterCfgBox.setChecked(false);
		}
		else
			masterCfgRow.setVisibility(View.GONE);
    }

    /**
     * Posts the LED change so it can be called from any thread; the drawable follows
     * vncServerStatus as it is when the runnable runs.
     */
    void updateVncLed(){
    	mHandler.post(new Runnable() {
			@Override
			public void run() {				
				if(vncServerStatus == VNC_SERVER_STATUS_RUNNING)
					vncLed.setImageDrawable(getResources().getDrawable(R.drawable.ledorange));
				else 
					vncLed.setImageDrawable(getResources().getDrawable(R.drawable.ledgrayed));
			}

		});
    }
    
    /**
     * Cached state of the local VNC server. The VNC button toggles from it and leaves the server
     * alone while it is still UNKNOWN.
     */
    int vncServerStatus = VNC_SERVER_STATUS_UNKNOWN;
    /**
     * Binds the VNC service through IpdoorServer if it is not bound yet. If a binding is then
     * available, reads isRunning into vncServerStatus, shows the LED and refreshes it; with no
     * server instance or no binding, status and LED stay as they were.
     */
    void vncServerStatus(){
    	final IpdoorServer ipdoorServer = IpdoorServer.getInstance();
		if(ipdoorServer != null){
			if(ipdoorServer.vncService == null)
				ipdoorServer.bindVncServer();
			if(ipdoorServer.vncService != null){
				try {
					if(ipdoorServer.vncService.isRunning())
						vncServerStatus = VNC_SERVER_STATUS_RUNNING;
					else
						vncServerStatus = VNC_SERVER_STATUS_NOT_RUNNING;
					vncLed.setVisibility(View.VISIBLE);
					updateVncLed();
				
				} 
				catch (RemoteException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Saved entries show the configured icon and the delete button; new ones show the
     * not-configured icon and no delete button.
     */
    void updateStatus(){
    	if(!newDevice){
    		statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.cfg_ok));
    		statusText.setText(getString(R.string.device_inserted_in_configuration));
    		deleteBtn.setVisibility(View.VISIBLE);
    	}
    	else{
    		statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.not_configured));
    		statusText.setText(getString(R.string.device_not_inserted_in_configuration));
    		deleteBtn.setVisibility(View.GONE);
    	}
    }
    
    /**
     * systemDevice is still null when onCreate finished early, hence the null check before
     * removing the listener.
     */
    @Override
	public void onDestroy() {
    	super.onDestroy();
		if(systemDevice != null && systemDevice.isMe())
			LinphoneManager.removeListener(this);
    }
    
	/**
	 * Re-applies the low-profile flag. If a remote VNC session was started from this screen, asks
	 * that device to stop its VNC server now that the user is back.
	 */
	@Override
    public void onResume() {
    	super.onResume();
		if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0){
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
    	if(vncRunning){
	    	StartVncServerTask task = new StartVncServerTask(this, VNC_SERVER_STATUS_NOT_RUNNING);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }
	
    /**
     * Cleans the form in place before saving, so that doSave compares and stores only accepted
     * text and the numeric fields always parse.
     */
    void checkInput(){
    	//Filter input that can come from keyboard
		//1) Remove all the not accepted characters
    	String tmp = userNameField.getText().toString().replaceAll("[^A-Za-z0-9-]", "");
    	// User names keep only ASCII letters, digits and hyphens: 'front door!' becomes
    	// 'frontdoor'.
    	userNameField.setText(tmp);
		// Display names keep letters, digits, whitespace, colon and hyphen, then lose leading and
		// trailing spaces: ' Door #1 ' becomes 'Door 1'.
		tmp = displayNameField.getText().toString().replaceAll("[^A-Za-z0-9\\s:-]", "");
		//2) Remove spaces from first and last characters that are not allowed
		while(tmp != null && tmp.length() != 0 && tmp.charAt(0) == ' '){
			StringBuilder sb = new StringBuilder(tmp);
			sb.deleteCharAt(0);
			tmp = sb.toString();
		}
		while(tmp != null && tmp.length() != 0 && tmp.charAt(tmp.length()-1) == ' '){
			StringBuilder sb = new StringBuilder(tmp);
			sb.deleteCharAt(tmp.length()-1);
			tmp = sb.toString();
		}
		displayNameField.setText(tmp);
		if(device.type == 2 && device.subType == 3
			|| device.isForeignIpdoorDevice()
			|| device.type == 3){
			// The address keeps the characters used in host names and URLs; the camera URL below
			// also allows & and @ for query strings and credentials.
			tmp = externalDeviceAddressField.getText().toString().replaceAll("[^A-Za-z0-9._:/?%=-]", "");
			externalDeviceAddressField.setText(tmp);
		}
		tmp = camUrlField.getText().toString().replaceAll("[^A-Za-z0-9._:/?&@%=-]", "");
		camUrlField.setText(tmp);
		
		if(device.type == 3) {
			// Digits only. An empty or too-long result fails Integer.valueOf and becomes '0':
			// '12a3' gives '123', '' gives '0' and '99999999999' gives '0'. doSave's parseInt
			// relies on this.
			tmp = externalDevicePort.getText().toString().replaceAll("[^0-9]", "");
			try {
				Integer.valueOf(tmp);
				externalDevicePort.setText(tmp);
			}
			catch(NumberFormatException e) {
				externalDevicePort.setText("0");
			}
		}
		if (device.type == 2 || device.type == 1) {
			// Same digit rule for the local SIP port of types 1 and 2.
			tmp = localSipPort.getText().toString().replaceAll("[^0-9]", "");
			try {
				Integer.valueOf(tmp);
				localSipPort.setText(tmp);
			}
			catch(NumberFormatException e) {
				localSipPort.setText("0");
			}
		}
		
		// SIP user, domain, STUN server and password only lose spaces; every other character is
		// kept.
		tmp = sipUserNameField.getText().toString().replace(" ", "");
		sipUserNameField.setText(tmp);
		tmp = sipDomainField.getText().toString().replace(" ", "");
		sipDomainField.setText(tmp);
		tmp = sipStunServerField.getText().toString().replace(" ", "");
		sipStunServerField.setText(tmp);
		tmp = sipPasswdField.getText().toString().replace(" ", "");
		sipPasswdField.setText(tmp);
    }
    
	/**
	 * Saves without closing the screen when the export ends.
	 */
	void doSave(boolean someChange){
		doSave(someChange, false);
	}

    /**
     * Copies each form field into the entry when it differs from the stored value, or always for a
     * new entry, and sets someChange whenever something is written. A change raises the
     * configuration version and starts the export; no change closes the screen at once, even when
     * finishOnCompletation is false.
     */
    void doSave(boolean someChange, boolean finishOnCompletation){
		checkInput();
		
    	if(newDevice)
    		someChange = true;
    	if(newDevice || !userNameField.getText().toString().equals(device.userName)){
    		someChange = true;
    		device.userName = userNameField.getText().toString();
    	}
    	// A new display name is copied to every proxy of the entry as well.
    	if(newDevice || !displayNameField.getText().toString().equals(device.displayName)){
    		someChange = true;
    		device.displayName = displayNameField.getText().toString();
    		for(IpdoorSystemConfig.SystemConfigDevice.SystemConfigProxy proxy : device.proxies)
    			proxy.displayName = device.displayName;
    	}
    	// Same condition as the one in onCreate that shows the address row.
    	if((device.type == 2 && device.subType == 3) ||
    			(device.isForeignIpdoorDevice()) ||
    			(device.type == 3)){
    		if(newDevice || !externalDeviceAddressField.getText().toString().equals(device.addr)){
    			if(externalDeviceAddressField.getText().toString() == null)
    				externalDeviceAddressField.setText("");
    			someChange = true;
    			device.addr = externalDeviceAddressField.getText().toString();
    		}
    	}
    	if(newDevice || !camUrlField.getText().toString().equals(device.camUrl)){
    		someChange = true;
    		device.camUrl = camUrlField.getText().toString();
    	}
    	// The port is compared as text, so a stored 80 and a field holding '80' count as equal;
    	// parseInt is reached only with the digits-only text checkInput left.
    	if(device.type == 3) {
    		if(newDevice || !externalDevicePort.getText().toString().equals(""+device.port)){
    			someChange = true;
    			device.port = Integer.parseInt(externalDevicePort.getText().toString());
    		}
    		if(newDevice || !externalDeviceUserName.getText().toString().equals(device.serverUserName)){
    			someChange = true;
    			device.serverUserName = externalDeviceUserName.getText().toString();
    		}
    		if(newDevice || !externalDevicePassword.getText().toString().equals(device.password)){
    			someChange = true;
    			device.password = externalDevicePassword.getText().toString();
    		}			
    		if(newDevice || !commands.getText().toString().equals(device.httpCommands)){
    			someChange = true;
    			device.httpCommands = commands.getText().toString();
    		}			
    	}
       	// Types 1 and 2 keep the local SIP port in the same port field that type 3 uses for the
       	// external device.
       	if (device.type == 2 || device.type == 1) {
       		if (newDevice || !localSipPort.getText().toString().equals(""+device.port)) {
       			someChange = true;
       			device.port = Integer.parseInt(localSipPort.getText().toString());
				//Cancel the pending device notification
				if(device.isMe()){
		            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	                notificationManager.cancel(9999);
				}
       		}
		}
    	// Three cases. Enabling registration adds a new proxy but needs both domain and user, and
    	// returns without saving or exporting when either is empty. Disabling it removes all
    	// proxies. Otherwise the existing first proxy is updated field by field.
    	if(proxy == null && regEnableField.isChecked()){
        	if(sipDomainField.getText().toString().length() == 0 || sipUserNameField.getText().toString().length() == 0){
        		Toast.makeText(this, getString(R.string.SIP_user_and_domain_are_mandatory_fields), Toast.LENGTH_SHORT).show();
        		return;
        	}
    		someChange = true;
    		device.addProxy(device.new SystemConfigProxy(sipProxyField.getText().toString(), sipDomainField.getText().toString(), sipUserNameField.getText().toString(), true, regRoute.isChecked(), sipStunServerField.getText().toString(), sipPasswdField.getText().toString(), displayNameField.getText().toString()));
    	}	
    	else if(proxy != null && !regEnableField.isChecked()){
    		someChange = true;
			device.removeProxies();
    	}
    	else if(proxy != null){
        	if(!sipProxyField.getText().toString().equals(proxy.proxy)){
        		someChange = true;
        		proxy.proxy = sipProxyField.getText().toString();
        	}
        	if(!sipDomainField.getText().toString().equals(proxy.domain)){
        		someChange = true;
        		proxy.domain = sipDomainField.getText().toString();
        	}
        	if(!sipUserNameField.getText().toString().equals(proxy.userName)){
        		someChange = true;
        		proxy.userName = sipUserNameField.getText().toString();
        	}
        	if(!sipPasswdField.getText().toString().equals(proxy.passwd)){
        		someChange = true;
        		proxy.passwd = sipPasswdField.getText().toString();
        	}
        	if(!sipStunServerField.getText().toString().equals(proxy.stunServer)){
        		someChange = true;
        		proxy.stunServer = sipStunServerField.getText().toString();
        	}
        	if(regRoute.isChecked() != proxy.outboundProxy){
        		someChange = true;
        		proxy.outboundProxy = regRoute.isChecked();
        	}
    	}
    	//check if master config has changed
    	if(device.type == 1 && masterCfgBox.isChecked()){
    		// Only one entry may be master, so every entry is cleared before this one is set.
    		someChange = true;
    		for(IpdoorSystemConfig.SystemConfigDevice d : Static.getSystemConfig().devices)
    			d.isMaster = 0;
    		device.isMaster = 1;
    	}
		// The version is raised before the export task takes the configuration.
		if(someChange){
			Static.getSystemConfig().version++;
			IpdoorSystemConfigExportTask task = new IpdoorSystemConfigExportTask(getString(R.string.wait), getString(R.string.sending_configuration), Static.getSystemConfig(), Static.listDevices, this, finishOnCompletation);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
			finish();
    }
    
	/**
	 * Each button is tested in its own if, so a click runs only the block whose view matches v.
	 */
	@Override
	public void onClick(View v) {
		
		// Save closes the screen once the export completes.
		if(v == saveBtn)
			doSave(false, true);

		// Exit discards a new entry that onCreate added but that was never saved.
		if(v == exitBtn){
			if(newDevice)
				Static.getSystemConfig().removeByHostName(device.hostName);
			finish();
		}
		
		// After confirmation the entry is removed by its index, the version raised and the
		// configuration exported; the screen closes when the export is done.
		if(v == deleteBtn){
			UiUtils.showYesNoDialog(this,
				getString(R.string.delete_device_configuration),
				getString(R.string.delete),
				getString(R.string.annull),
				getResources().getDrawable(R.drawable.trash),
				getResources().getDrawable(R.drawable.badge_delete),
				null,
				new Runnable() {
					@Override
					public void run() {
						Static.getSystemConfig().removeById(device.index);
						Static.getSystemConfig().version++;
						IpdoorSystemConfigExportTask task = new IpdoorSystemConfigExportTask(getString(R.string.wait), getString(R.string.sending_configuration), Static.getSystemConfig(), Static.listDevices, my, true);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
		}
	
		// This device reboots directly. A remote device gets the reboot command in the background,
		// and the screen closes without waiting for the outcome.
		if(v == rebootBtn){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if(systemDevice.isMe()){
						Utils.rebootDevice();
					}
					else{
						SendRebootTask task = new SendRebootTask();
						task.address = systemDevice.getAddress();
						task.execute();//doesn't need to give sync info
						my.finish();
					}
				}
			});
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setMessage(R.string.want_reboot);
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		// Sub-screens come in two variants chosen by the configured orientation; the NFC,
		// actuators and streaming buttons below choose by isIpdoorTarga instead.
		if(v == bellBtn) {
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = BellConfigActivityTarga.class;
			else
				cls = BellConfigActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		
		if (v == targaTextBtn) {
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = TargaTextActivityTarga.class;
			else
				cls = TargaTextActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		if(v == monitorBtn) {
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = MonitorConfigActivityTarga.class;
			else
				cls = MonitorConfigActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		if(v == ringsBtn) {
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = RingsActivityTarga.class;
			else
				cls = RingsActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		if(v == soundBtn){
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = VolumeConfigActivityTarga.class;
			else
				cls = VolumeConfigActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		if(v == postitBtn){
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = PostitActivityTarga.class;
			else
				cls = PostitActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		// Opened for a result so that a changed network can close this screen for remote devices.
		if(v == networkBtn){
			final Intent intent = new Intent(this, NetworkConfigActivity.class);
			startActivityForResult(intent, NETWORK_CONFIG_REQUEST);
		}
		
		if (v == advancedConfigBtn) {
			Class<?> cls;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				cls = AdvancedPreferencesActivityTarga.class;
			else
				cls = AdvancedPreferencesActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			// Types 1 and 2 pass the current local SIP port and get it back in onActivityResult,
			// which saves it.
			if (device.type == 2 || device.type == 1) {
				intent.putExtra("com.zentaria.ipdoor.LOCAL_SIP_PORT", localSipPort.getText().toString());
				startActivityForResult(intent, LOCAL_SIP_PORT_REQUEST);
			}
			else
				startActivity(intent);
		}
		
		// For this device, the local VNC service is stopped or started according to the cached
		// status, which is then read again. For a remote device, StartVncServerTask asks it to
		// start and then connects a VNC client.
		if(v == vncBtn){
			if(systemDevice.isMe()){
				final IpdoorServer ipdoorServer = IpdoorServer.getInstance();
				if(ipdoorServer != null){
					if(ipdoorServer.vncService == null)
						ipdoorServer.bindVncServer();
					if(ipdoorServer.vncService != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(vncServerStatus == VNC_SERVER_STATUS_RUNNING)
									try {
										ipdoorServer.vncService.stop();
									}
									catch (RemoteException e) {
										e.printStackTrace();
									}
								else if(vncServerStatus == VNC_SERVER_STATUS_NOT_RUNNING)
									try {
										ipdoorServer.vncService.start();
									} 
									catch (RemoteException e) {
										e.printStackTrace();
									}
								vncServerStatus();
							}
						});
					}
				}
			}
			else{
		    	StartVncServerTask task = new StartVncServerTask(this, VNC_SERVER_STATUS_RUNNING);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		// Tests the NAT type with the STUN server currently typed in the field, not the saved one.
		if(v == stunTestBtn) {
			final TestStunTask task = new TestStunTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Local logs go through ReportSender, created with 1 on a mobile monitor and 2 otherwise;
		// a remote device is asked over a socket to send its own.
		if(v == sendLogBtn){
			final Activity my = this;
			UiUtils.showYesNoDialog(this,
	            getResources().getString(R.string.confirm_send_log),
	            getString(R.string.send_log_to_server),
	            getString(R.string.annull),
	            getResources().getDrawable(R.drawable.badge_change),
	            getResources().getDrawable(R.drawable.badge_delete),
	            getResources().getDrawable(R.drawable.tracelog),
	            new Runnable() {
					@Override
					public void run() {
						if(systemDevice.isMe()){
							ReportSender s;
							if(Static.isIpdoorMobileMonitor())
								s = new ReportSender((Activity) my, 1);
							else
								s = new ReportSender((Activity) my, 2);
							s.send();
						}
						else {
				    		final SendLogTask task = new SendLogTask(my);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				});
		}
		
		if(v == nfcBtn){
			Class<?> cls;
			if(Static.isIpdoorTarga())
				cls = NfcConfigActivityTarga.class;
			else
				cls = NfcConfigActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivity(intent);
		}

		if(v == actBtn){
			Class<?> cls;
			if(Static.isIpdoorTarga())
				cls = ActuatorsConfigActivityTarga.class;
			else
				cls = ActuatorsConfigActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			startActivityForResult(intent, ACTUATORS_REQUEST);
		}
		
		if(v == regAutoBtn){
			//Derived from the second part of the host name, zero padded to 16 characters
			String cmp = device.hostName.toString().split("-")[1];
			// Example: host name 'abc-1234' gives password '0000000000001234' and user
			// '0000000000001234-0'; a part of 16 or more characters is used unchanged. The host
			// name needs a hyphen so that split yields a second part.
			while(cmp.length() < 16){
				cmp = "0"+cmp;
			}
			sipPasswdField.setText(cmp);
			cmp += "-0";
			sipUserNameField.setText(cmp);
			sipDomainField.setText("sip.doorproxy.example");
		}
		
		if(v == logoBtn && systemDevice.type == 1){
			Class<?> cls;
			cls = LogoActivity.class;
			final Intent i = new Intent(my, cls);
			startActivity(i);
		}
		// The streaming screen gets the camera URL currently in the field and returns the edited
		// one, which onActivityResult stores and saves.
		if(v == streamingBtn) {
			Class<?> cls;
			if(Static.isIpdoorTarga())
				cls = StreamingConfigActivityTarga.class;
			else
				cls = StreamingConfigActivityMonitor.class;
			final Intent intent = new Intent(this, cls);
			intent.putExtra("ipcamurl", camUrlField.getText().toString());
			startActivityForResult(intent, PREVIEW_CAM_URL_REQUEST);
		}
		// An empty address does nothing. Otherwise the address is remembered in preferences before
		// the request, and the query appends the entry's address and host name as
		// '?ip=<addr>&hostname=<host>'.
		if(v == sipFromServerBtn){
			String serverUrl = sipFromServerText.getText().toString();
			if(serverUrl == null || serverUrl.equals(""))
				return;
			IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, "sip_from_server", serverUrl);
			serverUrl = serverUrl + "?ip=" + device.addr + "&hostname=" + device.hostName;
			SipFromServerTask task = new SipFromServerTask(this, serverUrl);
			task.execute();
		}
		// Tapping the proxy label row toggles the check box, which runs onCheckedChanged just as a
		// direct tap would.
		if(v == proxyRegLabelRow){
			regEnableField.setChecked(!regEnableField.isChecked());
		}
	}

	/**
	 * Called after an export to bring newDevice back in line with the configuration. If the
	 * discovered device is no longer in it, as after a delete, a fresh entry is added and marked
	 * new so that exit discards it again. The proxy reference is read again because doSave may
	 * have added or removed proxies.
	 */
	@Override
	public void refreshAfterExport() {
		if(systemDevice.isInSystemConfig(Static.getSystemConfig()))
			newDevice = false;
		else{
			device = Static.getSystemConfig().addDevice(this, systemDevice.type, systemDevice.subType, systemDevice.hostName,
					 systemDevice.address, systemDevice.addressMode,
					 systemDevice.networkInterfaceType != 0 && systemDevice.networkInterfaceType != -1 ? 1 : 0,
					 systemDevice.domainName, "", 0, "", "", "", 0);
			newDevice = true;
		}
		updateStatus();
		if(device != null && device.proxies != null && device.proxies.size() > 0)
			proxy = device.proxies.get(0);
		else
			proxy = null;
	}

	/**
	 * Enabling registration fills an empty domain with the default, reveals the SIP user,
	 * password, LED, info and auto buttons, and fetches the status. Disabling it hides them and
	 * unchecks the advanced box, whose own change then hides the advanced rows.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView == regEnableField){
			if(isChecked){
				String sipDomain = sipDomainField.getText().toString();
				if(sipDomain == null || sipDomain.length() == 0)
					sipDomainField.setText("sip.doorproxy.example");
				sipUserNameRow.setVisibility(View.VISIBLE);
				sipPasswdField.setVisibility(View.VISIBLE);
				sipPasswdFieldLabel.setVisibility(View.VISIBLE);
				regLed.setVisibility(View.VISIBLE);
				regInfo.setVisibility(View.VISIBLE);
				regAutoBtn.setVisibility(View.VISIBLE);
				sipAdvancedRow.setVisibility(View.VISIBLE);
				updateRegistrationInfo();
			}
			else{
				sipUserNameRow.setVisibility(View.GONE);
				sipPasswdField.setVisibility(View.GONE);
				sipPasswdFieldLabel.setVisibility(View.GONE);
				regLed.setVisibility(View.GONE);
				regInfo.setVisibility(View.GONE);
				regAutoBtn.setVisibility(View.GONE);
				sipAdvancedRow.setVisibility(View.GONE);
				sipAdvancedCheckBox.setChecked(false);
			}
		}
		// The sip-from-server row is offered only for this device and only when
		// Static.isMonitorHera() is true.
		if(buttonView == sipAdvancedCheckBox){
			if(isChecked){
				sipDomainRow.setVisibility(View.VISIBLE);
				sipProxyRow.setVisibility(View.VISIBLE);
				sipStunServerRow.setVisibility(View.VISIBLE);
				if(systemDevice.isMe() && Static.isMonitorHera())
					sipFromServerRow.setVisibility(View.VISIBLE);
			}
			else{
				sipDomainRow.setVisibility(View.GONE);
				sipProxyRow.setVisibility(View.GONE);
				sipStunServerRow.setVisibility(View.GONE);
				sipFromServerRow.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reads the registration status in the background, locally for this device or from the remote
	 * address otherwise, then either warns or hands the state and message to
	 * updateRegistrationInfo. status 1 marks a failure; customMessage explains a missing address.
	 */
	class GetRegStatusTask extends DialogAsyncTask{
		IpdoorRegistrationStatus s;
		int status = 0;
		String customMessage;
		
		GetRegStatusTask(Activity activity){
			this.activity = activity;
			init(getString(R.string.wait), getString(R.string.getting_registration_status), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(systemDevice.isMe()){//File is read locally
				s = IpdoorRegistrationStatus.getInstance();
			}
			else{//File is read from remote device
				String address = systemDevice.getAddress();
				if(address == null){
					// The warning wording depends on whether devices are reached by host name or
					// by address.
					if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_names") != 1)
						customMessage = "Impossibile verificare lo stato della registrazione: l'indirizzo del dispositivo non è valido";
					else
						customMessage = "Impossibile verificare lo stato della registrazione: il nome host non è raggiungibile";
					status = 1;
				}
				else
					s = IpdoorRegistrationStatus.read(systemDevice.getAddress());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			terminate();
			if(status == 1){
				if(customMessage != null && !customMessage.equals(""))
					doWarning(customMessage);
				else
					doWarning(errorString+" "+getString(R.string.dont_answer));
			}
			else{
				// A null status leaves the LED and the text as they were.
				if(s != null)
					updateRegistrationInfo(s.state, s.message);
			}
		}
	}
	
	/**
	 * Starts a fresh status query on every call.
	 */
	void updateRegistrationInfo(){
		final GetRegStatusTask task = new GetRegStatusTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Posts to the main-thread handler because it may be called off that thread. A null state is
	 * ignored; the LED is orange only for RegistrationOk, and the text shows the state name above
	 * the message.
	 */
	void updateRegistrationInfo(final LinphoneCore.RegistrationState state, final String message){
		if(state != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(state.match(LinphoneCore.RegistrationState.RegistrationOk))
						regLed.setImageDrawable(getResources().getDrawable(R.drawable.ledorange));
					else
						regLed.setImageDrawable(getResources().getDrawable(R.drawable.ledgrayed));
					regInfo.setText(state.toString()+"\n"+message);
				}
			});
	}
	
	@Override
	public void onRegistrationStateChanged(final LinphoneCore.RegistrationState state, final String message) {
		updateRegistrationInfo(state, message);
	}
	
	/**
	 * Child screens that changed something trigger a save that keeps this screen open; the camera
	 * URL and SIP port cases also need data carrying the expected extra.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(requestCode == ACTUATORS_REQUEST && resultCode == ACTUATORS_RESULT_CONFIG_CHANGED){
			doSave(true);
		}
		if(requestCode == PREVIEW_CAM_URL_REQUEST && resultCode == RESULT_OK && data.hasExtra("ipcamurl")){
			String newPreviewUrl = data.getStringExtra("ipcamurl");
			// The URL is stored in the entry before doSave, so doSave's field comparison finds no
			// difference; the true passed in still forces the export.
			device.camUrl = newPreviewUrl;
			camUrlField.setText(newPreviewUrl);
			doSave(true);
		}
		if (requestCode == LOCAL_SIP_PORT_REQUEST && resultCode == RESULT_OK && data.hasExtra("com.zentaria.ipdoor.LOCAL_SIP_PORT")) {
			String newSipPort = data.getStringExtra("com.zentaria.ipdoor.LOCAL_SIP_PORT");
			localSipPort.setText(newSipPort);
			doSave(true);
		}
		if(requestCode == NETWORK_CONFIG_REQUEST && resultCode == NETWORK_CONFIG_CHANGED){
			if(!systemDevice.isMe())//if previously was a device (not myself), go to device list and exit
				finish();
		}
	}
	
	/**
	 * Posted to the main-thread handler so the export can call it from background work; a warning,
	 * when given, goes on a second line.
	 */
	@Override
	public void exportConfigFailure(final String warning) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(my, getString(R.string.configuration_sending_failed)+(warning != null ? "\n"+warning : ""), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Fire-and-forget: sends the reboot command, waits for an acknowledgement, writes a serialized
	 * object, waits again, then closes. A null address sends nothing and IO errors are only
	 * logged, so the caller never learns the outcome.
	 */
	class SendRebootTask extends AsyncTask<Void, Void, Void> {
		String address;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(address != null){ 
					Socket socket = IpdoorServer.buildSocket(address);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					// The command text goes through IpdoorServer.secure before sending, as with
					// every socket command in this file.
					out.println(IpdoorServer.secure("RE\r")); 
					in.readLine();//read ack
					ObjectOutputStream oOut = new ObjectOutputStream(socket.getOutputStream());
					oOut.writeObject(this);
					oOut.flush();
					in.readLine();//read ack
					in.close();
					out.close();
					oOut.close();
					socket.close();
				}
			}	catch (IOException e) {
					e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Asks the remote device to send its log with the SA command and waits for one acknowledgement
	 * line. A missing address or any IO error sets status 1, which shows a warning after the
	 * progress dialog ends.
	 */
	class SendLogTask extends DialogAsyncTask {
		int natType;
		int status = 0;
		
		SendLogTask(Activity activity){
			this.activity = activity;
			init(getString(R.string.wait), getString(R.string.sending_log), 0);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Socket socket = null;
			try {
				String address = systemDevice.getAddress();
				if(address == null)
					status = 1;
				else{
					socket = IpdoorServer.buildSocket(address);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));					
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					out.println(IpdoorServer.secure("SA\r"));
					in.readLine();//read ack
					in.close();
					out.close();
					socket.close();
				}
			} catch (StreamCorruptedException e) {
				status = 1;
			} catch (IOException e) {
				status = 1;
			} finally {
				// Also closes the socket on the failure path; closing it again after the normal
				// close has no further effect.
				closeSocket(socket);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			terminate();
			if(status == 1)
				doWarning(errorString+" "+getString(R.string.dont_answer));
		}
	}
	
    /**
     * For this device the NAT type comes from LinphoneCore.detectNatType. For a remote device the
     * GN: command carries the STUN server, and the device answers with a serialized number;
     * natType starts at -1, the NAT_ERROR value, on that path.
     */
    class TestStunTask extends DialogAsyncTask{
    	int natType;
    	int status = 0;
		
		TestStunTask(Activity activity){
			this.activity = activity;
			init(getString(R.string.wait), getString(R.string.stun_test_running), 0);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(systemDevice.isMe()) {
				natType = LinphoneManager.getLc().detectNatType(sipStunServerField.getText().toString());
			}
			else{
				natType = -1;
				Socket socket = null;
				try {
		    		String address = systemDevice.getAddress();
		    		if(address == null)
		    			status = 1;
		    		else{
						socket = IpdoorServer.buildSocket(address);
						PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
						out.println(IpdoorServer.secure("GN:"+sipStunServerField.getText().toString()+"\r"));
						// The reply is read as a single serialized object holding the NAT code.
						ObjectInputStream in = IpdoorServer.openObjectInput(socket.getInputStream());
						natType = (Integer) in.readObject();
						in.close();
						out.close();
						socket.close();
		    		}
				} catch (StreamCorruptedException e) {
					status = 1;
				} catch (IOException e) {
					status = 1;
				} catch (ClassNotFoundException e) {
					status = 1;
				} finally {
					closeSocket(socket);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			terminate();
			if(status == 1){
				doWarning(errorString+" "+getString(R.string.dont_answer));
			}
			else{
				// Values outside the five known codes leave the previous text in place.
				switch (natType) {
					case NAT_SYMMETRICAL://Symmetric NAT....
						natTypeText.setText(getString(R.string.symmetrical_nat));
						break;
					case NAT_CONE://Cone NAT
						natTypeText.setText(getString(R.string.cone_nat));
						break;
					case NAT_ERROR:
						natTypeText.setText(getString(R.string.error_nat));
						break;
					case NAT_NO_SERVER:
						natTypeText.setText(getString(R.string.define_server));
						break;
					case NAT_TIMEOUT:
						natTypeText.setText(getString(R.string.stun_server_not_responding));
						break;
				}
			}
		}
    }
	
	/**
	 * Sends SV? with the requested mode, then opens a new connection every second and asks GV for
	 * the current state until it equals the mode. It tries at most five times, about five seconds;
	 * if the state never matches or IO fails, status 1 makes onPostExecute warn.
	 */
	class StartVncServerTask extends DialogAsyncTask{

		int status = 0;
		int mode = 0;
		IpdoorRegistrationStatus s;
		
		StartVncServerTask(Activity activity, int mode){
			this.activity = activity;
			this.mode = mode;
			// The dialog says deactivation for NOT_RUNNING and activation for any other mode.
			String s = mode == VNC_SERVER_STATUS_NOT_RUNNING ? getString(R.string.deactivation) : getString(R.string.activation);
			init(getString(R.string.wait), s+" "+getString(R.string.vnc_remote_server), 0);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Socket socket = null;
			try {
	    		String address = systemDevice.getAddress();
	    		if(address == null)
					status = 1;
				else{
					socket = IpdoorServer.buildSocket(address);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));					
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					out.println(IpdoorServer.secure("SV?"+mode+"\r"));
					in.readLine();//read ack
					in.close();
					out.close();
		    		
					// Starts at UNKNOWN (-1), which equals neither mode, so at least one poll
					// always runs.
					Integer vncStatus = VNC_SERVER_STATUS_UNKNOWN;
		    		int attemp = 5;
		    		//Poll the remote device until the VNC server reaches the requested state
		    		while(vncStatus != mode && attemp > 0){
		    			attemp--;
						Thread.sleep(1000);
			    		// Each poll uses a fresh socket because the previous one is closed after
			    		// reading a single answer.
			    		socket = IpdoorServer.buildSocket(systemDevice.getAddress());
						out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
						out.println(IpdoorServer.secure("GV\r"));
						ObjectInputStream oin = IpdoorServer.openObjectInput(socket.getInputStream());
						vncStatus = (Integer) oin.readObject();
						oin.close();
						out.close();
						socket.close();
		    		}
		    		if(vncStatus != mode)
		    			status = 1;
				}
			} catch (IOException e) {
				e.printStackTrace();
				status = 1;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				closeSocket(socket);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			terminate();
			if(status == 1){
				doWarning(errorString+" "+"vnc start/stop failure");
			}
			else{
				// On success, a start also opens the VNC client when the android.androidVNC
				// package is installed, and vncRunning then makes onResume stop the server later.
				vncRunning = mode == VNC_SERVER_STATUS_RUNNING;
				if(mode == VNC_SERVER_STATUS_RUNNING && Utils.isPackageInstalled(my, "android.androidVNC"))
					VncClient.getInstance().connect(activity, device.getAddress());
			}
		}
	}
	
	/**
	 * Downloads an XML SIP configuration from url, parses it with IpdoorSipConfigHandler into
	 * sipConf and, on success, copies it into the form, derives the names and saves. Any parser,
	 * URL or IO failure sets status 1 and shows a warning instead, leaving the form as it was.
	 */
	class SipFromServerTask extends DialogAsyncTask{
    	int natType;
    	int status = 0;
		String url;
		SipConfiguration sipConf;
		
		SipFromServerTask(Activity activity, String url){
			this.activity = activity;
			this.url = url;
			Log.i("Ipdoor", "SipFromServer url: "+url);
			init(getString(R.string.wait), "Caricamento..", 0);
			sipConf = new SipConfiguration();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which startElement matches on.
			spf.setNamespaceAware(true); // the handler matches elements by local name
			InputStream sourceStream = null;
			try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// External general and parameter entities are switched off, so the parser does not
				// fetch other resources named in the downloaded document.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        URL sourceUrl = new URL(url);
		        IpdoorSipConfigHandler myXMLHandler = new IpdoorSipConfigHandler();				
		        myXMLHandler.setCommand(sipConf);
		        xr.setContentHandler(myXMLHandler);
		        sourceStream = sourceUrl.openStream();
		        xr.parse(new InputSource(sourceStream));
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				status = 1;
			} catch (SAXException e) {
				e.printStackTrace();
				status = 1;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				status = 1;
			} catch (IOException e) {
				e.printStackTrace();
				status = 1;
			} finally {
				if(sourceStream != null) {
					try {
						sourceStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			terminate();
			if(status == 1)	
				doWarning("Impossibile raggiungere il server specificato");
			else{
				// Setting the registration check box here also runs onCheckedChanged, which
				// reveals or hides the SIP rows to match.
				sipProxyField.setText(sipConf.sipProxy);
				sipDomainField.setText(sipConf.sipDomain);
				sipUserNameField.setText(sipConf.sipUser);
				sipPasswdField.setText(sipConf.sipPassword);
				sipStunServerField.setText(sipConf.sipStun);
				regEnableField.setChecked(sipConf.enableSipProxy);
				regRoute.setChecked(sipConf.enableSipRoute);
				userNameField.setText(sipConf.sipUser);
				// The display name gets a place prefix for each known code the SIP user contains,
				// followed by the user's last two characters: a user 'XX07' with no known code
				// gives '07'. doSave(false) then stores and exports everything.
				String dn = "";
				if(sipConf.sipUser.contains("BOBER"))
					dn += "Bologna ";
				if(sipConf.sipUser.contains("CESPI"))
					dn += "Cesena ";
				if(sipConf.sipUser.contains("FEDIA"))
					dn += "Ferrara ";
				if(sipConf.sipUser.contains("FOBAL"))
					dn += "Forli ";
				if(sipConf.sipUser.contains("IMCAS"))
					dn += "Imola ";
				if(sipConf.sipUser.contains("MORAZ"))
					dn += "Modena ";
				if(sipConf.sipUser.contains("RAROM"))
					dn += "Ravenna ";
				if(sipConf.sipUser.length() >= 2)
					dn += sipConf.sipUser.substring(sipConf.sipUser.length()-2, sipConf.sipUser.length());
				displayNameField.setText(dn);
				doSave(false);
			}
		}
	}
	
	/**
	 * SAX handler that records values only inside an ipdoorm_command element. startElement raises
	 * the flag of a recognised child tag, and the next characters call stores that text into
	 * sipConf and lowers the flag; tag names match case-insensitively and unknown tags are
	 * ignored.
	 */
	class IpdoorSipConfigHandler extends DefaultHandler {

	    static final boolean debug = true;
	    static final String TAG = "IpdoorSipConfigHandler";
	    static final String TAG_COMMAND = "ipdoorm_command";
	    static final String TAG_ENABLE_SIP = "enable_sip_proxy";
	    static final String TAG_SIP_PROXY = "sip_proxy";
	    static final String TAG_SIP_DOMAIN = "sip_domain";
	    static final String TAG_SIP_USER = "sip_user";
	    static final String TAG_SIP_PASSWORD = "sip_password";
	    static final String TAG_SIP_STUN = "sip_stun_server";
	    static final String TAG_SIP_ROUTE = "enable_sip_route";
	    
	    boolean inCommand = false;
	    boolean inEnableSip = false;
	    boolean inSipProxy = false;
	    boolean inSipDomain = false;
	    boolean inSipUser = false;
	    boolean inSipPassword = false;
	    boolean inSipStun = false;
	    boolean inEnableSipRoute = false;
	    
	    String currentValue;
	    boolean currentElement;
	    SipConfiguration sipConf;
	    
	    /**
	     * Must be called before parsing, because characters writes into this object.
	     */
	    void setCommand(SipConfiguration sipConf) {
	    	this.sipConf = sipConf;
	    }
	    
	    @Override
	    public void startElement(String uri, String localName, String qName,
	            Attributes attributes) throws SAXException {

	    	if (localName.equalsIgnoreCase(TAG_COMMAND)) {
	            inCommand = true;
	        }
	    	else if (localName.equalsIgnoreCase(TAG_ENABLE_SIP)){
	    		if(inCommand) {
	    			inEnableSip = true;
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase(TAG_SIP_PROXY)){
	    		if(inCommand) {
	    			inSipProxy = true;
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase(TAG_SIP_DOMAIN)){
	    		if(inCommand) {
	    			inSipDomain = true;
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase(TAG_SIP_USER)){
	    		if(inCommand) {
	    			inSipUser = true;
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase(TAG_SIP_PASSWORD)){
	    		if(inCommand) {
	    			inSipPassword = true;
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase(TAG_SIP_STUN)){
	    		if(inCommand) {
	    			inSipStun = true;
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase(TAG_SIP_ROUTE)){
	    		if(inCommand) {
	    			inEnableSipRoute = true;
	    		}
	    	}
	    }
	    
	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException {
	        // Leaving the command element stops recording and logs the result, whose toString
	        // masks the password.
	        if (qName.equalsIgnoreCase(TAG_COMMAND)) {
	            inCommand = false;
	            Log.i("Ipdoor", sipConf.toString());
	        }
	    }

	    /**
	     * Only the first text chunk after a start tag is used, because each branch clears its
	     * flag; a value the parser splits keeps just its first part. A chunk that is only a
	     * newline is stored as empty, and Boolean.parseBoolean gives true only for 'true' in any
	     * letter case.
	     */
	    @Override
	    public void characters(char[] ch, int start, int length) throws SAXException {
	    	if (inCommand){
	    		if (inEnableSip){
	    			sipConf.enableSipProxy = Boolean.parseBoolean(new String(ch, start, length));
	    			inEnableSip = false;
	    		}
	    		else if (inSipProxy) {
	    			sipConf.sipProxy = new String(ch, start, length);
	    			if(sipConf.sipProxy.equals("\n"))
	    				sipConf.sipProxy = "";
	    			inSipProxy = false;
	    		}
	    		else if (inSipDomain) {
	    			sipConf.sipDomain = new String(ch, start, length);
	    			if(sipConf.sipDomain.equals("\n"))
	    				sipConf.sipDomain = "";
	    			inSipDomain = false;
	    		}
	    		else if (inSipUser) {
	    			sipConf.sipUser = new String(ch, start, length);
	    			if(sipConf.sipUser.equals("\n"))
	    				sipConf.sipUser = "";
	    			inSipUser = false;
	    		}
	    		else if (inSipPassword) {
	    			sipConf.sipPassword = new String(ch, start, length);
	    			if(sipConf.sipPassword.equals("\n"))
	    				sipConf.sipPassword = "";
	    			inSipPassword = false;
	    		}
	    		else if (inSipStun) {
	    			sipConf.sipStun = new String(ch, start, length);
	    			if(sipConf.sipStun.equals("\n"))
	    				sipConf.sipStun = "";
	    			inSipStun = false;
	    		}
	    		else if (inEnableSipRoute) {
	    			sipConf.enableSipRoute = Boolean.parseBoolean(new String(ch, start, length));
	    			inEnableSipRoute = false;
	    		}

	    	}
	    }
	}
	
	/**
	 * Plain holder for the parsed values. sipUser starts empty, so onPostExecute can call contains
	 * and length on it even when the response had no user.
	 */
	class SipConfiguration {
		boolean enableSipProxy;
		boolean enableSipRoute;
		String sipProxy;
		String sipDomain;
		String sipUser = "";
		String sipPassword;
		String sipStun;
		
		/**
		 * The password is printed as *** so the log line does not expose it.
		 */
		public String toString(){
			return "enableSipProxy: "+enableSipProxy+" enableRoute: "+enableSipRoute+" proxy: "+sipProxy+" domain: "+sipDomain+" user: "+sipUser+" pwd: ***"+" stun: "+sipStun;
		}
	}
    
	/**
	 * Close used in finally blocks; a null socket is skipped and a close failure is only logged.
	 */
	private static void closeSocket(Socket socket) {
		if(socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides both proxy section headers for device types that have no proxy settings.
	 */
	private void hideProxySepartor() {
		findViewById(R.id.label_proxy_row).setVisibility(View.GONE);
		findViewById(R.id.label_proxy_row2).setVisibility(View.GONE);
	}
	
	/**
	 * Hides both other-settings separators when none of that section's buttons apply.
	 */
	private void hideOtherSettingSeparator() {
		findViewById(R.id.others_sep).setVisibility(View.GONE);
		findViewById(R.id.others_sep2).setVisibility(View.GONE);
	}
	
	
}
