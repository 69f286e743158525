/*
 * Image and file helpers. They save a bitmap as a PNG or copy a GIF into an album of the public
 * Pictures directory, read barcode text from a bitmap with ZXing, and delete a file tree. Both
 * save methods get their target from albumFile, which creates the album folder when it is missing.
 * FileOutputStream truncates an existing file of the same name before writing. Each saved file is
 * handed to the media scanner, and its File is returned.
 */
package fun.bralania.app.Config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {

    /**
     * BitmapFactory gives null when the path is missing or cannot be decoded.
     */
    public static Bitmap loadImageBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a PNG into the album folder of the device's pictures and returns the
     * saved file.
     */
    public static File saveImage(Context context, Bitmap bitmap, String album, String fileName) throws IOException {
        File file = albumFile(album, fileName);
        try (OutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; a false result from compress
            // becomes an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("Cannot encode " + fileName);
            }
        }
        // Asks the media scanner to index the new file; with a null callback the method returns
        // without waiting for the scan.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    /**
     * Copies the GIF file into the album folder of the device's pictures and returns the copy.
     */
    public static File saveGif(Context context, File gif, String album, String fileName) throws IOException {
        File file = albumFile(album, fileName);
        try (InputStream input = new FileInputStream(gif); OutputStream output = new FileOutputStream(file)) {
            byte[] data = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read reports end of stream with -1.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    private static File albumFile(String album, String fileName) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
        // An existing folder passes without mkdirs; otherwise a failed mkdirs, for example because
        // a plain file holds that name, throws.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        return new File(folder, fileName);
    }

    /**
     * The text of the QR code in the bitmap, or null when it holds none.
     */
    public static String scanQRImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Rows are read with a stride equal to the width, so pixel (x, y) sits at index y * width
        // + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            // With no hints, MultiFormatReader tries every format it supports, so text from a
            // barcode other than a QR code is returned as well.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    public static void deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion;
        // children go first, because delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
