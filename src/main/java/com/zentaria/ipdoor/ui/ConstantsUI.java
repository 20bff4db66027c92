/*
 * Holds the relative paths of the button image files, all under the ipdoor folder, as shared
 * constants.
 */
package com.zentaria.ipdoor.ui;

public class ConstantsUI {
    public static final String UI_KEY = "ipdoor/key1btn.png";
    public static final String UI_CAM = "ipdoor/cam1btn.png";
    public static final String UI_TARGA = "ipdoor/targabtn.png";
    public static final String UI_INTERCOM = "ipdoor/intercombtn.png";
    public static final String UI_INTERCOM_PHONE = "ipdoor/intercomphonebtn.png";
    public static final String UI_INTERCOM_IOS = "ipdoor/intercomiosbtn.png";
    public static final String UI_HTTP_SERVER = "ipdoor/httpbtn.png";
}
