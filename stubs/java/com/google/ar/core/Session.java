/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private List<AugmentedImage> images = new ArrayList<>();
    private float aspect = 1f;
    private boolean resumed;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
    }

    /**
     * Every image of the configured database is seen from now on, as wide as it was registered
     * and as deep as its bitmap's proportions give.
     */
    public void configure(Config config) {
        List<AugmentedImage> configured = new ArrayList<>();
        AugmentedImageDatabase database = config.getAugmentedImageDatabase();
        if (database != null) {
            for (int i = 0; i < database.names.size(); i++) {
                float width = database.widths.get(i);
                float depth = width * database.bitmaps.get(i).getHeight() / database.bitmaps.get(i).getWidth();
                configured.add(new AugmentedImage(i, database.names.get(i), width, depth));
            }
        }
        images = configured;
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void close() {
        resumed = false;
    }

    public void setCameraTextureName(int textureId) {
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        if (width > 0 && height > 0) {
            aspect = (float) width / height;
        }
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new CameraNotAvailableException();
        }
        return new Frame(new Camera(aspect), images);
    }
}
