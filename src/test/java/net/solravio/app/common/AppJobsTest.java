/*
 * Drives the app's bridge handlers by name through BridgeTestBase's start, call, answer,
 * lastMessage and idle. Each test checks an answer together with the side effect it should have:
 * stored preferences, notifications, started intents, toasts or files on disk.
 */
package net.solravio.app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push, appVersion, putData and getData, maps, getNativeStatus, the cache and call. */
public class AppJobsTest extends BridgeTestBase {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void registerPushAccountBindsAndAnswersTheRegisteredToken() {
        call("registerPushAccount", "{\"account\":\"u1\"}");
        // The answered token must equal the one stored in the xg_push preferences, and the account
        // passed in must be stored as well.
        SharedPreferences push = activity.getSharedPreferences("xg_push", 0);
        assertEquals(push.getString("token", null), answer().getString("token"));
        assertEquals("u1", push.getString("account", null));
    }

    @Test
    public void pushMessageReachesThePageAndTopbarOnesAreNotified() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push arrives as a broadcast whose pushMsg extra holds JSON. idle lets the receiver
        // run before the checks.
        activity.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("pushMsg", "{\"title\":\"T\",\"content\":\"C\"}"));
        idle();
        assertEquals("push:receiver", lastMessage().getString("__event_id"));
        assertEquals("C", answer().getString("content"));
        // Without ___show_in_topbar the message only reaches the page, so no notification is
        // posted.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        activity.sendBroadcast(new Intent(Intent.ACTION_MAIN)
                .putExtra("pushMsg", "{\"title\":\"T\",\"content\":\"C\",\"___show_in_topbar\":1}"));
        idle();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", notification.extras.getString(Notification.EXTRA_TEXT));
        // Destroying the activity must unregister the broadcast receiver.
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_MAIN)).isEmpty());
    }

    @Test
    public void appVersionAnswersManifestVersionCode() {
        call("appVersion", "{}");
        // The answer must carry the app's versionCode, which is 1 in this build.
        assertEquals(1, answer().getIntValue("version"));
    }

    @Test
    public void putDataStoresAndGetDataReadsKeys() {
        call("putData", "{\"c\":\"old\"}");
        // Values are stored as strings, so the number 2 reads back as "2". A null value removes c,
        // so this answer lists only a and b.
        call("putData", "{\"a\":\"1\",\"b\":2,\"c\":null}");
        assertEquals(JSONObject.parseObject("{\"a\":\"1\",\"b\":\"2\"}"), answer());
        // Keys may be separated by commas or semicolons. A missing key answers an empty string.
        call("getData", "{\"keys\":\"a,b;c\"}");
        assertEquals(JSONObject.parseObject("{\"a\":\"1\",\"b\":\"2\",\"c\":\"\"}"), answer());
    }

    /**
     * Registers a fake installed package with Robolectric's package manager so that map detection
     * finds it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static final String NAVI = "{\"type\":\"navi\",\"latitude\":\"39.9\",\"longitude\":\"116.4\",\"address\":\"A\"}";

    @Test
    public void mapsAreListedAndOpenMapNavigates() {
        // With no map app installed, openMap only shows a toast.
        call("openMap", NAVI);
        assertEquals("请安装第三方地图方可导航!", ShadowToast.getTextOfLatestToast());
        install("com.autonavi.minimap");
        call("getInstallMaps", "{}");
        assertEquals(Arrays.asList("amap"), answer().getJSONArray("maps"));
        call("openMap", NAVI);
        // With one map installed, openMap starts that app's navigation URI straight away, using
        // the request's longitude, latitude and address.
        assertEquals("androidamap://navi?sourceApplication=示例出行&poiname=A&lon=116.4&lat=39.9&dev=0&style=2",
                shadowOf(activity).getNextStartedActivity().getDataString());
        install("com.baidu.BaiduMap");
        call("openMap", NAVI);
        // Two installed maps bring up a chooser listing both. Item 0 opens the baidumap URI, so
        // that map is listed first.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(0);
        assertEquals("baidumap://map/navi?location=39.9,116.4", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nativeStatusReportsGps() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The gps flag must follow the GPS provider's enabled state both ways.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        call("getNativeStatus", "{}");
        assertTrue(answer().getBooleanValue("gps"));
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("getNativeStatus", "{}");
        assertFalse(answer().getBooleanValue("gps"));
    }

    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void cacheSizeCountsTheFoldersAndClearEmptiesThem() throws IOException {
        // Clearing first ensures the count starts from nothing.
        call("clearAppCache", "{}");
        write(new File(activity.getFilesDir(), "a"), 100);
        write(new File(activity.getCacheDir(), "sub/b"), 50);
        write(new File(activity.getExternalCacheDir(), "c"), 25);
        call("calculateCacheSize", "{}");
        // 100 bytes in files, 50 in a cache sub-folder and 25 in external cache sum to 175, so all
        // three folders count, sub-folders included.
        assertEquals(175, answer().getLongValue("cacheSize"));
        call("clearAppCache", "{}");
        call("calculateCacheSize", "{}");
        // A size of 0 after clearing shows that the files folder is emptied as well.
        assertEquals(0, answer().getLongValue("cacheSize"));
    }

    @Test
    public void callOpensTheDialerWithTheNumber() {
        // An empty number starts no activity.
        call("call", "{\"phoneNumb\":\"\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        call("call", "{\"phoneNumb\":\"10086\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // A number opens the dialer with a tel: URI rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }
}
