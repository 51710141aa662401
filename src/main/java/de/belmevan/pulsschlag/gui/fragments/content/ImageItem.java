/*
 * Wraps a picked image file and reads the GPS position from its EXIF data. Builder(File) reads
 * EXIF once at creation, so later edits to the file do not change the position. Builder(Context,
 * Uri) turns a picker Uri into a local file: a file Uri is used directly, any other Uri is
 * streamed into a cache file first, and both paths end in Builder(File).
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An image picked for a post: its file and, when the file's EXIF data carries a GPS position, that
 * position (otherwise latitude and longitude are null).
 */
public class ImageItem implements Serializable {

    private static final String TAG = ImageItem.class.getSimpleName();

    public static ImageItem Builder(File file) {
        ImageItem item = new ImageItem();
        item.file = file;

        try {
            // getLatLong writes latitude to index 0 and longitude to index 1, and returns false
            // when the EXIF data has no position.
            float[] latLong = new float[2];
            if (new ExifInterface(file.getAbsolutePath()).getLatLong(latLong)) {
                // Widened from float to Double; the boxed fields stay null when there is no
                // position.
                item.latitude = (double) latLong[0];
                item.longitude = (double) latLong[1];
            }
        } catch (IOException e) {
            // An unreadable EXIF block does not fail the item; it is still returned, just without
            // a position.
            Log.w(TAG, "Cant read EXIF of " + file, e);
        }

        return item;
    }

    /**
     * For an image chosen in the system picker. A file Uri is used as it is; other Uris are copied
     * byte for byte (EXIF included) into the cache, since the upload needs a file. Null when the
     * image cannot be read.
     */
    public static ImageItem Builder(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // The path is taken from the Uri as it is, with no copy, so the item points at the
            // original file.
            return Builder(new File(uri.getPath()));
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                // The resolver can return null instead of throwing; that case also yields null.
                return null;
            }
            // createTempFile adds a unique part to the name, so two picks never overwrite each
            // other's copy.
            File file = File.createTempFile("content_", ".jpg", context.getCacheDir());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream; only the bytes read each time are written, so
            // the last partial buffer is not padded.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closed here so all bytes are written before EXIF is read; a failing close ends in
            // the catch below and returns null.
            out.close();
            // Cleared so the finally block does not close the stream a second time.
            out = null;
            return Builder(file);
        } catch (IOException e) {
            Log.e(TAG, "Cant copy picked image " + uri, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Cant close streams", e);
            }
        }
    }

    private File file;
    private Double latitude;
    private Double longitude;

    public File getFile() {
        return file;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
