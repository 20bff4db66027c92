/*
 * Talks to a separate I/O board over a TCP socket and turns the board's signals into listener
 * callbacks. Each packet is 48 bytes: four little-endian ints followed by a 32-byte ASCII field.
 * create makes the single instance and initialize connects, starts the listening thread, then
 * pushes badges and configuration. Outgoing commands go through sendPackets, which writes one
 * packet at a time and blocks until the listening thread hands back the echoed answer, so code
 * running on that thread must send from another thread. A WatchDog thread polls input and
 * temperature, while timer helpers track proximity presence and NFC master-badge registration.
 */
package com.zentaria.ipdoor.hardware;

import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorBadges;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorMaintenance;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.Static;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every operation works on the instance built by create(); sendPackets locks that instance, so
 * commands issued from different threads go out one exchange at a time.
 */
public class IpdoorPeer extends HardwareManager {
	private static final String TAG = IpdoorPeer.class.getSimpleName();
	// slave commands, sent from master to slave
	private static final int CMD_CONFIG_NFC = 6;
	/**
	 * Carries one badge: val is the master flag, par1 and par2 the gate values, buf the code;
	 * sendBadges frames a run of these between CONFIG_NFC start and stop packets.
	 */
	private static final int CMD_CONFIG_DATA = 7;
	private static final int CMD_CONFIG_OUT = 3;
	private static final int CMD_CONFIG_PROX_SENS = 8;
	private static final int CMD_CONFIG_LIGHT_SENS = 10;
	private static final int CMD_SETTING_OUT = 4;
	private static final int CMD_SETTING_LED = 9;
	private static final int CMD_READ_OUT = 5;
	private static final int CMD_READ_IN = 11;
	private static final int CMD_NFC_MASTER = 12;
	static final int CMD_READ_TEMP_SENSOR = 2;
	private static final int CMD_CONFIG_WDOG = 13;
	private static final int CMD_GET_VER = 14;

	// slave signals, sent from slave to master
	private static final int SIGN_CAP_KEYS = 32; // keys capacitive: par1=(idx),
													// par2=(event_type)
	private static final int SIGN_IN = 33; // inputs of slave status
	private static final int SIGN_PROX_SENS = 34; // proximity sensor: val=(0:
													// off, 1: on)

	private static final int SIGN_CONFIG_NFC = 37; // nfc config from slave
	/**
	 * A badge read by the peer, with its code in buf; it becomes the new master during
	 * registration, or goes to the listener in affiliation mode.
	 */
	private static final int SIGN_AFFIL_NFC = 38;
	/**
	 * val values of CMD_CONFIG_NFC that open and close a badge upload.
	 */
	private static final int STOP_NFC_SENDING = 0;
	private static final int START_NFC_SENDING = 1;

	/**
	 * par2 values of a SIGN_CAP_KEYS packet; processKeyEvent ignores any other value.
	 */
	private static final int BTN_RELEASED = 0;
	private static final int BTN_PRESSED = 1;
	private static final int BTN_DEBOUNCE_MS = 100;

	/**
	 * Preference keys of the IPDOOR_PEER group; getInputStatus and the configure helpers read them
	 * to fill packet fields.
	 */
	public static final String LEDS_STATUS = "leds_status";
	public static final String INPUT_OUT_DOOR_BUTTON_CONDITION = "input_out_door_button_condition";
	public static final String INPUT_ALARM_CONDITION = "input_alarm_condition";
	public static final String LIGHT_PULSE_TIME = "light_pulse_time";
	public static final String LIGHT_SENSOR_MAX = "light_sensor_max";
	public static final String LIGHT_SENSOR_MIN = "light_sensor_min";
	public static final String PROX_SENSOR_LEDS = "prox_sensor_leds";
	public static final String RING_REPEATER_NORMAL_OPEN = "ring_repeater_normal_open";
	public static final String OUT1_PULSE_TIME = "out1_pulse_time";
	public static final String OUT2_PULSE_TIME = "out2_pulse_time";
	public static final String OUT3_PULSE_TIME = "out3_pulse_time";
	public static final String OUT4_PULSE_TIME = "out4_pulse_time";
	public static final String PROX_SENSOR_KEY3 = "prox_sensor_key3";
	public static final String PROX_SENSOR_RANGE_MIN = "prox_sensor_range_min";
	public static final String PROX_SENSOR_RANGE_MAX = "prox_sensor_range_max";
	public static final String PROX_SENSOR_RANGE_DELTA = "prox_sensor_range_delta";
	public static final String AUX_PULSE_TIME = "aux_pulse_time";

	// output indexes, to action/query on output
	// out1 is ring_repeater
	private static final int OUT_1 = 1;
	private static final int OUT_2 = 2;
	private static final int OUT_3 = 3;

	private static final int OUT_4 = 4;
	//--
	// output meanings for call from Ipdoor class
	public static final int OUT_RING_REPEATER = OUT_1;
	public static final int OUT_LIGHT = OUT_2;
	public static final int OUT_AUX = OUT_3;
	public static final int OUT_CHANGE_MIC = OUT_3;
	/**
	 * par1 values for output packets: in CMD_CONFIG_OUT, PULSE is paired with a pulse time in par2
	 * and STATE with nothing.
	 */
	private static final int OUT_MODE_PULSE = 0;
	private static final int OUT_MODE_STATE = 1;
	// socket constants
	private static final int SERVER_PORT = 80;
	/**
	 * Bounds the wait for each command's answer and, halved to 5000 ms, the socket connect;
	 * ProxSensorPresence reuses it as its 10 s absence delay.
	 */
	private static final int PEER_TIMEOUT = 10000; // ms
	/**
	 * Set only by create and cleared by destroy; sendPackets and the read methods lock on it and
	 * do nothing while it is null.
	 */
	public static IpdoorPeer instance = null;

	Socket peerSocket = null;
	public boolean connected = false;
	ListeningThread listeningThread;
	/**
	 * -10000.0 marks no reading yet; the WatchDog overwrites this field with each readTemperature
	 * result.
	 */
	private double temperature = -10000.0;
	/**
	 * Last code stored by setAlarmStatus, whichever input it came from; getInputStatus compares it
	 * for input 2.
	 */
	private int in2Status = 0;

	/**
	 * Built only when Static.isIpdoorTarga(); otherwise null, and every user checks for that.
	 */
	public ProxSensorPresence presence = null;
	private Timer debounceTimer = null;
	public MasterRegistration masterRegistration;
	/**
	 * Set when the peer reports a master badge; while set, SIGN_AFFIL_NFC badges go to the
	 * listener. stopNfcSlaveAffiliation clears it.
	 */
	private boolean affilMode = false;
	private WatchDog watchDog;

	/**
	 * Null until readVersion gets an answer, then formatted as val.par1.
	 */
	private String firmwareVersion;

	/**
	 * Leaves the socket closed; initialize must run before any command can be sent.
	 */
	private IpdoorPeer() {
		connected = false;
		os = null;
		is = null;

		if (Static.isIpdoorTarga()) {
			presence = new ProxSensorPresence();
			masterRegistration = new MasterRegistration();
		}
	}

	/**
	 * Any previous instance is destroyed first, so its pending timers are cancelled before the new
	 * object replaces it.
	 */
	public static IpdoorPeer create() {
		if (instance != null)
			destroy();

		instance = new IpdoorPeer();

		return instance;
	}

	public static IpdoorPeer getInstance() {
		return instance;
	}

	/**
	 * Only the timer helpers are torn down here: a pending presence timer ends with an absence
	 * notification, and a pending registration sends CMD_NFC_MASTER off.
	 */
	public static void destroy() {
		if (instance != null) {
			if (instance.presence != null)
				instance.presence.destroy();
			if (instance.masterRegistration != null)
				instance.masterRegistration.destroy();

			instance = null;
		}
	}

	/**
	 * The listening thread must run before any command is sent, because sendPackets waits for
	 * answers that only that thread delivers. Badge upload, configuration and version read are
	 * each blocking exchanges. Returns false, with nothing started, when the connect fails.
	 */
	public boolean initialize() {
		if (connect()) {
			startListening();
			if (Static.isIpdoorTarga())
				sendAllBadges();
			configure();
			readVersion();
			return true;
		} else {
			return false;
		}
	}

	public boolean isInitialized() {
		return connected;
	}

	/**
	 * Only input 2 can report true, and only when the stored code equals the INPUT_ALARM_CONDITION
	 * preference; for example, a preference of 1 and a last SIGN_IN with val 1 give true.
	 */
	public boolean getInputStatus(int inputIdx) {
		if (inputIdx == 2) { // input 2 is compared with the alarm condition
			int inCondition = IpdoorPreferences.Pref.getInteger(
					IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER,
					INPUT_ALARM_CONDITION);
			if (in2Status == inCondition) {
				return true;
			}
		}

		return false;
	}

	public boolean getProxSensorStatus() {
		if (presence != null) {
			return presence.getStatus();
		}
		return false;
	}

	/**
	 * mode 2 is passed through as par1 with par2 left 0; any other mode goes out as a STATE level
	 * in par2. Example: setOutput(OUT_LIGHT, 1) sends cmd 4, val 2, par1 1, par2 1. A failed
	 * exchange is only printed.
	 */
	public void setOutput(int idx, int mode) {
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();
		pkt.clean();

		pkt.cmd = CMD_SETTING_OUT;
		pkt.val = idx;
		if (mode == 2)
			pkt.par1 = mode;
		else {
			pkt.par1 = OUT_MODE_STATE;
			pkt.par2 = mode;
		}

		pkts.add(pkt);
		Log.d(TAG, "SetOutput val=" + pkt.val + " par1=" + pkt.par1
				+ " par2=" + pkt.par2);

		try {
			sendPackets(pkts);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends CMD_SETTING_LED with val 1 for on and 0 for off.
	 */
	public void setLightBehaviour(boolean status) {
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();
		pkt.clean();

		pkt.cmd = CMD_SETTING_LED;
		pkt.val = (status ? 1 : 0);
		pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	public void startNfcMasterRegistration() {
		if (masterRegistration != null)
			masterRegistration.start();
	}

	/**
	 * Passing false ends registration without the onNfcMasterRegistrationDone callback.
	 */
	public void stopNfcMasterRegistration() {
		if (masterRegistration != null)
			masterRegistration.stop(false);
	}

	/**
	 * Leaves affiliation mode and pushes the badge list read from the database to the peer.
	 */
	public void stopNfcSlaveAffiliation() {
		affilMode = false;
		sendAllBadges();
	}
	public void enableWatchdog() {
		activateWD(true);
	}
	public void disableWatchdog() {
		activateWD(false);
	}

	/**
	 * Starts a poller only when none is running; connect also starts one on every successful
	 * connection.
	 */
	public void startKickingWatchdog() {
		if (watchDog == null) {
			watchDog = new WatchDog();
			watchDog.start();
		}
	}

	/**
	 * Joins the thread, which can take up to its one-second sleep plus any exchange in flight.
	 */
	public void stopKickingWatchdog() {
		if (watchDog != null) {
			watchDog.terminate();
			try {
				watchDog.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			watchDog = null;
		}
	}

	/**
	 * The listening thread is stopped before the socket closes; otherwise its read would fail and
	 * its IOException handler would reconnect.
	 */
	public void notifyBeforeNetworkDisconnection() {
		terminateListening();
		disconnect();
	}

	/**
	 * Only reconnects and restarts listening; configuration and badges are not resent here.
	 */
	public void notifyAfterNetworkConnection() {
		connect();
		startListening();
	}

	public void notifyAfterPreferencesChanged() {
		configure();
	}

	/**
	 * Takes the same path as a SIGN_IN packet, with 1 for active and 0 for inactive.
	 */
	public void simulateInputActivation(int idx, boolean val) {
		setAlarmStatus(val ? 1 : 0, idx);
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public double getTemperature() {
		return temperature;
	}

	// accumulates the fixed-size packets read from the peer
	private class PktBuff {
		/**
		 * 48 bytes: 16 bytes of header ints plus the 32-byte padded string that cat(byte[],
		 * String) writes.
		 */
		byte buf[] = new byte[16 * 3];
		int rp = 0;

		public PktBuff() {

		}

		public void reset() {
			rp = 0;
		}

		/**
		 * Stores one byte and returns true once the last slot, index 47, is filled; rp then stays
		 * at 47, so reset must run before the next packet.
		 */
		public boolean push(int tk) {
			boolean res = false;
			buf[rp] = (byte) tk;
			if (rp == buf.length - 1)
				res = true;
			else
				rp++;

			return res;
		}

		/**
		 * Decodes the fixed layout: ints from bytes 0-3, 4-7, 8-11 and 12-15, then bytes 16-47 as
		 * the string. The zero padding stays in the string as NUL characters.
		 */
		public PeerPacket getPacket() {
			byte tok[];
			PeerPacket pkt = new PeerPacket();

			int p = 0;
			tok = Arrays.copyOfRange(buf, p, 4);
			pkt.cmd = byteArrayToInt(tok);
			p += 4;
			tok = Arrays.copyOfRange(buf, p, 8);
			pkt.val = byteArrayToInt(tok);
			p += 4;
			tok = Arrays.copyOfRange(buf, p, 12);
			pkt.par1 = byteArrayToInt(tok);
			p += 4;
			tok = Arrays.copyOfRange(buf, p, 16);
			pkt.par2 = byteArrayToInt(tok);
			p += 4;
			tok = Arrays.copyOfRange(buf, p, 16 * 3);
			try {
				pkt.buf = new String(tok, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return pkt;
		}
	}

	/**
	 * Sole reader of the socket: it decodes each packet, handles peer signals, passes command
	 * echoes to the waiting PeerSender, and reconnects on failure.
	 */
	private class ListeningThread extends Thread {
		long lastTimeKeyEvent = 0;
		int lastKeyStatus = 0;
		int lastKeyVal = 0;
		PktBuff buf = new PktBuff();

		boolean terminateRequest = false;

		public ListeningThread() {
			super("IpdoorPeer-ListeningThread");
		}

		/**
		 * Returns null when there is no connection, which run treats as a cue to reconnect. The
		 * read timeout set in connect makes is.read throw SocketTimeoutException after about a
		 * second without data, so terminateRequest is checked regularly. Each call restarts the
		 * buffer with reset.
		 */
		private PeerPacket getPacket() throws IOException {
			if (buf == null)
				return null;

			if (!connected || is == null) {
				Log.e(TAG,
						"Try to read from peer when non connected");
				return null;
			}

			boolean packetComplete = false;
			buf.reset();
			while (!packetComplete && !terminateRequest && !isInterrupted()) {
				int chr = is.read();
				// end of stream: let the caller reconnect
				if (chr < 0)
					throw new IOException("peer closed the connection");
				packetComplete = buf.push(chr);
			}

			return buf.getPacket();
		}

		/**
		 * Forwards to the listener; with no listener the event is logged and dropped.
		 */
		private void buttonEvent(int idx, boolean pressed) {
			Log.i("Ipdoor", "Button event key " + idx + " pressed " + pressed);
			if (listener == null) {
				Log.w("Ipdoor", "return 1 - listener is null, instance is null? " + (IpdoorPeer.getInstance()==null?"yes" : "no"));
				return;
			}

			listener.onBellButtonPressed(idx, pressed);
		}

		/**
		 * Accepts key indexes 0 to 3; par2 0 reports a release and 1 a press, and any other value
		 * is ignored.
		 */
		private void processKeyEvent(PeerPacket pkt) {
			if (pkt == null)
				return;

			if (pkt.par1 > 3 || pkt.par1 < 0)
				return;

			if (pkt.par2 == BTN_RELEASED) {
				buttonEvent(pkt.par1, false);
			}
			if (pkt.par2 == BTN_PRESSED) {
				buttonEvent(pkt.par1, true);
			}
		}

		/**
		 * presence exists only when Static.isIpdoorTarga(); otherwise proximity packets are
		 * ignored.
		 */
		private void processProxSensEvent(PeerPacket pkt) {
			if (presence != null)
				presence.notifyEvent(pkt.val);
		}

		/**
		 * val is the input code and par1 the input index, matching setAlarmStatus(code, in).
		 */
		private void processInEvent(PeerPacket pkt) {
			if (pkt == null)
				return;

			setAlarmStatus(pkt.val, pkt.par1);
		}

		/**
		 * With no listener the packet is ignored and affiliation mode is not entered. A pending
		 * registration is stopped with badgeRegistered true, so the listener also gets
		 * onNfcMasterRegistrationDone.
		 */
		private void processMasterBadgeEvent(final PeerPacket pkt) {
			if (pkt == null)
				return;

			if (listener == null)
				return;

			if (masterRegistration != null && masterRegistration.pending()) {
				// stop sends a command whose answer is delivered only by this listening thread,
				// so it runs on a separate thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						masterRegistration.stop(true);
					}
				});
				t.start();
			}

			affilMode = true;
			listener.onNfcMasterBadgeDiscovered();
		}

		/**
		 * During master registration the badge becomes the new master. It is written to the
		 * database here, then the full list is uploaded and registration stopped on another
		 * thread, since both exchanges wait for answers that this thread delivers. Outside
		 * registration the badge reaches the listener only in affiliation mode.
		 */
		private void processSlaveBadgeEvent(final PeerPacket pkt) {
			if (pkt == null)
				return;

			if (listener == null)
				return;

			if (masterRegistration != null && masterRegistration.pending()) {
				// this badge will become the master;
				replaceMasterBadge(pkt.buf);

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						sendAllBadges();
						masterRegistration.stop(true);
					}
				});
				t.start();
			} else if (affilMode) {
				listener.onNfcSlaveBadgeDiscovered(pkt.buf);
			}
		}

		/**
		 * Dropped when no PeerSender exists yet. sendCmds holds the sender lock from its write
		 * until wait releases it, so this block can run only while the sender is waiting.
		 */
		private void processAnswerEvent(PeerPacket pkt) {
			if (pkt == null)
				return;

			// hand the answer to the sender waiting for it
			if (sender != null) {
				synchronized (sender) {
					sender.resp = pkt;
					sender.notify();
				}
			}
		}

		/**
		 * Signals are handled directly, echoes of the listed command codes count as answers, and
		 * any other cmd is discarded.
		 */
		private void processPacket(PeerPacket pkt) {
			if (pkt == null)
				return;

			if (pkt.cmd == SIGN_CAP_KEYS)
				processKeyEvent(pkt);
			else if (pkt.cmd == SIGN_PROX_SENS)
				processProxSensEvent(pkt);
			else if (pkt.cmd == SIGN_IN)
				processInEvent(pkt);
			else if (pkt.cmd == SIGN_CONFIG_NFC)
				processMasterBadgeEvent(pkt);
			else if (pkt.cmd == SIGN_AFFIL_NFC)
				processSlaveBadgeEvent(pkt);
			else if (pkt.cmd == CMD_CONFIG_NFC ||
					 pkt.cmd == CMD_CONFIG_DATA ||
					 pkt.cmd == CMD_CONFIG_OUT ||
					 pkt.cmd == CMD_CONFIG_PROX_SENS ||
					 pkt.cmd == CMD_SETTING_LED ||
					 pkt.cmd == CMD_SETTING_OUT ||
					 pkt.cmd == CMD_CONFIG_LIGHT_SENS ||
					 pkt.cmd == CMD_READ_IN ||
					 pkt.cmd == CMD_NFC_MASTER ||
					 pkt.cmd == CMD_CONFIG_WDOG ||
					 pkt.cmd == CMD_READ_TEMP_SENSOR ||
					 pkt.cmd == CMD_GET_VER)
				processAnswerEvent(pkt);
		}

		/**
		 * Loops until terminate. SocketTimeoutException must be caught before IOException because
		 * it is a subclass, which makes a read timeout a plain retry rather than a reconnect. Any
		 * other IOException, end of stream included, closes the socket and reconnects at once. A
		 * failed connect leaves connected false, so the next pass waits a second and tries again.
		 */
		@Override
		public void run() {
			while (!terminateRequest) {
				try {
					PeerPacket pkt = getPacket();
					if (pkt != null)
						processPacket(pkt);
					else if (!connected && !terminateRequest) {
						// not connected: wait a second, then try the connection again
						sleep(1000);
						disconnect();
						connect();
					}
				} catch (InterruptedException e) {
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					Log.e(TAG, "errore di rete " + e.getLocalizedMessage());
					disconnect();
					connect();
				}
			}
		}

		/**
		 * Takes effect once the current read returns or times out, within about one second.
		 */
		public void terminate() {
			terminateRequest = true;
		}
	}

	/**
	 * Replaced on each connect and nulled by disconnect; the sender and the listening thread both
	 * check them before use.
	 */
	DataOutputStream os;
	DataInputStream is;

	/**
	 * The connect gives up after 5000 ms (PEER_TIMEOUT / 2). On success a new WatchDog starts and
	 * its reference replaces any previous one; the reconnect paths in run call disconnect first,
	 * which stops the old one.
	 */
	private boolean connect() {
		try {
			peerSocket = new Socket();
			peerSocket.connect(new InetSocketAddress(IpdoorConfig
					.getEthPeerAddress(), SERVER_PORT), PEER_TIMEOUT / 2);
			peerSocket.setSoTimeout(1000); // timeout on read: we need it not to be "infinite" so the threads don't get into immortal suspension

			os = new DataOutputStream(
					peerSocket.getOutputStream());
			is = new DataInputStream(
					peerSocket.getInputStream());

			connected = true;
		} catch (IOException e) {
			if (!Static.isIpdoorMobileMonitor()) {
				if (Static.isIpdoorTarga())
					Log.e(TAG, "There's no Peer here!");
				if (Static.isIpdoorMonitor())
					Log.i(TAG, "There's no Peer here..");
			}
			e.printStackTrace();
			return false;
		}

		// Start watchdog thread
		watchDog = new WatchDog();
		watchDog.start();

		return true;
	}

	/**
	 * Stops and joins the WatchDog before closing, so its polls finish before the streams go away;
	 * connected is cleared only when a socket existed.
	 */
	private void disconnect() {
		try {
			if (watchDog != null) {
				watchDog.terminate();
				watchDog.join();
			}
			watchDog = null;
		} catch (InterruptedException e) {
		}

		if (peerSocket != null) {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();

				peerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			peerSocket = null;
			os = null;
			is = null;
			connected = false;
		}
	}

	/**
	 * Each call creates a new thread and overwrites listeningThread; terminateListening stops only
	 * the thread started last.
	 */
	private void startListening() {
		listeningThread = new ListeningThread();
		listeningThread.start();
	}

	private void terminateListening() {
		if (listeningThread != null) {
			listeningThread.terminate();
			try {
				listeningThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// little-endian
	public int byteArrayToInt(byte bytes[]) {
		int out = 0;
		for (int i = 0; i < 4; i++) {

			// Little-endian over the first 4 bytes: {0x01,0x02,0,0} gives 0x0201 = 513, and four
			// 0xFF give -1 because the top byte shifts into the sign bit.
			out += ((bytes[i] & 0x000000FF) << (i * 8));

		}
		return out;
	}

	// little-endian
	private byte[] intToByteArray(int i) {
		byte bytes[] = new byte[4];

		for (int k = 0; k < 4; k++) {
			// Byte k takes bits 8k to 8k+7, so 513 becomes {0x01,0x02,0,0} and -1 becomes four
			// 0xFF, the inverse of byteArrayToInt.
			bytes[k] = (byte) ((i >> k * 8) & 0xFF);
		}
		return bytes;
	}

	private byte[] cat(byte a[], byte b[]) {
		byte c[] = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Appends the ASCII bytes zero-padded to 32, so every packet is 48 bytes and an empty string
	 * yields 32 zero bytes. A string longer than 32 bytes makes the pad size negative, and the
	 * allocation throws NegativeArraySizeException.
	 */
	private byte[] cat(byte a[], String b) {
		byte bt[] = null;
		try {
			bt = b.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return a;
		}
		byte ret[] = cat(a, bt);
		byte pad[] = new byte[2 * 16 - bt.length];
		for (int i = 0; i < pad.length; i++)
			pad[i] = 0;
		ret = cat(ret, pad);

		return ret;
	}

	// Structure of the packet to send to the peer
	// INT: cmd
	// INT: val
	// INT: par1
	// INT: par2
	// STRING: buf, padded to 32 bytes
	private class PeerPacket {
		/**
		 * setPacket serializes the fields in this order and PktBuff.getPacket decodes them in the
		 * same order; a null buf goes out as 32 zero bytes.
		 */
		int cmd;
		int val;
		int par1;
		int par2;
		public String buf;

		PeerPacket() {
			clean();
		}

		void clean() {
			cmd = 0;
			val = 0;
			par1 = 0;
			par2 = 0;
			buf = null;
		}
	}

	/**
	 * One instance per sendPackets call. Its monitor is the handshake with processAnswerEvent,
	 * which stores the answer in resp and notifies.
	 */
	private class PeerSender {
		ArrayList<PeerPacket> cmds = null;
		ArrayList<PeerPacket> resps = null;

		PeerPacket resp;

		public PeerSender() {
			resps = new ArrayList<PeerPacket>();
		}

		public void setCmds(ArrayList<PeerPacket> cmds) {
			this.cmds = cmds;
		}

		/**
		 * Produces 16 header bytes followed by the 32-byte string block.
		 */
		private byte[] setPacket(PeerPacket pkt) {
			byte buf[] = intToByteArray(pkt.cmd);
			buf = cat(buf, intToByteArray(pkt.val));
			buf = cat(buf, intToByteArray(pkt.par1));
			buf = cat(buf, intToByteArray(pkt.par2));
			buf = cat(buf, (pkt.buf == null ? "" : pkt.buf));

			return buf;
		}

		/**
		 * Sends commands one at a time and waits up to PEER_TIMEOUT for each answer; resps gets
		 * one entry per completed wait, in command order. A missing answer, or one whose cmd
		 * differs, throws IOException and the remaining commands are not sent. When not connected
		 * nothing is sent and resps stays empty.
		 */
		public void sendCmds() throws IOException {
			if (!connected || os == null) {
				Log.e(TAG, "Trying to send comands to peer when none connected");
				return;
			}
			if (resps != null)
				resps.clear();
			for (PeerPacket cmd : cmds) {
				resp = null;

				try {
					// wait for the answer from the listening thread
					synchronized (this) {
						// Written under the lock, so the answer cannot be handed over before the wait.
						if (os != null)
							os.write(setPacket(cmd));
						// wait releases the sender lock so processAnswerEvent can set resp; it
						// returns on notify, or after 10 s with resp still null.
						wait(PEER_TIMEOUT);
					}

					if (resps != null)
						resps.add(resp);

					if (resp == null) {
						// mai ricevuta la risposta
						String errStr = "response timeout from peer"
								+ " [cmd: " + cmd.cmd + "]";
						Log.e(TAG, errStr);
						throw new IOException(errStr);
					}

					if (resp.cmd != cmd.cmd) {
						String errStr = "unexpected response from peer";
						Log.e(TAG, errStr);
						throw new IOException(errStr);
					}
				} catch (InterruptedException e) {
					// An interrupt during the wait is printed and the loop moves to the next
					// command, with no entry added for this one.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Points at the sender of the exchange in progress; sendPackets replaces it under the instance
	 * lock, and the listening thread reads it.
	 */
	PeerSender sender;

	/**
	 * Holding the instance lock keeps one exchange in flight, so sender always belongs to the
	 * exchange in progress. The read methods already hold the same lock, which is reentrant.
	 * Returns null if cmds or instance is null. It blocks until the listening thread delivers
	 * answers, so it must not run on that thread.
	 */
	private ArrayList<PeerPacket> sendPackets(ArrayList<PeerPacket> cmds)
			throws IOException{
		ArrayList<PeerPacket> resp = null;

		if (cmds == null || instance == null) {
			return resp;
		}
		synchronized (instance) {
			sender = new PeerSender();
			sender.setCmds(cmds);
			sender.sendCmds();
			resp = sender.resps;
		}
		return resp;
	}

	private void sendAllBadges() {
		IpdoorBadges badges = new IpdoorBadges();
		badges.getFromDB(true);
		sendBadges(badges);
	}

	/**
	 * Only updates the database; the peer learns of the change when the list is uploaded again.
	 */
	private void replaceMasterBadge(String code) {
		IpdoorBadges badges = new IpdoorBadges();
		badges.getFromDB(true);
		badges.replaceMaster(code);
		badges.saveToDB();
	}

	/**
	 * Upload framed as CONFIG_NFC start, one CONFIG_DATA per badge, then CONFIG_NFC stop; an empty
	 * list sends only start and stop.
	 */
	private void sendBadges(IpdoorBadges badges) {
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();
		pkt.clean();

		pkt.cmd = CMD_CONFIG_NFC;
		pkt.val = START_NFC_SENDING;
		pkts.add(pkt);

		for (IpdoorBadges.IpdoorBadge b : badges.badges) {
			pkt = new PeerPacket();
			pkt.clean();

			pkt.cmd = CMD_CONFIG_DATA;
			pkt.val = (b.master ? 1 : 0);
			pkt.par1 = b.gate1;
			pkt.par2 = b.gate2;
			pkt.buf = b.code;

			pkts.add(pkt);
		}

		pkt = new PeerPacket();
		pkt.clean();

		pkt.cmd = CMD_CONFIG_NFC;
		pkt.val = STOP_NFC_SENDING;
		pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e2) {
			Log.e(TAG, "Failed sending packets to peer, retrying...");
			// if some error occurs, retry one more time
			try {
				pkt = new PeerPacket();
				pkt.clean();
				pkt.cmd = CMD_CONFIG_NFC;
				pkt.val = STOP_NFC_SENDING;
				// Index 0 puts the extra stop ahead of the original start, badges and stop, and
				// the whole list is sent once more.
				pkts.add(0, pkt);
				sendPackets(pkts);
			} catch (IOException e3) {
				e3.printStackTrace();
			}
		}
	}

	// configure port output and other misc parameters
	private void configure() {
		// Runs after connect and after preference changes. Outside Static.isIpdoorTarga() only the
		// outputs are set up; otherwise proximity, LED and light-sensor settings follow, plus a
		// fresh read of the input reported as index 0.
		if (Static.isIpdoorTarga())
			configureTargaOutputs();
		else
			configureMonitorOutputs();

		if (Static.isIpdoorTarga()) {
			configureProxSensor();
			// Trying to configure LEDs with ON/OFF value
			setLightBehaviour(IpdoorPreferences.Pref.getBoolean(
					IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER,
					LEDS_STATUS));
			configureLightSensor();
			// read one sensor value to possibly fire auto-trigger
			setAlarmStatus(readIn(), 0); // read the current value
		}
		int i = IpdoorPreferences.Pref.getInteger(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE,
				IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE);
		// Any nonzero maintenance value enables the peer watchdog; activateWD sends on its own
		// thread, so configure can return before that exchange ends.
		activateWD(i != 0);
	}

	/**
	 * Outputs 1-3 pulse for the OUT1-3_PULSE_TIME preferences and output 4 follows a level; on
	 * failure the four packets are sent once more.
	 */
	private void configureTargaOutputs() {
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();

		pkt.clean();
		IpdoorPreferences prefs = new IpdoorPreferences();
		prefs.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER);

		pkt.cmd = CMD_CONFIG_OUT;
		pkt.val = OUT_1;
		pkt.par1 = OUT_MODE_PULSE;
		pkt.par2 = prefs.find(OUT1_PULSE_TIME).getInt();
		pkts.add(pkt);

		 pkt = new PeerPacket();
		 pkt.clean();
		 pkt.cmd = CMD_CONFIG_OUT;
		 pkt.val = OUT_2;
		 pkt.par1 = OUT_MODE_PULSE;
		 pkt.par2 = prefs.find(OUT2_PULSE_TIME).getInt();
		 pkts.add(pkt);

		pkt = new PeerPacket();
		pkt.clean();
		pkt.cmd = CMD_CONFIG_OUT;
		pkt.val = OUT_3;
		pkt.par1 = OUT_MODE_PULSE;
		pkt.par2 = prefs.find(OUT3_PULSE_TIME).getInt();
		pkts.add(pkt);

		pkt = new PeerPacket();
		pkt.clean();
		pkt.cmd = CMD_CONFIG_OUT;
		pkt.val = OUT_4;
		pkt.par1 = OUT_MODE_STATE;
		pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e) {
			// if some error occurs, retry one more time
			Log.e(TAG, "Failed sending packets to peer, retrying...");
			try {
				sendPackets(pkts);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Output 2 pulses for LIGHT_PULSE_TIME and outputs 1, 3 and 4 follow a level; on failure the
	 * packets are sent once more.
	 */
	private void configureMonitorOutputs() {
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();

		pkt.clean();
		IpdoorPreferences prefs = new IpdoorPreferences();
		prefs.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER);

		// ring repeater
		pkt = new PeerPacket();
		pkt.clean();
		pkt.cmd = CMD_CONFIG_OUT;
		pkt.val = OUT_1;
		pkt.par1 = OUT_MODE_STATE;
		pkts.add(pkt);

		// light pulse time
		pkt = new PeerPacket();
		pkt.clean();
		pkt.cmd = CMD_CONFIG_OUT;
		pkt.val = OUT_2;
		pkt.par1 = OUT_MODE_PULSE;
		pkt.par2 = prefs.find(LIGHT_PULSE_TIME).getInt();
		pkts.add(pkt);

		// audio switch
		pkt = new PeerPacket();
		pkt.cmd = CMD_CONFIG_OUT;
		pkt.val = OUT_3;
		pkt.par1 = OUT_MODE_STATE;
		pkts.add(pkt);

		 pkt = new PeerPacket();
		 pkt.clean();
		 pkt.cmd = CMD_CONFIG_OUT;
		 pkt.val = OUT_4;
		 pkt.par1 = OUT_MODE_STATE;
		 pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e) {
			// if some error occurs, retry one more time
			Log.e(TAG, "Failed sending packets to peer, retrying...");
			try {
				sendPackets(pkts);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Returns the val of the CMD_READ_IN answer, or 0 when the exchange fails or returns no
	 * answer.
	 */
	private int readIn() {
		int ret = 0;
		if (instance == null)
			return ret;

		synchronized (instance) {
			ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
			PeerPacket pkt = new PeerPacket();
			pkt.clean();
			pkt.cmd = CMD_READ_IN;
			pkts.add(pkt);

			ArrayList<PeerPacket> resp = null;
			try {
				resp = sendPackets(pkts);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (resp == null || resp.size() == 0) {
				return ret;
			}
			PeerPacket ret_pkt = resp.get(0);
			if (ret_pkt == null) {
				return ret;
			}
			ret = ret_pkt.val;
		}

		return ret;
	}

	/**
	 * Returns -10000 when the exchange returns no answer list, matching the initial temperature
	 * field.
	 */
	private double readTemperature() {
		double ret = -10000;
		if (instance == null)
			return ret;

		synchronized (instance) {
			ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
			PeerPacket pkt = new PeerPacket();
			pkt.clean();
			pkt.cmd = CMD_READ_TEMP_SENSOR;
			pkts.add(pkt);

			ArrayList<PeerPacket> resp = null;
			try {
				resp = sendPackets(pkts);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (resp == null || resp.size() == 0) {
				return ret;
			}
			PeerPacket ret_pkt = resp.get(0);
			if (ret_pkt == null) {
				return 0;
			}

			int sensValue = ret_pkt.val;
			// The raw value is scaled by 3.3/4096, so 2048 gives 1.65. Then 3.3/1.65 - 1.033 =
			// 0.967, whose ln is -0.0336; 3380/11.3024 = 299.05, and subtracting 274.2 leaves
			// about 24.85. A raw 0 makes the ratio infinite and the result -274.2.
			double mv = (((double) sensValue * 3.3) / (double) 4096);
			// convert the sensor voltage to degrees Celsius
			ret = 3380.0 / (11.336 + Math.log(3.3 / mv - 1.033)) - 273.15 - 1.05;
		}
		return ret;
	}

	private String readVersion() {
		String ret = "unknown";
		if (instance == null)
			return ret;

		synchronized (instance) {
			ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
			PeerPacket pkt = new PeerPacket();
			pkt.clean();
			pkt.cmd = CMD_GET_VER;
			pkts.add(pkt);

			ArrayList<PeerPacket> resp = null;
			try {
				resp = sendPackets(pkts);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (resp == null || resp.size() == 0) {
				return ret;
			}
			PeerPacket ret_pkt = resp.get(0);
			if (ret_pkt == null) {
				return ret;
			}
			// An answer with val 2 and par1 7 gives "2.7". Without an answer "unknown" is returned
			// and the field keeps its old value.
			firmwareVersion = ret_pkt.val + "." + ret_pkt.par1;
			ret = firmwareVersion;
		}
		return ret;
	}

	private void doAlarmAction(int code, int in) {
	}

	/**
	 * Stores the code as in2Status for any input index, and reports the input as active only for
	 * code 1.
	 */
	private void setAlarmStatus(int code, int in) {
		doAlarmAction(code, in);

		Log.d(TAG, "setAlarmStatus val=" + code + " input=" + in);

		in2Status = code;

		if (listener != null)
			listener.onInputActivated(in, code == 1 ? true : false);
	}

	// configure proxSensor
	private void configureProxSensor() {
		// Builds one CMD_CONFIG_PROX_SENS packet; if any of the four preferences it reads is
		// missing, nothing is sent.
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();
		int tmp;
		int tmp2;

		pkt.clean();
		IpdoorPreferences prefs = new IpdoorPreferences();
		prefs.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER);

		pkt.cmd = CMD_CONFIG_PROX_SENS;

		IpdoorPreferences.IpdoorPreference preference = prefs.find(PROX_SENSOR_KEY3);
		if (preference == null)
			return;

		tmp = preference.getInt();

		preference = prefs.find(PROX_SENSOR_LEDS);
		if (preference == null)
			return;

		tmp2 = preference.getInt();

		// With 0/1 preferences, key3 lands in bit 0 and leds in bit 1; for example, key3 1 and
		// leds 1 give 3.
		pkt.val = tmp + tmp2 * 2;

		preference = prefs.find(PROX_SENSOR_RANGE_MIN);
		if (preference == null)
			return;

		tmp = preference.getInt();

		pkt.par2 = tmp;

		preference = prefs.find(PROX_SENSOR_RANGE_DELTA);
		if (preference == null)
			return;

		tmp2 = preference.getInt();

		// par1 is min plus delta and par2 the min: min 20 and delta 15 give par1 35 and par2 20.
		pkt.par1 = tmp + tmp2;

		pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// configure LightSensor
	private void configureLightSensor() {
		// par1 carries LIGHT_SENSOR_MAX and par2 LIGHT_SENSOR_MIN; if either preference is
		// missing, nothing is sent.
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();

		pkt.clean();
		IpdoorPreferences prefs = new IpdoorPreferences();
		prefs.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER);

		pkt.cmd = CMD_CONFIG_LIGHT_SENS;

		IpdoorPreferences.IpdoorPreference preference = prefs.find(LIGHT_SENSOR_MAX);
		if (preference == null)
			return;

		pkt.par1 = preference.getInt();

		preference = prefs.find(LIGHT_SENSOR_MIN);
		if (preference == null)
			return;

		pkt.par2 = preference.getInt();

		pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * val 1 enables and val 0 disables master-badge registration on the peer; only
	 * MasterRegistration calls it.
	 */
	private void activateNFCMasterConf(boolean status) {
		ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
		PeerPacket pkt = new PeerPacket();

		pkt.clean();

		pkt.cmd = CMD_NFC_MASTER;
		pkt.val = (status ? 1 : 0);

		pkts.add(pkt);

		try {
			sendPackets(pkts);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the exchange on a new thread, so the caller does not block for up to PEER_TIMEOUT
	 * waiting for the answer.
	 */
	private void activateWD(final boolean status) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<PeerPacket> pkts = new ArrayList<IpdoorPeer.PeerPacket>();
				PeerPacket pkt = new PeerPacket();

				pkt.clean();

				pkt.cmd = CMD_CONFIG_WDOG;
				pkt.val = (status ? 1 : 0);

				pkts.add(pkt);

				try {
					sendPackets(pkts);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Debounces the proximity sensor: an ON reports presence at once, and an OFF reports absence
	 * only after 10 s with no new ON. Example: ON at 0 s reports 1; OFF at 2 s arms 12 s; ON at 5
	 * s cancels it silently; OFF at 8 s arms 18 s, when 0 is reported.
	 */
	private class ProxSensorPresence {
		long lastEventTime = -1;
		Timer timer = null;
		boolean status = false; // Default status
		public ProxSensorPresence() {

		}

		public boolean getStatus(){
			synchronized (this) {
				return status;
			}
		}
		/**
		 * A pending OFF timer is cancelled and absence is reported at once.
		 */
		void destroy() {
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;

				// stop off presence in case the timer is running
				notifyPresence(0);
			}
		}

		void notifyPresence(int presence) {
			status = (presence == 0) ? false : true;
			Log.d("Ipdoor", "Proximity Sensor presence=" + presence);
			if (listener != null)
				listener.onProximitySensorChanged(presence);
		}

		void notifyEvent(int val) {
			if (val == 1)
				sensorStart();
			else if (val == 0)
				sensorStop();
		}

		/**
		 * An ON within the OFF delay only cancels the timer, since presence was never withdrawn;
		 * with no timer, presence 1 is reported.
		 */
		void sensorStart() {
			synchronized (this) {
				Log.i("Ipdoor", "Proximity Sensor ON");
				
				if (timer != null) {
					timer.purge();
					timer.cancel();

					timer = null;
				} else
					notifyPresence(1);
			}
		}

		/**
		 * Each OFF restarts the delay from now, cancelling any earlier timer.
		 */
		void sensorStop() {
			synchronized (this) {
				Log.d("Ipdoor", "Proximity Sensor OFF");
				
				// stop the old timer, if any
				if (timer != null) {
					timer.purge();
					timer.cancel();
				}

				timer = new Timer();
				timer.schedule(new PresenceTimerTask(this), PEER_TIMEOUT);
			}
		}

		class PresenceTimerTask extends TimerTask {
			ProxSensorPresence proxSensorPresence = null;

			PresenceTimerTask(ProxSensorPresence obj) {
				proxSensorPresence = obj;
			}

			/**
			 * sensorStart nulls timer under the same lock, so a task that lost that race returns
			 * without reporting absence.
			 */
			@Override
			public void run() {
				synchronized (proxSensorPresence) {
					// an ON may have cancelled the timer while this task waited for the lock
					if (timer == null)
						return;
					timer.purge();
					timer.cancel();
					timer = null;
					notifyPresence(0);
				}
			}
		}
	}

	/**
	 * pending() is true while a timer is armed. start arms a 60 s window, and stop or the timeout
	 * disables registration on the peer.
	 */
	private class MasterRegistration {
		Timer timer = null;
		TimerNFCTask task = null;
		final int MASTER_REGISTRATION_TIMEOUT = 60000;

		private MasterRegistration() {

		}

		boolean pending() {
			return (timer != null);
		}

		void destroy() {
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;

				activateNFCMasterConf(false);
			}
		}

		/**
		 * Only the first start sends the enable command; a second start while pending just
		 * restarts the 60 s countdown.
		 */
		public void start() {
			synchronized (this) {
				if (timer == null)
					activateNFCMasterConf(true);
				else
					timer.cancel();

				timer = new Timer();
				timer.schedule(new TimerNFCTask(),
						MASTER_REGISTRATION_TIMEOUT);
			}
		}

		/**
		 * Does nothing unless registration is pending, so after the timeout task has run it is a
		 * no-op.
		 */
		public void stop(boolean badgeRegistered) {
			synchronized (this) {
				if (timer != null) {
					timer.cancel();
					timer = null;

					activateNFCMasterConf(false);
					if (listener != null && badgeRegistered == true)
						listener.onNfcMasterRegistrationDone();
				}
			}
		}

		// ends the registration when the timeout expires
		class TimerNFCTask extends TimerTask {
			/**
			 * Runs after 60 s without stop and reports completion to any listener, whether or not
			 * a badge was registered.
			 */
			@Override
			public void run() {
				if (timer != null)
					timer.cancel();
				timer = null;

				activateNFCMasterConf(false);

				if (listener != null)
					listener.onNfcMasterRegistrationDone();
			}
		}
	}

	// watch dog thread
	private class WatchDog extends Thread {
		/**
		 * Cleared by terminate; the loop notices within one sleep.
		 */
		boolean go = true;
		private final int intervalSec = 30;

		WatchDog() {
		}

		public void terminate() {
			go = false;
		}

		@Override
		public void run() {
			int count = 0;
			while (go == true) {
				// count advances once per second, so the exchanges run at once and then every 30 s
				// (counts 0, 30, 60 and so on); temperature gets each new reading.
				if ((count % intervalSec) == 0) {
					readIn();
					temperature = readTemperature();
				}
				count++;
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
