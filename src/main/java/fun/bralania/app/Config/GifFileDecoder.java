package fun.bralania.app.Config;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames of a GIF file one after another; the decoding is Glide's StandardGifDecoder.
 */
public class GifFileDecoder {
    private File file;
    private StandardGifDecoder decoder;
    private int framesRead;

    public GifFileDecoder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        decoder = new StandardGifDecoder(new FrameBitmapProvider());
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        framesRead = 0;
        try (InputStream input = new FileInputStream(file)) {
            if (decoder.read(input, (int) file.length()) != GifDecoder.STATUS_OK) {
                throw new IOException("Cannot decode " + file);
            }
        }
    }

    public boolean hasFrame() {
        return framesRead < decoder.getFrameCount();
    }

    /**
     * The next frame's pixels, each int holding the bytes R, G, B, A in memory order, as
     * Bitmap.copyPixelsFromBuffer fills an ARGB_8888 bitmap; null when the frame can't be decoded.
     */
    public int[] readFrame() {
        decoder.advance();
        framesRead++;
        Bitmap frame = decoder.getNextFrame();
        if (frame == null) {
            return null;
        }
        int[] pixels = new int[getWidth() * getHeight()];
        frame.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            pixels[i] = (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF);
        }
        return pixels;
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    public void stop() {
        decoder.clear();
    }

    private static class FrameBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
