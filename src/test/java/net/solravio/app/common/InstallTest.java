/*
 * Tests for the installAPP handler. With storage-read permission, the handler starts
 * DownloadService. Robolectric only records that start, so the test builds and runs the service by
 * hand. The download ends either in an installer intent or in a failure notification. Without the
 * permission, the activity asks for it, and the test feeds the answer back through
 * onRequestPermissionsResult.
 */
package net.solravio.app.common;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import net.oschina.app.improve.main.update.DownloadService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** installAPP, its permission and the download. */
public class InstallTest extends BridgeTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Apart from one byte set in setUp the file is all zeros; that byte keeps it from being all
     * zero, so the byte comparison shows the whole body arrived.
     */
    private final byte[] apk = new byte[20000];

    @Before
    public void setUp() {
        apk[7] = 42;
        start();
    }

    private void install(String url) {
        call("installAPP", "{\"url\":\"" + url + "\"}");
    }

    private void runDownload() {
        // Runs the recorded start intent through create and one startCommand (flags 0, start id
        // 1), as the system would.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void withPermissionDownloadsAndOpensTheInstaller() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        install(serve(apk) + "/ok");
        runDownload();
        // The installer may start only after runDownload returns, so the test polls for it.
        Intent installer = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data must be a file path whose bytes equal the served body exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void failedDownloadSaysSoAndInstallsNothing() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // /missing has no context on the local server, so the download gets a 404.
        install(serve(apk) + "/missing");
        runDownload();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test looks for a notification titled 下载失败 (download failed) among all those posted.
        assertNotNull(await(() -> shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "下载失败".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionAsksAndAGrantStartsTheDownload() {
        // The URL is never fetched in this test, because no service is run.
        install("http://127.0.0.1:1/a.apk");
        // No permission has been granted yet, so nothing may start until the request is answered.
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // The activity is expected to handle request code 4; the granted result must then start
        // the download service.
        activity.onRequestPermissionsResult(4, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The URL reaches the service in the extra named url.
        assertEquals("http://127.0.0.1:1/a.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void refusedPermissionLeadsToTheSettings() {
        install("http://127.0.0.1:1/a.apk");
        activity.onRequestPermissionsResult(4, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is expected to show a dialog whose positive button opens the app settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void emptyUrlStartsNothing() {
        // An empty URL must neither ask for the permission nor start the service.
        install("");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
