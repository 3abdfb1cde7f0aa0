/*
 * Fetches a picture over HTTP into a Bitmap, and writes a Bitmap into the shared Pictures folder
 * as a gallery entry. Both methods block, so they must run off the UI thread.
 */
package net.solravio.app.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageSaver {

    /** The picture at that URL, or null when there is none. */
    public static Bitmap downloadBitmap(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status gives null rather than an exception, while I/O failures still
                // throw.
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream also returns null when the body is not an image.
                return BitmapFactory.decodeStream(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Saves the picture as a JPEG in the shared Pictures folder and makes it known to the media scanner. */
    public static void saveToGallery(Context context, Bitmap bitmap) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Scanning adds the new file to MediaStore so gallery apps list it. The scan runs
        // asynchronously with no completion listener.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
    }
}
