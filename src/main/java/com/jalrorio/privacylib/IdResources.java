/*
 * Re-exports view id resources as constants for findViewById. The tv_ and layout_bg ids are looked
 * up in the dialog layout, and web_view, progress_bar and ic_back in the web page layout; tv_title
 * is looked up in both.
 */
package com.jalrorio.privacylib;

public final class IdResources {

	public static final int activity_link_previous = R.id.activity_link_previous;
	public static final int ic_back = R.id.ic_back;
	public static final int layout_bg = R.id.layout_bg;
	public static final int progress_bar = R.id.progress_bar;
	public static final int tv_cancel = R.id.tv_cancel;
	public static final int tv_content = R.id.tv_content;
	public static final int tv_ok = R.id.tv_ok;
	public static final int tv_title = R.id.tv_title;
	public static final int web_view = R.id.web_view;
}
