/*
 * Parcelable holder for a camera's host name and stream URI, letting the pair pass between Android
 * components. CREATOR rebuilds an instance through the private constructor, which delegates to
 * readFromParcel.
 */
package it.this1.onvif_ipcam;

import android.os.Parcel;
import android.os.Parcelable;

public final class OnvifIPCamConf implements Parcelable {
    private String hostName;
    private String streamURI;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public String getStreamURI() {
		return streamURI;
	}

	public void setStreamURI(String streamURI) {
		this.streamURI = streamURI;
	}
    
    public OnvifIPCamConf() {}
    
    private OnvifIPCamConf(Parcel in) {
		readFromParcel(in);
    }

	public static final Parcelable.Creator<OnvifIPCamConf> CREATOR
            = new Parcelable.Creator<OnvifIPCamConf>() {
        public OnvifIPCamConf createFromParcel(Parcel in) {
            return new OnvifIPCamConf(in);
        }

        public OnvifIPCamConf[] newArray(int size) {
            return new OnvifIPCamConf[size];
        }
    };

	/**
	 * Public, so an existing instance can be refilled; the read order must match writeToParcel
	 * (hostName, then streamURI) or the fields swap.
	 */
	public void readFromParcel(Parcel in) {
		this.hostName = in.readString();
		this.streamURI = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero flags that the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int index) {
		parcel.writeString(this.hostName);
		parcel.writeString(this.streamURI);
	}
	
}
