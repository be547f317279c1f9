/*
 * Stand-in for the GStreamer Android SDK's Java entry class, which no registry serves. Its native
 * side (stubs/gstreamer_android.c, built into libgstreamer_android.so) initializes the machine's
 * own GStreamer instead of the SDK's bundled one.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
	private static native void nativeInit(Context context) throws Exception;

	/** Initializes GStreamer; throws when it cannot be initialized. */
	public static void init(Context context) throws Exception {
		nativeInit(context);
	}
}
