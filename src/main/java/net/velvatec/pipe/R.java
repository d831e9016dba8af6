package net.velvatec.pipe;

public final class R {
    private R() {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
        private dimen() {
        }
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        private drawable() {
        }
    }
    public static final class id {
        public static final int _id=0x7f030000;
        public static final int action_settings=0x7f030001;
        public static final int content=0x7f030002;
        public static final int dir=0x7f030003;
        public static final int from_device=0x7f030004;
        public static final int from_who=0x7f030005;
        public static final int md5=0x7f030006;
        public static final int msgtag=0x7f030007;
        public static final int send_order=0x7f030008;
        public static final int status=0x7f030009;
        public static final int time_create=0x7f03000a;
        public static final int time_execute=0x7f03000b;
        public static final int time_expire=0x7f03000c;
        public static final int to_device=0x7f03000d;
        public static final int to_who=0x7f03000e;
        public static final int type=0x7f03000f;
        private id() {
        }
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        private layout() {
        }
    }
    public static final class menu {
        public static final int main=0x7f050000;
        private menu() {
        }
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int hostport=0x7f060002;
        public static final int name=0x7f060003;
        public static final int passwd=0x7f060004;
        private string() {
        }
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        private style() {
        }
    }
    public static final class xml {
        public static final int preference=0x7f080000;
        private xml() {
        }
    }
}
