/*
 * Turns images into bitmaps of bounded size and into JPEG files under a byte limit. Each decode
 * path first reads only the bounds with inJustDecodeBounds, picks a power-of-two inSampleSize with
 * getSampleSize, then decodes the pixels. compressImage JPEG-encodes and scales down until the
 * output fits, recycling only the intermediate bitmaps it made. Its callers then write the result
 * through ImageFAO and, where they own them, recycle the bitmaps. Bitmaps returned to callers are
 * theirs to recycle; recycleBitmap accepts null and already recycled ones.
 */
package com.draveno.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.draveno.fao.ImageFAO;
import com.draveno.security.MD5Helper;
import com.draveno.servicelocator.ContextSL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Bitmap decoding, compression and image picking. Cached images live in the private files
 * directory under the MD5 of their URL, as ImageFAO writes them.
 */
public class ImageUtils {
    private static final String TAG = "com.foobar.util.ImageUtils";

    /**
     * Longer side a picked image is decoded to before compressImageToFile(Uri, ...) shrinks it.
     */
    private static final int MAX_COMPRESS_SOURCE_WIDTH_OR_HEIGHT = 1024;

    /**
     * Starts the image picker; the caller reads data.getData() in onActivityResult. Source 1 picks
     * from the internal (device) media store, any other from the external (SD card) one.
     */
    public static void pickImage(Activity activity, int requestCode, int sourceType) {
        // Only 1 selects the internal store; 0, 2 or any other value selects the external one.
        Uri mediaUri = (sourceType == 1) ? MediaStore.Images.Media.INTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(mediaUri, "image/*");
        // The result reaches the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes the picked image with its longer side at most maxWidthOrHeight. Null if it cannot be
     * read.
     */
    public static Bitmap createThumbnailBitmap(Context context, Uri uri, int maxWidthOrHeight) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight and returns no bitmap, so no pixel
            // memory is allocated.
            options.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The first decode used up the stream, so it is closed here and the Uri is opened
            // again for the real decode.
            FileUtils.closeStream(in);

            // For example, 3000x2000 with a limit of 1024 gives sample size 4 and a 750x500
            // bitmap.
            options.inSampleSize = getSampleSize(options, maxWidthOrHeight);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            DebugUtils.logWarning(TAG, "Could not open image: " + uri, e);
            return null;
        } finally {
            // Closes the second stream; if the first open failed, in is still null and closeStream
            // ignores it.
            FileUtils.closeStream(in);
        }
    }

    /**
     * Decodes the locally cached image of imageURL. Null when it is not cached. A null context
     * means the one from ContextSL.
     */
    public static Bitmap createThumbnailBitmap(Context context, String imageURL, int maxWidthOrHeight) {
        if (StringUtils.isNullOrEmpty(imageURL)) {
            return null;
        }
        Context ctx = (context != null) ? context : ContextSL.getInstance().getContext();
        // getFileStreamPath resolves a bare name inside the app's private files directory, so the
        // MD5 hex of the URL is the cache file name.
        File file = ctx.getFileStreamPath(MD5Helper.getInstance().getMd5(imageURL));
        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds pass: it returns null but fills options with the image size.
        decodeFile(file, options);
        options.inSampleSize = getSampleSize(options, maxWidthOrHeight);
        options.inJustDecodeBounds = false;
        return decodeFile(file, options);
    }

    /**
     * Decodes downloaded image bytes with a sample size that fits maxWidthOrHeight.
     */
    public static Bitmap createThumbnailBitmap(ByteArrayOutputStream data, int maxWidthOrHeight) {
        // The bytes are copied out once and decoded twice from the same array, which, unlike a
        // stream, can be read again.
        byte[] bytes = data.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = getSampleSize(options, maxWidthOrHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Resolves a file:// Uri to its file and a content:// Uri through the MediaStore DATA column.
     * Null when it cannot be resolved.
     */
    public static File getImageFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if ("content".equals(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            // Only the DATA column, the file path, is requested.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex gives -1 for a missing column and moveToFirst is false for an
                    // empty result; in either case null is returned.
                    if (column >= 0 && cursor.moveToFirst()) {
                        String path = cursor.getString(column);
                        if (!StringUtils.isNullOrEmpty(path)) {
                            return new File(path);
                        }
                    }
                } finally {
                    // Runs even on the return above, so an opened cursor is always closed.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Compresses the bitmap to at most maxBytes of JPEG at the given quality and stores it as the
     * cached file of imageURL. Returns the compressed bitmap, always a new one, or null when it
     * cannot get under the limit.
     */
    public static Bitmap compressImageToFile(Bitmap bitmap, String imageURL, long maxBytes, int quality) {
        // The caller keeps ownership of bitmap, which is neither recycled nor changed here.
        Bitmap compressed = compressImage(bitmap, maxBytes, quality);
        if (compressed != null) {
            // Nothing is written when the limit cannot be met.
            ImageFAO.writeFile(imageURL, compressed, quality);
        }
        return compressed;
    }

    /**
     * Compresses the picked image to at most maxBytes of JPEG and writes it into the private files
     * directory. Returns the file name, or null when it cannot get under the limit.
     */
    public static String compressImageToFile(Uri uri, long maxBytes, int quality) {
        Context context = ContextSL.getInstance().getContext();
        // Caps the longer side at 1024 by power-of-two sampling, so the source may be smaller,
        // e.g. 750 for a 3000-pixel photo. An unreadable Uri gives null, and the method then
        // returns null.
        Bitmap source = createThumbnailBitmap(context, uri, MAX_COMPRESS_SOURCE_WIDTH_OR_HEIGHT);
        Bitmap compressed = compressImage(source, maxBytes, quality);
        // compressImage never returns source itself, so source can be recycled immediately.
        recycleBitmap(source);
        if (compressed == null) {
            return null;
        }
        String fileName = ImageFAO.writeToFile(compressed, quality, null, ".jpg");
        // Recycled after writing; the caller receives only the file name.
        recycleBitmap(compressed);
        return fileName;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Guards against null and double recycling so callers can call it unconditionally.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Encodes as JPEG, scaling the bitmap down until the encoding fits in maxBytes, and decodes the
     * result into a new bitmap. The source bitmap is left as it is.
     */
    private static Bitmap compressImage(Bitmap bitmap, long maxBytes, int quality) {
        if (bitmap == null) {
            return null;
        }
        // current starts as the caller's bitmap and later holds scaled copies; only the copies are
        // ever recycled.
        Bitmap current = bitmap;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each round encodes at the same quality; only the pixel size goes down.
            current.compress(Bitmap.CompressFormat.JPEG, quality, out);
            int size = out.size();
            if (size <= maxBytes) {
                if (current != bitmap) {
                    current.recycle();
                }
                byte[] bytes = out.toByteArray();
                // The returned bitmap is decoded from exactly the bytes that met the limit.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

            // JPEG size grows roughly with the pixel count, so scale both sides by the square
            // root of the ratio, and by at least 10% so every round makes progress.
            double ratio = Math.min(Math.sqrt((double) maxBytes / size), 0.9);
            // 400000 bytes against a limit of 100000 gives ratio 0.5, so 1000x800 becomes 500x400.
            // 110000 against 100000 gives about 0.95, which is capped to 0.9.
            int width = (int) (current.getWidth() * ratio);
            int height = (int) (current.getHeight() * ratio);
            // Once a side would fall below one pixel the limit cannot be met. A maxBytes of 0
            // gives ratio 0 and a negative one gives NaN; both cast to width 0, so null comes back
            // in the first round.
            Bitmap scaled = (width < 1 || height < 1) ? null : Bitmap.createScaledBitmap(current, width, height, true);
            // The previous intermediate is recycled only after the scaled copy has been made from
            // it.
            if (current != bitmap) {
                current.recycle();
            }
            if (scaled == null) {
                return null;
            }
            current = scaled;
        }
    }

    private static Bitmap decodeFile(File file, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            // Only a failed open is caught; a file that exists but cannot be decoded gives null
            // from BitmapFactory.
            DebugUtils.logWarning(TAG, "Could not open image file: " + file, e);
            return null;
        } finally {
            FileUtils.closeStream(in);
        }
    }

    /**
     * The smallest power of two that brings the longer side down to maxWidthOrHeight.
     */
    private static int getSampleSize(BitmapFactory.Options options, int maxWidthOrHeight) {
        // With longer 3000 and limit 1024: 3000 > 1024 gives 2, 1500 > 1024 gives 4, and 750 stops
        // the loop at 4.
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // A limit of 0 or below skips the loop, so the image decodes at full size.
        while (maxWidthOrHeight > 0 && longer / sampleSize > maxWidthOrHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
