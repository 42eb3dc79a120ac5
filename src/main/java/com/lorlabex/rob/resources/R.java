package com.lorlabex.rob.resources;

public final class R {
    public static final class xml {
        public static final int provider_paths=0x7f070000;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f0b000c;

        public static final int AppTheme=0x7f0b00a4;
    }

    public static final class string {
        public static final int app_name=0x7f0900bc;

        public static final int google_api_key=0x7f0900c1;

        public static final int google_app_id=0x7f0900c2;
    }

    public static final class raw {
        public static final int sfx_notification_incoming=0x7f080000;

        public static final int sfx_notification_prompt=0x7f080001;

        public static final int sfx_notification_reward=0x7f080002;
    }

    public static final class mipmap {
        public static final int app_icon=0x7f030000;
        public static final int app_icon_background=0x7f030001;
        public static final int app_icon_foreground=0x7f030002;
        public static final int app_icon_round=0x7f030003;
        public static final int ic_launcher=0x7f030004;
        public static final int ic_launcher_round=0x7f030005;
    }

    public static final class layout {
        public static final int custom_notification=0x7f04002e;
    }

    public static final class id {
        public static final int notification_content=0x7f0f012b;

        public static final int notification_icon=0x7f0f0129;

        public static final int notification_title=0x7f0f012a;
    }

    public static final class drawable {
        public static final int ic_launcher=0x7f0200b2;

        public static final int ic_launcher_background=0x7f0200b3;

        public static final int ic_launcher_foreground=0x7f0200b4;

        public static final int ic_launcher_foreground_1=0x7f0200ea;

        public static final int kg_gcm_icon=0x7f0200b6;
    }
}
