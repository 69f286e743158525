/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

public class LightEstimate {
    /**
     * Neutral light: no colour scaling and a mid-grey average intensity.
     */
    public void getColorCorrection(float[] colorCorrection, int offset) {
        colorCorrection[offset] = 1f;
        colorCorrection[offset + 1] = 1f;
        colorCorrection[offset + 2] = 1f;
        colorCorrection[offset + 3] = 0.5f;
    }
}
