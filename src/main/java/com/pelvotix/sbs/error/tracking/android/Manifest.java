/*
 * Empty final holder class that declares no members and carries nothing at runtime.
 */
package com.pelvotix.sbs.error.tracking.android;

public final class Manifest {
}
