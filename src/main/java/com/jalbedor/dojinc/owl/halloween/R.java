package com.jalbedor.dojinc.owl.halloween;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int derevo_h=0x7f020000;
        public static final int eye1l=0x7f020001;
        public static final int eye1r=0x7f020002;
        public static final int fon_h=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int moon=0x7f020005;
        public static final int o1=0x7f020006;
        public static final int o2=0x7f020007;
        public static final int o3=0x7f020008;
        public static final int o4=0x7f020009;
        public static final int o_t1=0x7f02000a;
        public static final int o_t2=0x7f02000b;
        public static final int o_t3=0x7f02000c;
        public static final int obloka_n=0x7f02000d;
        public static final int owl1=0x7f02000e;
        public static final int owl1a=0x7f02000f;
        public static final int owl1b=0x7f020010;
        public static final int owl1c=0x7f020011;
        public static final int owl2=0x7f020012;
        public static final int owl3=0x7f020013;
        public static final int owl4=0x7f020014;
        public static final int owl5=0x7f020015;
        public static final int owl6=0x7f020016;
        public static final int pov1=0x7f020017;
        public static final int pov2=0x7f020018;
        public static final int pov3=0x7f020019;
        public static final int pov4=0x7f02001a;
        public static final int pov5=0x7f02001b;
        public static final int pov5_s=0x7f02001c;
        public static final int pov5_s2=0x7f02001d;
        public static final int pov5_s3=0x7f02001e;
        public static final int pov6=0x7f02001f;
        public static final int pov7=0x7f020020;
        public static final int witch=0x7f020021;
        public static final int zvezda1=0x7f020022;
        public static final int zvezda2=0x7f020023;
        public static final int zvezda3=0x7f020024;
        public static final int zvezda4=0x7f020025;
        public static final int zvezda5=0x7f020026;
        public static final int zvezda6=0x7f020027;
    }
    public static final class layout {
        public static final int mywallpaper=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int wallpaper_description=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
