/*
 * Static helpers for the game's Android host: logging, device and package queries, a key=value
 * store for game base data, clipboard and browser launches, storage-permission handling, saving
 * images to the gallery, and remote event reporting. Calls back into the game's script layer go
 * through evalStringInJS or evalStringInJSWithClass. Both build a call string and queue it on the
 * GL thread. init must run before any method that uses mActivity, which includes script
 * evaluation, the clipboard, permissions and page launches. requestStoragePermissions records the
 * share type that onRequestPermissionsResult later passes back to script.
 */
package com.lannetor.bubblefish;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jalrorio.privacylib.WebViewActivity;
import com.lannetor.bubblefish.mi.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.okhttp3.Call;
import org.cocos2dx.okhttp3.Callback;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final String URL_PRIVACY = "https://agreement.publisher.example/archives/meng-yu-pao-pao-yin-si-zheng-ce";
    public static final String URL_GAME_LISENCE = "https://agreement.publisher.example/archives/meng-yu-pao-pao-yong-hu-xie-yi";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on a result
     * carrying this value.
     */
    private static final int PERMISSION_STORAGE_CODE = 1;

    /**
     * Last timestamp returned by getReportTime, used to tell apart reports made in the same
     * millisecond.
     */
    private static long lastReportTime;

    /**
     * Host activity set by init; it stays null until then, so every method that dereferences it
     * needs init to have run first.
     */
    private static AppActivity mActivity;

    /**
     * Set by requestStoragePermissions and passed back unchanged as the second script argument of
     * setRequestStoragePermissions, whether permission is granted at once or later through
     * onRequestPermissionsResult.
     */
    private static String mShareType = ""; // 分享方式

    /**
     * Ampersand-separated key=value text; it stays empty until setGameBaseData is called.
     */
    private static String gameBaseData = ""; // 游戏基础数据

    public static void init(AppActivity activity) {
        mActivity = activity;
    }

    /**
     * 输出info信息
     */
    public static void logInfo(String msg) {
        Log.i("bubblefish", msg);
    }

    /**
     * 输出warning信息
     */
    public static void logWarning(String msg) {
        Log.w("bubblefish", msg);
    }

    /**
     * 输出error信息
     */
    public static void logError(String msg) {
        Log.e("bubblefish", msg);
    }

    /**
     * 弹出提示框，并在控制台打印信息
     */
    public static void showTips(final String msg) {
        // The script layer's showTips displays the message, so it appears only after the queued
        // GL-thread call runs, while the log line is written immediately.
        Utils.evalStringInJS("showTips", msg);
        Utils.logInfo(msg);
    }

    /**
     * 检查QQ客户端
     */
    public static boolean isQQInstall() {
        boolean isInstall = installApp("com.tencent.mobileqq");
        // On a miss it also logs and asks the script layer to show a tip code, so callers only
        // need to branch on the returned boolean.
        if (!isInstall) {
            Utils.logWarning("未安装QQ");
            Utils.evalStringInJS("showTips", "com-0007");
        }
        return isInstall;
    }

    /**
     * 检查微信客户端
     */
    public static boolean isWXInstall() {
        boolean isInstall = installApp("com.tencent.mm");
        if (!isInstall) {
            Utils.logWarning("未安装微信");
            Utils.evalStringInJS("showTips", "com-0006");
        }
        return isInstall;
    }

    /**
     * 获取渠道ID
     */
    public static String getChannelId() {
        // The channel id comes from string resources, so it is fixed per build rather than chosen
        // at runtime.
        return mActivity.getResources().getString(R.string.channel_id);
    }

    /**
     * 获取APP版本号
     */
    public static String getAppVersion() {
        PackageManager manager = Cocos2dxActivity.getContext().getPackageManager();

        String appVersion = "";
        try {
            // Flags 0 request only basic package info; if the lookup throws, the method returns
            // "".
            PackageInfo info = manager.getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);
            int versionCode = info.versionCode;
            // Concatenation turns the integer version code into text, e.g. 37 becomes "37"; the
            // version name is not used.
            appVersion = "" + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    //获取设备id
    public static String getDeviceId() {
        return Settings.Secure.getString(Cocos2dxActivity.getContext().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    //获取设备类型
    public static String getDeviceType() {
        return Build.MODEL;
    }

    //获取系统版本
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取game_base_data
     */
    public static String getGameBaseData() {
        return gameBaseData;
    }

    /**
     * 获取game_base_data中指定key的值
     */
    public static String getGameBaseDataByKey(String key) {
        // Entries are scanned in order and the first match wins. Example: with "uid=5&ch=2", key
        // "ch" yields ["uid=5","ch=2"], then "ch=2" splits to ["ch","2"], giving "2". An entry
        // like "a=b=c" splits into three parts and "k=" into one, so both are skipped. An empty
        // store or no match returns "".
        String[] data = gameBaseData.split("&");
        for (String value : data) {
            String[] temp = value.split("=");
            if (temp.length == 2 && temp[0].equals(key)) {
                return temp[1];
            }
        }
        return "";
    }

    /**
     * 设置game_base_data
     */
    public static void setGameBaseData(String data) {
        gameBaseData = data;
    }

    /**
     * 转义JS字符串参数
     */
    private static String escapeJsParam(String param) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again, which keeps each value a single double-quoted JS literal; a null
        // param becomes the text "null" through String.valueOf.
        return String.valueOf(param).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 执行JS方法
     */
    public static void evalStringInJS(String funcName, final String... params) {
        // Example: ("showTips", "com-0007") produces Platform.getInstance().showTips("com-0007");
        // because each parameter is quoted and followed by a comma, and the last comma is removed
        // before the closing parenthesis. With no parameters the result is
        // Platform.getInstance().showTips();.
        String actionString = "Platform.getInstance()." + funcName;
        if (params.length == 0) {
            actionString = actionString + "();";
        } else {
            actionString += "(";
            for (String param : params) {
                actionString = actionString + "\"" + escapeJsParam(param) + "\",";
            }
            // Drops the comma after the last parameter; this branch runs only when at least one
            // parameter was appended, so a comma is always there.
            actionString = actionString.substring(
                    0, actionString.length() - 1);
            actionString += ");";
        }
        final String action = actionString;
        Utils.logInfo(action);

        // Evaluation is queued onto the GL thread, where Cocos2d-x runs its script engine, so this
        // method returns before the script has executed.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(action);
            }
        });
    }

    /**
     * 执行JS方法
     */
    public static void evalStringInJSWithClass(String className, String funcName, final String... params) {
        // Built the same way as in evalStringInJS, but the receiver is className.getInstance();
        // e.g. ("Xiaomi", "paySuccess") produces Xiaomi.getInstance().paySuccess();.
        String actionString = className + ".getInstance()." + funcName;
        if (params.length == 0) {
            actionString = actionString + "();";
        } else {
            actionString += "(";
            for (String param : params) {
                actionString = actionString + "\"" + escapeJsParam(param) + "\",";
            }
            actionString = actionString.substring(
                    0, actionString.length() - 1);
            actionString += ");";
        }
        final String action = actionString;
        Utils.logInfo(action);

        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(action);
            }
        });
    }

    public static void gotoBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Starts an ACTION_VIEW intent for the URL; unlike joinQQGroup, it does not catch
        // exceptions from startActivity.
        mActivity.startActivity(intent);
    }

    public static void joinQQGroup(String key) {
        Utils.logInfo("加入QQ群：" + key);
        // When the client is missing, the check has already shown a tip, so nothing else happens.
        if (isQQInstall()) {
            Intent i = new Intent();
            // The group key is appended as the final k= value of an inner URL that is already
            // percent-encoded; the key itself is not encoded here.
            i.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
            try {
                mActivity.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showWebPrivacy() {
        // Opens the in-app web view with a localized title resource and the fixed policy address.
        WebViewActivity.start(mActivity, mActivity.getString(R.string.privacy_dialog_privacy_0), URL_PRIVACY);
    }

    public static void showWebGameLisence() {
        WebViewActivity.start(mActivity, mActivity.getString(R.string.privacy_dialog_game_license_0), URL_GAME_LISENCE);
    }

    public static boolean installApp(String packageName) {
        // Scans every installed package for an exact package-name match and returns false if the
        // list is null or has no match; on newer platform versions, package-visibility rules can
        // limit the returned list.
        List<PackageInfo> pinfo = Cocos2dxActivity.getContext().getPackageManager()
                .getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Only the storage request code is handled. Success needs a non-empty result whose first
        // entry is granted, since only one permission is requested; an empty array counts as
        // denied.
        switch (requestCode) {
            case PERMISSION_STORAGE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.logInfo("请求权限成功");
                    Utils.evalStringInJS("setRequestStoragePermissions", "1", mShareType);
                } else {
                    Utils.logError("请求权限失败");
                    Utils.evalStringInJS("setRequestStoragePermissions", "0", mShareType);
                }
                break;
        }
    }

    //复制到剪贴板
    public static void copyToClipboard(String message) {
        // Puts plain text on the primary clip under the fixed label "Label", replacing the current
        // clip.
        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(AppActivity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", message);
        cmb.setPrimaryClip(clip);
    }

    /**
     * 请求存储权限
     */
    public static void requestStoragePermissions(String shareType) {
        // Stored first so onRequestPermissionsResult can pass it back when the answer arrives
        // asynchronously.
        mShareType = shareType;
        try {
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Utils.logInfo("当前没有存储权限，请求存储权限");
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_STORAGE_CODE);
            } else {
                // Permission is already held, so the script is told "1" immediately and no dialog
                // appears.
                Utils.evalStringInJS("setRequestStoragePermissions", "1", mShareType);
            }
        } catch (Exception e) {
            Utils.logInfo("请求存储权限异常，重新请求");
            // If the check throws, the method falls back to requesting the permission directly.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_STORAGE_CODE);
        }
    }

    /**
     * 保存图片到本地相册
     */
    public static boolean saveTextureToLocal(String dataJson) {
        Utils.logInfo("保存图片到本地：" + dataJson);
        String path;
        String filename;
        // 解析参数
        try {
            // Expects JSON such as {"path": ..., "filename": ...}; bad JSON or a missing key
            // returns false before any file is touched.
            JSONObject json = new JSONObject(dataJson);
            path = json.getString("path");
            filename = json.getString("filename");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        // A missing or non-image file decodes to null and is left as it is.
        if (bmp == null) {
            return false;
        }
        // The decoded bitmap is written back over the same path as PNG, so a source in another
        // format is re-encoded in place; quality 100 has no effect because PNG is lossless.
        File file = new File(path);
        FileOutputStream outPutStream = null;
        try {
            outPutStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outPutStream);
            outPutStream.flush();
            outPutStream.close();
            Utils.logInfo("保存图片到本地成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                outPutStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        try {
            // Inserts a copy of the file into the media store with filename as its title and no
            // description; the returned URI is not checked.
            MediaStore.Images.Media.insertImage(Cocos2dxActivity.getContext().getApplicationContext()
                    .getContentResolver(), file.getAbsolutePath(), filename, null);
            Utils.logInfo("保存图片到相册成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Asks the media scanner to index the rewritten file so gallery apps can see it.
        Cocos2dxActivity.getContext().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
        return true;
    }

    /**
     * The bitmap is compressed to PNG in memory before any recycle, so needRecycle can free it
     * once encoded; callers must not use bmp afterwards when passing true.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            // toByteArray has already copied the bytes, and closing a ByteArrayOutputStream has no
            // effect.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void report(Context context, String operation, String message){
        // The query string already ends with "&", so the first appended parameter needs no
        // separator.
        String url = "https://logs.publisher.example/logstores/bubblefish-release-event/track?APIVersion=0.6.0&";
        try {
            JSONObject userAttr = new JSONObject();

            // The "imei" attribute actually carries ANDROID_ID, the same value getDeviceId
            // returns, read through the passed context.
            String imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String channelId = context.getResources().getString(R.string.channel_id);
            userAttr.put("imei", imei);
            userAttr.put("channelId", channelId);
            userAttr.put("deviceType", Utils.getDeviceType());
            userAttr.put("deviceSystemType", "Android " + Utils.getSystemVersion());
            JSONObject eventAttr = new JSONObject();
            eventAttr.put("eventId", "trigger");
            eventAttr.put("eventTime", getReportTime());
            eventAttr.put("system", "Platform");
            eventAttr.put("operation", operation);
            eventAttr.put("message", message);
            // Each JSON object is serialized and URL-encoded as UTF-8 so braces, quotes and spaces
            // survive as query values; e.g. the system field becomes "Android 10" before encoding.
            url += "userAttr=" + URLEncoder.encode(userAttr.toString(), "utf-8");
            url += "&eventAttr="+ URLEncoder.encode(eventAttr.toString(), "utf-8");
            url += "&source=game-client";
            Utils.logInfo(url);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A new client sends the GET asynchronously through enqueue, so report returns at once;
        // results are only printed to standard output.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println(response.body().string());
            }
        });
    }

    private static long getReportTime(){
        // Example: two calls within millisecond 1000 return 1000 and then 1001, because the second
        // call finds lastReportTime equal to the clock and adds one.
        long reportTime = System.currentTimeMillis();
        if (lastReportTime == reportTime) {
            reportTime++;
        }
        lastReportTime = reportTime;
        return reportTime;
    }
}
