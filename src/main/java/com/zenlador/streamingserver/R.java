package com.zenlador.streamingserver;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int audio_codec_type=0x7f090003;
        public static final int codec_type=0x7f090001;
        public static final int player_type=0x7f090000;
        public static final int video_size=0x7f090002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020058;
    }
    public static final class id {
        public static final int action_settings=0x7f0e022e;
        public static final int audio_codec_type_spinner=0x7f0e0009;
        public static final int button1=0x7f0e000e;
        public static final int button2=0x7f0e000f;
        public static final int button3=0x7f0e0010;
        public static final int button4=0x7f0e0011;
        public static final int button5=0x7f0e0012;
        public static final int codec_type_spinner=0x7f0e0007;
        public static final int command_layout=0x7f0e000d;
        public static final int player_type_spinner=0x7f0e0006;
        public static final int service_layout=0x7f0e000a;
        public static final int service_name_edit_text=0x7f0e000b;
        public static final int service_port_edit_text=0x7f0e000c;
        public static final int type_layout=0x7f0e0005;
        public static final int videoFrame=0x7f0e0013;
        public static final int video_size_spinner=0x7f0e0008;
    }
    public static final class layout {
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f0d0002;
    }
    public static final class string {
        public static final int action_settings=0x7f080002;
        public static final int app_name=0x7f080000;
        public static final int hello_world=0x7f080001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
}
