/*
 * Connects up to four camera pipelines in a native GStreamer layer to the Android UI. Java drives
 * each camera by index through native calls that set the pipeline, initialise, play, pause and
 * finalise it. The native side calls back into private methods that record position, state, errors
 * and buffering in per-camera arrays and post Bundles to the UI Handler. Play and pause requests
 * run nativePlay or nativePause on a worker thread for that camera, but only after
 * checkCanProcessCommand accepts them. It rejects a request while a previous one runs, shortly
 * after the last accepted request, or while the native side has not confirmed a state change since
 * then. Every per-camera array has four slots, so camera indexes must be 0 to 3.
 */
package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;

import org.freedesktop.gstreamer.GStreamer;

public class GStreamerProcessor {
	/**
	 * Bundle keys for messages posted to the UI handler; FIELD_TYPE holds FIELD_VALUE_UIMSG for
	 * text updates, or FIELD_VALUE_PROGRESS for buffering updates that also carry FIELD_PERCENT.
	 */
	public static final String FIELD_MSG = "msg"; 
	public static final String FIELD_CAM = "cam";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_PERCENT = "percent"; 
	public static final String FIELD_PIPELINE_POS_CURRENT = "pipeline_pos_current";
	public static final String FIELD_PIPELINE_POS_DURATION = "pipeline_duration";
	public static final String FIELD_PIPELINE_STATE_CURRENT = "pipeline_state";
	public static final int FIELD_VALUE_UIMSG = 0;
	public static final int FIELD_VALUE_PROGRESS = 1;
	
    static final String TAG = "GStreamerProcessor";

    ArrayList<RPiEndPoint> rpis_ = new ArrayList<RPiEndPoint>();
    
    /**
     * Static, so shared by every instance. checkCanProcessCommand stamps the request time when it
     * accepts a command, and native state-change or error callbacks stamp the confirmation time. A
     * request at or after the last confirmation counts as still unconfirmed.
     */
    static long[] lastPipelineChangeRequestTimestamp = new long[4];
    static long[] lastPipelineChangeConfirmationTimestamp = new long[4];
    
    
	/**
	 * Never assigned in Java; read only by getTimestampForLastBuffer.
	 */
	private long native_frameTimestamp0;
	private long native_frameTimestamp1;
	private long native_frameTimestamp2;
	private long native_frameTimestamp3;
	
	
	/**
	 * Last values reported by native callbacks; -1 means nothing has been reported yet for that
	 * camera.
	 */
	public  int[] lastPipelinePosition_ = new int[]{-1,-1,-1,-1};
	public int[] lastPipelineDuration_ = new int[]{-1,-1,-1,-1};
	public  int[] lastPipelineState_ = new int[]{-1,-1,-1,-1};
	

    
    private long native_custom_data0;      // Native code will use this to keep private data
    private long native_custom_data1;      // Native code will use this to keep private data
    private long native_custom_data2;      // Native code will use this to keep private data
    private long native_custom_data3;      // Native code will use this to keep private data

 
    /**
     * Last status text per camera, starting empty. setCurrentPosition appends the time to this
     * text rather than replacing it, and play and pause restore it when a command is rejected.
     */
    private String[] textviews_lastmessage = new String[]{"","","",""};
    Handler mUIHandler_;
    /**
     * Minimum gap in milliseconds between accepted commands for one camera; pipelines with extra
     * features enabled use the longer gap.
     */
    private static final long MAX_TIME_BEFORE_PIPELINE_STATE_CHANGE = 400;
    private static final long MAX_TIME_BEFORE_PIPELINE_STATE_CHANGE_FOR_FEATURED_PIPELINE = 800;
    /**
     * Desired play state, applied by onGStreamerInitialized: true plays, false pauses.
     */
    boolean[] is_playing_desiredCam = new boolean[4];
    Surface[] surfaces_ = new Surface[4];
    GStreamerSurfaceView[] gsreamerSurfaces_ = new GStreamerSurfaceView[4];
    boolean[] autoPlayMode = new boolean[4];
    
    /**
     * Set by blockAutoPlay and read through isMaunallyPaused; while both this and autoPlayMode are
     * true for a camera, playStreamTh refuses to play it.
     */
    private boolean[] autoPlayModeBlocked = new boolean[4];
    boolean[] stoppedAfterError = new boolean[4];
    Thread[] playStopCommandThreads_ = new Thread[4];
    /**
     * False while a worker thread is inside nativePlay or nativePause; the same objects serve as
     * locks for reading and writing the flag.
     */
    Boolean[] nativeCommandProcessed_ = new Boolean[4];
    Context context_;
    
    /**
     * Optional; may be null, in which case play and pause leave power management alone.
     */
    private PowerManager.WakeLock wake_lock_ = null;
    
    /**
     * Copies the first numberOfCameras entries of rpis, so rpis must hold at least that
     * many. More than four would overflow the per-camera arrays.
     */
    public GStreamerProcessor( Context c, Handler UIMsgHandler, RPiEndPoint[] rpis, int numberOfCameras, PowerManager.WakeLock wake_lock) throws Exception {
    	Log.d(TAG,"Creating GStreamerProcessor");
    	context_ = c;
    	mUIHandler_ = UIMsgHandler;
    	wake_lock_ = wake_lock;
 
    	// Keeps only the first numberOfCameras endpoints; list position becomes the camera index
    	// passed to every native call.
    	for (int i=0; i<numberOfCameras; i++)
    	{
    		rpis_.add(rpis[i]);
    	}
    	
    	for (int i=0;i<is_playing_desiredCam.length; i++)
    	{
    		is_playing_desiredCam[i] = false;
    	}
    	
    	for (int i=0; i<autoPlayMode.length; i++)
    	{
    		autoPlayMode[i] = false;
    	}
    	
    	for (int i=0; i<autoPlayModeBlocked.length; i++)
    	{
    		autoPlayModeBlocked[i] = false;
    	}
    	
    	for (int i=0; i<stoppedAfterError.length; i++)
    	{
    		stoppedAfterError[i] = false;
    	}
    	
    	// Boolean elements start as null, so they must be set here; synchronizing on a null
    	// element would throw NullPointerException in checkCanProcessCommand and the worker
    	// threads.
    	for (int i=0; i<nativeCommandProcessed_.length; i++)
    	{
    		nativeCommandProcessed_[i] = true;
    	}
    	
		// Runs last, after all state is set; any exception it throws propagates out of the
		// constructor.
		GStreamer.init(context_);
    }   	

    
    /**
     * Stores the surface and view so resetPipelineProcessing can reattach them later. The
     * endpoint's aspect ratio text is parsed as a double before the native call, so unparsable
     * text throws NumberFormatException and the native surface is not set.
     */
    void surfaceInit(Surface  surface, int camera, GStreamerSurfaceView sv)
    {
    	surfaces_[camera] =     surface;
    	gsreamerSurfaces_[camera] = sv;
    	gsreamerSurfaces_[camera].setAspectRatio( Double.parseDouble(rpis_.get(camera).viewAspectRatio_));
    	nativeSurfaceInit(surface, camera);
    }
    
    public String getLastGstreamerMessage(int camera)
    {
    	// Out-of-range cameras yield an empty string instead of an exception, unlike the other
    	// per-camera getters.
    	if (camera < 0 || camera >= textviews_lastmessage.length)
    	{
    		return "";
    	}
    	else
    	{
    		return textviews_lastmessage[camera];
    	}
    }
    
    // Call from native code
    private void setErrorMessage(String message, int camera, int errCode) {
    	// Marks the camera as stopped and stamps the confirmation time, so the last request no
    	// longer counts as pending. It also clears the desired play state, so a later
    	// re-initialisation pauses instead of playing.
    	Log.i(TAG,"[" + camera+"] Error:" + message );
    		stoppedAfterError[camera] = true;
    		lastPipelineChangeConfirmationTimestamp[camera] = System.currentTimeMillis();
    		is_playing_desiredCam[camera] = false;
    		setMessage(message, camera);
    }
    
    // Call from native code
    private void setMessage(final String message, int camera) {
    	Log.d(TAG, "setMessage");
    	// Stored before posting so that getLastGstreamerMessage and later position updates see the
    	// new text.
    	textviews_lastmessage[camera] = message;
    	
    	Message m = mUIHandler_.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString(FIELD_MSG, message);
    	bundle.putInt(FIELD_CAM, camera);
    	bundle.putInt(FIELD_TYPE, FIELD_VALUE_UIMSG);
    	m.setData(bundle);
    	mUIHandler_.sendMessage(m);
    }
    
    // Set media size: called from native code
    private void onMediaSizeChanged (int width, int height, int camera) {
    	Log.i("GStreamer", "Media size changed to " + width + "x" + height);
    }
    
  
    
    // Call from native code
    private void setCurrentPosition (final int position, final int duration, final int camera) {
    	
    	Log.d(TAG, "setCurrentPosition");
    	lastPipelinePosition_[camera] = position;
    	lastPipelineDuration_[camera] = duration;
    	String msg = textviews_lastmessage[camera] ;
    	// While the status contains "Buffering", the time is left off. Otherwise, for position
    	// 65432 and duration 3723000, "01:05.432/01:02:03" is appended.
    	if (!textviews_lastmessage[camera].contains("Buffering"))
    	{
    		msg = msg +" " + formatToTime(position) + "/" + formatToTime(duration);
    	}
    	
    	Message m = mUIHandler_.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString(FIELD_MSG, msg);
    	bundle.putInt(FIELD_TYPE, FIELD_VALUE_UIMSG);
    	bundle.putInt(FIELD_CAM, camera);
    	bundle.putInt(FIELD_PIPELINE_POS_CURRENT, position);
    	bundle.putInt(FIELD_PIPELINE_POS_DURATION, duration);
    	m.setData(bundle);
    	mUIHandler_.sendMessage(m);
    	
    	
    }
    
    /**
     * Formats milliseconds as HH:MM:SS from one hour up, and otherwise as MM:SS.mmm. For 65432:
     * minutes 1, seconds 65 % 60 = 5, ms 432 gives "01:05.432".
     */
    private String formatToTime(int postime)
    {
    	
    	int hours = postime / (3600000);
    	int minutes = (postime /60000) % 60;
    	int seconds = (postime / 1000) % 60;
    	int mseconds = postime % 1000;
    	
    	return (hours>0) ?
    			(String.format("%02d", hours)+":"+String.format("%02d", minutes)+":" + String.format("%02d",seconds))
    			:(String.format("%02d", minutes)+":" + String.format("%02d",seconds) + "." + String.format("%03d",mseconds));
    }
    
    // Call from native code
    private void setMessageBuffering(final String message, int camera, int percent) {
    	Log.d(TAG, "setMessageBuffering");
    	textviews_lastmessage[camera] = message;
    	
    	// A completed buffering report clears the desired play state.
    	if (percent>=100)
    	{
    		is_playing_desiredCam[camera] = false;
    	}
    	
    	Message m = mUIHandler_.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString(FIELD_MSG, message);
    	bundle.putInt(FIELD_CAM, camera);
    	bundle.putInt(FIELD_PERCENT, percent);
    	bundle.putInt(FIELD_TYPE, FIELD_VALUE_PROGRESS);
    	m.setData(bundle);
    	mUIHandler_.sendMessage(m);
    }
    
    // Call from native code
    private void onGStreamerStateChanged(int camera, int state) {
    	// This confirmation time is what lets the pending-command check in checkCanProcessCommand
    	// pass again and ends the pause wait loop early.
    	lastPipelineChangeConfirmationTimestamp[camera] = System.currentTimeMillis();
    	lastPipelineState_[camera] = state;
    	
    	// createTextMessage builds a standalone Message; sendMessage on the handler sets its
    	// target.
    	Message m = createTextMessage("Pipeline state changing", camera);
    	m.getData().putInt(FIELD_PIPELINE_STATE_CURRENT, state);
    	mUIHandler_.sendMessage(m);
    }
    
    // Call from native code
    private void onGStreamerInitialized (int camera) {
        // Restore previous playing state
    
        nativeSetPosition(0, camera);
        
        // Rewinds to 0 first, then reapplies the desired state. The wake lock is acquired or
        // released only if the play or pause command was accepted.
        if (is_playing_desiredCam[camera]) {
            if (playStreamTh(camera))
            {
            	if (wake_lock_!= null)
            	{
            		Log.d("GStreamerBehavior", "Acquiring wake lock");
            		wake_lock_.acquire();
            	}
            }
        } else {
            if (pauseStreamTh(camera))
            {
            	if (wake_lock_!= null)
            	{
            		Log.d("GStreamerBehavior", "Releasing wake lock");
            		wake_lock_.release();
            	}
            }

        }    
    }
    
    
   
    public void setPipelines()
    {
    	int i=0;
    	for (RPiEndPoint rpi : rpis_)
    	{
    		// Cameras are numbered in list order, matching the indexes used by nativeInitCameras.
    		nativeSetPipeline(rpi.buildPipeline(),i++);
    	}
    }

    public void nativeInitCameras()
    {
    	Log.d(TAG, "nativeInitCameras");
    	for (int i=0; i<rpis_.size(); i++)
    	{	
    		nativeInit(i);
    	}
    }
    
    public void nativeFinalizeCamerasTh()
    {
    	Log.d(TAG, "nativeFinalizeCamerasTh");
    	for (int i=0; i<rpis_.size(); i++)
    	{
    		final int cam = i;
    		// Each camera is finalised on its own thread, so the calls run concurrently and this
    		// method returns without waiting for them.
    		new Thread(new Runnable() {
    			  public void run() {
    				  nativeFinalize(cam);
    			  }
    			}).start();
    	}
    }
    
    
    
    public boolean isExtraFeatureEnabled(int cam)
    {
    	return isStreamConfigurationAvailable(cam)?rpis_.get(cam).extraFeaturesEnabled_:false;
    }
    
    public boolean isStreamConfigurationAvailable(int cam)
    {
    	// False for an index past the end of the list or for a null entry; a negative index throws
    	// from get.
    	return rpis_.size()<=cam? false: rpis_.get(cam)!=null;
    }
    
    public String getCameraName(int cam)
    {
    	return	rpis_.size()<=cam? "Unknown" :(rpis_.get(cam)==null?"Unknown":rpis_.get(cam).name_);
    }
  
	public void blockAutoPlay(int camera, boolean value )
	{
		autoPlayModeBlocked[camera] = value;
	}

	public void setAutoPlayMode(int cam, boolean value)
	{
		autoPlayMode[cam] = value;
	}
	
	/**
	 * Besides setting the mode, this clears every manual block.
	 */
	public void setAutoPlayModeAll(boolean value)
	{
		for (int i =0;i<autoPlayMode.length; i++)
		{
			autoPlayMode[i] = value;
		}
		
		for (int i =0;i<autoPlayModeBlocked.length; i++)
		{
			autoPlayModeBlocked[i] = false;
		}
	}
	
	
	public Long getTimestampForLastBuffer(int camera)
	{
		if (camera == 0)
		{
			return Long.valueOf(native_frameTimestamp0);
		}
		else if(camera ==  1)
		{
			return Long.valueOf(native_frameTimestamp1);
		}
		else if(camera ==  2)
		{
			return Long.valueOf(native_frameTimestamp2);
		}
		else if(camera ==  3)
		{
			return Long.valueOf(native_frameTimestamp3);
		}
		else
		{
			// Any index outside 0 to 3 yields 0.
			return Long.valueOf(0);
		}
		
	}
	
	
	
    public boolean playStreamTh(final int camera)
    {
    	// Refuses to play when auto-play is on and the user has paused this camera manually.
    	if (autoPlayMode[camera] && isMaunallyPaused(camera)) 
    	{
    		return false;
    	}
    	else
    	{
	    	// Captured before the progress text overwrites it, so a rejected request can put the
	    	// old status back.
	    	String prevMsg = textviews_lastmessage[camera];
	    	Log.d(TAG, "playStreamTh: Preparing pipeline to play....");
	    	setMessage("Preparing pipeline to play....", camera);
	    	if (!checkCanProcessCommand(camera))
	    	{
	    		setMessage(prevMsg, camera);    		
	        	return false;
	    	}
	    	else
	    	{
	    		Log.d(TAG, "playStreamTh, can process");
	        	// Returning true means the worker thread was started, not that the pipeline is
	        	// playing.
	        	is_playing_desiredCam[camera] = true; 
	        	playStopCommandThreads_[camera] = new Thread(new Runnable() {
	      			  public void run() {
	      				  synchronized (nativeCommandProcessed_[camera])
	      				  {
	      					  nativeCommandProcessed_[camera] = false;
	      				  }
      				 
	      				Log.d(TAG, "playStreamTh: nativePlay");
	      				nativePlay(camera);
			          	synchronized (nativeCommandProcessed_[camera])
					    {
			          		nativeCommandProcessed_[camera] = true;
					    }
	      			  }
	      			});
	        	playStopCommandThreads_[camera].start();
	        	return true;
	    	}
    	}
    }

    /**
     * @param camera
     * @return true if can process command
     */
    private boolean checkCanProcessCommand(int camera)
    {
    	boolean waitingForNative=false;
    	// Reads the flag under its lock; a worker thread currently inside a native call makes the
    	// request wait.
    	synchronized (nativeCommandProcessed_[camera])
    	{
    		if (!nativeCommandProcessed_[camera])
    		{
    			waitingForNative = true;
    		}
    	}
    	
    	// The isAlive check covers the gap between starting a worker thread and that thread
    	// setting the flag to false.
    	if (!(waitingForNative) && (playStopCommandThreads_[camera]==null || !playStopCommandThreads_[camera].isAlive()))
		{
    		boolean extraFeaturesEnabled = rpis_.get(camera).extraFeaturesEnabled_;	
    		   		
    		// Rejections leave the request time unchanged. Example: if the last request was at
    		// 1000 ms, a call at 1300 ms is rejected because 300 ≤ 400. At 1500 ms a plain
    		// pipeline passes, but a featured one is still rejected because 500 ≤ 800.
    		if (!extraFeaturesEnabled && (lastPipelineChangeRequestTimestamp[camera]>0 && System.currentTimeMillis() - lastPipelineChangeRequestTimestamp[camera] <= MAX_TIME_BEFORE_PIPELINE_STATE_CHANGE))
    		{
    			return false;
    		}
    		else if (extraFeaturesEnabled && 
    				(lastPipelineChangeRequestTimestamp[camera]>0 && System.currentTimeMillis() - lastPipelineChangeRequestTimestamp[camera] <= MAX_TIME_BEFORE_PIPELINE_STATE_CHANGE_FOR_FEATURED_PIPELINE))
    		{
    			Log.d(TAG, "click too fast for camera="+camera);
    			return false;
    		}
    		else
    		{
    			// Both stamps must be positive. After resetPipelineProcessing zeroes the
    			// confirmation time, this pending check no longer blocks.
    			if (lastPipelineChangeRequestTimestamp[camera] > 0 && lastPipelineChangeConfirmationTimestamp[camera]>0 && (lastPipelineChangeRequestTimestamp[camera] >= lastPipelineChangeConfirmationTimestamp[camera]) )
    			{
    				final long diff = (lastPipelineChangeRequestTimestamp[camera]-lastPipelineChangeConfirmationTimestamp[camera]);
    				Log.w(TAG,"Cannot process command, another command is pending (diff="+diff+")......");
    				return false;
    			}
    			else
    			{
    				// Only this path records a new request time, so only accepted commands start a
    				// new interval.
    				lastPipelineChangeRequestTimestamp[camera] = System.currentTimeMillis();
    			}
    			
    			return true;	
    		}
		}
    	else
    	{
    		final String str = "Cannot change state, processing previous command."; 
    		Log.w(TAG, str+" for camera=" + camera);
    		// The caller restores the previous text right after this returns false, so this notice
    		// shows only briefly.
    		setMessage(str, camera);
    		return false;
    	}
    }
    
    
  
    
    // Set the pause mode
    public boolean pauseStreamTh(final int camera) {
    	String prevMsg = textviews_lastmessage[camera];
    	Log.d(TAG, "pauseStreamTh: Pausing pipeline....");
    	setMessage("Pausing pipeline....", camera);
    	
    	if (!checkCanProcessCommand(camera))
    	{
    		setMessage(prevMsg, camera);
        	return false;
    	}
    	else
    	{
    		Log.d(TAG, "pauseStreamTh, can process");
      		// The desired state is cleared before the worker starts, so onGStreamerInitialized
      		// would pause even if the pause is still running.
      		is_playing_desiredCam[camera] = false;   
    	}
    	
      	playStopCommandThreads_[camera] = new Thread(new Runnable() {
  			  public void run() {
  				  synchronized (nativeCommandProcessed_[camera])
  				  {
  					  nativeCommandProcessed_[camera] = false;
  				  }
					
  				Log.d(TAG, "pauseStreamTh: nativePause");
  				nativePause(camera);  
  	          	synchronized (nativeCommandProcessed_[camera])
			    {
			          nativeCommandProcessed_[camera] = true;
			    }
  	          	
  	          	// For featured pipelines, the worker waits after nativePause for the native side
  	          	// to confirm the state change.
  	          	boolean isFeatured = rpis_.get(camera).extraFeaturesEnabled_;
  	          	
  	          	if (isFeatured)
  	          	{
  	          		// With ctry running 0..5 this waits up to six seconds, and the countdown shows
  	          		// 5 down to 0. An interrupt ends the thread without a reset.
  	          		final int maxtries = 5;
  	          		int ctry=0;
  	          		while ( ctry<=maxtries && lastPipelineChangeRequestTimestamp[camera]>=lastPipelineChangeConfirmationTimestamp[camera])
  	          		{
  	          			
  	          			final String str = "Pausing pipeline ("+ (maxtries-ctry) + ")....";
  	          			setMessage(str, camera);
  	          			Log.d(TAG, "pauseStreamTh: "+str);
  	          			try {
  	          				Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
  	          			
  	          			ctry++;
  	          		}
  	          		
  	          		// If there is still no confirmation after the wait, the pipeline is reset on
  	          		// this worker thread using the stored surface and view.
  	          		if (lastPipelineChangeRequestTimestamp[camera]>=lastPipelineChangeConfirmationTimestamp[camera])
  	          		{
  	          		// reset pipeline!
  	          			resetPipelineProcessing(camera, surfaces_[camera], gsreamerSurfaces_[camera]);
  	          		}
  	          		else
  	          		{
  	          			Log.d(TAG, "pauseStreamTh: reset not needed");
  	          		}
  	          	}
		   		
  			  }
  			});
        	playStopCommandThreads_[camera].start();

     	return true;
    }

 
    
    public void interruptPlayStopCommand()
    {
       	// Interrupting ends the sleep in the pause wait loop, which returns without a reset. Every
       	// slot is then cleared, so checkCanProcessCommand sees no running thread, although the
       	// processed flag may still be false.
       	for (int camera=0; camera<playStopCommandThreads_.length; camera++)
       	{
	    	  if (playStopCommandThreads_[camera]!=null && playStopCommandThreads_[camera].isAlive())
	    	  {
	    		  playStopCommandThreads_[camera].interrupt();
	    	  }

	 		 playStopCommandThreads_[camera] = null;
		}
    }
       
    public boolean isPlayingDesired(int camera) {
        return is_playing_desiredCam[camera];
    }

    private native void nativeInit(int camera);     // Initialize native code, build pipeline, etc
    private native void nativeInitThread(int camera);
    
    private native void nativeFinalize(int camera); // Destroy pipeline and shutdown native code
    private native void nativeFinalizeThread(int camera); 
    
    private native void nativeSetPipeline(String pipelineText, int camera); // Set the pipeline description for a camera
    private native void nativePlay(int camera);     // Set pipeline to PLAYING
    private native void nativePause(int camera);    // Set pipeline to PAUSED
    private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
    private native void nativeSurfaceInit(Object surface, int camera);
    

    /**
     * Package-private natives, callable by other classes in this package.
     */
    native void nativeGlobalInit();
    native void nativeSurfaceFinalize(int camera);
    native void nativeResetPipelineState(int camera);
    native byte[] nativeGetCurrentBuffer(int camera);

    
    private native void nativeSetPosition(int milliseconds, int camera);      // Seek to the indicated position, in milliseconds

	/**
	 * Builds a new Message not tied to any handler; the caller must send it through a Handler.
	 */
	public Message  createTextMessage(String msg, int camera) {
    	Message m = new Message();
    	Bundle bundle = new Bundle();
    	bundle.putString(FIELD_MSG, msg);
    	bundle.putInt(FIELD_CAM, camera);
    	bundle.putInt(FIELD_TYPE, FIELD_VALUE_UIMSG);
    	m.setData(bundle);
    	return m;
	}


	public void resetPipelineProcessing(int camera, Surface surface, GStreamerSurfaceView gsreamerSurface) {
	      
		Log.d(TAG, "resetPipelineProcessing");
		// The native surface is finalised before the pipeline state is reset. A surface is
		// reattached only when one is given.
		nativeSurfaceFinalize(camera);
		Log.d(TAG, "resetPipelineProcessing: fianlzied");
      	stoppedAfterError[camera] = false;
      	nativeResetPipelineState(camera);
      	Log.d(TAG, "resetPipelineProcessing: resetted");
      	if (surface!=null)
      	{
      		surfaceInit(surface, camera, gsreamerSurface);
      	}
      	Log.d(TAG, "resetPipelineProcessing: init done");
	   	// Zeroing the confirmation time keeps the next command from being treated as pending
	   	// against this camera's old request time.
	   	lastPipelineChangeConfirmationTimestamp[camera] = 0;	
	}





	/**
	 * True when auto-play has been blocked for this camera by blockAutoPlay.
	 */
	public boolean isMaunallyPaused(int cam) {
		return this.autoPlayModeBlocked[cam];
	}

	public int getLastPipelinePosition(int camera) {
		return lastPipelinePosition_[camera];
	}
	
	public int getLastPipelineState(int camera) {
		return lastPipelineState_[camera];
	}
	
	public int getLastPipelineDuration(int camera) {
		return lastPipelineDuration_[camera];
	}
	
	
    static {
        // Loaded during class initialisation, so the native methods resolve before any instance is
        // created; nativeClassInit runs only after both libraries are loaded.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("tutorial-3");
        nativeClassInit();

    }

}
