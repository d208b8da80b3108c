/*
 * Shows a full-screen, immersive consent dialog with a title, agree and disagree buttons, and body
 * text holding two tappable links that open pages in WebViewActivity. A Builder fills defaults
 * from the app's resources and two URLs, build() copies them into the dialog, and show() inflates
 * the layout once, binds texts and styles, wraps it in a new Dialog and forwards button taps to a
 * DialogListener. Neither button closes the dialog by itself, so the caller must call dismiss(),
 * which also drops the stored views, texts and drawables.
 */
package com.jalrorio.privacylib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyDialog {
    // 对话框的背景
    private Drawable contentBackground;
    // 链接文本的颜色
    private int privacyColor;
    // 隐私政策链接URL
    private String privacyUrl;
    // 游戏许可协议链接URL
    private String licenseUrl;
    // 对话框的标题文本
    private String titleText;
    // 确定按钮的背景
    private Drawable okBackground;
    // 取消按钮的背景
    private Drawable cancelBackground;
    // 确定按钮的文本
    private String okText;
    // 取消按钮的文本
    private String cancelText;
    // 确定按钮文本的颜色
    private int okTextColor;
    // 取消按钮文本的颜色
    private int cancelTextColor;
    // 对话框的宽度
    private int dialogWidth;
    // 对话框的高度
    private int dialogHeight;
    // 是否可以点击对话框外部取消对话框
    private boolean cancelOnTouchOutside;
    // 对话框是否可以取消
    private boolean cancelable;

    /**
     * Copies every builder field, so later changes to the Builder do not affect this dialog; the
     * Drawable objects themselves are the same instances the Builder holds.
     */
    public PrivacyDialog(Builder builder) {
        contentBackground = builder.contentBackground;
        privacyColor = builder.privacyColor;
        privacyUrl = builder.privacyUrl;
        licenseUrl = builder.licenseUrl;
        titleText = builder.titleText;
        okBackground = builder.okBackground;
        cancelBackground = builder.cancelBackground;
        okText = builder.okText;
        cancelText = builder.cancelText;
        okTextColor = builder.okTextColor;
        cancelTextColor = builder.cancelTextColor;
        dialogWidth = builder.dialogWidth;
        dialogHeight = builder.dialogHeight;
        cancelOnTouchOutside = builder.cancelOnTouchOutside;
        cancelable = builder.cancelable;
    }

    /**
     * Receives taps on the agree and disagree buttons; show() requires a non-null one and binds it
     * again on every call.
     */
    public interface DialogListener {
        void onAgreeClick();
        void onDisagreeClick();
    }

    /**
     * Dialog from the latest show(); null before the first show() and after dismiss().
     */
    private Dialog dialog;
    /**
     * Inflated once and reused across show() calls until dismiss() clears it, which makes the next
     * show() inflate and bind again.
     */
    private View contentView;
    private TextView titleView;
    private TextView contentTextView;
    private TextView okView;
    private TextView cancelView;
    private LinearLayout layoutBg;

    /**
     * Starts from resource defaults in its constructor, and only the two URLs can be changed
     * before build(). cancelBackground is never set here, so it stays null and the cancel button's
     * background is removed when bound.
     */
    public static class Builder {

        // 对话框的背景
        private Drawable contentBackground;
        // 链接文本的颜色
        private int privacyColor = ColorResources.color_privacy_red;
        // 隐私政策链接URL
        private String privacyUrl;
        // 游戏许可协议链接URL
        private String licenseUrl;
        // 对话框的标题文本
        private String titleText;
        // 确定按钮的背景
        private Drawable okBackground;
        // 取消按钮的背景
        private Drawable cancelBackground;
        // 确定按钮的文本
        private String okText;
        // 取消按钮的文本
        private String cancelText;
        // 确定按钮文本的颜色
        private int okTextColor;
        // 取消按钮文本的颜色
        private int cancelTextColor;
        // 对话框的宽度
        private int dialogWidth;
        // 对话框的高度
        private int dialogHeight;
        // 是否可以点击对话框外部取消对话框
        private boolean cancelOnTouchOutside;
        // 对话框是否可以取消
        private boolean cancelable;

        /**
         * Reads every default from the activity's resources; the size 300 by 265 is in dp and is
         * converted by dpToPx() when views are bound. Both cancel flags start false, so back
         * presses and outside touches do not close the dialog.
         */
        public Builder(Activity activity) {
            contentBackground = activity.getResources().getDrawable(DrawableResources.bg_white_corner_10);
            titleText = activity.getResources().getString(StringResources.dialog_privacy_title);
            okBackground = activity.getResources().getDrawable(DrawableResources.bg_red_corner_10);
            okText = activity.getResources().getString(StringResources.dialog_privacy_agree);
            cancelText = activity.getResources().getString(StringResources.dialog_privacy_not_agree);
            okTextColor = activity.getResources().getColor(ColorResources.dialog_privacy_ffffff);
            cancelTextColor = activity.getResources().getColor(ColorResources.dialog_privacy_888888);
            dialogWidth = 300;
            dialogHeight = 265;
            privacyUrl = "https://privacy.example/policy/";
            licenseUrl = "https://privacy.example/policy/user_agreement.html";
            cancelOnTouchOutside = false;
            cancelable = false;
        }

        public Builder setLicenseUrl(String url) {
            this.licenseUrl = url;
            return this;
        }

        public PrivacyDialog build() {
            return new PrivacyDialog(this);
        }

        public Builder setPrivacyUrl(String url) {
            this.privacyUrl = url;
            return this;
        }
    }

    /**
     * Scales by screen density and adds 0.5 before the int cast to round to nearest: 265 dp at
     * density 1.5 gives 397.5 + 0.5 = 398 px, while 300 dp gives exactly 450 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Covers the whole text with one span in the dialog_privacy_888888 color; used for the plain
     * parts of the body and as the base of the license link.
     */
    private SpannableString createSpannable(Activity activity, String text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ColorResources.dialog_privacy_888888)), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    private void inflateView(final Activity activity) {
        // Inflated without a parent; the view gets one only when show() hands it to the dialog
        // window, which is why show() must detach it before reuse.
        contentView = LayoutInflater.from(activity).inflate(LayoutResources.dialog_privacy, null, false);
    }

    /**
     * Builds the body from five pieces in order: content_0, the privacy link, content_1, the
     * license link and content_2. Each link gets a ClickableSpan and a ForegroundColorSpan in
     * privacyColor over all of its text.
     */
    private void setupContent(final Activity activity, final TextView tvContent) {
        tvContent.setText(createSpannable(activity, activity.getString(StringResources.privacy_dialog_content_0)));
        SpannableString privacy = new SpannableString(activity.getString(StringResources.privacy_dialog_privacy_1));
        privacy.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL field is read at tap time, so TextUtils.isEmpty also catches a URL set
                // to null or empty through setPrivacyUrl() or cleared by dismiss(); the tap then
                // does nothing.
                if (TextUtils.isEmpty(privacyUrl)) return;
                WebViewActivity.start(activity, activity.getString(StringResources.privacy_dialog_privacy_0), privacyUrl);
            }
        }, 0, privacy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        privacy.setSpan(new ForegroundColorSpan(activity.getResources().getColor(privacyColor)), 0, privacy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvContent.append(privacy);
        tvContent.append(createSpannable(activity, activity.getString(StringResources.privacy_dialog_content_1)));
        // Unlike the privacy piece, this one starts from createSpannable(), so it also carries the
        // base color span under the privacyColor span added below.
        SpannableString gameLicense = createSpannable(activity, activity.getString(StringResources.privacy_dialog_game_license_1));
        gameLicense.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (TextUtils.isEmpty(licenseUrl)) return;
                WebViewActivity.start(activity, activity.getString(StringResources.privacy_dialog_game_license_0), licenseUrl);
            }
        }, 0, gameLicense.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        gameLicense.setSpan(new ForegroundColorSpan(activity.getResources().getColor(privacyColor)), 0, gameLicense.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvContent.append(gameLicense);
        tvContent.append(createSpannable(activity, activity.getString(StringResources.privacy_dialog_content_2)));
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so neither
        // link would open.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Keeps the screen on and hides both system bars in sticky immersive mode on the dialog's own
     * window. The listener applies uiOptions again whenever the flags differ from it, for example
     * after a swipe reveals the bars.
     */
    private void hideSystemUi(final Window window) {
        //保持屏幕常亮
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        //隐藏下方导航栏
        final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN                  // 隐藏状态栏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;           // 沉浸式
        decorView.setSystemUiVisibility(uiOptions);
        //当全屏状态变更的时候，第一时间处理
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                //重新隐藏系统栏
                View decorView = window.getDecorView();
                if (decorView.getSystemUiVisibility() != uiOptions) {
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });

    }

    /**
     * Runs on every show(), replacing any earlier click listeners with ones that call the given
     * listener; neither handler dismisses the dialog.
     */
    private void bindListeners(final DialogListener listener) {
        // 确定按钮监听
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAgreeClick();
            }
        });
        // 取消按钮监听
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDisagreeClick();
            }
        });
    }

    /**
     * Nulls texts, URLs, drawables, views and the dialog so they can be collected, while colors,
     * sizes and flags are primitives and keep their values. Because contentView becomes null, a
     * later show() inflates again and binds the now-null texts and backgrounds.
     */
    private void clearReferences() {
        contentBackground = null;
        okBackground = null;
        cancelBackground = null;
        okText = null;
        cancelText = null;
        privacyUrl = null;
        licenseUrl = null;
        titleText = null;
        contentView = null;
        titleView = null;
        contentTextView = null;
        okView = null;
        cancelView = null;
        layoutBg = null;
        dialog = null;
    }

    /**
     * Requires inflateView() first, since every lookup goes through contentView. The size is
     * written in px into layoutBg's existing params, the builder values are copied into the views,
     * and setupContent() then fills the body.
     */
    private void bindViews(Activity activity) {
        // 初始化确定按钮
        okView = contentView.findViewById(IdResources.tv_ok);
        // 初始化取消按钮
        cancelView = contentView.findViewById(IdResources.tv_cancel);
        // 初始化标题文本
        titleView = contentView.findViewById(IdResources.tv_title);
        // 初始化内容文本
        contentTextView = contentView.findViewById(IdResources.tv_content);
        // 初始化对话框布局
        layoutBg = contentView.findViewById(IdResources.layout_bg);
        layoutBg.getLayoutParams().width = dpToPx(activity, dialogWidth);
        layoutBg.getLayoutParams().height = dpToPx(activity, dialogHeight);
        layoutBg.setBackground(contentBackground);
        // 设置标题文本
        titleView.setText(titleText);
        // 设置确定按钮文本
        okView.setText(okText);
        // 设置确定按钮背景
        okView.setBackground(okBackground);
        // 设置确定按钮文本颜色
        okView.setTextColor(okTextColor);
        // 设置取消按钮文本
        cancelView.setText(cancelText);
        // 设置取消按钮背景
        cancelView.setBackground(cancelBackground);
        // 设置取消按钮文本颜色
        cancelView.setTextColor(cancelTextColor);
        // 设置内容文本
        setupContent(activity, contentTextView);
    }

    /**
     * Synchronized on this so two concurrent calls cannot both dismiss; a call with no open
     * dialog, before show() or after an earlier dismiss(), does nothing.
     */
    public void dismiss() {
        synchronized (this) {
            if (dialog != null) {
                dialog.dismiss();
                // 置空所有引用，释放内存资源
                clearReferences();
            }
        }
    }

    /**
     * Order matters: the view is built before the dialog, the window is configured before
     * dialog.show(), and the listeners are bound after it.
     */
    public void show(Activity activity, DialogListener listener) {
        // Fails fast with a localized message when no listener is given, since the buttons would
        // have nothing to call.
        if (listener == null)
            throw new RuntimeException(activity.getString(StringResources.dialog_privacy_listener_null));
        // Inflates and binds only once per dialog object, and again after dismiss() has cleared
        // contentView.
        if (contentView == null) {
            inflateView(activity);
            bindViews(activity);
        }
        // A dialog still open from an earlier show() is closed and gives up the reused view.
        if (dialog != null) {
            // A view can have only one parent, so it is detached from the old window before
            // setContentView below; otherwise Android throws IllegalStateException.
            dialog.dismiss();
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        window.setContentView(contentView);
        window.setGravity(Gravity.CENTER);
        // A transparent background and a MATCH_PARENT layout make the window fill the screen, and
        // the visible box is layoutBg with its dp-based size inside it.
        window.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setCancelable(cancelable);
        // Applied before show() so the window opens already in immersive mode.
        hideSystemUi(window);
        dialog.show();
        bindListeners(listener);
    }

}
