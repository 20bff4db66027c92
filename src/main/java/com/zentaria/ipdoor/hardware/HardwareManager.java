package com.zentaria.ipdoor.hardware;

import android.os.Handler;

import com.zentaria.ipdoor.ui.Static;

/**
 * Class that manages Ipdoor hardware
 */
public abstract class HardwareManager {
    /**
     * Values accepted by setOutput as its command argument.
     */
    public static final int OUT_CMD_OPEN = 0;
    public static final int OUT_CMD_CLOSE = 1;
    public static final int OUT_CMD_PULSE = 2;

    /**
     * Start and stop values for the proximity sensor.
     */
    public static final int PROX_SENSOR_START = 1;
    public static final int PROX_SENSOR_STOP = 0;

    /**
     * Returned by getTemperature when no reading exists. It is far below any physical Celsius
     * value, so it cannot be confused with a real reading.
     */
    public static final double UNKNOWN_TEMPERATURE = -10000;

    protected HardwareEventListener listener;

    /** utility factory method, easier than calling isEasy() */
    public static HardwareManager create() {
        // The implementation is chosen by Static.isEasy(). create, getInstance and destroy must
        // all get the same answer, or they act on different singletons.
        return Static.isEasy() ? EasyHardwareManager.create() : IpdoorPeer.create();
    }

    /** utility factory method, easier than calling isEasy() */
    public static HardwareManager getInstance() {
        return Static.isEasy() ? EasyHardwareManager.getInstance() : IpdoorPeer.getInstance();
    }

    /** utility factory method, easier than calling isEasy() */
    public static void destroy() {
        if (Static.isEasy()) {
            EasyHardwareManager.destroy();
        } else {
            IpdoorPeer.destroy();
        }
    }

    /**
     * The hardware event listener. All callbacks do nothing by default.
     */
    public static class HardwareEventListener {
        protected Handler mHandler;// Handler bound to the thread that created the listener
        public HardwareEventListener() {
            // new Handler() binds to the Looper of the calling thread. A listener must therefore
            // be built on a thread that has a Looper, or this constructor throws.
            mHandler = new Handler();
        }

        public void onBellButtonPressed(final int button, final boolean long_press) { }
        public void onProximitySensorChanged(final int proximityValue) { }
        public void onInputActivated(int inputCmd, boolean longPress) { }
        public void onNfcMasterBadgeDiscovered() { }
        public void onNfcSlaveBadgeDiscovered(String serialNumber) { }
        public void onNfcMasterRegistrationDone() { }
    }

    /**
     * Set listener
     */
    public void setListener(HardwareEventListener listener) {
        // Only one listener is held. Each call replaces the previous one.
        this.listener = listener;
    }

    /**
     * Initialize Ipdoor hardware
     *
     * @return true on success, false otherwise.
     */
    public abstract boolean initialize();

    public abstract boolean isInitialized();

    /**
     * Enable watchdog system
     */
    public abstract void enableWatchdog();

    /**
     * Disable watchdog system
     */
    public abstract void disableWatchdog();

    /** Signal the Ipdoor device that we are alive and well */
    public abstract void startKickingWatchdog();

    /** Signal the Ipdoor device that it can (and will) reboot soon */
    public abstract void stopKickingWatchdog();

    /**
     * Get firmware version string
     */
    public abstract String getFirmwareVersion();

    /**
     * Get temperature (degrees Celsius)
     * If unknown temperature, return UNKNOWN_TEMPERATURE
     */
    public abstract double getTemperature();

    /**
     * Set specified output to command. Value 'command' can be 
     * OUT_CMD_OPEN, OUT_CMD_CLOSE or OUT_CMD_PULSE
     *
     * @param output: output terminal
     * @param command: command to apply
     */
    public abstract void setOutput(int output, int command);

    /**
     * <p>Get the input status, true if input is activated, false if it's not</p>
     * @param input : the index of the input
     * @return true if input is activated, false if it's not
     */
    public abstract boolean getInputStatus(int input);

    /**
     * Simulate input activation.
     * (just for debugging purpose)
     * @param input the input to simulate
     * @param long_press second flag passed with the simulated activation
     */
    public abstract void simulateInputActivation(int input, boolean long_press);

    /**
     * Get the proximity sensor status
     */
    public abstract boolean getProxSensorStatus();

    /**
     * Set the light behaviour
     * @param automatic true for automatic behaviour
     */
    public abstract void setLightBehaviour(boolean automatic);

    /**
     * Hooks that callers invoke around network connect and disconnect and after preferences
     * change.
     */
    public abstract void notifyAfterNetworkConnection();
    public abstract void notifyBeforeNetworkDisconnection();
    public abstract void notifyAfterPreferencesChanged();

    /**
     * Start and stop NFC badge registration and affiliation.
     */
    public abstract void startNfcMasterRegistration();
    public abstract void stopNfcMasterRegistration();
    public abstract void stopNfcSlaveAffiliation();
}
