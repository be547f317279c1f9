/*
 * The app's own native code behind pl.tormedor.rpicamviewer2.GStreamerProcessor: one GStreamer
 * pipeline per camera (0..3), each built and watched on a thread with its own main loop, with its
 * state reported back to Java through the processor's callbacks.
 */
#include <string.h>
#include <jni.h>
#include <gst/gst.h>
#include <gst/app/gstappsink.h>
#include <gst/video/video.h>

#define MAX_CAMERAS 4
#define APPSINK_NAME "rpiappsinkt001"

typedef struct _CustomData {
  jobject app;                  /* global reference to the GStreamerProcessor */
  int camera;
  gchar *description;           /* pipeline text */
  gchar *parse_error;           /* why the pipeline could not be built, or NULL */
  GstElement *pipeline;
  GstElement *appsink;
  GMainContext *context;
  GMainLoop *main_loop;
  GThread *thread;
  GMutex lock;
  GstSample *last_sample;       /* latest frame that reached the appsink */
  gint64 last_sample_time;      /* its wall-clock time, in microseconds */
  gboolean has_surface;         /* a display surface was handed over */
  gboolean loop_running;
  gboolean initialized;         /* onGStreamerInitialized was sent */
  gboolean is_live;
  GstState target_state;
  GstState reported_state;      /* the last state sent to onGStreamerStateChanged */
  GCond state_reported;
  gint width, height;
} CustomData;

static JavaVM *java_vm;
static gchar *pipeline_descriptions[MAX_CAMERAS];
static jfieldID custom_data_field_id[MAX_CAMERAS];
static jfieldID frame_timestamp_field_id[MAX_CAMERAS];
static jmethodID set_message_method_id;
static jmethodID set_error_message_method_id;
static jmethodID set_message_buffering_method_id;
static jmethodID set_current_position_method_id;
static jmethodID on_state_changed_method_id;
static jmethodID on_media_size_changed_method_id;
static jmethodID on_gstreamer_initialized_method_id;

/* The JNIEnv of the calling thread, which must already be attached to the VM. */
static JNIEnv *
get_jni_env (void)
{
  JNIEnv *env = NULL;

  (*java_vm)->GetEnv (java_vm, (void **) &env, JNI_VERSION_1_6);
  return env;
}

static CustomData *
get_custom_data (JNIEnv * env, jobject thiz, jint camera)
{
  if (camera < 0 || camera >= MAX_CAMERAS)
    return NULL;
  return (CustomData *) (gintptr) (*env)->GetLongField (env, thiz,
      custom_data_field_id[camera]);
}

static void
call_with_message (CustomData * data, jmethodID method, const gchar * message,
    gboolean with_extra, jint extra)
{
  JNIEnv *env = get_jni_env ();
  jstring jmessage = (*env)->NewStringUTF (env, message);

  if (with_extra)
    (*env)->CallVoidMethod (env, data->app, method, jmessage, data->camera,
        extra);
  else
    (*env)->CallVoidMethod (env, data->app, method, jmessage, data->camera);
  if ((*env)->ExceptionCheck (env))
    (*env)->ExceptionClear (env);
  (*env)->DeleteLocalRef (env, jmessage);
}

static void
set_ui_message (CustomData * data, const gchar * message)
{
  call_with_message (data, set_message_method_id, message, FALSE, 0);
}

static void
set_error_message (CustomData * data, const gchar * message, gint code)
{
  call_with_message (data, set_error_message_method_id, message, TRUE, code);
}

static void
call_int_method (CustomData * data, jmethodID method, jint a, jint b, jint c)
{
  JNIEnv *env = get_jni_env ();

  (*env)->CallVoidMethod (env, data->app, method, a, b, c);
  if ((*env)->ExceptionCheck (env))
    (*env)->ExceptionClear (env);
}

/* Sends onGStreamerInitialized once the camera's loop runs and its surface is set. */
static void
check_initialization_complete (CustomData * data)
{
  gboolean notify = FALSE;

  g_mutex_lock (&data->lock);
  if (!data->initialized && data->loop_running && data->has_surface) {
    data->initialized = TRUE;
    notify = TRUE;
  }
  g_mutex_unlock (&data->lock);
  if (notify)
    call_int_method (data, on_gstreamer_initialized_method_id, data->camera, 0, 0);
}

static void
check_media_size (CustomData * data)
{
  GstIterator *it = gst_bin_iterate_sinks (GST_BIN (data->pipeline));
  GValue item = G_VALUE_INIT;
  gboolean found = FALSE;

  while (!found && gst_iterator_next (it, &item) == GST_ITERATOR_OK) {
    GstElement *sink = g_value_get_object (&item);
    GstPad *pad = gst_element_get_static_pad (sink, "sink");
    GstCaps *caps = pad ? gst_pad_get_current_caps (pad) : NULL;
    GstVideoInfo info;

    if (caps && gst_video_info_from_caps (&info, caps)) {
      found = TRUE;
      if (info.width != data->width || info.height != data->height) {
        data->width = info.width;
        data->height = info.height;
        call_int_method (data, on_media_size_changed_method_id, info.width,
            info.height, data->camera);
      }
    }
    if (caps)
      gst_caps_unref (caps);
    if (pad)
      gst_object_unref (pad);
    g_value_reset (&item);
  }
  g_value_unset (&item);
  gst_iterator_free (it);
}

static gboolean
bus_callback (GstBus * bus, GstMessage * msg, CustomData * data)
{
  switch (GST_MESSAGE_TYPE (msg)) {
    case GST_MESSAGE_ERROR:{
      GError *err = NULL;
      gchar *text;

      gst_message_parse_error (msg, &err, NULL);
      text = g_strdup_printf ("Error received from element %s: %s",
          GST_OBJECT_NAME (msg->src), err->message);
      gst_element_set_state (data->pipeline, GST_STATE_NULL);
      set_error_message (data, text, err->code);
      g_free (text);
      g_clear_error (&err);
      break;
    }
    case GST_MESSAGE_EOS:
      set_ui_message (data, "End of stream");
      break;
    case GST_MESSAGE_STATE_CHANGED:
      if (GST_MESSAGE_SRC (msg) == GST_OBJECT (data->pipeline)) {
        GstState old_state, new_state;
        gchar *text;

        gst_message_parse_state_changed (msg, &old_state, &new_state, NULL);
        call_int_method (data, on_state_changed_method_id, data->camera,
            new_state, 0);
        g_mutex_lock (&data->lock);
        data->reported_state = new_state;
        g_cond_broadcast (&data->state_reported);
        g_mutex_unlock (&data->lock);
        text = g_strdup_printf ("State changed to %s",
            gst_element_state_get_name (new_state));
        set_ui_message (data, text);
        g_free (text);
        if (new_state >= GST_STATE_PAUSED)
          check_media_size (data);
      }
      break;
    case GST_MESSAGE_BUFFERING:{
      gint percent;
      gchar *text;

      if (data->is_live)
        break;
      gst_message_parse_buffering (msg, &percent);
      gst_element_set_state (data->pipeline,
          percent < 100 ? GST_STATE_PAUSED : data->target_state);
      text = g_strdup_printf ("Buffering %d%%", percent);
      call_with_message (data, set_message_buffering_method_id, text, TRUE,
          percent);
      g_free (text);
      break;
    }
    case GST_MESSAGE_CLOCK_LOST:
      if (data->target_state >= GST_STATE_PLAYING) {
        gst_element_set_state (data->pipeline, GST_STATE_PAUSED);
        gst_element_set_state (data->pipeline, GST_STATE_PLAYING);
      }
      break;
    default:
      break;
  }
  return TRUE;
}

/* About once a second: the position and duration, when both can be queried. */
static gboolean
refresh_position (CustomData * data)
{
  gint64 position, duration;

  if (data->pipeline && GST_STATE (data->pipeline) >= GST_STATE_PAUSED
      && gst_element_query_position (data->pipeline, GST_FORMAT_TIME, &position)
      && gst_element_query_duration (data->pipeline, GST_FORMAT_TIME, &duration)
      && GST_CLOCK_TIME_IS_VALID (position) && GST_CLOCK_TIME_IS_VALID (duration))
    call_int_method (data, set_current_position_method_id,
        (jint) (position / GST_MSECOND), (jint) (duration / GST_MSECOND),
        data->camera);
  return G_SOURCE_CONTINUE;
}

static GstFlowReturn
keep_sample (CustomData * data, GstSample * sample)
{
  if (!sample)
    return GST_FLOW_OK;
  g_mutex_lock (&data->lock);
  if (data->last_sample)
    gst_sample_unref (data->last_sample);
  data->last_sample = sample;
  data->last_sample_time = g_get_real_time ();
  g_mutex_unlock (&data->lock);
  return GST_FLOW_OK;
}

static GstFlowReturn
on_new_sample (GstAppSink * sink, gpointer data)
{
  return keep_sample (data, gst_app_sink_pull_sample (sink));
}

static GstFlowReturn
on_new_preroll (GstAppSink * sink, gpointer data)
{
  return keep_sample (data, gst_app_sink_pull_preroll (sink));
}

static gboolean
on_loop_started (CustomData * data)
{
  g_mutex_lock (&data->lock);
  data->loop_running = TRUE;
  g_mutex_unlock (&data->lock);
  check_initialization_complete (data);
  return G_SOURCE_REMOVE;
}

static gpointer
app_function (CustomData * data)
{
  JNIEnv *env;
  JavaVMAttachArgs args = { JNI_VERSION_1_6, "GStreamerCamera", NULL };
  GError *error = NULL;
  GSource *source;

  (*java_vm)->AttachCurrentThread (java_vm, (void **) &env, &args);
  g_main_context_push_thread_default (data->context);

  data->pipeline = gst_parse_launch (data->description, &error);
  if (error) {
    data->parse_error = g_strdup_printf ("Unable to build pipeline: %s",
        error->message);
    set_error_message (data, data->parse_error, error->code);
    g_clear_error (&error);
    if (data->pipeline)
      gst_object_unref (data->pipeline);
    data->pipeline = NULL;
  } else {
    GstBus *bus;

    if (!GST_IS_PIPELINE (data->pipeline)) {
      /* a single element: put it in a pipeline so it has a bus and a clock */
      GstElement *pipeline = gst_pipeline_new (NULL);
      gst_bin_add (GST_BIN (pipeline), data->pipeline);
      data->pipeline = pipeline;
    }
    data->appsink = gst_bin_get_by_name (GST_BIN (data->pipeline), APPSINK_NAME);
    if (data->appsink && GST_IS_APP_SINK (data->appsink)) {
      GstAppSinkCallbacks callbacks = { NULL, on_new_preroll, on_new_sample };

      gst_app_sink_set_max_buffers (GST_APP_SINK (data->appsink), 1);
      gst_app_sink_set_drop (GST_APP_SINK (data->appsink), TRUE);
      gst_app_sink_set_callbacks (GST_APP_SINK (data->appsink), &callbacks,
          data, NULL);
    }
    gst_element_set_state (data->pipeline, GST_STATE_READY);

    bus = gst_element_get_bus (data->pipeline);
    source = gst_bus_create_watch (bus);
    g_source_set_callback (source, (GSourceFunc) bus_callback, data, NULL);
    g_source_attach (source, data->context);
    g_source_unref (source);
    gst_object_unref (bus);

    source = g_timeout_source_new (1000);
    g_source_set_callback (source, (GSourceFunc) refresh_position, data, NULL);
    g_source_attach (source, data->context);
    g_source_unref (source);
  }

  source = g_idle_source_new ();
  g_source_set_callback (source, (GSourceFunc) on_loop_started, data, NULL);
  g_source_attach (source, data->context);
  g_source_unref (source);

  g_main_loop_run (data->main_loop);

  if (data->pipeline) {
    gst_element_set_state (data->pipeline, GST_STATE_NULL);
    gst_object_unref (data->pipeline);
    data->pipeline = NULL;
  }
  g_main_context_pop_thread_default (data->context);
  (*java_vm)->DetachCurrentThread (java_vm);
  return NULL;
}

static gboolean
quit_loop (CustomData * data)
{
  g_main_loop_quit (data->main_loop);
  return G_SOURCE_REMOVE;
}

static void
change_state (JNIEnv * env, jobject thiz, jint camera, GstState state)
{
  CustomData *data = get_custom_data (env, thiz, camera);
  GstStateChangeReturn ret;
  gint64 end;

  if (!data)
    return;
  data->target_state = state;
  /* Java stamped this command in milliseconds and takes a confirmation stamped in the same
   * millisecond for one still pending: start the change in the next millisecond. */
  g_usleep (1000 - g_get_real_time () % 1000);
  if (!data->pipeline) {
    if (data->parse_error)
      set_error_message (data, data->parse_error, 0);
    return;
  }
  ret = gst_element_set_state (data->pipeline, state);
  if (ret == GST_STATE_CHANGE_NO_PREROLL)
    data->is_live = TRUE;
  if (ret == GST_STATE_CHANGE_ASYNC || ret == GST_STATE_CHANGE_FAILURE)
    return;
  /* A change already done is confirmed before the call returns, as Java checks right after. */
  end = g_get_monotonic_time () + G_TIME_SPAN_SECOND / 2;
  g_mutex_lock (&data->lock);
  while (data->reported_state != state
      && g_cond_wait_until (&data->state_reported, &data->lock, end));
  g_mutex_unlock (&data->lock);
}

JNIEXPORT jboolean JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeClassInit (JNIEnv * env,
    jclass klass)
{
  gboolean ok = TRUE;
  int i;

  for (i = 0; i < MAX_CAMERAS; i++) {
    gchar name[32];

    g_snprintf (name, sizeof (name), "native_custom_data%d", i);
    custom_data_field_id[i] = (*env)->GetFieldID (env, klass, name, "J");
    g_snprintf (name, sizeof (name), "native_frameTimestamp%d", i);
    frame_timestamp_field_id[i] = (*env)->GetFieldID (env, klass, name, "J");
    ok = ok && custom_data_field_id[i] && frame_timestamp_field_id[i];
  }
  set_message_method_id = (*env)->GetMethodID (env, klass, "setMessage",
      "(Ljava/lang/String;I)V");
  set_error_message_method_id = (*env)->GetMethodID (env, klass,
      "setErrorMessage", "(Ljava/lang/String;II)V");
  set_message_buffering_method_id = (*env)->GetMethodID (env, klass,
      "setMessageBuffering", "(Ljava/lang/String;II)V");
  set_current_position_method_id = (*env)->GetMethodID (env, klass,
      "setCurrentPosition", "(III)V");
  on_state_changed_method_id = (*env)->GetMethodID (env, klass,
      "onGStreamerStateChanged", "(II)V");
  on_media_size_changed_method_id = (*env)->GetMethodID (env, klass,
      "onMediaSizeChanged", "(III)V");
  on_gstreamer_initialized_method_id = (*env)->GetMethodID (env, klass,
      "onGStreamerInitialized", "(I)V");
  if ((*env)->ExceptionCheck (env))
    (*env)->ExceptionClear (env);
  return ok && set_message_method_id && set_error_message_method_id
      && set_message_buffering_method_id && set_current_position_method_id
      && on_state_changed_method_id && on_media_size_changed_method_id
      && on_gstreamer_initialized_method_id;
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeGlobalInit (JNIEnv * env,
    jobject thiz)
{
  if (!java_vm)
    (*env)->GetJavaVM (env, &java_vm);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeSetPipeline (JNIEnv * env,
    jobject thiz, jstring pipeline, jint camera)
{
  const char *text;

  if (camera < 0 || camera >= MAX_CAMERAS || !pipeline)
    return;
  text = (*env)->GetStringUTFChars (env, pipeline, NULL);
  g_free (pipeline_descriptions[camera]);
  pipeline_descriptions[camera] = g_strdup (text);
  (*env)->ReleaseStringUTFChars (env, pipeline, text);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeInit (JNIEnv * env,
    jobject thiz, jint camera)
{
  CustomData *data;

  if (camera < 0 || camera >= MAX_CAMERAS || get_custom_data (env, thiz, camera))
    return;
  if (!java_vm)
    (*env)->GetJavaVM (env, &java_vm);
  data = g_new0 (CustomData, 1);
  data->camera = camera;
  data->app = (*env)->NewGlobalRef (env, thiz);
  data->description = g_strdup (pipeline_descriptions[camera] ?
      pipeline_descriptions[camera] : "");
  data->target_state = GST_STATE_READY;
  g_mutex_init (&data->lock);
  g_cond_init (&data->state_reported);
  data->context = g_main_context_new ();
  data->main_loop = g_main_loop_new (data->context, FALSE);
  (*env)->SetLongField (env, thiz, custom_data_field_id[camera],
      (jlong) (gintptr) data);
  data->thread = g_thread_new ("GStreamerCamera", (GThreadFunc) app_function,
      data);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeFinalize (JNIEnv * env,
    jobject thiz, jint camera)
{
  CustomData *data = get_custom_data (env, thiz, camera);
  GSource *source;

  if (!data)
    return;
  (*env)->SetLongField (env, thiz, custom_data_field_id[camera], 0);
  source = g_idle_source_new ();
  g_source_set_callback (source, (GSourceFunc) quit_loop, data, NULL);
  g_source_attach (source, data->context);
  g_source_unref (source);
  g_thread_join (data->thread);

  g_main_loop_unref (data->main_loop);
  g_main_context_unref (data->context);
  if (data->appsink)
    gst_object_unref (data->appsink);
  if (data->last_sample)
    gst_sample_unref (data->last_sample);
  (*env)->DeleteGlobalRef (env, data->app);
  g_mutex_clear (&data->lock);
  g_cond_clear (&data->state_reported);
  g_free (data->description);
  g_free (data->parse_error);
  g_free (data);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativePlay (JNIEnv * env,
    jobject thiz, jint camera)
{
  change_state (env, thiz, camera, GST_STATE_PLAYING);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativePause (JNIEnv * env,
    jobject thiz, jint camera)
{
  change_state (env, thiz, camera, GST_STATE_PAUSED);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeSetPosition (JNIEnv * env,
    jobject thiz, jint milliseconds, jint camera)
{
  CustomData *data = get_custom_data (env, thiz, camera);
  GstQuery *query;
  gboolean seekable = FALSE;

  if (!data || !data->pipeline || GST_STATE (data->pipeline) < GST_STATE_PAUSED)
    return;
  query = gst_query_new_seeking (GST_FORMAT_TIME);
  if (gst_element_query (data->pipeline, query))
    gst_query_parse_seeking (query, NULL, &seekable, NULL, NULL);
  gst_query_unref (query);
  if (seekable)
    gst_element_seek_simple (data->pipeline, GST_FORMAT_TIME,
        GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_KEY_UNIT,
        (gint64) milliseconds * GST_MSECOND);
}

/*
 * The video display itself can't be had here (no native window behind the surface), so the
 * surface only marks that the camera may be shown.
 */
JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeSurfaceInit (JNIEnv * env,
    jobject thiz, jobject surface, jint camera)
{
  CustomData *data = get_custom_data (env, thiz, camera);

  if (!data)
    return;
  g_mutex_lock (&data->lock);
  data->has_surface = TRUE;
  g_mutex_unlock (&data->lock);
  check_initialization_complete (data);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeSurfaceFinalize (JNIEnv *
    env, jobject thiz, jint camera)
{
  CustomData *data = get_custom_data (env, thiz, camera);

  if (!data)
    return;
  g_mutex_lock (&data->lock);
  data->has_surface = FALSE;
  g_mutex_unlock (&data->lock);
}

JNIEXPORT void JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeResetPipelineState (JNIEnv *
    env, jobject thiz, jint camera)
{
  CustomData *data = get_custom_data (env, thiz, camera);

  if (!data || !data->pipeline)
    return;
  gst_element_set_state (data->pipeline, GST_STATE_NULL);
  data->is_live = FALSE;
  data->target_state = GST_STATE_READY;
  gst_element_set_state (data->pipeline, GST_STATE_READY);
}

JNIEXPORT jbyteArray JNICALL
Java_pl_tormedor_rpicamviewer2_GStreamerProcessor_nativeGetCurrentBuffer (JNIEnv *
    env, jobject thiz, jint camera)
{
  CustomData *data = get_custom_data (env, thiz, camera);
  jbyteArray result = NULL;
  GstSample *sample = NULL;
  gint64 time = 0;
  GstMapInfo map;

  if (!data)
    return NULL;
  g_mutex_lock (&data->lock);
  if (data->last_sample) {
    sample = gst_sample_ref (data->last_sample);
    time = data->last_sample_time;
  }
  g_mutex_unlock (&data->lock);
  if (!sample)
    return NULL;
  if (gst_buffer_map (gst_sample_get_buffer (sample), &map, GST_MAP_READ)) {
    result = (*env)->NewByteArray (env, map.size);
    (*env)->SetByteArrayRegion (env, result, 0, map.size, (jbyte *) map.data);
    gst_buffer_unmap (gst_sample_get_buffer (sample), &map);
    (*env)->SetLongField (env, thiz, frame_timestamp_field_id[camera],
        (jlong) (time / G_USEC_PER_SEC));
  }
  gst_sample_unref (sample);
  return result;
}
