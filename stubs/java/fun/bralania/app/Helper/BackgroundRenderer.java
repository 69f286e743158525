/*
 * Stand-in for the OpenGL renderer of the camera image, which needs GL and a camera: it keeps what
 * it is given and draws nothing.
 */
package fun.bralania.app.Helper;

import android.content.Context;

import com.google.ar.core.Frame;

import java.io.IOException;

public class BackgroundRenderer {
    private int textureId = -1;
    private Frame lastFrame;

    public void createOnGlThread(Context context) throws IOException {
        textureId = 1;
    }

    public int getTextureId() {
        return textureId;
    }

    public void draw(Frame frame) {
        lastFrame = frame;
    }
}
