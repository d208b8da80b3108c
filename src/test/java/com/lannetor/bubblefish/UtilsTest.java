/*
 * Calls Utils' static jobs the way JS calls them, against an AppActivity that setupActivity has
 * launched, which also runs Utils.init. Launch fixes the device id, model and release so that
 * reported values are known in advance. The jobs covered are building and escaping bridge scripts,
 * device and app values, query-style game data, install checks and the QQ group intent, the
 * browser and clipboard, the storage permission round trip, saving a picture to the gallery, PNG
 * encoding, and event reporting. Results are read back through Js, shadow intents, the content
 * resolver and captured stdout.
 */
package com.lannetor.bubblefish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Utils jobs, called as JS calls them once the game has started. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private AppActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // ANDROID_ID is what getDeviceId returns and what reports send as imei.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
        // The model and release feed getDeviceType, getSystemVersion and the Android-prefixed
        // system type in reports.
        ShadowBuild.setModel("Mi 11");
        ShadowBuild.setVersionRelease("14");
    }

    @Test
    public void jsCallsRunOnTheGlThreadAfterTheCallReturns() {
        Utils.evalStringInJS("setData", "a", "b");
        Utils.evalStringInJS("refresh");
        Utils.evalStringInJSWithClass("Xiaomi", "setLoginData", "1#s");
        Utils.evalStringInJSWithClass("Xiaomi", "paySuccess");
        // showTips writes its text to the game tag at once, but nothing reaches the bridge until
        // the looper is idled.
        Utils.showTips("提示");
        assertTrue(Js.logs().contains("提示"));
        assertTrue(ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).isEmpty());

        // Scripts arrive in call order. evalStringInJS targets Platform, evalStringInJSWithClass
        // targets the named class, and params are quoted and joined with commas.
        assertEquals(Arrays.asList(
                "Platform.getInstance().setData(\"a\",\"b\");",
                "Platform.getInstance().refresh();",
                "Xiaomi.getInstance().setLoginData(\"1#s\");",
                "Xiaomi.getInstance().paySuccess();",
                "Platform.getInstance().showTips(\"提示\");"), Js.scripts());
    }

    @Test
    public void paramsAreEscapedForAJsString() {
        // Backslash, quote, newline and carriage return are escaped. The first param, a\b"c,
        // newline, d, return, e, becomes a\\b\"c\nd\re, and a null param is written as null inside
        // quotes.
        Utils.evalStringInJS("f", "a\\b\"c\nd\re", null);
        // The three characters quote, backslash, quote become \"\\\" inside the JS string.
        Utils.evalStringInJSWithClass("Xiaomi", "g", "\"\\\"");

        assertEquals(Arrays.asList(
                "Platform.getInstance().f(\"a\\\\b\\\"c\\nd\\re\",\"null\");",
                "Xiaomi.getInstance().g(\"\\\"\\\\\\\"\");"), Js.scripts());
    }

    @Test
    public void deviceAndAppData() {
        // The channel and version come from the app build; the three device values come from the
        // settings fixed at launch.
        assertEquals("xiaomi", Utils.getChannelId());
        assertEquals("1", Utils.getAppVersion());
        assertEquals("a1d2", Utils.getDeviceId());
        assertEquals("Mi 11", Utils.getDeviceType());
        assertEquals("14", Utils.getSystemVersion());
    }

    @Test
    public void gameBaseDataIsReadAsQueryPairs() {
        // The input includes a duplicate key lv, an empty value k and a pair a=b=c, to pin down
        // the parsing rules.
        Utils.setGameBaseData("uid=7&lv=3&k=&a=b=c&lv=9");

        // The raw string is stored and returned unchanged.
        assertEquals("uid=7&lv=3&k=&a=b=c&lv=9", Utils.getGameBaseData());
        assertEquals("7", Utils.getGameBaseDataByKey("uid"));
        // The first occurrence wins, so lv reads 3, not 9.
        assertEquals("3", Utils.getGameBaseDataByKey("lv"));
        assertEquals("", Utils.getGameBaseDataByKey("k"));
        // A pair with more than one equals sign gives an empty string for its key.
        assertEquals("", Utils.getGameBaseDataByKey("a"));
        // A missing key gives an empty string, not null.
        assertEquals("", Utils.getGameBaseDataByKey("gold"));
    }

    @Test
    public void missingAppsGiveTipsAndQqGroupOpensOnlyWithQq() {
        // The shadow package manager starts with no apps installed, so each check fails and posts
        // its own tip code.
        assertFalse(Utils.isWXInstall());
        Utils.joinQQGroup("k1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(
                "Platform.getInstance().showTips(\"com-0006\");",
                "Platform.getInstance().showTips(\"com-0007\");"), Js.scripts());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // A PackageInfo holding only the package name is enough for installApp to see QQ.
        shadowOf(activity.getPackageManager()).installPackage(qq);
        assertTrue(Utils.installApp("com.tencent.mobileqq"));
        assertFalse(Utils.installApp("com.tencent.mm"));
        Utils.joinQQGroup("k1");
        // The group key is appended to a fixed web URL, which is then percent-encoded into the url
        // parameter of the QQ scheme.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp"
                        + "%26p%3Dandroid%26jump_from%3Dwebapi%26k%3Dk1",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities makes startActivity throw when nothing resolves the intent. joinQQGroup
        // must absorb that and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        Utils.joinQQGroup("k2");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void browserAndClipboard() {
        Utils.gotoBrowser("https://game.publisher.example/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game.publisher.example/news", intent.getDataString());

        // The text becomes the first item of the primary clip.
        Utils.copyToClipboard("邀请码 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void grantedStoragePermissionIsAnsweredAtOnce() {
        // The permission is already granted, so no request is made and JS gets 1 with the caller's
        // tag straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.requestStoragePermissions("wx");

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Collections.singletonList("Platform.getInstance().setRequestStoragePermissions(\"1\",\"wx\");"),
                Js.scripts());
    }

    @Test
    public void storagePermissionIsAskedForAndEachAnswerGoesToJs() {
        // The permission is not granted, so Utils requests WRITE_EXTERNAL_STORAGE and waits for
        // the activity's result callback.
        Utils.requestStoragePermissions("qq");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Four answers arrive: granted gives 1, denied gives 0, empty results give 0, and a
        // different request code is ignored. That is why four calls produce three scripts, each
        // carrying the tag qq from the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList(
                "Platform.getInstance().setRequestStoragePermissions(\"1\",\"qq\");",
                "Platform.getInstance().setRequestStoragePermissions(\"0\",\"qq\");",
                "Platform.getInstance().setRequestStoragePermissions(\"0\",\"qq\");"), Js.scripts());
    }

    /**
     * NATIVE graphics mode makes compress and decode produce and read real image bytes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureIsRewrittenAsPngAddedToTheGalleryAndScanned() throws Exception {
        // A small JPEG is written at the path the JSON will name.
        File file = new File(activity.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }

        // The JSON needs both path and filename. The file is rewritten in place as PNG, inserted
        // into MediaStore with filename as its display name, and announced with a media-scan
        // broadcast for that file.
        assertTrue(Utils.saveTextureToLocal("{\"path\":\"" + file.getPath() + "\",\"filename\":\"best score\"}"));
        byte[] saved = Files.readAllBytes(file.toPath());
        // The leading bytes match the PNG signature, which shows the JPEG was decoded and
        // re-encoded.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(saved, 4));
        assertEquals("best score", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThatIsNoImageOrJsonWithoutPathOrFilenameIsRefused() throws Exception {
        File file = new File(activity.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "not a picture".getBytes());
        // Bytes that do not decode as an image make the call return false and leave the file
        // untouched.
        assertFalse(Utils.saveTextureToLocal("{\"path\":\"" + file.getPath() + "\",\"filename\":\"a\"}"));
        assertEquals("not a picture", new String(Files.readAllBytes(file.toPath())));

        // A missing path, a missing filename or unparseable JSON each return false rather than
        // throw.
        assertFalse(Utils.saveTextureToLocal("{\"filename\":\"a\"}"));
        assertFalse(Utils.saveTextureToLocal("{\"path\":\"/tmp/a.png\"}"));
        assertFalse(Utils.saveTextureToLocal("not json"));
    }

    @Test
    public void bitmapBecomesPngBytesAndIsRecycledOnlyWhenAsked() {
        // Recycling is opt-in through the second argument, so a caller that still needs the bitmap
        // passes false.
        Bitmap bitmap = Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888);

        byte[] bytes = Utils.bmpToByteArray(bitmap, false);
        assertFalse(bitmap.isRecycled());
        // Decoding the bytes back gives the same 5 by 2 size, which proves they are a complete
        // image and not just non-empty bytes.
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(5, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        Utils.bmpToByteArray(bitmap, true);
        assertTrue(bitmap.isRecycled());
    }

    /** Utils is instrumented here so that its clock is Robolectric's, which stands still. */
    @Test
    @Config(instrumentedPackages = "com.lannetor.bubblefish")
    public void reportSendsTheEventAndPrintsTheFailure() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is replaced to catch what the background send prints. The loop waits at most 10
        // seconds (100 tries of 100 ms) and stops as soon as anything appears.
        System.setOut(new PrintStream(printed, true));
        try {
            Utils.report(activity, "login", "ok");
            Utils.report(activity, "pay", "fail");
            for (int i = 0; i < 100 && printed.size() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restoring stdout in finally keeps later tests printing to the console even if a
            // report throws.
            System.setOut(console);
        }

        List<String> urls = new ArrayList<>();
        for (String log : Js.logs()) {
            // Each report logs its full URL under the game tag; only the https lines are kept.
            if (log.startsWith("https://")) {
                urls.add(log);
            }
        }
        assertEquals(2, urls.size());
        String url = urls.get(0);
        // A fixed path and version come first, followed by two URL-encoded JSON parameters,
        // userAttr and eventAttr.
        assertTrue(url.startsWith(
                "https://logs.publisher.example/logstores/bubblefish-release-event/track?APIVersion=0.6.0&userAttr="));
        assertTrue(url.endsWith("&source=game-client"));
        JSONObject user = attr(url, "userAttr");
        assertEquals("a1d2", user.getString("imei"));
        assertEquals("xiaomi", user.getString("channelId"));
        assertEquals("Mi 11", user.getString("deviceType"));
        // The release is prefixed with Android.
        assertEquals("Android 14", user.getString("deviceSystemType"));
        JSONObject event = attr(url, "eventAttr");
        // eventId and system are fixed values; operation and message are the two arguments passed
        // to report.
        assertEquals("trigger", event.getString("eventId"));
        assertEquals("Platform", event.getString("system"));
        assertEquals("login", event.getString("operation"));
        assertEquals("ok", event.getString("message"));
        // The instrumented clock stands still, yet the second event's time must be exactly the
        // first plus one.
        assertEquals(event.getLong("eventTime") + 1, attr(urls.get(1), "eventAttr").getLong("eventTime"));
        // Only the fact that something was printed is checked, not its text.
        assertTrue(printed.size() > 0);
    }

    private static JSONObject attr(String url, String name) throws Exception {
        // Splitting on & is safe because both JSON values are percent-encoded, so no raw & appears
        // inside them. If the parameter is absent, the test fails.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return new JSONObject(URLDecoder.decode(pair.substring(name.length() + 1), "utf-8"));
            }
        }
        throw new AssertionError(name + " missing in " + url);
    }
}
