package org.dorvafen.morefuntv;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bgcolor=0x7f020004;
        public static final int color_black=0x7f020005;
        public static final int ic_launcher=0x7f020000;
        public static final int ic_seekbar_thumb=0x7f020001;
        public static final int progresscolor=0x7f020002;
        public static final int splash=0x7f020003;
    }
    public static final class id {
        public static final int imageView1=0x7f060000;
        public static final int main_surface=0x7f060004;
        public static final int mfielayout=0x7f060003;
        public static final int progressBar1=0x7f060001;
        public static final int textView1=0x7f060002;
        public static final int video_player_length=0x7f06000a;
        public static final int video_player_overlay=0x7f060006;
        public static final int video_player_seekbar=0x7f060009;
        public static final int video_player_showinfo=0x7f060005;
        public static final int video_player_time=0x7f060008;
        public static final int video_player_title=0x7f060007;
    }
    public static final class layout {
        public static final int activity_splash=0x7f030000;
        public static final int mfie_activity_main=0x7f030001;
        public static final int vlc_video_player=0x7f030002;
    }
    public static final class raw {
        public static final int morefuntv=0x7f040000;
    }
    public static final class string {
        public static final int aout_audiotrack=0x7f050001;
        public static final int aout_opensles=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int checking_package_validity=0x7f050003;
        public static final int error=0x7f050009;
        public static final int exit=0x7f05000a;
        public static final int incompatible_morefuntv=0x7f050008;
        public static final int loading=0x7f050005;
        public static final int pause=0x7f050004;
        public static final int player_return=0x7f05000c;
        public static final int preparing_for_first_run=0x7f050006;
        public static final int starting_morefuntv=0x7f050007;
        public static final int wifi_enable_toast_note=0x7f05000b;
    }
}
