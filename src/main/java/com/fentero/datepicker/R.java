package com.fentero.datepicker;

public final class R {
    public static final class string {
        public static final int action_settings = 2131297148;
        public static final int app_name = 2131296460;
        public static final int hello_world = 2131297236;
        public static final int password = 2131297276;
        public static final int username = 2131297347;
    }
    public static final class menu {
        public static final int main = 2131820545;
    }
    public static final class id {
        public static final  int action_settings = 2131757229;
    }
    public static final class drawable {
        public static final  int ic_launcher = 2130837938;
        public static final  int wheel_bg = 2130839695;
        public static final  int wheel_val = 2130839696;
    }
    public static final class dimen {
        public static  final int activity_horizontal_margin = 2131362137;
        public static  final int activity_vertical_margin = 2131362207;
    }
}
