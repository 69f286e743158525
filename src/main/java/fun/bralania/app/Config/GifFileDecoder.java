/*
 * Decodes a GIF file into one int pixel array per frame, using Glide's StandardGifDecoder. start
 * must be called first: it creates a fresh decoder, reads the whole file into it and resets the
 * frame count. hasFrame, readFrame and the size getters all use that decoder, and stop clears it.
 * readFrame steps forward one frame per call, and framesRead lets hasFrame stop a caller after
 * getFrameCount frames.
 */
package fun.bralania.app.Config;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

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
            // The file length is passed as an int size hint; a status other than OK throws, and
            // the stream closes either way.
            if (decoder.read(input, (int) file.length()) != GifDecoder.STATUS_OK) {
                throw new IOException("Cannot decode " + file);
            }
        }
    }

    public boolean hasFrame() {
        return framesRead < decoder.getFrameCount();
    }

    /**
     * The next frame's pixels in the bitmap's own memory layout, as Bitmap.copyPixelsFromBuffer
     * reads them back into an ARGB_8888 bitmap; null when the frame can't be decoded.
     */
    public int[] readFrame() {
        // advance moves to the next frame index before it is drawn, wrapping after the last one,
        // so hasFrame is what ends the loop.
        decoder.advance();
        framesRead++;
        Bitmap frame = decoder.getNextFrame();
        if (frame == null) {
            return null;
        }
        // One int per pixel, matching the 4 bytes of an ARGB_8888 pixel.
        IntBuffer pixels = IntBuffer.allocate(frame.getWidth() * frame.getHeight());
        frame.copyPixelsToBuffer(pixels);
        return pixels.array();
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

    /**
     * Allocates fresh memory on every request; the release methods do nothing, so pooling is left
     * out and the garbage collector reclaims the memory.
     */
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
