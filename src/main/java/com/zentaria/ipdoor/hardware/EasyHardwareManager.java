/*
 * Drives door-station hardware through sysfs GPIO files: inputs are read from each pin's data
 * file, and outputs are written there as "1" or "0". One single-thread scheduled executor runs
 * every periodic job: bell-button polling every 100 ms, watchdog kicks every 10 s, NFC badge reads
 * every second, and the delayed proximity-off event. Proximity key events passed to inputEvent
 * report to the listener, drive the light and start or stop badge polling. Badge codes read over
 * serial are matched against the stored list to pulse gate outputs or run the master and slave
 * badge flows. create() must precede initialize(), and destroy() stops the executor and NFC port.
 */
package com.zentaria.ipdoor.hardware;

import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorBadges;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.utils.NetworkUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EasyHardwareManager extends HardwareManager {
	private static final String TAG = EasyHardwareManager.class.getSimpleName();
	
	/**
	 * Base directory for pin files, overridable with the ipdoor.gpio system property; a pin name
	 * plus "/data" is appended to it.
	 */
	private static final String GPIO_DIRECTORY_PATH = System.getProperty("ipdoor.gpio", "/sys/class/gpio_sw/");
	
	private static final int LIGHT_SENSOR_KEYCODE = 1010;
	/**
	 * inputEvent only acts on this key code, after first discarding codes outside 1001 to 1012.
	 */
	private static final int PROX_SENSOR_KEYCODE = 1012;
	
	/***** SINGLETON *****/
	private static EasyHardwareManager instance;
	/**
	 * Only builds the executor and pin handles; no pin file is touched until initialize() runs.
	 */
	private EasyHardwareManager() {
		executor = Executors.newSingleThreadScheduledExecutor();
		proxSensorGpio = new InputGpio("PG0");
		lightSensorGpio = new InputGpio("PG5");
		bellButtonsGpios = new InputGpio[] { new InputGpio("PB2"), new InputGpio("PB3"), new InputGpio("PH5"),
				new InputGpio("PH4") };
		actuator1Gpio = new OutputGpio("PG8");
		actuator2Gpio = new OutputGpio("PG9");
		lightGpio = new OutputGpio("PL9");
		watchdogGpio = new OutputGpio("PL8");
		watchdogKickGpio = new OutputGpio("PG4");
		nfcPowerGpio = new OutputGpio("PG1");
		nfcResetGpio = new OutputGpio("PL7");
	}
	/**
	 * Any previous instance is destroyed first, so its executor and NFC port are closed before the
	 * new one replaces it.
	 */
	public static EasyHardwareManager create() {
		if (instance != null)
			destroy();
		instance = new EasyHardwareManager();
		return instance;
	}
	public static EasyHardwareManager getInstance() {
		return instance;
	}
	/**
	 * shutdownNow also cancels the bell, watchdog and NFC tasks; getInstance returns null
	 * afterwards.
	 */
	public static void destroy() {
		if (instance != null) {
			if (instance.executor != null) {
				instance.executor.shutdownNow();
			}
			if (instance.nfcHelper != null)
				instance.nfcHelper.close();
			instance.stopNfcListening();
			instance = null;
		}
	}
	
	/***** OBJECT *****/
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> bellButtonsListeningTask;
	private ScheduledFuture<?> watchdogKickerTask;
	/**
	 * Non-null while a proximity-off event is pending; inputEvent cancels it and the task
	 * re-checks it under the instance lock.
	 */
	private ScheduledFuture<?> fireProxSensorStoppedEventTask;
	
	private InputGpio proxSensorGpio;
	private InputGpio lightSensorGpio;
	private InputGpio[] bellButtonsGpios;
	private OutputGpio actuator1Gpio;
	private OutputGpio actuator2Gpio;
	private OutputGpio lightGpio;
	private OutputGpio watchdogGpio;
	private OutputGpio watchdogKickGpio;
	private OutputGpio nfcPowerGpio;
	private OutputGpio nfcResetGpio;
	
	/**
	 * When true, updateLightStatus turns the lamp on in darkness regardless of the proximity
	 * input.
	 */
	private boolean lightIgnoresProxSensor = false;
	
	private EasyNfcHelper nfcHelper;
	private boolean nfcMasterRegistrationInProgress = false;
	
	@Override
	public boolean initialize() {
		// Returns false when create() has not set the singleton; otherwise it starts the watchdog,
		// powers and resets the NFC reader, opens its port and starts bell polling.
		if (instance != null) {
			// Start watchdog.
			startKickingWatchdog();
			
			// Configure NFC.
			nfcPowerGpio.setStatus(true);
			// Driving reset low and then high happens before the serial port is opened.
			nfcResetGpio.setStatus(false);
			nfcResetGpio.setStatus(true);
			try {
				// The serial device defaults to /dev/ttyS1 at 9600 baud. If opening fails, false
				// is returned, but the watchdog kicker started above keeps running.
				nfcHelper = new EasyNfcHelper(new File(System.getProperty("ipdoor.nfc", "/dev/ttyS1")), 9600);
	        } catch (SecurityException e) {
	            e.printStackTrace();
	            return false;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
			
			// Update the status of all the doorbell buttons every 100 ms.
			bellButtonsListeningTask = executor.scheduleWithFixedDelay(new Runnable() {
				// All buttons start as true, so a pin reading 1 at start fires nothing and the
				// first reading of 0 fires at once.
				private boolean[] previousButtonsStates = { true, true, true, true };
				@Override
				public void run() {
					for (int i = 0; i < bellButtonsGpios.length; i++)
						if (bellButtonsGpios[i].isOn() != previousButtonsStates[i]) {
							previousButtonsStates[i] = bellButtonsGpios[i].isOn();
							// The listener gets the inverse of the pin level, so a pin at 0 on
							// index 2 reports button 2 as pressed.
							listener.onBellButtonPressed(i, !bellButtonsGpios[i].isOn());
						}
				}
			}, 100, 100, TimeUnit.MILLISECONDS);
			
			return true;
		}
		return false;
	}
	@Override
	public boolean isInitialized() {
		// Only checks that a singleton exists, so it is true even if initialize() failed or never
		// ran.
		return (instance != null);
	}
	@Override
	public boolean getInputStatus(int inputIndex) {
		return false;
	}
	@Override
	public boolean getProxSensorStatus() {
		return proxSensorGpio.isOn();
	}
	@Override
	public void setOutput(int outputIndex, int mode) {
		OutputGpio gpio;
		int pulseTimeoutMillis;
		// Indices 1 and 2 select the actuators and their pulse-time preferences; any other index
		// returns with no effect.
		switch (outputIndex) {
		case 1:
			gpio = actuator1Gpio;
			pulseTimeoutMillis = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER, "out1_pulse_time");
			break;
		case 2:
			gpio = actuator2Gpio;
			pulseTimeoutMillis = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER, "out2_pulse_time");
			break;
		default:
			return;
		}
		final OutputGpio gpio1 = gpio;
		final int i1 = pulseTimeoutMillis;
		// Runs on its own thread, so a pulse's sleep blocks neither the caller nor the shared
		// executor.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If another on, off or pulse request holds this pin, the new request is dropped
				// rather than queued.
				if (gpio1.lock()) {
					switch (mode) {
						case 0: // on
							gpio1.setStatus(true);
							break;
						case 1: // off
							gpio1.setStatus(false);
							break;
						case 2: // pulse
							gpio1.setStatus(true);
							try {
								// The preference is taken as seconds, so a value of 3 keeps the
								// pin on for 3000 ms.
								Thread.sleep(i1 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// Releases the pin and restores the interrupt flag before leaving
								// early.
								gpio1.unlock();
								Thread.currentThread().interrupt();
								return;
							}
							gpio1.setStatus(false);
							break;
					}
					gpio1.unlock();
				}
			}
		}).start();
	}
	@Override
	public void simulateInputActivation(int inputIndex, boolean setToOn) {
		return;
	}
	@Override
	public void setLightBehaviour(boolean ignoreProxSensor) {
		lightIgnoresProxSensor = ignoreProxSensor;
	}
	@Override
	public void startNfcMasterRegistration() {
		nfcMasterRegistrationInProgress = true;
	}
	@Override
	public void stopNfcMasterRegistration() {
		nfcMasterRegistrationInProgress = false;
	}
	@Override
	public void stopNfcSlaveAffiliation() {
		nfcSlaveAffiliationInProgress = false;
	}
	@Override
	public void enableWatchdog() {
		// The watchdog enable pin is active-low: writing 0 enables and 1 disables.
		watchdogGpio.setStatus(false);
	}
	@Override
	public void disableWatchdog() {
		watchdogGpio.setStatus(true);
	}
	@Override
	public String getFirmwareVersion() {
		return null;
	}
	@Override
	public double getTemperature() {
		return -10000;
	}
	@Override
	public void startKickingWatchdog() {
		// Every 10 s the kick pin goes low and then high; the first kick comes 10 s after the task
		// starts.
		watchdogKickerTask = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				watchdogKickGpio.setStatus(false);
				watchdogKickGpio.setStatus(true);
			}
		}, 10, 10, TimeUnit.SECONDS);
	}
	@Override
	public void stopKickingWatchdog() {
		watchdogKickerTask.cancel(false);
	}
	@Override
	public void notifyBeforeNetworkDisconnection() {
		// No need to act here.
	}
	@Override
	public void notifyAfterNetworkConnection() {
		// No need to act here.
	}
	@Override
	public void notifyAfterPreferencesChanged() {
		// Re-reads the light behaviour from the leds_status preference, so settings changes apply
		// without a restart.
		lightIgnoresProxSensor = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER, "leds_status");
	}
	
	public void inputEvent(int keyCode) {
		Log.i(TAG, "onKeyUp keycode = " + keyCode);
		if (keyCode < 1001 || keyCode > 1012) return;
		switch (keyCode) {
		case PROX_SENSOR_KEYCODE:
			// A pin reading 1 schedules a proximity value 0 event 10 s later; while one is
			// pending, further readings of 1 don't reschedule.
			if (proxSensorGpio.isOn()) {
				if (fireProxSensorStoppedEventTask == null) {
					fireProxSensorStoppedEventTask = executor.schedule(
							new Runnable() {
							@Override
							public void run() {
								listener.onProximitySensorChanged(0);
								updateLightStatus();
								// NFC polling is stopped only if the pending-event field is still
								// set, checked under the same lock inputEvent uses to clear it.
								synchronized (EasyHardwareManager.this) {
									if (fireProxSensorStoppedEventTask != null)
										stopNfcListening();
								}
							}}, 10, TimeUnit.SECONDS);
				}
			} else {
				// A pin reading 0 cancels any pending off event, then reports 1, updates the light
				// and starts badge polling, which is a no-op if polling already runs.
				synchronized (this) {
					if (fireProxSensorStoppedEventTask != null) {
						fireProxSensorStoppedEventTask.cancel(false);
						fireProxSensorStoppedEventTask = null;
					}
				}
				listener.onProximitySensorChanged(1);
				updateLightStatus();
				startNfcListening();
			}
			// With prox_sensor_key3 enabled, every proximity key event, whatever the pin level,
			// also pulses output 2.
			if (IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER, "prox_sensor_key3")) {
				setOutput(2, 2);
			}
			break;
		}
	}
	private void updateLightStatus() {
		// Reading 1 on the light-sensor pin counts as dark. In that case the lamp turns on unless
		// the proximity pin reads 1 and the lamp follows proximity; for example, dark with
		// proximity at 0 turns it on. With light present it is always off.
		if (lightSensorGpio.isOn()) { // there is no light around
			if (proxSensorGpio.isOn() && lightIgnoresProxSensor == false) {
				lightGpio.setStatus(false);
			} else {
				lightGpio.setStatus(true);
			}
		} else {
			lightGpio.setStatus(false);
		}
	}
	
	/***** UTILS *****/
	private static class InputGpio {
		public String name;
		
		public InputGpio(String name) {
			this.name = name;
		}
		
		/**
		 * Reads up to four characters and treats any first character other than '0' as on; an I/O
		 * error reads as off.
		 */
		public boolean isOn() {
			File file = new File(GPIO_DIRECTORY_PATH + name + "/data");
			boolean ret;
			FileReader fileReader = null;
			char[] charBuf = new char[4];
			try {
				fileReader = new FileReader(file);
				fileReader.read(charBuf, 0, 4);
				ret = (charBuf[0] != '0');
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (fileReader != null)
						fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}
	}
	private static class OutputGpio {
		public String name;
		
		private boolean locked;
		
		public OutputGpio(String name) {
			this.name = name;
			locked = false;
		}

		/**
		 * Each call opens the data file, writes one character and closes it; write errors are only
		 * logged.
		 */
		public void setStatus(boolean setToOn) {
			File file = new File(GPIO_DIRECTORY_PATH + name + "/data");
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(file);
				if (setToOn) fileWriter.write("1");
				else fileWriter.write("0");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileWriter != null)
						fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Non-blocking try-lock: when it is already held this returns false at once, and only the
		 * caller that got true may call unlock.
		 */
		public synchronized boolean lock() {
			if (locked == true) return false;
			else {
				locked = true;
				return true;
			}
		}
		public synchronized void unlock() {
			locked = false;
		}
	}
	
	/***** NFC *****/
	private ScheduledFuture<?> nfcListeningTask;
	private boolean nfcSlaveAffiliationInProgress;
	
	/**
	 * Both this and stopNfcListening are synchronized on the instance, so the task field is set
	 * and cleared under one lock; a second start while polling is a no-op.
	 */
	private synchronized void startNfcListening() {
		if (nfcListeningTask == null) {
			nfcListeningTask = executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					readNfcBadge();
				}
			}, 1, 1, TimeUnit.SECONDS);
		}
	}
	private synchronized void stopNfcListening() {
		if (nfcListeningTask != null) {
			nfcListeningTask.cancel(false);
			nfcListeningTask = null;
		}
	}
	/**
	 * Must only be called from one thread at a time!
	 */
	private void readNfcBadge() {
		byte[] key = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		byte[] buffer = new byte[20];
		// readBadge returning 0 counts as success; the hex of the buffer's first 16 bytes becomes
		// the badge code.
		boolean result = (nfcHelper.readBadge(0, (byte) 0, (byte) 0, (byte) 1, key, buffer) == 0);
		if (result) {
			String code = NetworkUtils.bytesToHex(Arrays.copyOfRange(buffer, 0, 16));
			Log.i(TAG, "Read data: " + code);
			// Master registration takes priority: the badge just read replaces the stored master,
			// and registration ends after that single read.
			if (nfcMasterRegistrationInProgress) {
				replaceMasterBadge(code);
				listener.onNfcMasterRegistrationDone();
				nfcMasterRegistrationInProgress = false;
			} else {
				// During slave affiliation each read badge goes to the listener; only
				// stopNfcSlaveAffiliation clears this flag.
				if (nfcSlaveAffiliationInProgress) {
					listener.onNfcSlaveBadgeDiscovered(code);
				} else {
					// Otherwise the badge list is loaded from the database on every read, so
					// stored changes apply to the next badge.
					IpdoorBadges badges = new IpdoorBadges();
					badges.getFromDB(true);
					int badgeIndex = badges.find(code);
					if (badgeIndex != -1) { // yes, this is a valid badge
						IpdoorBadges.IpdoorBadge badge = badges.badges.get(badgeIndex);
						// A master badge switches reads into affiliation mode, while a normal
						// badge pulses each gate whose flag is 1, possibly both.
						if (badge.master == true) {
							listener.onNfcMasterBadgeDiscovered();
							nfcSlaveAffiliationInProgress = true;
						} else {
							if (badge.gate1 == 1) {
								setOutput(1, 2);
							}
							if (badge.gate2 == 1) {
								setOutput(2, 2);
							}
						}
					} else {
						Log.w(TAG, "Read an unknown badge");
					}
				}
			}
		} else {
			Log.e(TAG, "Nfc read error");
		}
	}
	/**
	 * Loads the stored badges, swaps in the new master code and writes the whole list back.
	 */
	private void replaceMasterBadge(String code) {
		IpdoorBadges badges = new IpdoorBadges();
		badges.getFromDB(true);
		badges.replaceMaster(code);
		badges.saveToDB();
	}
}
