/*
 * Edits the four key actuators of the device selected in Static.listDevices. onCreate binds each
 * key's enable box, remote box, name field and relay button into parallel arrays. load() then
 * copies the shared IpdoorActuatorsConfig entries into those views, and store() writes them back
 * when Save is pressed. adjustVisibility() hides a key's detail views while its enable box is
 * unchecked, and runs again on every toggle. Only the fourth key has a relay button; it opens a
 * dialog of type 3 devices, and the result code is 2 after a save, 1 otherwise.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.ui.IpdoorActuatorsConfig.IpdoorActuator;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig.SystemConfigDevice;

import java.util.ArrayList;

public class ActuatorsConfigActivity extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * The arrays and loops assume exactly this many act*_ views, and actuators are numbered 1 to
	 * KEY_NUMBER.
	 */
	private static final int KEY_NUMBER = 4;

	/**
	 * Set when Save stores the edits; on leaving, it picks result 2 over 1.
	 */
	boolean saved;
	CheckBox keyEnable[];
	CheckBox keyDTMF[];
	EditText keyName[];
	/**
	 * Entries 0 to 2 stay null because only the fourth key has a relay button.
	 */
	Button keyRelay[];
	Button saveBtn;
	Button exitBtn;
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	SystemConfigDevice device;
	IpdoorActuatorsConfig actuators;

	@Override
	public void onBackPressed() {
		// With the hide-system-bar preference set, Back only re-dims the system bar and the
		// activity stays open; otherwise it finishes with result 2 if saved, else 1.
		if (IpdoorPreferences.Pref.getInteger(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
				IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			if (saved)
				setResult(2);
			else
				setResult(1);
			finish();
		}
	}

	@Override
	public void onResume() {
		// Re-applies low-profile system UI on each resume while the hide-system-bar preference is
		// set.
		if (IpdoorPreferences.Pref.getInteger(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
				IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);

		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		saved = false;

		systemDevice = Static.listDevices.getSelectedDevice();
		setTitle(getString(R.string.keys_configuration) + " "
				+ systemDevice.userName);

		// The config entry matched by the selected host name supplies the index under which this
		// device's actuators are found.
		device = Static.getSystemConfig().getByHostName(
				systemDevice.hostName);

		setContentView(R.layout.actuators_config_activity);

		// applType 0 locks to sensor portrait and 1 to landscape; any other value leaves the
		// orientation unchanged.
		if (Static.applType == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		if (Static.applType == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		keyEnable = new CheckBox[KEY_NUMBER];
		keyDTMF = new CheckBox[KEY_NUMBER];
		keyName = new EditText[KEY_NUMBER];
		keyRelay = new Button[KEY_NUMBER];

		keyEnable[0] = (CheckBox) findViewById(R.id.act1_enable);
		keyEnable[1] = (CheckBox) findViewById(R.id.act2_enable);
		keyEnable[2] = (CheckBox) findViewById(R.id.act3_enable);
		keyEnable[3] = (CheckBox) findViewById(R.id.act4_enable);

		keyDTMF[0] = (CheckBox) findViewById(R.id.act1_dtmf_enable);
		keyDTMF[1] = (CheckBox) findViewById(R.id.act2_dtmf_enable);
		keyDTMF[2] = (CheckBox) findViewById(R.id.act3_dtmf_enable);
		keyDTMF[3] = (CheckBox) findViewById(R.id.act4_dtmf_enable);

		keyName[0] = (EditText) findViewById(R.id.act1_name);
		keyName[1] = (EditText) findViewById(R.id.act2_name);
		keyName[2] = (EditText) findViewById(R.id.act3_name);
		keyName[3] = (EditText) findViewById(R.id.act4_name);

		keyRelay[0] = null;
		keyRelay[1] = null;
		keyRelay[2] = null;
		keyRelay[3] = (Button) findViewById(R.id.act4_relay);

		saveBtn = (Button) findViewById(R.id.act_cfg_save_b);
		saveBtn.setOnClickListener(this);
		exitBtn = (Button) findViewById(R.id.act_cfg_exit_b);
		exitBtn.setOnClickListener(this);

		// load() runs before adjustVisibility() because visibility follows the checkbox states
		// that load sets. The listeners are attached afterwards, so those setChecked calls do not
		// fire them.
		load();
		adjustVisibility();

		// event on keyEnable change
		for (int i = 0; i < KEY_NUMBER; i++) {
			keyEnable[i]
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							adjustVisibility();
						}
					});
		}
	}

	/**
	 * Key i reads actuator number i+1 of this device. Only the fourth key gets a default when
	 * absent: it is created with the relay_ip_1 name and relayId -1, then fetched again. A relayId
	 * that matches no config device is reset to -1, and the button shows the unselected label.
	 */
	void load() {
		actuators = Static.getSystemConfig().ipdoorActuatorsConfig;
		for (int i = 0; i < KEY_NUMBER; i++) {
			IpdoorActuator actuator = actuators.find(device.index, i + 1);
			if (actuator == null && i == 3) {
				actuators.setActuator(device.index, 4,
						getString(R.string.relay_ip_1), false, true, -1);
				actuator = actuators.find(device.index, i + 1);
			}
			keyEnable[i].setChecked(actuator.enabled);
			keyDTMF[i].setChecked(actuator.enabledFromRemote);
			keyName[i].setText(actuator.name);
			if (actuator.relayId != -1) {
				SystemConfigDevice httpsrv = Static.getSystemConfig()
						.getById(actuator.relayId);
				if (httpsrv == null) {
					keyRelay[i].setText(getString(R.string.relay_ip_1_sel));
					actuator.relayId = -1;
				} else {
					keyRelay[i].setText(httpsrv.displayName);
				}
				keyRelay[i].setOnClickListener(new RelayOnClickListner());
			} else {
				if (keyRelay[i] != null) {
					keyRelay[i].setText(getString(R.string.relay_ip_1_sel));
					keyRelay[i].setOnClickListener(new RelayOnClickListner());
				}
			}
		}
	}

	/**
	 * Writes view values into the shared actuator objects in place. For a key with a relay button,
	 * relayId is reset to -1 and then set to the index of the device whose displayName equals the
	 * button text. It stays -1 if no name matches; with duplicate names, the last match wins.
	 */
	void store() {
		actuators = Static.getSystemConfig().ipdoorActuatorsConfig;
		for (int i = 0; i < KEY_NUMBER; i++) {
			IpdoorActuator actuator = actuators.find(device.index, i + 1);
			actuator.enabled = keyEnable[i].isChecked();
			actuator.enabledFromRemote = keyDTMF[i].isChecked();
			actuator.name = keyName[i].getText().toString();
			if (keyRelay[i] != null) {
				actuator.relayId = -1;
				String displayName = keyRelay[i].getText().toString();
				for (SystemConfigDevice d : Static.getSystemConfig().devices) {
					if (d.displayName.equals(displayName)) {
						actuator.relayId = d.index;
					}
				}
			}
		}
	}

	void adjustVisibility() {
		for (int i = 0; i < KEY_NUMBER; i++) {
			if (keyEnable[i].isChecked()) {
				keyDTMF[i].setVisibility(View.VISIBLE);
				keyName[i].setVisibility(View.VISIBLE);
				if (keyRelay[i] != null)
					keyRelay[i].setVisibility(View.VISIBLE);
			} else {
				keyDTMF[i].setVisibility(View.GONE);
				keyName[i].setVisibility(View.GONE);
				if (keyRelay[i] != null)
					keyRelay[i].setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// saved is set just before the check, so Save always finishes with result 2.
		if (v == saveBtn) {
			store();
			saved = true;
			if (saved)
				setResult(2);
			else
				setResult(1);
			finish();
		}
		if (v == exitBtn) {
			if (saved)
				setResult(2);
			else
				setResult(1);
			finish();
		}
	}

	/**
	 * A null device shows the unselected label; store() later resolves whatever text the button
	 * holds by display name.
	 */
	void onRelaySelected(SystemConfigDevice device, Button button) {
		if (device != null)
			button.setText(device.displayName);
		else
			button.setText(getString(R.string.relay_ip_1_sel));
	}

	/**
	 * Builds a new dialog on each click. Picking a row puts that device's name on the tapped
	 * button, the trash button clears the choice, and the other button just closes the dialog.
	 */
	class RelayOnClickListner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Button button = (Button) v;
			final Dialog dialog = new Dialog(ActuatorsConfigActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.http_dialog);
			dialog.setCancelable(true);
			ListView httpList = (ListView) dialog
					.findViewById(R.id.ipdoor_http_list);

			// The filter loop runs over a clone, so it iterates a snapshot rather than the
			// config's own list.
			ArrayList<SystemConfigDevice> objs = (ArrayList<SystemConfigDevice>) Static
					.getSystemConfig().devices.clone();
			ArrayList<SystemConfigDevice> devs = new ArrayList<SystemConfigDevice>();
			for (SystemConfigDevice dev : objs) {
				if (dev.type == 3)
					devs.add(dev);
			}
			// The click listener indexes this same filtered list the adapter shows, so a row
			// position maps straight into it.
			final ArrayList<SystemConfigDevice> devsF = devs;

			HttpServerAdapter adapter = new HttpServerAdapter(
					ActuatorsConfigActivity.this, R.layout.http_server_row, devs);
			httpList.setAdapter(adapter);
			httpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dialog.cancel();
					onRelaySelected(devsF.get(position), button);
				}
			});
			Button btnYes = (Button) dialog.findViewById(R.id.ipdoor_dialog_yes);
			btnYes.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.trash), null, null,
					null);

			Button btnNo = (Button) dialog.findViewById(R.id.ipdoor_dialog_no);
			btnNo.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.badge_delete), null, null, null);

			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRelaySelected(null, button);
					dialog.cancel();
				}
			});
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}

}
