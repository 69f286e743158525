/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The images with their names and widths in metres; serialized as the images' own pixels.
 */
public class AugmentedImageDatabase {
    final List<String> names = new ArrayList<>();
    final List<Bitmap> bitmaps = new ArrayList<>();
    final List<Float> widths = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    /**
     * This stub accepts any bitmap and returns its index. ARCore's addImage instead throws
     * ImageInsufficientQualityException for an image with too few features to track.
     */
    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        names.add(name);
        bitmaps.add(bitmap);
        widths.add(widthInMeters);
        return names.size() - 1;
    }

    public void serialize(OutputStream outputStream) throws IOException {
        DataOutputStream output = new DataOutputStream(outputStream);
        output.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            output.writeUTF(names.get(i));
            output.writeFloat(widths.get(i));
            output.writeInt(bitmap.getWidth());
            output.writeInt(bitmap.getHeight());
            for (int pixel : pixels) {
                output.writeInt(pixel);
            }
        }
        output.flush();
    }

    public static AugmentedImageDatabase deserialize(Session session, InputStream inputStream) throws IOException {
        DataInputStream input = new DataInputStream(inputStream);
        AugmentedImageDatabase database = new AugmentedImageDatabase(session);
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            String name = input.readUTF();
            float width = input.readFloat();
            int bitmapWidth = input.readInt();
            int bitmapHeight = input.readInt();
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = input.readInt();
            }
            database.addImage(name, Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888), width);
        }
        return database;
    }
}
