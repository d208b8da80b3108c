/*
 * Re-exports the library's color resource ids as int constants, which PrivacyDialog reads for its
 * link, body and button text colors.
 */
package com.jalrorio.privacylib;

public final class ColorResources {
	public static final int color_privacy_red = R.color.color_privacy_red;
	public static final int dialog_pricacy_9c9c9c = R.color.dialog_pricacy_9c9c9c;
	public static final int dialog_privacy_888888 = R.color.dialog_privacy_888888;
	public static final int dialog_privacy_ffffff = R.color.dialog_privacy_ffffff;
}
