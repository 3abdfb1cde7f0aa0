/*
 * Runs one download per start request on its own thread. onStartCommand builds a notification that
 * reopens the given activity. The thread streams the URL into update.apk in the app's external
 * Downloads folder, updating that notification's progress as it goes. On success it removes the
 * notification and opens the package installer. Each thread stops only its own start id, so the
 * service ends once the last download finishes.
 */
package net.oschina.app.improve.main.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an APK into the app's own storage, with its progress in a notification, then opens the installer. */
public class DownloadService extends Service {

    /**
     * Every download posts under this one id, so the latest update replaces whatever notification
     * was shown.
     */
    private static final int NOTIFICATION_ID = 4;

    /**
     * The activity travels as a class name because an Intent extra cannot carry a Class. Tapping
     * the notification opens that activity.
     */
    public static void startService(Context context, String url, Class<?> activity) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("activity", activity.getName());
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("url");
        Intent back = new Intent().setClassName(this, intent.getStringExtra("activity"));
        final Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载更新")
                .setContentIntent(PendingIntent.getActivity(this, 0, back, PendingIntent.FLAG_UPDATE_CURRENT));
        new Thread(() -> {
            download(url, builder);
            // stopSelf(startId) ends the service only if no later start has arrived, so an earlier
            // download finishing does not cut off a later one.
            stopSelf(startId);
        }).start();
        // Not sticky, so the download is not restarted if the process dies.
        return START_NOT_STICKY;
    }

    private void download(String url, Notification.Builder builder) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only status 200 counts. Any other status becomes an IOException and takes the
                // failure path below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The length is -1 when the server sends none, which switches the bar to
                // indeterminate.
                long total = connection.getContentLength();
                long done = 0;
                int shown = -1;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example, 500,000 of 2,000,000 bytes gives 25. With an unknown length
                        // the percent stays 0.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Notifying only when the whole percent changes caps updates at about 101,
                        // however small the reads are.
                        if (percent != shown) {
                            shown = percent;
                            manager.notify(NOTIFICATION_ID, builder.setProgress(100, percent, total <= 0)
                                    .setContentText(percent + "%").build());
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The partial file is removed so the installer is never offered it.
            file.delete();
            // Progress 0, 0 removes the bar, and the exception's message becomes the text.
            manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false)
                    .setContentTitle("下载失败").setContentText(e.getMessage()).build());
            return;
        }
        // This point is reached only after the whole body was written and both streams were
        // closed.
        manager.cancel(NOTIFICATION_ID);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK is needed because a Service has no task to start an activity in.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
}
