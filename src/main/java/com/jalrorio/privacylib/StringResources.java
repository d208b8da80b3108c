/*
 * Re-exports the library's string resource ids as constants. The content, privacy and game_license
 * ids are the pieces PrivacyDialog joins into its body text and the titles of the pages its links
 * open; the others supply the button labels, the dialog title and the missing-listener error
 * message.
 */
package com.jalrorio.privacylib;

public final class StringResources {

	public static final int dialog_privacy_agree = R.string.dialog_privacy_agree;
	public static final int dialog_privacy_hello = R.string.dialog_privacy_hello;
	public static final int dialog_privacy_listener_null = R.string.dialog_privacy_listener_null;
	public static final int dialog_privacy_not_agree = R.string.dialog_privacy_not_agree;
	public static final int dialog_privacy_title = R.string.dialog_privacy_title;
	public static final int privacy_dialog_content_0 = R.string.privacy_dialog_content_0;
	public static final int privacy_dialog_content_1 = R.string.privacy_dialog_content_1;
	public static final int privacy_dialog_content_2 = R.string.privacy_dialog_content_2;
	public static final int privacy_dialog_game_license_0 = R.string.privacy_dialog_game_license_0;
	public static final int privacy_dialog_game_license_1 = R.string.privacy_dialog_game_license_1;
	public static final int privacy_dialog_privacy_0 = R.string.privacy_dialog_privacy_0;
	public static final int privacy_dialog_privacy_1 = R.string.privacy_dialog_privacy_1;
}
