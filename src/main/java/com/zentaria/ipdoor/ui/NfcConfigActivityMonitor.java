package com.zentaria.ipdoor.ui;

/** Activity per la configurazione del lettore badge nfc. */
public class NfcConfigActivityMonitor extends NfcConfigActivity {
}
