package com.ralvivan.ai;

public final class R {
    private R() {}

    public static final class color {
        /** 黑色 */
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        /** 白色 */
        public static int white = 0x7f02000e;

        private color() {}
    }

    public static final class drawable {
        /** 图标背景 */
        public static int ic_launcher_background = 0x7f040006;
        /** 图标前景 */
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        /** 启动图标 */
        public static int ic_launcher = 0x7f080000;
        /** 圆形启动图标 */
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        /** 应用名称 */
        public static int app_name = 0x7f090001;

        private string() {}
    }

    /** 应用样式/主题 */
    public static final class style {
        /** 应用主题 */
        public static int Theme_AI助手 = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        /** 备份规则 */
        public static int backup_rules = 0x7f0c0000;
        /** 数据提取规则 */
        public static int data_extraction_rules = 0x7f0c0001;
        /** 网络安全配置 */
        public static int network_security_config = 0x7f0c0002;

        private xml() {}
    }
}
