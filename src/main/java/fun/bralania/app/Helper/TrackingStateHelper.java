package fun.bralania.app.Helper;

import android.app.Activity;
import android.view.WindowManager;

import com.google.ar.core.TrackingState;

/**
 * Keeps the screen on while the camera is tracking and lets it turn off otherwise.
 */
public class TrackingStateHelper {
    private final Activity activity;
    private TrackingState previousTrackingState;

    public TrackingStateHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from GL's thread; the window flag is changed on the UI thread, and only when the
     * state changed.
     */
    public void updateKeepScreenOnFlag(TrackingState trackingState) {
        if (trackingState == previousTrackingState) {
            return;
        }
        previousTrackingState = trackingState;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (trackingState == TrackingState.TRACKING) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
