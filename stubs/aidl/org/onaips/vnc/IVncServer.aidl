// Stand-in for the AIDL interface of the external VNC server app, as IpdoorServer calls it.
package org.onaips.vnc;

interface IVncServer {
    boolean start();
    boolean stop();
    boolean isRunning();
}
