/*
 * Puts the activity's window into sticky immersive mode whenever it gains focus, hiding the status
 * and navigation bars while laying the content out under them.
 */
package fun.bralania.app.Helper;

import android.app.Activity;
import android.view.View;

/**
 * Hides the status and navigation bars while the activity has the focus.
 */
public class FullScreenHelper {
    public static void setFullScreenOnWindowFocusChanged(Activity activity, boolean hasFocus) {
        // Nothing changes on losing focus; the sticky flag hides the bars again after they are
        // swiped into view.
        if (hasFocus) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
