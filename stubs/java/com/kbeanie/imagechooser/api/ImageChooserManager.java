package com.kbeanie.imagechooser.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image chooser library (not served here). Type 291 picks an image from the
 * gallery, 294 takes one with the camera. The result, handed to submit(), is copied to a file in the
 * cache, two thumbnails are made beside it, and the listener gets the three paths.
 */
public class ImageChooserManager {
    private static final int PICK = 291;
    private static final int CAPTURE = 294;

    private final Fragment fragment;
    private final int type;
    private final boolean shouldCreateThumbnails;
    private ImageChooserListener listener;
    private String filePath;

    public ImageChooserManager(Fragment fragment, int type, boolean shouldCreateThumbnails) {
        this.fragment = fragment;
        this.type = type;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the pick or capture screen; for a capture, returns the path the camera writes to.
     */
    public String choose() throws Exception {
        if (type == PICK) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            fragment.startActivityForResult(intent, PICK);
            return null;
        } else if (type == CAPTURE) {
            filePath = new File(folder(), "capture-" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
            fragment.startActivityForResult(intent, CAPTURE);
            return filePath;
        }
        throw new IllegalArgumentException("unknown chooser type " + type);
    }

    /**
     * Sets the capture path again on a chooser made after the screen was recreated.
     */
    public void reinitialize(String path) {
        filePath = path;
    }

    /**
     * submit copies the image, decodes it, writes the thumbnails and calls the listener all on the
     * calling thread, before it returns. The library's manager instead hands this work to a
     * background thread, so its listener is called off the main thread.
     */
    public void submit(int requestCode, Intent data) {
        try {
            File original;
            if (requestCode == PICK) {
                original = new File(folder(), "pick-" + System.currentTimeMillis() + ".jpg");
                InputStream in = context().getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(original);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } else {
                original = new File(filePath);
            }
            String thumbnail = original.getAbsolutePath();
            String thumbnailSmall = original.getAbsolutePath();
            if (shouldCreateThumbnails) {
                Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
                if (bitmap == null) {
                    throw new IOException("not an image: " + original);
                }
                thumbnail = thumbnail(bitmap, original, "thumb", 4);
                thumbnailSmall = thumbnail(bitmap, original, "thumbsmall", 8);
            }
            listener.onImageChosen(new ChosenImage(original.getAbsolutePath(), thumbnail, thumbnailSmall));
        } catch (Exception e) {
            listener.onError(e.toString());
        }
    }

    private String thumbnail(Bitmap bitmap, File original, String suffix, int divider) throws IOException {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / divider),
                Math.max(1, bitmap.getHeight() / divider), true);
        File file = new File(original.getParentFile(), original.getName().replace(".jpg", "_" + suffix + ".jpg"));
        OutputStream out = new FileOutputStream(file);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private Context context() {
        return fragment.getActivity().getApplicationContext();
    }

    private File folder() {
        File folder = new File(context().getCacheDir(), "imagechooser");
        folder.mkdirs();
        return folder;
    }
}
