/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core;

/**
 * An image of the database, tracked half a metre in front of the camera.
 */
public class AugmentedImage {
    private final int index;
    private final String name;
    private final float extentX;
    private final float extentZ;
    private final Pose centerPose = new Pose(0f, 0f, -0.5f);

    AugmentedImage(int index, String name, float extentX, float extentZ) {
        this.index = index;
        this.name = name;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
