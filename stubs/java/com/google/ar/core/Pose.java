/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

import android.opengl.Matrix;

/**
 * A position in front of the camera, without rotation.
 */
public class Pose {
    private final float x;
    private final float y;
    private final float z;

    Pose(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void toMatrix(float[] matrix, int offset) {
        Matrix.setIdentityM(matrix, offset);
        Matrix.translateM(matrix, offset, x, y, z);
    }
}
