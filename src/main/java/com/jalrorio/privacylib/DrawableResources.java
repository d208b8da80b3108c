/*
 * Re-exports drawable resource ids as constants; PrivacyDialog uses the two corner backgrounds as
 * defaults for its content box and agree button.
 */
package com.jalrorio.privacylib;

public final class DrawableResources {
	public static final int bg_red_corner_10 = R.drawable.bg_red_corner_10;
	public static final int bg_white_corner_10 = R.drawable.bg_white_corner_10;
	public static final int ic_privacy_back = R.drawable.ic_privacy_back;
	public static final int webpage_load_progressbar_bg = R.drawable.webpage_load_progressbar_bg;
}
