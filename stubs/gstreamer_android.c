/*
 * Stand-in for the GStreamer Android SDK's libgstreamer_android.so: backs
 * org.freedesktop.gstreamer.GStreamer.init(Context) with the machine's own GStreamer 1.x.
 */
#include <jni.h>
#include <gst/gst.h>

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_GStreamer_nativeInit (JNIEnv * env, jclass klass, jobject context)
{
  GError *error = NULL;

  /* the JVM handles SIGSEGV itself: GStreamer must not catch it */
  gst_segtrap_set_enabled (FALSE);
  /* No display can be had here, and display sinks crash or hang without one: autovideosink
   * falls back to a sink that shows nothing. */
  g_setenv ("GST_PLUGIN_FEATURE_RANK", "xvimagesink:NONE,glimagesink:NONE,kmssink:NONE,"
      "ximagesink:NONE,dfbvideosink:NONE,gtkwaylandsink:NONE,waylandsink:NONE", FALSE);
  if (gst_init_check (NULL, NULL, &error))
    return;
  jclass exception = (*env)->FindClass (env, "java/lang/Exception");
  (*env)->ThrowNew (env, exception, error ? error->message : "GStreamer initialization failed");
  g_clear_error (&error);
}
