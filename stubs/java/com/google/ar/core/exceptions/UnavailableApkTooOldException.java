/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves and which needs a device
 * with a camera: a device that sees every image of the configured database.
 */
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends UnavailableException {
}
