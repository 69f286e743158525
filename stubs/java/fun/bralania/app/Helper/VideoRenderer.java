/*
 * Stand-in for the OpenGL renderer of a video laid on a tracked photo, which needs GL: it plays the
 * file with Android's MediaPlayer, keeps the chroma key and matrices it is given, and draws nothing.
 */
package fun.bralania.app.Helper;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class VideoRenderer {
    private MediaPlayer player;
    private boolean isAlphaChannel;
    private int[] alphaColor;
    private float accuracy;
    private float[] modelMatrix = new float[16];
    private float extentX;
    private float extentZ;
    private float[] viewMatrix;
    private float[] projectionMatrix;

    public void createOnGlThread() {
    }

    /**
     * Plays the file from its start, looping.
     */
    public void play(String path, Context context) throws IOException {
        releasePlayer();
        player = new MediaPlayer();
        player.setDataSource(path);
        player.setLooping(true);
        player.prepare();
        player.start();
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void resumePlayer() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void setIsAlphaChannel(boolean isAlphaChannel) {
        this.isAlphaChannel = isAlphaChannel;
    }

    public void setAlphaColor(int red, int green, int blue) {
        alphaColor = new int[]{red, green, blue};
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void update(float[] anchorMatrix, float extentX, float extentZ) {
        System.arraycopy(anchorMatrix, 0, modelMatrix, 0, 16);
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        this.viewMatrix = viewMatrix;
        this.projectionMatrix = projectionMatrix;
    }
}
