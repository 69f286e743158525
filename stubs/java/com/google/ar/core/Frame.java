/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final Camera camera;
    private final List<AugmentedImage> images;

    Frame(Camera camera, List<AugmentedImage> images) {
        this.camera = camera;
        this.images = images;
    }

    public Camera getCamera() {
        return camera;
    }

    public LightEstimate getLightEstimate() {
        return new LightEstimate();
    }

    public <T> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> trackables = new ArrayList<>();
        for (AugmentedImage image : images) {
            if (type.isInstance(image)) {
                trackables.add(type.cast(image));
            }
        }
        return trackables;
    }
}
