package com.wellerex.android;

public final class R {

	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int connect_info = 0x7f050001;
		public static final int scan = 0x7f050002;
		public static final int reset = 0x7f050003;
		public static final int reset_info = 0x7f050004;
		public static final int failed_invalid_code = 0x7f050005;
		public static final int failed_connect = 0x7f050006;
		public static final int connect_success = 0x7f050007;
		public static final int ok = 0x7f050008;
		public static final int retry = 0x7f050009;
		public static final int cancel = 0x7f05000a;
		public static final int wait_connecting = 0x7f05000b;
		public static final int settings = 0x7f05000c;
		public static final int title_polling_preference = 0x7f05000d;
		public static final int summary_polling_preference = 0x7f05000e;
		public static final int buy_title = 0x7f05000f;
		public static final int no = 0x7f050011;
		public static final int yes = 0x7f050010;
		public static final int purchase_success = 0x7f050012;
		public static final int install_scanner_title = 0x7f050013;
		public static final int install_scanner_description = 0x7f050014;
		public static final int failed_to_initiate_buy = 0x7f050015;
		public static final int connect_before_buying = 0x7f050016;
		public static final int choose_product = 0x7f050017;
		public static final int product_180days = 0x7f050018;
		public static final int product_365days = 0x7f050019;
		public static final int product_unlimited = 0x7f05001a;
		public static final int outdated_title = 0x7f05001b;
		public static final int outdated_text = 0x7f05001c;
		public static final int messages = 0x7f05001d;
	}

	public static final class drawable {
		public static final int icon = 0x7f020001;
		public static final int buy_icon = 0x7f020000;
	}

	public static final class layout {
		public static final int main = 0x7f030000;
	}

	public static final class menu {
		public static final int menu = 0x7f060000;
	}

	public static final class xml {
		public static final int authenticator = 0x7f040000;
		public static final int messagesyncadapter = 0x7f040001;
		public static final int preferences = 0x7f040002;
		public static final int syncadapter = 0x7f040003;
	}

	public static final class id {
		public static final int disconnect_group = 0x7f070000;
		public static final int settings = 0x7f070001;
	}

	public static final class attr {
	}

}
