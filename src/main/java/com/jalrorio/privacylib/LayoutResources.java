/*
 * Re-exports the two layout ids: the web page activity and the privacy dialog.
 */
package com.jalrorio.privacylib;

public final class LayoutResources {

	public static final int activity_privacy_web_view = R.layout.activity_privacy_web_view;
	public static final int dialog_privacy = R.layout.dialog_privacy;
}
