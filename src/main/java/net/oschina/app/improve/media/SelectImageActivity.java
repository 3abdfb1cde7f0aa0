/*
 * Lists the device's images from MediaStore in a three-column grid. Taps toggle a selection capped
 * at selectCount. On confirm, or after a camera shot, the chosen paths go to the options' callback
 * and the activity closes; when cropWidth is set they are cropped copies. The options live in a
 * static field that setOptions must fill before the activity starts, since onCreate reads them at
 * once. images and selected are shared by the adapter, toggle and finishWith, and each selection
 * change redraws the grid through notifyDataSetChanged.
 */
package net.oschina.app.improve.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.oschina.app.improve.media.config.SelectOptions;

/**
 * The image picker: the device's images, newest first, of which the user picks up to selectCount and confirms
 * (android.R.id.button1); with hasCam the camera app can take one instead. The paths go to the options' callback,
 * as copies cut to the crop size when there is one.
 */
public class SelectImageActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;

    /**
     * Static, so the caller hands over a callback without an Intent. Each setOptions replaces it
     * for every later launch.
     */
    private static SelectOptions options;

    private final List<String> images = new ArrayList<>();
    /**
     * Holds paths in the order they were tapped, with no duplicates. finishWith returns them in
     * this order.
     */
    private final List<String> selected = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * The file the camera app is told to write, read back when its result arrives.
     */
    private File cameraFile;

    public static void setOptions(SelectOptions options) {
        SelectImageActivity.options = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the DATA column, the file path, is read, newest additions first. A null cursor
        // leaves the grid empty.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
        }

        LinearLayout bar = new LinearLayout(this);
        // Without hasCam there is no camera button, so takePhoto cannot be reached.
        if (options.hasCam) {
            Button camera = new Button(this);
            camera.setText("拍照");
            camera.setOnClickListener(v -> takePhoto());
            bar.addView(camera);
        }
        Button done = new Button(this);
        // The fixed id lets the confirm button be found by id, as android.R.id.list does for the
        // grid.
        done.setId(android.R.id.button1);
        done.setText("完成");
        done.setOnClickListener(v -> finishWith(selected));
        bar.addView(done);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, so every property below is reset each time, the
                // background included, or an old highlight would stay.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(SelectImageActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setPadding(8, 8, 8, 8);
                String path = images.get(position);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                // Sampling brings the shorter side near the 300-pixel cell: a 4000x3000 photo
                // gives 3000 / 300 = 10. Images under 600 pixels, and files that fail to decode
                // (out sizes -1), get 1.
                opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / 300);
                opts.inJustDecodeBounds = false;
                view.setImageBitmap(BitmapFactory.decodeFile(path, opts));
                // A selected path gets an orange background, which shows through the 8-pixel
                // padding as a frame.
                view.setBackgroundColor(selected.contains(path) ? Color.rgb(255, 140, 0) : Color.TRANSPARENT);
                return view;
            }
        };
        GridView grid = new GridView(this);
        grid.setId(android.R.id.list);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        // Height 0 with weight 1 gives the grid all the height left below the button bar.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void toggle(String path) {
        // remove returns true when the path was selected, so one call both tests and deselects.
        // Only a new path is checked against the cap: with selectCount 3 and three picked, a
        // fourth tap shows the toast and changes nothing.
        if (!selected.remove(path)) {
            if (selected.size() >= options.selectCount) {
                Toast.makeText(this, "最多只能选择" + options.selectCount + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    private void takePhoto() {
        // The photo goes in the app's own Pictures folder, named by the current millisecond.
        cameraFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // A camera shot is returned alone, ignoring the grid selection. A cancelled shot
            // leaves the picker open.
            finishWith(Collections.singletonList(cameraFile.getPath()));
        }
    }

    private void finishWith(List<String> paths) {
        // Confirming with nothing selected does nothing and keeps the picker open.
        if (paths.isEmpty()) {
            return;
        }
        String[] result = new String[paths.size()];
        // One failed crop aborts the whole result: the callback is not called and the picker stays
        // open.
        try {
            for (int i = 0; i < result.length; i++) {
                result[i] = options.cropWidth > 0 ? crop(paths.get(i), i) : paths.get(i);
            }
        } catch (IOException e) {
            Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The callback runs on the UI thread before the activity finishes.
        options.callback.doSelected(result);
        finish();
    }

    /** A copy of the image cut to the crop size: the largest centred part in its proportions, scaled. */
    private String crop(String path, int index) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            throw new IOException("not an image: " + path);
        }
        int width = options.cropWidth;
        int height = options.cropHeight;
        // scale is the smaller ratio, so the part fits both sides. A 4000x3000 source with a
        // 300x300 crop gives min(13.33, 10) = 10: a 3000x3000 part at x 500, y 0, scaled to
        // 300x300.
        float scale = Math.min(source.getWidth() / (float) width, source.getHeight() / (float) height);
        int partWidth = (int) (width * scale);
        int partHeight = (int) (height * scale);
        Bitmap part = Bitmap.createBitmap(source, (source.getWidth() - partWidth) / 2,
                (source.getHeight() - partHeight) / 2, partWidth, partHeight);
        // Copies are named by position, so each confirm overwrites the previous call's copies in
        // the cache folder.
        File file = new File(getCacheDir(), "crop_" + index + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // The copy is saved as JPEG at quality 90, whatever the source format.
            Bitmap.createScaledBitmap(part, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }
}
