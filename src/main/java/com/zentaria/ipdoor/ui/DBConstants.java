/*
 * Defines the SQLite table and column names that the UI code uses in its queries, each table
 * constant followed by the columns of that table. Column names mostly carry the table name as a
 * prefix, which keeps them unambiguous when tables are joined, as Contacts does with contact and
 * bell_contact. Extending BaseColumns makes _ID available through this interface, which is how
 * Contacts refers to row ids. The interface also holds the integer codes for preference value
 * types.
 */
package com.zentaria.ipdoor.ui;

import android.provider.BaseColumns;

public interface DBConstants extends BaseColumns {
	/**
	 * These contact columns come before TABLE_CONTACT; the rest of the contact table's columns are
	 * declared further down with it.
	 */
	public final static String   CONTACT_DISPLAY_NAME = "contact_display_name";
	public final static String   CONTACT_USER_NAME = "contact_user_name";
	/** Text: アドレス */
	public final static String   CONTACT_ADDR = "contact_ip_addr";
	
	/** Table. */
	public final static String   TABLE_MESSAGE = "message";
	public final static String   MESSAGE_BELL = "message_bell";
	public final static String   MESSAGE_TIME = "message_time";
	public final static String   MESSAGE_STATUS = "message_status";
	public final static String   MESSAGE_PATH = "message_path";

	/** Table. */
	public final static String   TABLE_RING = "ring";
	public final static String   RING_FILE = "ring_file";
	public final static String   RING_NAME = "ring_name";
	/** Table. */
	public final static String   TABLE_RING_CONTACT = "ring_contact";
	/**
	 * The ring_contact table has one column for the ring and one for the contact.
	 */
	public final static String   RING_CONTACT_RING = "ring_contact_ring";
	public final static String   RING_CONTACT_CONTACT = "ring_contact_contact";
	
	/** Table. */
	public final static String   TABLE_LOG = "log";
	public final static String   LOG_CODE = "log_code";
	public final static String   LOG_TIME = "log_time";
	public final static String   LOG_DESCR = "log_descr";

	/** Table. */
	public final static String   TABLE_BELL = "bell";
	/**
	 * Only the display name is declared here; the row id comes from BaseColumns.
	 */
	public final static String   BELL_DISPLAY_NAME = "bell_display_name";
	
	/** Table. */
	public final static String   TABLE_BELL_KEY = "bell_key";
	public final static String   BELL_KEY_BELL = "bell_key_bell";
	public final static String   BELL_KEY_KEY = "bell_key_key";
	/**
	 * A bell key entry has its own time bands column, apart from the bell's contact links.
	 */
	public final static String   BELL_KEY_TIME_BANDS = "bell_key_time_bands";
	
	/**
	 * The badge table has a master flag column and one column for each of the two gates.
	 */
	public final static String   TABLE_BADGE = "badge";
	public final static String   BADGE_CODE = "badge_code";
	public final static String   BADGE_MASTER = "badge_master";
	public final static String   BADGE_GATE_1 = "badge_gate1";
	public final static String   BADGE_GATE_2 = "badge_gate2";
	

	public final static String   TABLE_INTERCOM = "intercom";
	public final static String   INTERCOM_TO = "intercom_to";
	public final static String   INTERCOM_BTN = "intercom_btn";
	public final static String   INTERCOM_AUTO_ANSWER = "intercom_auto_answer";

	/**
	 * No column constants of its own; only _ID from BaseColumns applies.
	 */
	public final static String   TABLE_CAM = "cam";

	public final static String   TABLE_SERVER = "server";
	/** shares the intercom column name */
	public final static String   SERVER_TO = "intercom_to";
	/** shares the intercom column name */
	public final static String   SERVER_BTN = "intercom_btn";

	public final static String   TABLE_POSTIT = "postit";
	public final static String   POSTIT_TYPE = "postit_type";
	public final static String   POSTIT_TIME = "postit_time";
	public final static String   POSTIT_VALIDITY = "postit_validity";
	public final static String   POSTIT_CONTACT = "postit_contact";
	/**
	 * The postit table has time bands and a validity column, next to its contact and message.
	 */
	public final static String   POSTIT_TIME_BANDS = "postit_time_bands";
	public final static String   POSTIT_MESSAGE = "postit_message";

	
	public final static String   TABLE_ACTUATOR = "actuator";
	public final static String   ACTUATOR_NAME = "actuator_name";
	public final static String   ACTUATOR_INDEX = "actuator_index";
	public final static String   ACTUATOR_ENABLED = "actuator_enabled";
	public final static String   ACTUATOR_ENABLED_FROM_REMOTE = "actuator_enabled_from_remote";
	public final static String   ACTUATOR_HTTP_ID = "actuator_http_id";
	/**
	 * The actuator's contact column and HTTP id sit with its enabled flags.
	 */
	public final static String   ACTUATOR_CONTACT = "actuator_contact";

	/**
	 * Contacts reads this table: a row links a bell to a contact, with a time bands string parsed
	 * by IpdoorTimeBands and an integer delay read with getInt.
	 */
	public final static String   TABLE_BELL_CONTACT = "bell_contact";
	public final static String   BELL_CONTACT_BELL = "bell_contact_bell";
	/** INTEGER, negative values refer to key devices */
	public final static String   BELL_CONTACT_CONTACT = "bell_contact_contact";
	public final static String   BELL_CONTACT_TIME_BANDS = "bell_contact_time_bands";
	/**
	 * Read as an int and given to the Contact constructor as delay.
	 */
	public final static String   BELL_CONTACT_DELAY = "bell_contact_delay";

	/**
	 * No column constants are declared for monitor_monitor in this interface.
	 */
	public final static String   TABLE_MONITOR_MONITOR = "monitor_monitor";
	public final static String   TABLE_MONITOR_TARGA = "monitor_targa";
	public final static String   MONITOR_TARGA_TARGA = "monitor_targa_targa";
	/**
	 * Uses the contact prefix although it is declared with the monitor constants.
	 */
	public final static String   CONTACT_ADDRESS_TYPE = "contact_address_type";

	
	public final static String   TABLE_TEXT = "text";
	public final static String   TEXT_ENABLED = "text_enabled";
	public final static String   TEXT_TEXT = "text_text";
	public final static String   TEXT_FONT_SIZE = "text_font_size";


	public final static String   TABLE_CALL_LOG = "call_log";
	public final static String   CALL_LOG_ID_TAG = "call_log_id_tag";
	public final static String   CALL_LOG_BELL = "call_log_bell";
	public final static String   CALL_LOG_TIME = "call_log_time";
	/**
	 * Call log entries hold a read flag, a path and a status for each bell call.
	 */
	public final static String   CALL_LOG_READED = "call_log_readed";
	public final static String   CALL_LOG_PATH = "call_log_path";
	public final static String   CALL_LOG_STATUS = "call_log_status";

	/**
	 * Contacts selects the user name, display name and address columns from this table and filters
	 * on CONTACT_DEVICE_TYPE with the values 2 and 3.
	 */
	public final static String   TABLE_CONTACT = "contact";
	public final static String   CONTACT_PASSWORD = "contact_password";
	public final static String   CONTACT_DEVICE_TYPE = "contact_device_type";
	public final static String   CONTACT_DEVICE_SUBTYPE = "contact_device_subtype";
	public final static String   CONTACT_DOMAIN_NAME = "contact_domain_name";
	public final static String   CONTACT_MASTER = "contact_master";
	public final static String   CONTACT_WIFI_ON = "contact_wifi_on";
	public final static String   CONTACT_CAM_URL = "contact_cam_url";
	public final static String   CONTACT_COMMANDS = "contact_commands";
	public final static String   CONTACT_HOST_NAME = "contact_host_name";
	public final static String   CONTACT_PORT = "contact_port";
	public final static String   CONTACT_SERVER_USER_NAME = "contact_server_user_name";
	public final static String   CONTACT_SELECTED_TARGA = "contact_selected_targa";

	
	public final static String   TABLE_REG = "reg";
	public final static String   REG_ID = "reg_id";
	/**
	 * A reg row refers to its contact through this column.
	 */
	public final static String   REG_CONTACT_ID = "reg_contact_id";

	/**
	 * The remaining reg columns hold the proxy, domain, credentials and STUN server settings.
	 */
	public final static String   REG_DEFAULT_PROXY = "reg_default_proxy";
	public final static String   REG_DISPLAY_NAME = "reg_display_name";
	public final static String   REG_USER_NAME = "reg_user_name";
	public final static String   REG_DOMAIN = "reg_domain";
	public final static String   REG_PASSWD = "reg_passwd";
	public final static String   REG_PROXY = "reg_proxy";
	public final static String   REG_OUTBOUND_PROXY = "reg_outbound_proxy";
	public final static String   REG_STUN_SERVER = "reg_stun_server";
	
	
	
	/**
	 * A preference row has a name, group, modifiable flag and type, plus separate string, integer
	 * and float value columns.
	 */
	public final static String   TABLE_PREFERENCE = "preference";
	public final static String   PREFERENCE_NAME = "preference_name"; 
	public final static String   PREFERENCE_MODIFIABLE = "preference_modifiable";
	public final static String   PREFERENCE_GROUP = "preference_group";
	/** Type of value 1: string; 2: Integer; 3: float	*/ 
	public final static String   PREFERENCE_TYPE = "preference_type"; 
	public final static String   PREFERENCE_STRING = "preference_string"; 
	public final static String   PREFERENCE_INTEGER = "preference_integer"; 
	/** Min of admitted values*/ 
	public final static String   PREFERENCE_INTEGER_RANGE_MIN = "preference_integer_range_min"; 
	/** Max of admitted values*/ 
	public final static String   PREFERENCE_INTEGER_RANGE_MAX = "preference_integer_range_max";
	/**
	 * The integer and float columns each have their own min and max range columns.
	 */
	public final static String   PREFERENCE_FLOAT = "preference_float"; 
	/** Min of admitted values*/ 
	public final static String   PREFERENCE_FLOAT_RANGE_MIN = "preference_float_range_min"; 
	/** Max of admitted values*/ 
	public final static String   PREFERENCE_FLOAT_RANGE_MAX = "preference_float_range_max";
	/** string */
	public final static int   PREFERENCE_TYPE_STRING = 1;
	/** integer */
	public final static int   PREFERENCE_TYPE_INTEGER = 2;
	/** float */
	public final static int   PREFERENCE_TYPE_FLOAT = 3;
}
