/*
 * Stand-in for the OpenGL renderer of an image laid on a tracked photo, which needs GL: it builds
 * and keeps the texture bitmap and the matrices it is given, and draws nothing.
 */
package fun.bralania.app.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

public class ImageRenderer {
    private Bitmap textureBitmap;
    private float[] modelMatrix = new float[16];
    private float extentX;
    private float extentZ;
    private float[] viewMatrix;
    private float[] projectionMatrix;

    /**
     * The first path is the base image; each further one is an overlay drawn over it, stretched
     * to its size, into the one texture bitmap.
     */
    public void createOnGlThread(Context context, ArrayList<String> paths) throws IOException {
        Bitmap base = BitmapFactory.decodeFile(paths.get(0));
        if (base == null) {
            throw new IOException("Cannot read " + paths.get(0));
        }
        Bitmap texture = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(texture);
        Rect bounds = new Rect(0, 0, texture.getWidth(), texture.getHeight());
        for (int i = 1; i < paths.size(); i++) {
            Bitmap overlay = BitmapFactory.decodeFile(paths.get(i));
            if (overlay == null) {
                throw new IOException("Cannot read " + paths.get(i));
            }
            canvas.drawBitmap(overlay, null, bounds, null);
        }
        textureBitmap = texture;
    }

    public void createOnGlThreadV2(Context context, Bitmap bitmap) {
        textureBitmap = bitmap;
    }

    public void updateBitmap(Bitmap bitmap) {
        textureBitmap = bitmap;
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
