package com.galrarel;

public final class R {
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f06004e;
		public static final int activity_vertical_margin = 0x7f06004f;
	}

	public static final class drawable {
		public static final int indecator_bg = 0x7f07008d;
	}

	public static final class string {
		public static final int action_settings = 0x7f0e0033;
		public static final int app_name = 0x7f0e0034;
		public static final int hello_world = 0x7f0e003a;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f0f000a;
		public static final int AppTheme = 0x7f0f000b;
	}

}
