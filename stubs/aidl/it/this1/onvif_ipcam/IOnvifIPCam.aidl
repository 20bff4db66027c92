// Stand-in for the AIDL interface of the external ONVIF camera app, as OnvifServer calls it.
package it.this1.onvif_ipcam;

import it.this1.onvif_ipcam.OnvifIPCamConf;

interface IOnvifIPCam {
    void setConfiguration(in OnvifIPCamConf conf);
    void start();
    void stop();
}
