/*
 * Tests for scanQRCode, chooseImage and saveImageToGallery that play the other screens' parts. The
 * test builds CaptureActivity and SelectImageActivity from the intents the bridge started for a
 * result, drives them, and hands their results back with receiveResult. It then reads the
 * handler's answer from the last page message. The saveImageToGallery answer comes after a
 * download from serve's server, so it is awaited.
 */
package net.solravio.app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.GridView;

import com.dtr.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import net.oschina.app.improve.media.SelectImageActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** scanQRCode, chooseImage and saveImageToGallery. */
public class MediaTest extends BridgeTestBase {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void scanQRCodeAnswersTheCodeOrError() throws Exception {
        call("scanQRCode", "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // A blank 200x200 frame holds no code, so the scanner must keep running.
        scanner.onFrame(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        assertFalse(scanner.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        // Pixels are row-major, so index i is column i % 200 and row i / 200; for example, i = 201
        // is (1, 1).
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = code.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
        }
        scanner.onFrame(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888));
        // Hands back the result code and intent the scanner recorded, as the system would deliver
        // them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("hello", answer().getString("resultStr"));
        // A cancel with no intent is expected to answer the literal ERROR.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("ERROR", answer().getString("resultStr"));
    }

    /**
     * chooseImage with the media store as the host has it (newest first: 60x20, 30x30, 10x10),
     * then picks the images at those positions and confirms; gives the answered picture.
     */
    private Bitmap choose(String json, int... positions) throws Exception {
        // DATE_ADDED goes 100, 99, 98, so row 0 is the newest. Newest first, position 0 is 60x20,
        // position 1 is 30x30 and position 2 is 10x10.
        for (int i = 0; i < 3; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, i + ".png");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            // Cleared so that the update writes only DATE_ADDED.
            row.clear();
            row.put(MediaStore.Images.Media.DATE_ADDED, 100 - i);
            activity.getContentResolver().update(uri, row, null, null);
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                // Width and height are picked by i from the two arrays; for example, i = 0 gives
                // 60x20.
                Bitmap.createBitmap(new int[]{60, 30, 10}[i], new int[]{20, 30, 10}[i], Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        call("chooseImage", json);
        SelectImageActivity picker = Robolectric.buildActivity(SelectImageActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = picker.findViewById(android.R.id.list);
        for (int position : positions) {
            // No view is passed, and the id equals the position.
            grid.performItemClick(null, position, position);
        }
        // button1 is the picker's confirm button.
        picker.findViewById(android.R.id.button1).performClick();
        // No message at all means the pick produced no answer.
        if (lastMessage() == null) {
            return null;
        }
        // dataURL is decoded as plain Base64, so it must carry no data: prefix.
        byte[] jpeg = Base64.decode(answer().getString("dataURL"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void chooseImageAnswersTheFirstPickedImage() throws Exception {
        // Picks position 2 (10x10) and then position 0 (60x20); only the first pick, 10x10, comes
        // back.
        Bitmap first = choose("{\"count\":2}", 2, 0);
        assertEquals(10, first.getWidth());
        assertEquals(10, first.getHeight());
    }

    @Test
    public void chooseImageCropsToMaxSize() throws Exception {
        // Position 0 is 60x20. Scaling it to fit 12x8 would give 12x4, so an exact 12x8 answer
        // shows a crop.
        Bitmap cropped = choose("{\"count\":1,\"maxWidth\":12,\"maxHeight\":8}", 0);
        assertEquals(12, cropped.getWidth());
        assertEquals(8, cropped.getHeight());
    }

    @Test
    public void pickerTakesNoMoreThanSelectCount() throws Exception {
        // With count 0, no click is expected to count, so confirming gives no answer.
        assertNull(choose("{\"count\":0}", 0, 1, 0));
    }

    @Test
    public void saveImageToGalleryStoresAJpegOrAnswersZero() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base = serve(png.toByteArray());
        call("saveImageToGallery", "{\"url\":\"" + base + "/ok\"}");
        // The answer follows a download, so it is awaited; a result of 1 means the image was
        // stored.
        assertEquals(1, awaitAnswer().getIntValue("result"));
        // Exactly one file must be in the public Pictures directory after a single save.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The saved path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        call("saveImageToGallery", "{\"url\":\"" + base + "/missing\"}");
        // The 404 from /missing must answer a result of 0.
        assertEquals(0, awaitAnswer().getIntValue("result"));
    }
}
