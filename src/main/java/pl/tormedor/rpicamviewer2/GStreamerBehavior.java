/*
 * Connects the per-camera controls (play/stop, show/hide, screenshot, fullscreen) to a
 * GStreamerProcessor, either in an activity layout or in a widget's RemoteViews. A click toggles
 * play or pause through processor_, and then a stateUpdateViewForCamera overload redraws icons and
 * visibility from the processor's state and the static showingControls and showingControlButton
 * flags. The id arrays are indexed by camera number, so one index picks the button, progress bar,
 * message and screenshot views of the same camera. The wake lock is acquired when playStreamTh
 * returns true and released when pauseStreamTh returns true. Screenshots decode the processor's
 * current JPEG buffer, show it in a four-slot thumbnail strip per camera and write it to the
 * recording folder.
 */
package pl.tormedor.rpicamviewer2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import pl.tormedor.rpicamviewer2.tools.ImageTools;
import pl.tormedor.rpicamviewer2.tools.MsgTools;

public class GStreamerBehavior
{
  public static final String TAG = "GStreamerBehavior";
  public static final String START_IN_FULLSCREEN_ID = "full_screen";
  private static final int WIDGET_CAMERA_NB = 0;

  private GStreamerProcessor processor_ = null;
  /**
   * May be null; every acquire and release below is guarded by a null check, so behaviour without
   * a wake lock is just no dimming control.
   */
  private PowerManager.WakeLock wake_lock_ = null;
  private boolean fullScreenMode_ = false;
  
  /**
   * Index is the camera number; these six id arrays each hold four ids, so the methods that index
   * them accept cameras 0 to 3.
   */
  public static int[] playstopbuttons = { 
      R.id.image_play_stop1, 
      R.id.image_play_stop2,
      R.id.image_play_stop3,
      R.id.image_play_stop4
  };
  
  public static int[] showhidebuttons = { 
    R.id.image_show_hide1,
    R.id.image_show_hide2,
    R.id.image_show_hide3,
    R.id.image_show_hide4
  };

  public static int[] progressbars = { 
    R.id.progressBar1,
    R.id.progressBar2,
    R.id.progressBar3,
    R.id.progressBar4
  };
  
  public static int[] textviews = { 
      R.id.textview_message1,
      R.id.textview_message2,
      R.id.textview_message3,
      R.id.textview_message4
  };
  
    public static int[] textviewsScreenshotDisabled = { 
        R.id.textviewScreenshotDisabled1,
        R.id.textviewScreenshotDisabled2,
        R.id.textviewScreenshotDisabled3,
        R.id.textviewScreenshotDisabled4
    };

  public static int[] image_screenshots = { 
      R.id.image_screenshot1,
      R.id.image_screenshot2,
      R.id.image_screenshot3,
      R.id.image_screenshot4
  };
  
  /**
   * Static, so the flags are shared by every GStreamerBehavior instance and outlive any one of
   * them; every camera starts with controls and the show/hide button visible.
   */
  private static boolean[] showingControls = { true, true, true, true  };
  private static boolean[] showingControlButton = { true, true, true, true  };

  /**
   * Screenshots taken per camera by this instance; the count decides which thumbnail slot receives
   * the next image in saveScreenshot.
   */
  private HashMap<Integer, Integer> thumbsSaved_ = new HashMap<Integer, Integer>();
  
  public GStreamerBehavior(GStreamerProcessor processor, PowerManager.WakeLock wake_lock, boolean fullScreenMode)
  {
    processor_ = processor;
    wake_lock_ = wake_lock;
    fullScreenMode_ = fullScreenMode;
  }

  /**
   * Entries are whatever findViewById returns, so a slot is null when the layout lacks that id.
   */
  static public TextView[] getTextViewsForView(Activity activity)
  {
    TextView[] ret = new TextView[ textviews.length ];
    for(int i=0;i<textviews.length; ++i)
    {
      ret[i] = (TextView) activity.findViewById(textviews[i]);
    }
    return ret;
  }

  /**
   * Same lookup as getTextViewsForView, for the progress bars.
   */
  static public ProgressBar[] getProgressRarsForView(Activity activity)
  {
    ProgressBar[] ret = new ProgressBar[ progressbars.length ];
    for(int i=0;i<progressbars.length; ++i)
    {
      ret[i] = (ProgressBar) activity.findViewById(progressbars[i]);
    }
    return ret;
  }

  /**
   * Blocks only when both timestamps have been set (nonzero) and the last request is not older
   * than the last confirmation. Example: request 1200, confirmation 1100 gives false; request
   * 1000, confirmation 1100 gives true; a zero in either gives true.
   */
  public boolean canNextCommandBeExecuted(String command, int cam)
  {
    boolean ret = true;
    // there are situations when command from play is received while paused is not yet processed - so try to avoid these cases....
    long diff = GStreamerProcessor.lastPipelineChangeRequestTimestamp[cam] - GStreamerProcessor.lastPipelineChangeConfirmationTimestamp[cam];
    Log.i(TAG, command + " cam=" + cam + "(" + GStreamerProcessor.lastPipelineChangeRequestTimestamp[cam] + " - " + GStreamerProcessor.lastPipelineChangeConfirmationTimestamp[cam] + " = " + (diff) + ")" );
    if( 
        GStreamerProcessor.lastPipelineChangeRequestTimestamp[cam] > 0 && 
        GStreamerProcessor.lastPipelineChangeConfirmationTimestamp[cam] > 0 &&
        GStreamerProcessor.lastPipelineChangeRequestTimestamp[cam] >= GStreamerProcessor.lastPipelineChangeConfirmationTimestamp[cam] )
    {
      Log.w(TAG, "Cannot " + command + " cam=" + cam + ", another command is pending...... (" + GStreamerProcessor.lastPipelineChangeRequestTimestamp[cam] + " - " + GStreamerProcessor.lastPipelineChangeConfirmationTimestamp[cam] + " = " + (diff) + ")" );
      ret = false;
    }
    return ret;
  }
  
  /**
   * Starts the stream only when no change is pending, auto play is on for the camera
   * (bounds-checked against autoPlayMode), it was not paused by hand and playing is not already
   * desired. It updates no views and leaves the wake lock alone.
   */
  public void processAutoPlayMode(int camera)
  {
    if( canNextCommandBeExecuted("processAutoPlayMode for", camera))
    {
      if( camera < processor_.autoPlayMode.length && processor_.autoPlayMode[ camera ] )
      {
          if( !processor_.isMaunallyPaused(camera) )
          {
            boolean isPlaydesired = processor_.isPlayingDesired(camera);
            Log.d(GStreamerBehavior.TAG, "processAutoPlayMode for cam=" + camera + ", isPlayingDesired=" + isPlaydesired + ", stopped after error=" + processor_.stoppedAfterError[camera]);
            if (!isPlaydesired)
            {
              if(processor_.stoppedAfterError[camera] == true)
              {
                Log.i(TAG, "Stopped after error, recreating pipeline for camera:" + camera);
                // The flag is cleared before the reset so that the next auto-play pass does not
                // reset the pipeline again.
                processor_.stoppedAfterError[camera] = false;
                
                // reset camera to reinitialize stream capturing
                processor_.nativeResetPipelineState(camera);
              }
              
              processor_.playStreamTh(camera);
            }
          }
      }
      Log.d(GStreamerBehavior.TAG, "processAutoPlayMode DONE for cam=" + camera );
    }
  }
  
  /**
   * With manually set, auto play is blocked when the click is about to pause and unblocked when it
   * is about to play; the play and pause helpers below then set the same flag again before
   * toggling.
   */
  public void playPauseStreamForCamera(RemoteViews rview, int camera, boolean manually)
  {
    if( manually )
    {
      if ( !processor_.isPlayingDesired(camera) )
      {
        processor_.blockAutoPlay(camera, false);
      }
      else
      {
        processor_.blockAutoPlay(camera, true);
      }
    }
    
    if ( processor_.isPlayingDesired(camera) )
    { pauseStreamForCamera(rview, camera); }
    else
    { playStreamForCamera(rview, camera); }
  }
  
  /**
   * Builds a snapshot from the processor's last reported pipeline values and this object's flags;
   * "ok" is always true, and "pipeline" is rebuilt from rpis_.get(camera), so camera must be a
   * valid index there.
   */
  public Bundle pipelineGetCurrentState(View v, int camera, CameraPreview cameraPreview)
  {
    Bundle ret = new Bundle();
    ret.putBoolean("ok", true);
    ret.putBoolean("playing", processor_.isPlayingDesired(camera));
    ret.putInt("position", processor_.getLastPipelinePosition(camera));
    ret.putInt("duration", processor_.getLastPipelineDuration(camera));
    ret.putInt("state", processor_.getLastPipelineState(camera));
    ret.putBoolean("fullscreen", fullScreenMode_);
    ret.putBoolean("controlsvisible", showingControls[camera]);
    ret.putBoolean("controlswitchvisible", showingControlButton[camera]);
    ret.putString("pipeline", processor_.rpis_.get(camera).buildPipeline());
    return ret;
  }

  void playPauseStreamForCamera(View activity, int camera, Activity context)
  {
    if ( processor_.isPlayingDesired(camera) )
    { pauseStreamForCamera(activity, camera); }
    else
    { playStreamForCamera(activity, camera, context); }
  }
  
  /**
   * The widget path leaves the wake lock untouched, unlike the View overload.
   */
  private void pauseStreamForCamera(RemoteViews activity, int camera)
  {
    setBlockAutoPlay(camera, true);

    processor_.pauseStreamTh(camera);
    stateUpdateViewForCamera( activity, camera );
  }

  /**
   * The release here pairs with the acquire in the View overload of playStreamForCamera; both
   * depend on the boolean returned by the processor's threaded call.
   */
  void pauseStreamForCamera(View activity, int camera)
  {
    setBlockAutoPlay(camera, true);

    // only when if first stream goes to pause - release wake lock
    if( processor_.pauseStreamTh(camera) && wake_lock_ != null)
    {
      wake_lock_.release();
      Log.d(TAG, "Releasing wake lock");
    }
    stateUpdateViewForCamera( activity, camera );
  }

  /**
   * Widget play does no error recovery and takes no wake lock.
   */
  protected void playStreamForCamera( RemoteViews rview, int camera)
  {
    setBlockAutoPlay(camera, false);
    processor_.playStreamTh(camera);
    stateUpdateViewForCamera( rview, camera );
  }
  
  /**
   * If the last stop came from an error, the camera's surface view is looked up by index and the
   * pipeline is reset against its surface before play is requested.
   */
  protected void playStreamForCamera( View activity, int camera, Activity context)
  {
    setBlockAutoPlay(camera, false);

    if(processor_.stoppedAfterError[camera] == true)
    {
      Log.i(TAG, "Stopped after error, recreating pipeline for camera:" + camera);
   
      // reset camera to reinitialize stream capturing
      GStreamerSurfaceView sv = null;
      if(camera == 0)
      { sv = (GStreamerSurfaceView)  context.findViewById(R.id.surface_video1); }
      else
      if(camera == 1)
      { sv = (GStreamerSurfaceView) context.findViewById(R.id.surface_video2); }
      else
      if(camera == 2)
      { sv = (GStreamerSurfaceView) context.findViewById(R.id.surface_video3); }
      else
      if(camera == 3)
      { sv = (GStreamerSurfaceView) context.findViewById(R.id.surface_video4); }
      
      processor_.resetPipelineProcessing(camera, sv.getHolder().getSurface(), sv);
    }
      
    // only when 1st stream is to be played - acquire wake_lock to tell system to not dim android app
    if(processor_.playStreamTh(camera) && wake_lock_ != null)
    {
      wake_lock_.acquire();
      Log.d(TAG, "Acquiring wake lock");
    }

    stateUpdateViewForCamera( activity, camera );
  }
  
  private void setBlockAutoPlay(int camera, boolean value)
  {
    processor_.blockAutoPlay(camera, value);
  }
  
  /**
   * Wires click listeners for every camera index; ids absent from the layout are skipped, so a
   * layout with fewer slots still works. playPauseStreamForCamera is passed cameraPreview as its
   * Activity, so CameraPreview has to be an Activity.
   */
  public void connectButtonSignals(final View activity, final CameraPreview cameraPreview)
  {
    for(int i=0;i<playstopbuttons.length; ++i)
    {
      // A final copy of the loop index, so each listener keeps its own camera number.
      final int cam = i;
      ImageView playstop = (ImageView) activity.findViewById( playstopbuttons[i] );
      if( playstop != null )
      {
        playstop.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            playPauseStreamForCamera(activity, cam, cameraPreview);
          }
        });
      }
    }

    for(int i=0;i<showhidebuttons.length; ++i)
    {
      final int cam = i;
      ImageView showhide = (ImageView) activity.findViewById( showhidebuttons[i] );
      if( showhide != null )
      {
        showhide.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            Log.d("WidgetRpiCam", "Switching view for cam:" + cam);
            // Flips the shared static flag, redraws only this camera, then tells the preview so it
            // can react to the new visibility.
            showingControls[cam] = !showingControls[cam];
            stateUpdateViewForCamera( activity, cam );
            cameraPreview.notifyControlsVisibilityChange(showingControls[cam], cam);
          }
        });
      }
    }
    
    for(int i=0;i<textviewsScreenshotDisabled.length; ++i)
    {
      TextView showhide = (TextView) activity.findViewById( textviewsScreenshotDisabled[i] );
      if( showhide != null )
      {
        showhide.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            showExtraFeaturesNotEnabled(v.getContext());
          }
        });
      }
    }

    for(int i=0;i<image_screenshots.length; ++i)
    {
      final int cam = i;

      ImageView image_screenshot = (ImageView) activity.findViewById( image_screenshots[i] );
      if( image_screenshot != null )
      {
        image_screenshot.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v)
          {
            // A screenshot needs the camera's extra features; without them the same message as the
            // disabled label is shown.
            if( processor_.isExtraFeatureEnabled(cam) )
            {
              Bitmap bmap = saveScreenshot(activity, cam);
              cameraPreview.notifyScreenshotMade(bmap, cam);
            }
            else
            {
              showExtraFeaturesNotEnabled(v.getContext());
            }
          }
        });
      }
    }

    // One fullscreen button serves the whole layout; its icon and target mode are fixed by
    // fullScreenMode_ at wiring time, and each click restarts the preview in the opposite mode.
    ImageView image_fullscreen = (ImageView) activity.findViewById( R.id.image_fullscreen );
    if( image_fullscreen != null )
    {
      if( fullScreenMode_ )
      {
        image_fullscreen.setImageResource(R.drawable.ic_action_return_from_full_screen);
        image_fullscreen.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            cameraPreview.restartInFullScreenMode(false);
          }
        });
      }
      else
      {
        image_fullscreen.setImageResource(R.drawable.ic_action_full_screen);
        image_fullscreen.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            cameraPreview.restartInFullScreenMode(true);
          }
        });
      }
    }
  }

  /**
   * Returns null and changes nothing when the processor has no current buffer. Otherwise the
   * decoded bitmap goes into the camera's strip (camera 0 uses thumb_video1 to 4, camera 1 uses 5
   * to 8, and so on) and is written to storage if possible. The bitmap is returned even when the
   * file is not written.
   */
  Bitmap saveScreenshot(View activity, int camera)
  {
    Bitmap bitmap = null;
    byte[] jpegimage = processor_.nativeGetCurrentBuffer(camera);
    
    if( jpegimage != null )
    {
      Integer cn = thumbsSaved_.get(camera);
      if( cn == null ) cn = 0;
      
      bitmap =  BitmapFactory.decodeByteArray(jpegimage, 0, jpegimage.length);

      ImageView imageView1 = null,
                imageView2 = null,
                imageView3 = null,
                imageView4 = null;
      
      switch( camera )
      {
        case 0:
          imageView1 = (ImageView) activity.findViewById( R.id.thumb_video1 );
          imageView2 = (ImageView) activity.findViewById( R.id.thumb_video2 );
          imageView3 = (ImageView) activity.findViewById( R.id.thumb_video3 );
          imageView4 = (ImageView) activity.findViewById( R.id.thumb_video4 );
          break;
          
        case 1:
          imageView1 = (ImageView) activity.findViewById( R.id.thumb_video5 );
          imageView2 = (ImageView) activity.findViewById( R.id.thumb_video6 );
          imageView3 = (ImageView) activity.findViewById( R.id.thumb_video7 );
          imageView4 = (ImageView) activity.findViewById( R.id.thumb_video8 );
          break;
          
        case 2:
          imageView1 = (ImageView) activity.findViewById( R.id.thumb_video9 );
          imageView2 = (ImageView) activity.findViewById( R.id.thumb_video10 );
          imageView3 = (ImageView) activity.findViewById( R.id.thumb_video11 );
          imageView4 = (ImageView) activity.findViewById( R.id.thumb_video12 );
          break;
          
        case 3:
          imageView1 = (ImageView) activity.findViewById( R.id.thumb_video13 );
          imageView2 = (ImageView) activity.findViewById( R.id.thumb_video14 );
          imageView3 = (ImageView) activity.findViewById( R.id.thumb_video15 );
          imageView4 = (ImageView) activity.findViewById( R.id.thumb_video16 );
          break;
      }

      // Once four slots are full, images shift one slot left so the oldest is dropped. Example:
      // the fifth shot has cn 4, views 1 to 3 take the images from views 2 to 4, and view 4 gets
      // the new one.
      if( cn >= 4 )
      {
        imageView1.setImageDrawable( imageView2.getDrawable() );
        imageView2.setImageDrawable( imageView3.getDrawable() );
        imageView3.setImageDrawable( imageView4.getDrawable() );
      }

      if( cn < 4 )
      {
        if( cn == 0 ) imageView1.setImageBitmap(bitmap);
        if( cn == 1 ) imageView2.setImageBitmap(bitmap);
        if( cn == 2 ) imageView3.setImageBitmap(bitmap);
        if( cn == 3 ) imageView4.setImageBitmap(bitmap);
      }
      else
      {
        imageView4.setImageBitmap(bitmap);
      }

      // The count keeps rising past 4; from then on only the shifting branch runs.
      thumbsSaved_.put(camera, ++cn);
      
      Config config = new Config();
      if( !config.isExternalStorageAvailable() )
      {
        MsgTools.showToast(activity.getContext(), "External storage is not available, screenshot not saved.");
      }
      else
      if( !config.isExternalStorageWritable() )
      {
        MsgTools.showToast(activity.getContext(), "External storage is not writable, screenshot not saved.");
      }
      else
      {
        // Missing folders, parents included, are created before the write.
        String writeFolder = config.getRecFolder();
        // Create folder if not exists
        if( !new File(writeFolder).exists() ) new File(writeFolder).mkdirs();

        // The millisecond timestamp keeps repeated shots of the same camera from sharing a name.
        String filename = processor_.getCameraName(camera) + "_" + System.currentTimeMillis() + ".jpg";
        ImageTools.saveBitmap( writeFolder + "/" + filename, bitmap);
        
        MsgTools.showToast(activity.getContext(), "Screenshot saved to: " + writeFolder + "/" + filename);
      }
    }
    return bitmap;
  }
  
  protected void showExtraFeaturesNotEnabled(Context context)
  {
    MsgTools.showMessage(context,  "Please check \"Extended features\" in pipeline configuration to enable screenshots", "Error");
  }

  /**
   * Looks the button up by camera index; a missing view is ignored.
   */
  public void hidePlayStopButton(View activity, int camera)
  {
    View v = activity.findViewById( playstopbuttons[camera] );
    if (v != null)
    { v.setVisibility(View.INVISIBLE); }
  }

  private void showPlayStopButton(View activity, int camera)
  {
    View v = activity.findViewById( playstopbuttons[camera] );
    if (v != null)
    { v.setVisibility(View.VISIBLE); }
  }

  /**
   * The widget layout has only one slot, so view ids always come from WIDGET_CAMERA_NB while state
   * is read for the given camera.
   */
  public void stateUpdateViewForCamera(RemoteViews activity, int camera)
  {
    // Both branches hide the progress bar; stopped shows the play icon and resets the bar to
    // indeterminate with max 100 and progress 0, playing shows the pause icon.
    if ( !processor_.isPlayingDesired(camera) )
    {
      activity.setViewVisibility(progressbars[WIDGET_CAMERA_NB], View.INVISIBLE);
      activity.setProgressBar(progressbars[WIDGET_CAMERA_NB], 100, 0, true);
      activity.setImageViewResource(playstopbuttons[WIDGET_CAMERA_NB], R.drawable.ic_action_play_over_video);
      activity.setViewVisibility(playstopbuttons[WIDGET_CAMERA_NB], View.VISIBLE);
    }
    else
    {
      activity.setViewVisibility(progressbars[WIDGET_CAMERA_NB], View.INVISIBLE);
      activity.setImageViewResource(playstopbuttons[WIDGET_CAMERA_NB], R.drawable.ic_action_pause_over_video);
      activity.setViewVisibility(playstopbuttons[WIDGET_CAMERA_NB], View.VISIBLE);
    }

    // Without a stream configuration the screenshot-disabled label keeps whatever visibility it
    // had before.
    if( processor_.isStreamConfigurationAvailable(camera))
    {
      if (showingControls[camera])
      {
        if(processor_.isExtraFeatureEnabled(camera))
        {
          activity.setViewVisibility(textviewsScreenshotDisabled[WIDGET_CAMERA_NB], View.INVISIBLE);
        }
        else
        {
          activity.setViewVisibility(textviewsScreenshotDisabled[WIDGET_CAMERA_NB], View.VISIBLE);
        }
      }
      else
      {
        activity.setViewVisibility(textviewsScreenshotDisabled[WIDGET_CAMERA_NB], View.INVISIBLE);
      }
    }

    // Runs after the state branch on purpose: hidden controls override the VISIBLE set above for
    // the play/stop button.
    if (showingControls[camera])
    {
      activity.setViewVisibility(playstopbuttons[WIDGET_CAMERA_NB], View.VISIBLE);
    }
    else
    {
      activity.setViewVisibility(playstopbuttons[WIDGET_CAMERA_NB], View.INVISIBLE);
    }

    if (showingControlButton[camera])
    {
      activity.setViewVisibility(showhidebuttons[WIDGET_CAMERA_NB], View.VISIBLE);
    }
    else
    {
      activity.setViewVisibility(showhidebuttons[WIDGET_CAMERA_NB], View.INVISIBLE);
    }

    // The message text and screenshot button follow the same controls flag.
    if (!showingControls[camera])
    {
      activity.setViewVisibility(textviews[WIDGET_CAMERA_NB], View.INVISIBLE);
      activity.setViewVisibility(image_screenshots[WIDGET_CAMERA_NB], View.INVISIBLE);
    }
    else
    {
      activity.setViewVisibility(textviews[WIDGET_CAMERA_NB], View.VISIBLE);
      activity.setViewVisibility(image_screenshots[WIDGET_CAMERA_NB], View.VISIBLE);
    }
  }

  /**
   * Same rules as the widget overload but with this camera's own views, including the progress
   * bar's max and progress when stopped.
   */
  public void stateUpdateViewForCamera(View activity, int camera)
  {
    final View playStopView = activity.findViewById(playstopbuttons[camera]);
    final View textView = activity.findViewById(textviews[camera]);
    final View screenshotDisabledView = activity.findViewById(textviewsScreenshotDisabled[camera]);
    final View screenshotView = activity.findViewById(image_screenshots[camera]);
    final View fullscreenView = activity.findViewById(R.id.image_fullscreen);
    final View showHideView = activity.findViewById(showhidebuttons[camera]);

    if (!processor_.isPlayingDesired(camera))
    {
      ProgressBar pv = (ProgressBar) activity.findViewById(progressbars[camera]);
      if (pv != null)
      {
        pv.setVisibility(View.INVISIBLE);
        pv.setProgress(0);
        pv.setMax(100);
      }

      ImageView v = (ImageView) activity.findViewById(playstopbuttons[camera]);
      if (v != null)
      {
        v.setImageResource(R.drawable.ic_action_play_over_video);
        v.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      View pv = activity.findViewById(progressbars[camera]);
      if (pv != null)
      { pv.setVisibility(View.INVISIBLE); }

      ImageView v = (ImageView) activity.findViewById(playstopbuttons[camera]);
      if (v != null)
      {
        v.setImageResource(R.drawable.ic_action_pause_over_video);
        v.setVisibility(View.VISIBLE);
      }
    }

    if( processor_.isStreamConfigurationAvailable(camera))
    {
      if (showingControls[camera])
      {
        if(processor_.isExtraFeatureEnabled(camera))
        {
          screenshotDisabledView.setVisibility(View.INVISIBLE);
        }
        else
        {
          screenshotDisabledView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        screenshotDisabledView.setVisibility(View.INVISIBLE);
      }
    }

    // Comes after the icon update so hidden controls win over the VISIBLE set in the state branch.
    if (playStopView != null)
    {
      if (showingControls[camera])
      { showPlayStopButton(activity, camera); }
      else
      { hidePlayStopButton(activity, camera); }
    }

    if (showHideView != null) {
      setVisibility( showingControlButton[camera], showHideView );
    }

    setVisibility( showingControls[camera], textView );
    setVisibility( showingControls[camera], screenshotView );
    // The fullscreen button is shared by all cameras, so the camera redrawn last decides its
    // visibility.
    setVisibility( showingControls[camera], fullscreenView );
  }

  /**
   * Null-tolerant helper that maps the flag to VISIBLE or INVISIBLE, never GONE, so layout space
   * is kept.
   */
  private void setVisibility(boolean visible, View v)
  {
    if( v != null )
    {
      if (!visible)
      { v.setVisibility(View.INVISIBLE); }
      else
      { v.setVisibility(View.VISIBLE); }
    }
  }
  
  /**
   * The widget shows its message in its single slot.
   */
  public void setUIMessage(RemoteViews remoteViews, String message)
  {
    remoteViews.setTextViewText(textviews[WIDGET_CAMERA_NB], message);
  }

  public void setUIMessage(View activity, int camera, String message)
  {
    TextView tv = (TextView) activity.findViewById( textviews[camera] );
    tv.setText( message );
  }

  /**
   * Below 100 the play/stop button is hidden and the bar shows the percent, for example 40; at 100
   * or more the bar is hidden and a full redraw brings back the right play or pause icon. Without
   * a progress bar only the text changes.
   */
  public void setUIProgress(View v, int camera, String message, int percent)
  {
    TextView tv = (TextView) v.findViewById( textviews[camera] );
    ProgressBar pv = (ProgressBar) v.findViewById( progressbars[camera] );
    
    if( pv != null )
    {
      if( percent >= 100 )
      { 
        pv.setVisibility(View.INVISIBLE); 
        stateUpdateViewForCamera(v, camera);
      }
      else
      {
        hidePlayStopButton(v, camera);
        pv.setVisibility(View.VISIBLE); 
        pv.setProgress(percent);
      }
    }
    tv.setText( message );  
  }
  
  /**
   * Changes only the shared flag; nothing is redrawn until stateUpdateViewForCamera is called.
   */
  public void switchShowwingControls(int cam)
  {
    showingControls[cam] = !showingControls[cam];
  }
  
  public void setShowwingControls(int cam, boolean show)
  {
    showingControls[cam] = show;
  }
  
  /**
   * Same as the controls setter: only the flag changes, and the show/hide button picks it up on
   * the next redraw.
   */
  public void setShowwingControlButton(int cam, boolean show)
  {
    showingControlButton[cam] = show;
  }

  public void setAutoPlayMode(int cam, boolean value)
  {
    processor_.setAutoPlayMode(cam, value);
  }
  
  /**
   * Delegates to the processor's manual-pause record, which processAutoPlayMode also consults.
   */
  public boolean isMaunallyPaused(int cam)
  {
    return processor_.isMaunallyPaused(cam);
  }
}
