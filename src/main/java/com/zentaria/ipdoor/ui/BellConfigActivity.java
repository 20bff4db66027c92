/*
 * Lets the user edit, for up to four bells of the selected system device, each bell's label and
 * the contacts it rings, with optional time bands and delay per contact. The bell config comes
 * from the local database when the device is this one; otherwise a background task reads it from
 * the device's address. Either way it is copied into one Contacts list per bell, which the dialog
 * edits through ContactListAdapter. Saving copies labels back, then stores the config locally or
 * sends it, and registers the device as a targa on every ipdoor monitor among the chosen contacts.
 * A counter of pending background tasks closes the activity only once all of them succeed.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BellConfigActivity extends Activity implements OnClickListener {
    /**
     * Reference to the activity for inner listeners, where `this` would be the listener itself.
     */
    Activity me;
    IpdoorBellsConfig ipdoorBellsConfig;
    DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
    IpdoorSystemConfig.SystemConfigDevice device;
    /**
     * The per-bell arrays hold four slots, and bell id N uses slot N-1.
     */
    EditText [] bellCfgLabel = new EditText [4];
    TextView [] bellCfgContactsList = new TextView [4];
    /**
     * Filled by initContacts. Until then the slots are null; for a remote device that lasts until
     * GetBellsConfigTask succeeds.
     */
    Contacts [] contacts = new Contacts [4];
    Button bellCfg1Contacts, bellCfg2Contacts, bellCfg3Contacts, bellCfg4Contacts;
    Button bellCfgExit, bellCfgSave;
    boolean someChange = false;
    /**
     * Background save tasks started by the last Save click that have not yet reported back through
     * onSaveTaskDone.
     */
    int pendingSaveTasks = 0;
    /**
     * Reset on each Save click and set by any failed task, so one failure keeps the activity open
     * even after later tasks succeed.
     */
    boolean saveFailed = false;

    /**
     * When the hide-system-bar preference is non-zero, Back only re-dims the system bar and never
     * closes the activity; otherwise it finishes. The superclass is not called.
     */
    @Override
    public void onBackPressed() {
        if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        else finish();
    }

    @Override
    public void onResume() {
        // Reapplies the low-profile flag on every resume when the preference asks for it.
        if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        systemDevice = Static.listDevices.getSelectedDevice();
        setTitle(getString(R.string.configuration) + " " + systemDevice.userName);
        // Looks the device up by host name first and falls back to its id. Contacts.initialize
        // later reads device.index for the actuator keys.
        device = Static.getSystemConfig().getByHostName(systemDevice.hostName);
        if (device == null) device = Static.getSystemConfig().getById(systemDevice.deviceId);
        setContentView(R.layout.bell_config_activity);
        // applType 0 gives sensor portrait and 1 gives landscape; any other value keeps the
        // default orientation.
        if (Static.applType == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        if (Static.applType == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        bellCfg1Contacts = (Button) findViewById(R.id.bell_cfg_1_contact_b);
        bellCfg2Contacts = (Button) findViewById(R.id.bell_cfg_2_contact_b);
        bellCfg3Contacts = (Button) findViewById(R.id.bell_cfg_3_contact_b);
        bellCfg4Contacts = (Button) findViewById(R.id.bell_cfg_4_contact_b);
        bellCfg1Contacts.setOnClickListener(this);
        bellCfg2Contacts.setOnClickListener(this);
        bellCfg3Contacts.setOnClickListener(this);
        bellCfg4Contacts.setOnClickListener(this);
        bellCfgLabel[0] = (EditText) findViewById(R.id.bell_cfg_1_label_text);
        bellCfgLabel[1] = (EditText) findViewById(R.id.bell_cfg_2_label_text);
        bellCfgLabel[2] = (EditText) findViewById(R.id.bell_cfg_3_label_text);
        bellCfgLabel[3] = (EditText) findViewById(R.id.bell_cfg_4_label_text);
        bellCfgContactsList[0] = (TextView) findViewById(R.id.bell_cfg_1_contact_list);
        bellCfgContactsList[1] = (TextView) findViewById(R.id.bell_cfg_2_contact_list);
        bellCfgContactsList[2] = (TextView) findViewById(R.id.bell_cfg_3_contact_list);
        bellCfgContactsList[3] = (TextView) findViewById(R.id.bell_cfg_4_contact_list);
        bellCfgExit = (Button) findViewById(R.id.bell_cfg_exit_b);
        bellCfgSave = (Button) findViewById(R.id.bell_cfg_save_b);
        bellCfgExit.setOnClickListener(this);
        bellCfgSave.setOnClickListener(this);
        ipdoorBellsConfig = new IpdoorBellsConfig();
        // A local device is read synchronously and its contacts are built at once. A remote one is
        // fetched off the UI thread, and its contacts are built only in the task's onPostExecute.
        if (systemDevice.isMe()) {
            ipdoorBellsConfig.getFromDB();
            initContacts();
            refreshContacts();
        } else {
            GetBellsConfigTask getBellsConfigTask = new GetBellsConfigTask(this, systemDevice);
            getBellsConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Bell indexes are 1-based: getBellByIndex(i) for i = 1..size fills label and contact slot
     * i-1. Each Contacts starts from the full contact table and then enables the bell's saved
     * contacts.
     */
    private void initContacts() {
        for (int i = 1; i <= ipdoorBellsConfig.bells.size(); i++) {
            IpdoorBellsConfig.IpdoorBellConfig bell = ipdoorBellsConfig.getBellByIndex(i);
            bellCfgLabel[i-1].setText(bell.displayName);
            contacts[i-1] = new Contacts();
            contacts[i-1].initialize(bell.contacts);
        }
    }

    /**
     * Joins enabled contacts as "user - display", one per line. For example, "A - Hall\nB -
     * Kitchen\n" is trimmed to "A - Hall\nB - Kitchen". The length check leaves an empty string
     * unchanged.
     */
    private void refreshContacts() {
        for (int i = 1; i <= ipdoorBellsConfig.bells.size(); i++) {
            String str = "";
            for (Contacts.Contact contact : contacts[i-1].items) if (contact.enabled) str += contact.userName + " - " + contact.displayName + "\n";
            if (str.length() > 1) str = str.substring(0, str.length() - 1);
            bellCfgContactsList[i-1].setText(str);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity, and each bell button opens the dialog with its 1-based
        // bell number.
        if (v == bellCfg1Contacts) setContactsDlg(1);
        if (v == bellCfg2Contacts) setContactsDlg(2);
        if (v == bellCfg3Contacts) setContactsDlg(3);
        if (v == bellCfg4Contacts) setContactsDlg(4);
        if (v == bellCfgExit) finish();

        if (v == bellCfgSave) {
            saveFailed = false;
            // Label edits reach the config only here, matched by bell.id to label slot id-1.
            for (IpdoorBellsConfig.IpdoorBellConfig bell : ipdoorBellsConfig.bells) {
                if (!bell.displayName.equals(bellCfgLabel[bell.id-1].getText().toString())) {
                    someChange = true;
                    bell.displayName = bellCfgLabel[bell.id - 1].getText().toString();
                }
            }
            // finish() only schedules closing, so the monitor registration below still runs for a
            // local save.
            if (systemDevice.isMe()) {
                ipdoorBellsConfig.saveToDB();
                if (Static.targa != null) Static.targa.refreshBells();
                finish();
            } else {
                SendBellsConfigTask sendBellsConfigTask = new SendBellsConfigTask(this, systemDevice);
                // Counted here and decremented by the task through onSaveTaskDone.
                pendingSaveTasks++;
                sendBellsConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Register this device as a targa on every monitor that is a contact of some bell
            HashSet<Integer> deviceIds = new HashSet<>();
            for (IpdoorBellsConfig.IpdoorBellConfig ipdoorBellConfig: ipdoorBellsConfig.bells) {
                for (ContactWithTimeBands device: ipdoorBellConfig.contacts) {
                    deviceIds.add(device.id);
                }
            }
            for (int deviceId: deviceIds) {
                // Negative ids are the actuator keys added by Contacts.initialize, and they are
                // skipped.
                if (deviceId >= 0) {
                    IpdoorDevice ipdoorDevice = IpdoorDevices.getByIndex(deviceId);
                    if (ipdoorDevice.isIpdoorDevice() && !ipdoorDevice.isForeignIpdoorDevice()) {
                        // A monitor on this device is edited in its database directly; the
                        // hasTarga check avoids adding the same targa twice.
                        if (ipdoorDevice.isMe()) {
                            IpdoorMonitorConfig ipdoorMonitorConfig = new IpdoorMonitorConfig();
                            ipdoorMonitorConfig.getFromDB();
                            if (!ipdoorMonitorConfig.hasTarga(systemDevice.deviceId)) ipdoorMonitorConfig.targas.add(systemDevice.deviceId);
                            ipdoorMonitorConfig.saveToDB();
                        } else {
                            UpdateMonitorConfigTask updateMonitorConfigTask = new UpdateMonitorConfigTask(this, systemDevice.deviceId, ipdoorDevice);
                            pendingSaveTasks++;
                            updateMonitorConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }

            // With no background tasks started, the activity closes now. Otherwise the last
            // onSaveTaskDone closes it.
            if (pendingSaveTasks == 0) finish();
        }
    }

    /**
     * Runs on the UI thread from each task's onPostExecute. Example with two tasks: the first
     * fails, so saveFailed becomes true and the counter drops to 1; the second succeeds and the
     * counter reaches 0, but the activity stays open.
     */
    private void onSaveTaskDone(boolean failed) {
        if (failed) saveFailed = true;
        if (--pendingSaveTasks == 0 && !saveFailed) finish();
    }

    /**
     * Shared with Contact.setTimeBands and the row listeners for redraws; each opened dialog
     * replaces it.
     */
    ContactListAdapter adapter;
    Button saveBtn, exitBtn;

    /**
     * bell is 1-based. Checkbox toggles change the shared Contacts entries directly, so they stay
     * in this activity after Exit, but the bell's contact list is rebuilt only by Save.
     */
    private void setContactsDlg(final int bell) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.bell_config_dialog);
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.bell) + " " + bell);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        ListView lv = (ListView) dialog.findViewById(R.id.bell_cfg_contact_list);
        adapter = new ContactListAdapter(contacts[bell-1]);
        lv.setAdapter(adapter);
        Button saveBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_save_b);
        Button exitBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_exit_b);
        saveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null Contacts means the config never loaded for this bell, so there is nothing
                // to store.
                if (adapter.contacts == null) {
                    dialog.dismiss();
                    return;
                }
                // Replaces the bell's contacts with the enabled entries, keeping their time bands
                // and delay.
                ipdoorBellsConfig.getBellByIndex(bell).contacts = adapter.getEnabled();
                // An empty or null label is filled from the enabled display names, for example "
                // Hall Kitchen" with its leading space.
                if (ipdoorBellsConfig.getBellByIndex(bell).displayName == null || ipdoorBellsConfig.getBellByIndex(bell).displayName.equals("")) {
                    ipdoorBellsConfig.getBellByIndex(bell).displayName = adapter.buildLabel();
                    bellCfgLabel[bell-1].setText(ipdoorBellsConfig.getBellByIndex(bell).displayName);
                }
                someChange = true;
                dialog.dismiss();
                refreshContacts();
            }
        });
        exitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * getItem returns null and getItemId returns 0, so rows and listeners find their data in
     * contacts.items by position.
     */
    private class ContactListAdapter extends BaseAdapter {
        Contacts contacts = null;

        ContactListAdapter(Contacts contacts) {
            this.contacts = contacts;
        }

        @Override
        public int getCount() {
            return (contacts == null) ? 0 : contacts.items.size();
        }

        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        List<ContactWithTimeBands> getEnabled() {
            List<ContactWithTimeBands> ret = new ArrayList<>();
            for (Contacts.Contact contact: contacts.items) {
                if (contact.enabled) ret.add(new ContactWithTimeBands(contact.id, contact.ipdoorTimeBands, contact.delay));
            }
            return ret;
        }

        String buildLabel() {
            String label = "";
            for (Contacts.Contact contact : contacts.items) {
                if (contact.enabled) label += " " + contact.displayName;
            }
            return label;
        }

        /**
         * A new row is inflated on every call and the recycled view is not reused. The position is
         * stored as the id of the checkbox and time-band button so their listeners can find the
         * contact.
         */
        @Override
        public View getView(int pos, View child, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = null;
            container = (LinearLayout) layoutInflater.inflate(R.layout.bell_config_list_row, null);
            CheckBox cb = (CheckBox) container.findViewById(R.id.bell_cfg_check);
            ImageButton btn = (ImageButton) container.findViewById(R.id.bell_time_bands_btn);
            ImageView icon = (ImageView) container.findViewById(R.id.bell_icon);

            final Contacts.Contact contact = contacts.items.get(pos);
            cb.setText(contact.userName + " - " + contact.displayName);
            cb.setChecked(contact.enabled);
            cb.setId(pos);

            // Type 2 shows the monitor icon and type 3 the army_knife icon. Anything else,
            // including actuator keys of type 4, shows the door icon.
            if (contact.deviceType == 2) icon.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
            else if (contact.deviceType == 3) icon.setImageDrawable(getResources().getDrawable(R.drawable.army_knife));
            else icon.setImageDrawable(getResources().getDrawable(R.drawable.door));

            // The time-band button appears only for enabled contacts. Its icon marks contacts that
            // have non-empty bands or a delay above 0.
            if (contact.enabled) {
                btn.setVisibility(View.VISIBLE);
                if ((contact.ipdoorTimeBands != null && !contact.ipdoorTimeBands.isEmpty()) || contact.delay > 0)
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.time_bands_yes));
                else btn.setImageDrawable(getResources().getDrawable(R.drawable.time_bands_no));
                btn.setId(pos);
            }
            else btn.setVisibility(View.INVISIBLE);

            cb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Contacts.Contact contact = contacts.items.get(v.getId());
                    if (cb.isChecked()) contact.enabled = true;
                    else contact.enabled = false;
                    // The redraw shows or hides the time-band button for the toggled row.
                    adapter.notifyDataSetChanged();
                }
            });

            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Contacts.Contact contact = contacts.items.get(v.getId());
                    // The bands are parsed from the contact's string and the contact is passed to
                    // the dialog; Contact overrides setTimeBands to refresh the list.
                    IpdoorTimeBands tb = new IpdoorTimeBands();
                    tb.fromStr(contact.ipdoorTimeBands);
                    tb.timeBandsDlg(me, me.getResources().getString(R.string.time_bands) + " " + systemDevice.userName + " " + contact.displayName, contact,
                            true);
                }
            });
            return container;
        }
    }

    /**
     * Candidate contacts for one bell. Each setter updates every item with a matching id, and ids
     * that are not in the list are ignored.
     */
    class Contacts {
        public List<Contact> items = new ArrayList<Contact>();

        public void addContact(int id, String userName, String displayName, int deviceType) {
            items.add(new Contact(id, userName, displayName, deviceType, false));
        }

        public void setEnabled(int id) {
            for (Contact item : items) if (item.id == id) item.enabled = true;
        }

        public void setTimeBands(int id, String timeBands) {
            for (Contact item : items) if (item.id == id) item.ipdoorTimeBands = timeBands;
        }

        public void setDelay(int id, int delay) {
            for (Contact item : items) if (item.id == id) item.delay = delay;
        }

        public void initialize(List<ContactWithTimeBands> contacts) {
            // Only contacts of device type 2 or 3 are listed, ordered by type.
            Cursor contact_table = Static.dataBase.query("contact", new String[]{"_id", "contact_user_name",
                            "contact_display_name", "contact_device_type"}, "contact_device_type = 2 OR contact_device_type = 3",
                    null, null, null, "contact_device_type");
            if (contact_table.moveToFirst())
                do addContact(contact_table.getInt(0), contact_table.getString(1), contact_table.getString(2),
                        contact_table.getInt(3));
                while (contact_table.moveToNext());
            contact_table.close();
            // The three actuator keys get ids -1, -2 and -3 and type 4. The lookup uses the device
            // resolved in onCreate.
            IpdoorActuatorsConfig actuators = Static.getSystemConfig().ipdoorActuatorsConfig;
            // Actuator keys are listed with negative ids
            for (int i=1; i <= 3; i++) {
                IpdoorActuatorsConfig.IpdoorActuator actuator = actuators.find(device.index, i);
                addContact(-i, getResources().getString(R.string.key) + " " + i, actuator.name, 4);
            }
            // Saved contacts are applied last, so only entries that exist in the table or among
            // the keys become enabled.
            for (ContactWithTimeBands contact : contacts) {
                setEnabled(contact.id);
                setTimeBands(contact.id, contact.timeBands);
                setDelay(contact.id, contact.delay);
            }
        }

        /**
         * Starts disabled with an empty time-band string.
         */
        class Contact extends ObjectWithTimeBands {
            int id, delay;
            boolean enabled;
            String userName, displayName;
            int deviceType;

            Contact(int id, String userName, String displayName, int deviceType, boolean enabled) {
                this.id = id;
                this.enabled = enabled;
                this.userName = userName;
                this.displayName = displayName;
                this.deviceType = deviceType;
                ipdoorTimeBands = "";
            }

            /**
             * Refreshes through the activity's current adapter after storing the bands.
             */
            @Override
            void setTimeBands(String s) {
                super.setTimeBands(s);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces ipdoorBellsConfig with the one read from the remote device. A missing address or a
     * read failure sets status 1.
     */
    private class GetBellsConfigTask extends DialogAsyncTask {
        int status = 0;
        DeviceDiscoverer.SystemDevices.SystemDevice device;

        GetBellsConfigTask(Activity activity, DeviceDiscoverer.SystemDevices.SystemDevice device) {
            this.activity = activity;
            this.device = device;
            init(getString(R.string.wait), getString(R.string.retrieving_bells_config), 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (device.getAddress() != null) {
                    ipdoorBellsConfig = IpdoorBellsConfig.read(device.getAddress());
                } else status = 1;
            } catch (IOException | ClassNotFoundException e) {
                status = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            terminate();
            if (status == 1) doWarning(device.userName + " non risponde");
            else {
                initContacts();
                refreshContacts();
            }
        }
    }

    /**
     * Sends the current config, and an IOException sets status 1. The outcome is reported to
     * onSaveTaskDone, so this task counts toward pendingSaveTasks.
     */
    private class SendBellsConfigTask extends DialogAsyncTask {
        int status = 0;
        DeviceDiscoverer.SystemDevices.SystemDevice device;

        SendBellsConfigTask(Activity activity, DeviceDiscoverer.SystemDevices.SystemDevice device) {
            this.activity = activity;
            this.device = device;
            init(activity.getString(R.string.wait), activity.getString(R.string.sending_bells_config), 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ipdoorBellsConfig.send(device.getAddress());
            } catch (IOException e) {
                status = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            terminate();
            if (status == 1) doWarning(device.userName + activity.getString(R.string.dont_answer));
            onSaveTaskDone(status == 1);
        }
    }

    /**
     * Reads the monitor's config from its address, appends the targa id if it is missing, and
     * sends the config back.
     */
    private class UpdateMonitorConfigTask extends DialogAsyncTask {
        int status = 0;
        int targaId;
        IpdoorDevice monitorDevice;

        UpdateMonitorConfigTask(Activity activity, int targaId, IpdoorDevice monitorDevice) {
            this.activity = activity;
            this.monitorDevice = monitorDevice;
            this.targaId = targaId;
            init(activity.getString(R.string.wait), activity.getString(R.string.updating_bells_monitors), 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A missing address or a null config leaves status at 0, so it counts as success.
                if (monitorDevice != null && monitorDevice.getAddress() != null) {
                    IpdoorMonitorConfig ipdoorMonitorConfig = IpdoorMonitorConfig.read(monitorDevice.getAddress());
                    if (ipdoorMonitorConfig != null && !ipdoorMonitorConfig.hasTarga(targaId)) {
                        ipdoorMonitorConfig.targas.add(targaId);
                        ipdoorMonitorConfig.send(monitorDevice.getAddress());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                status = 1;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                status = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            terminate();
            // Read or send errors warn with the monitor's name; every outcome is reported to
            // onSaveTaskDone.
            if (status == 1) doWarning(monitorDevice.userName + " " + activity.getString(R.string.dont_answer));
            onSaveTaskDone(status == 1);
        }
    }
}
