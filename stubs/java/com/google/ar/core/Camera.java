/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    private final float aspect;

    Camera(float aspect) {
        this.aspect = aspect;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public void getProjectionMatrix(float[] matrix, int offset, float near, float far) {
        Matrix.perspectiveM(matrix, offset, 60f, aspect, near, far);
    }

    /**
     * The camera stays at the origin, looking down -Z.
     */
    public void getViewMatrix(float[] matrix, int offset) {
        Matrix.setIdentityM(matrix, offset);
    }
}
