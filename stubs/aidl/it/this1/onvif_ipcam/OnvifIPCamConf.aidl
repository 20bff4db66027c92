// The configuration that the ONVIF camera app takes, written in src/main/java.
package it.this1.onvif_ipcam;

parcelable OnvifIPCamConf;
