package fun.bralania.app.Helper;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

/**
 * Tells the ARCore session the display's rotation and the surface size whenever they changed.
 */
public class DisplayRotationHelper {
    private final Display display;
    private boolean viewportChanged;
    private int viewportWidth;
    private int viewportHeight;
    private int rotation = -1;

    public DisplayRotationHelper(Context context) {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The display may have turned while the activity was paused.
     */
    public void onResume() {
        viewportChanged = true;
    }

    public void onSurfaceChanged(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        viewportChanged = true;
    }

    public void updateSessionIfNeeded(Session session) {
        int displayRotation = display.getRotation();
        if (viewportChanged || displayRotation != rotation) {
            rotation = displayRotation;
            session.setDisplayGeometry(displayRotation, viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }
}
