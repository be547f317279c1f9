/*
 * Shows up to four Raspberry Pi camera streams, each on its own SurfaceView, with
 * GStreamerProcessor running the pipelines and native calls and GStreamerBehavior managing buttons
 * and per-camera UI state. onCreate reads the camera endpoints from the launch intent, picks a
 * layout by camera count, registers surface callbacks, initializes the native side, binds the
 * configured plugin services and starts autoplay cameras. The surface callbacks match a holder to
 * its view to find the camera index for the processor. Bound plugins receive lifecycle,
 * fullscreen, pipeline progress, state and screenshot events for their camera. They send commands
 * back through the AIDL stub, which queues them onto a main-looper handler that answers through
 * responseBackToPlugin.
 */
package pl.tormedor.rpicamviewer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import pl.tormedor.rpicamviewer2.aidl.IRpiCamViewerInterface;

public class CameraPreview extends Activity implements SurfaceHolder.Callback {
    public static final String TAG = "CameraPreview";
    public static final String TAG_PLUGIN = "CameraPreviewPlugin";
    
    /**
     * Four endpoint slots filled from index 0 upward by readRPisFromIntent; only the first
     * CNT_NUMBER_OF_CAMERAS entries are set.
     */
    private RPiEndPoint rpis[] = new RPiEndPoint[4];
    
    /**
     * Number of initialized endpoints, 0 to 4; it bounds every per-camera loop and selects the
     * layout in onCreate.
     */
    private int CNT_NUMBER_OF_CAMERAS = 0;

    private GStreamerProcessor processor_ = null;
    private GStreamerBehavior behavior_ = null;
    
    private PowerManager.WakeLock wake_lock;
    
    /**
     * Holds the activity only weakly and is passed to the processor in onCreate, so processor
     * messages reach the UI through it.
     */
    private final GStreamerProcessorHandler mMsgInfoHandler = new GStreamerProcessorHandler(this);
    
    /**
     * Created on the main looper at the start of onCreate, before bindOpService hands the callback
     * stub to any plugin that could post to it.
     */
    private PluginCommandsHandler pluginCommandsHandler;
    
    private Looper mPluginServiceLooper;
    
    /**
     * Receives messages carrying "className" and "camera" keys; it is passed to every
     * RunningPlugin created in bindOpService.
     */
    private PluginServiceConnectionHandler mPluginServiceHandler;
    
    /**
     * Becomes true in onCreate when the intent's "full_screen" extra is set, and is changed later
     * only by setFullScreen; behavior and plugins receive its value.
     */
    private boolean fullScreenMode_ = false;
    
    /**
     * Only plugins whose binding succeeded, in binding order: by camera, then by the camera's
     * plugin list; every broadcast loop walks it.
     */
    private LinkedList<RunningPlugin> plugins_ = new LinkedList<RunningPlugin>();
    
    /**
     * Given to each plugin in parentActivityOnCreate. Incoming AIDL calls run on a binder thread,
     * so sendCommand only packs the command into a Message and leaves all view work to
     * pluginCommandsHandler on the main looper. A null cmd is logged and dropped without a reply.
     */
    private IRpiCamViewerInterface.Stub servCallbackListener = new IRpiCamViewerInterface.Stub() {
        @Override
        public void sendCommand(String cmd, Bundle params) throws RemoteException {
            if (cmd == null) {
                Log.d(TAG, "Comamnd cannot be null");
            } else {
                Log.d(TAG, "Got command: " + cmd);
                Message msg = pluginCommandsHandler.obtainMessage();
                Bundle bundle;
                if (params != null) {
                    // The command travels in a copy of params under the key "cmd", so any "cmd"
                    // entry the plugin supplied is overwritten.
                    bundle = new Bundle(params); 
                } else {
                    bundle = new Bundle();
                }

                bundle.putString("cmd", cmd);
                msg.setData(bundle);
                pluginCommandsHandler.sendMessage(msg);
            }
        };
    };
    
    /**
     * Runs each plugin command on the main looper, dispatching on the "cmd" string; every
     * recognized command replies only to plugins bound to the same camera.
     */
    private final class PluginCommandsHandler extends Handler {
        
        public PluginCommandsHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            
            String cmd = bundle.getString("cmd");
            
            // A missing "camera" key, or a value of -1, rejects the command with only a log entry
            // and no reply to the plugin.
            if (bundle.getInt("camera", -1) == -1) {
                Log.e(TAG_PLUGIN, "Command parameters not complete. Camera index is mandatory.");
                return;
            }

            int camera = bundle.getInt("camera");
            // The content view is what behavior_ searches for the per-camera widgets, and its
            // bounds are reported back for PIPELINE_STATE.
            View v = getWindow().getDecorView().findViewById(android.R.id.content);
            // Both play and pause go through playPauseStreamForCamera, and the reply always
            // carries ok set to true.
            if (cmd.equals("PIPELINE_PLAY")) {
                behavior_.playPauseStreamForCamera(v, camera, CameraPreview.this);
                Bundle result = new Bundle();
                result.putBoolean("ok", true);
                responseBackToPlugin(cmd, result, camera);
            } else if (cmd.equals("PIPELINE_PAUSE")) {
                behavior_.playPauseStreamForCamera(v, camera, CameraPreview.this);
                Bundle result = new Bundle();
                result.putBoolean("ok", true);
                responseBackToPlugin(cmd, result, camera);
            } else if (cmd.equals("PIPELINE_STATE")) {
                // The behavior's state bundle is extended with the content view's position and
                // size in pixels before being returned.
                Bundle result = behavior_.pipelineGetCurrentState(v, camera, CameraPreview.this);
                result.putInt("workAreaTop", v.getTop());
                result.putInt("workAreaBottom", v.getBottom());
                result.putInt("workAreaLeft", v.getLeft());
                result.putInt("workAreaRight", v.getRight());
                result.putInt("workAreaWidth", v.getWidth());
                result.putInt("workAreaHeight", v.getHeight());
                responseBackToPlugin(cmd, result, camera);
            } else if (cmd.equals("PIPELINE_SCREENSHOT")) {
                // A null bitmap yields ok false; otherwise the bitmap travels back as a parcelable
                // under "bitmap".
                Bitmap bmap = behavior_.saveScreenshot(v, camera);
                Bundle result = new Bundle();
                if (bmap == null)
                    result.putBoolean("ok", false);
                else {
                    result.putBoolean("ok", true);
                    result.putParcelable("bitmap", bmap);
                }
                responseBackToPlugin(cmd, result, camera);
            } else if (cmd.equals("PREVIEW_FULLSCREEN")) {
                Bundle result = new Bundle();
                // Without a "fullscreen" key the reply is ok false with an explanatory message;
                // otherwise the reply is sent after recreate() has been requested.
                if (! bundle.containsKey("fullscreen")) {
                    result.putBoolean("ok", false);
                    result.putString("msg", "fullscreen parameter is mandatory. Please specify it.");
                } else {
                    boolean fullscreen = bundle.getBoolean("fullscreen");
                    restartInFullScreenMode(fullscreen);
                    result.putBoolean("ok", true);
                }
                responseBackToPlugin(cmd, result, camera);
            } else if (cmd.equals("PREVIEW_HIDECONTROLS")) {
                Bundle result = new Bundle();
                // ok starts true and is overwritten with false when the "hide" key is missing; the
                // flag is inverted because behavior_ stores whether controls are shown.
                result.putBoolean("ok", true);
                if (! bundle.containsKey("hide")) {
                    result.putBoolean("ok", false);
                    result.putString("msg", "hide parameter is mandatory. Please specify it.");
                } else {
                    boolean hide = bundle.getBoolean("hide");
                    behavior_.setShowwingControls(camera, ! hide);
                    // immediately update buttons state and visibility state
                    behavior_.stateUpdateViewForCamera(v, camera);
                }
                responseBackToPlugin(cmd, result, camera);
            } else if (cmd.equals("PREVIEW_HIDE_CONTROLS_BUTTON")) {
                // Same handling as PREVIEW_HIDECONTROLS, but it toggles only the button that shows
                // the controls.
                Bundle result = new Bundle();
                result.putBoolean("ok", true);
                if (! bundle.containsKey("hide")) {
                    result.putBoolean("ok", false);
                    result.putString("msg", "hide parameter is mandatory. Please specify it.");
                } else {
                    boolean hide = bundle.getBoolean("hide");
                    behavior_.setShowwingControlButton(camera, ! hide);
                    // immediately update buttons state and visibility state
                    behavior_.stateUpdateViewForCamera(v, camera);
                }
                responseBackToPlugin(cmd, result, camera);
                
            } else {
                // Unknown commands are logged and get no reply.
                Log.e(TAG_PLUGIN, cmd + ": command not recognized.");
            }
        }
    }
    
    /**
     * On a connection message, finds the first plugin in list order whose class name matches and
     * sends it the built pipeline of the message's camera, the camera index and the callback stub.
     * Because of the break, a class configured for several cameras is matched only once per
     * message.
     */
    private final class PluginServiceConnectionHandler extends Handler {
        public PluginServiceConnectionHandler(Looper l) {
            super(l);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String className = bundle.getString("className");
            int camera = bundle.getInt("camera");
            for (RunningPlugin plugin: plugins_) {
                if (plugin.getPluginClassName().equals(className)) {
                    try {
                        // A plugin whose service interface is still null is skipped without an
                        // error.
                        if (plugin.opService != null)
                            plugin.opService.parentActivityOnCreate(processor_.rpis_.get(camera).buildPipeline(), camera, servCallbackListener);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };
    
    /**
     * Sends a command result to every plugin bound to the given camera. DeadObjectException is a
     * subclass of RemoteException, so it must be caught first; a failing plugin is logged and the
     * loop continues with the rest.
     */
    public void responseBackToPlugin(String cmd, Bundle result, int camera) {
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null && plugin.camera == camera)
                    plugin.opService.commandReceived(cmd, result, camera);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The wake lock is released only if held, so a pause without an earlier acquire does not
        // throw.
        if (wake_lock.isHeld())
            wake_lock.release();
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnPause();
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }            
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        
        Log.d(TAG, "Acquiring wake lock");
        // The lock is not reference counted, so repeated resumes do not stack acquisitions;
        // onPause releases it.
        wake_lock.acquire();
        // Each plugin with a live interface is told about the resume; remote failures are logged
        // per plugin.
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnResume();
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Forwards onStop to every plugin with a live interface, logging remote failures.
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnStop();
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Forwards onStart to every plugin with a live interface, logging remote failures.
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnStart();
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }
    }
    
    /**
     * Later loops index cameras 0 to CNT_NUMBER_OF_CAMERAS - 1 and read rpis[i], so initialized
     * endpoints fill the slots from 0 upward: with slots 0 and 2 set, the count is 2 and the
     * endpoint of slot 2 becomes camera 1.
     */
    private void readRPisFromIntent() {
        readRPisFromIntent(0);
        readRPisFromIntent(1);
        readRPisFromIntent(2);
        readRPisFromIntent(3);
    }
    /**
     * Builds an endpoint from the intent extras for one index; an uninitialized endpoint is
     * discarded and leaves the count unchanged.
     */
    private void readRPisFromIntent(int index) {
        RPiEndPoint rpi = new RPiEndPoint(this.getIntent(), index);
        if (rpi.isInitialized()) {
            CNT_NUMBER_OF_CAMERAS++;
            rpis[CNT_NUMBER_OF_CAMERAS - 1] = rpi;
        }
    }
    
    /**
     * Maps camera 0 to 3 onto surface_video1 to surface_video4; any other index is logged and
     * ignored. The saved "playing" flag restored here is the one written by onSaveInstanceState,
     * and registering this activity as callback makes surfaceChanged and surfaceDestroyed fire for
     * the holder.
     */
    private void configureSurfaceView(Bundle savedInstanceState, int camera) {
        SurfaceView sv;
        if (camera == 0) 
            sv = (SurfaceView) this.findViewById(R.id.surface_video1);
        else if (camera == 1)
            sv = (SurfaceView) this.findViewById(R.id.surface_video2);
        else if (camera == 2)
            sv = (SurfaceView) this.findViewById(R.id.surface_video3);
        else if (camera == 3)
            sv = (SurfaceView) this.findViewById(R.id.surface_video4);
        else {
            Log.e("GStreamer", "Cannot get surface for camera: " + camera);
            return;
        }
        if (savedInstanceState != null)
            processor_.is_playing_desiredCam[camera] = savedInstanceState.getBoolean("playing" + camera);
        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(this);        
    }
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("GStreamer", "onCreate");
        
        // The main looper is used so command handling can touch views directly.
        pluginCommandsHandler = new PluginCommandsHandler(this.getMainLooper());
        
        readRPisFromIntent();
        
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RPiCameraViewer");
        // Without reference counting, one release undoes any number of acquires, so acquiring
        // again on each onResume needs only the single release in onPause.
        this.wake_lock.setReferenceCounted(false);
        
        try {
            // If the processor cannot be built, its exception message is shown and the activity
            // finishes; processor_ and behavior_ stay null, which onDestroy allows for.
            processor_ = new GStreamerProcessor(this, mMsgInfoHandler, rpis, CNT_NUMBER_OF_CAMERAS, wake_lock);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        Intent intent = this.getIntent();
        // Reads the extra that restartInFullScreenMode writes before recreating the activity.
        boolean fullScreen = intent.getExtras().getBoolean("full_screen");
        
        if (this.fullScreenMode_ || fullScreen) {
            // requestWindowFeature must run before setContentView, which is why fullscreen is
            // applied here ahead of the layout choice.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            fullScreenMode_ = true;
        }
        
        behavior_ = new GStreamerBehavior(processor_, this.wake_lock, fullScreenMode_);
        
        Log.d(TAG, "processor and behavior created");
        
        // The layout's surface count matches the camera count; with zero cameras no layout is set.
        switch (CNT_NUMBER_OF_CAMERAS) {
        case 1:
            setContentView(R.layout.activity_camera_preview);
            break;
        case 2:
            setContentView(R.layout.activity_camera2_preview);
            break;
        case 3:
            setContentView(R.layout.activity_camera3_preview);
            break;
        case 4:
            setContentView(R.layout.activity_camera4_preview);
            break;
        }
        
        View v = this.getWindow().getDecorView().findViewById(android.R.id.content);
        
        // Buttons are connected before the per-camera state updates below, which refresh their
        // state and visibility.
        behavior_.connectButtonSignals(v, this);
        
        for (int i = 0; i < CNT_NUMBER_OF_CAMERAS; i++) {
            configureSurfaceView(savedInstanceState, i);
        }
        
        for (int i = 0; i < CNT_NUMBER_OF_CAMERAS; i++) {
            behavior_.stateUpdateViewForCamera(v, i); 
        }
        
        // Pipelines are set from the endpoints before native global initialization, and global
        // initialization before the camera initialization.
        processor_.setPipelines();
        
        processor_.nativeGlobalInit();

        processor_.nativeInitCameras();
        
        Log.d(TAG, "activity initialized");
        
        mPluginServiceLooper = this.getMainLooper();
        mPluginServiceHandler = new PluginServiceConnectionHandler(mPluginServiceLooper);
        // Runs after the native setup so bindOpService can read each camera's plugin list from
        // processor_.rpis_.
        bindOpService();

        // Plugins whose interface is still null at this point are skipped and get no fullscreen
        // notice here.
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnFullscreen(fullScreenMode_);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }
        
        Log.d(TAG, "activity initialized2");
        
        // Autoplay cameras are marked as desired to play even when a saved state said otherwise,
        // then their views are refreshed to match.
        for (int i = 0; i < CNT_NUMBER_OF_CAMERAS; i++) {
            if (rpis[i].autoplay_) {
                processor_.setAutoPlayMode(i, true);
                processor_.is_playing_desiredCam[i] = true;
                
                behavior_.stateUpdateViewForCamera(v, i);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Native camera threads are finalized before the wake lock is released and plugins are
        // unbound; super runs last. The processor is null when onCreate could not build it.
        if (processor_ != null)
            processor_.nativeFinalizeCamerasTh();
        
        if (wake_lock.isHeld()) {
            wake_lock.release();
            Log.d(TAG, "Releasing wake lock");
        }
        releaseOpService();
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each camera's desired playing flag is stored under "playing" plus its index, for example
        // "playing1" for camera 1, and read back in configureSurfaceView.
        for (int i = 0; i < CNT_NUMBER_OF_CAMERAS; i++) {
            Log.d(TAG, "Saving state, playing" + i + ":" + processor_.isPlayingDesired(i));
        }
        for (int i = 0; i < CNT_NUMBER_OF_CAMERAS; i++) {
            outState.putBoolean("playing" + i,processor_.isPlayingDesired(i));
        }
    }
    
    /**
     * Finds which of the four views owns the holder and passes its surface to the processor with
     * that camera index. Views missing from a smaller layout are null, so with the two-camera
     * layout only surface_video1 and surface_video2 can match.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("GStreamer", "Surface changed to format " + format + " width "
                + width + " height " + height);
                
        GStreamerSurfaceView sv0 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video1);
        GStreamerSurfaceView sv1 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video2);
        GStreamerSurfaceView sv2 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video3);
        GStreamerSurfaceView sv3 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video4);
        
        if (sv0 != null && sv0.getHolder().equals(holder)) {            
            processor_.surfaceInit(holder.getSurface(), 0, sv0);
        }
        if (sv1 != null && sv1.getHolder().equals(holder))
            processor_.surfaceInit(holder.getSurface(), 1, sv1);
        if (sv2 != null && sv2.getHolder().equals(holder))
            processor_.surfaceInit(holder.getSurface(), 2, sv2);
        if (sv3 != null && sv3.getHolder().equals(holder))
            processor_.surfaceInit(holder.getSurface(), 3, sv3);
        
        Log.d("GStreamer", "Surface Initialized");
    }
    
    /**
     * Only logs; the surface is handed to the processor in surfaceChanged, once its format and
     * size are known.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("GStreamer","Surface created: " + holder.getSurface());
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG,"Destroying Surface....");
        
        // Pending play or stop commands are interrupted before any camera's native surface is
        // finalized.
        processor_.interruptPlayStopCommand();
        
        Log.d(TAG,"Commands interrupted");
    
        // The same holder-to-view matching as surfaceChanged selects which camera's native surface
        // to finalize.
        GStreamerSurfaceView sv0 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video1);
        GStreamerSurfaceView sv1 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video2);
        GStreamerSurfaceView sv2 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video3);
        GStreamerSurfaceView sv3 = (GStreamerSurfaceView) this.findViewById(R.id.surface_video4);
        
        if (sv0 != null && sv0.getHolder().equals(holder)) {
            processor_.nativeSurfaceFinalize(0);
        }
        
        if (sv1 != null && sv1.getHolder().equals(holder))
            processor_.nativeSurfaceFinalize(1);
        if (sv2 != null && sv2.getHolder().equals(holder))
            processor_.nativeSurfaceFinalize(2);
        if (sv3 != null && sv3.getHolder().equals(holder))
            processor_.nativeSurfaceFinalize(3);
        
        Log.d(TAG,"Surface destroyed");
    }
    
    /**
     * Static with a weak reference, so queued processor messages do not keep a destroyed activity
     * alive; once the activity is collected, messages are ignored.
     */
    private static class GStreamerProcessorHandler extends Handler {
        private final WeakReference<CameraPreview> mActivity; 
        public GStreamerProcessorHandler(CameraPreview activity) {
            mActivity = new WeakReference<CameraPreview>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
          CameraPreview activity = mActivity.get();
          if (activity != null) {
              View v = activity.getWindow().getDecorView().findViewById(android.R.id.content);
              
              // Every message names its camera under "cam"; the message type decides whether it is
              // a status text or a progress update.
              int camera = msg.getData().getInt("cam");
              
              if (msg.getData().getInt("type") == GStreamerProcessor.FIELD_VALUE_UIMSG) {
                  String str = msg.getData().getString("msg");
                  activity.behavior_.setUIMessage(v, camera, str);
                  
                  // The view is refreshed when playback is no longer wanted and the processor
                  // flagged a stop after an error for that camera.
                  if (!activity.processor_.isPlayingDesired(camera) && activity.processor_.stoppedAfterError[camera]) {
                      activity.behavior_.stateUpdateViewForCamera(v, camera);
                  }
                  
                  // These optional keys default to -1, which means absent. With position 5000 and
                  // duration 60000, plugins get progress; a state of -1 sends no state notice.
                  int pipelineCurrentPosition = msg.getData().getInt("pipeline_pos_current", -1);
                  int pipelineDuration = msg.getData().getInt("pipeline_duration", -1);
                  int pipelineState = msg.getData().getInt("pipeline_state", -1);
                  
                  if (pipelineCurrentPosition >= 0 && pipelineDuration >= 0) {
                      activity.notifyPluginsaboutPipelineProgress(pipelineCurrentPosition, pipelineDuration, camera);
                  }
                  
                  if (pipelineState >= 0) {
                      activity.notifyPluginsAboutPipelineStateChange(pipelineState, camera);
                  }
                  
              } 
              
              // Progress messages carry a percent and a text shown through the behavior for that
              // camera.
              if (msg.getData().getInt("type") == GStreamerProcessor.FIELD_VALUE_PROGRESS) {
                  int percent = msg.getData().getInt("percent");
                  activity.behavior_.setUIProgress(v, camera, msg.getData().getString("msg"), percent);
              }
          }
        }
    }
    
    /**
     * Updates the flag and notifies every plugin with a live interface, with no camera filter.
     */
    public void setFullScreen(boolean fullScreen) {
        fullScreenMode_ = fullScreen;
        
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnFullscreen(fullScreenMode_);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }

    }
    
    /**
     * Binds to every plugin configured for each camera and keeps
     * the successfully bound ones in the running plugins list.
     */
    private void bindOpService() {
        // Each configured class name is looked up in the installed plugin definitions, first match
        // wins; an unknown name only logs a warning, and a failed binding logs an error and is not
        // kept.
        ArrayList<PluginDef> pluginsDefList = PluginsHelper.fillPluginList(this);
        for (int camera = 0; camera < this.CNT_NUMBER_OF_CAMERAS; camera++) {
            ArrayList<String> pluginsForCamera = this.processor_.rpis_.get(camera).plugins_;
            for (String className: pluginsForCamera) {
                PluginDef foundPlugin = null;
                for (PluginDef pdef: pluginsDefList) {
                    if (pdef.className.equals(className)) {
                        foundPlugin = pdef;
                        break;
                    }
                }
                
                if (foundPlugin != null) {        
                    RunningPlugin plugin = new RunningPlugin(this, foundPlugin.pickupAction, foundPlugin.packageName, foundPlugin.className, camera, mPluginServiceHandler);
                    if (plugin.bindingSuccessful) {
                        Log.d(TAG_PLUGIN, "querying plugin " + foundPlugin.className);
                        plugins_.add(plugin);
                    } else {
                        Log.e(TAG_PLUGIN, "Cannot bind to plugin " + className);
                    }
                } else {
                    Log.w(TAG_PLUGIN, "Requested plugin " + className + " cannot be found");
                }
            }
        }
    }
    
    /**
     * Each plugin is told the activity is closing, then unbound even if its interface is null or
     * the close call failed; its connection reference is cleared afterwards.
     */
    private void releaseOpService() {
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null)
                    plugin.opService.parentActivityOnClose();
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
            this.unbindService(plugin.opServiceConnection);
            plugin.opServiceConnection = null;
        }
    }
    
    /**
     * Only plugins bound to the screenshot's camera receive the bitmap.
     */
    public void notifyScreenshotMade(Bitmap bmap, int cam) {
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null && plugin.camera == cam)
                    plugin.opService.pipelineScreenshotMade(bmap, plugin.camera);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }        
    }
    
    /**
     * Only plugins bound to the given camera are told that controls were shown or hidden.
     */
    public void notifyControlsVisibilityChange(boolean visible, int cam) {
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null && plugin.camera == cam)
                    plugin.opService.parentActivityOnControlsVisibilityChange(visible);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }
    }
    
    /**
     * Relays pipeline position and duration to the plugins of that camera, as read from processor
     * UI messages.
     */
    public void notifyPluginsaboutPipelineProgress(int pipelineCurrentPosition, int pipelineDuration, int camera) {
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null && plugin.camera == camera)
                    plugin.opService.pipelinePlayingProgress(pipelineCurrentPosition, pipelineDuration, plugin.camera);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }        
    }
    
    /**
     * Relays a pipeline state value to the plugins of that camera; the handler calls this only for
     * values of 0 or more.
     */
    public void notifyPluginsAboutPipelineStateChange(int pipelineState, int camera) {
        for (RunningPlugin plugin: plugins_) {
            try {
                if (plugin.opService != null && plugin.camera == camera)
                    plugin.opService.pipelineStateChanged(pipelineState, plugin.camera);
            } catch (DeadObjectException ex) {
                Log.e(TAG_PLUGIN, "DeadObjectException", ex);
            } catch (RemoteException ex) {
                Log.e(TAG_PLUGIN, "RemoteException", ex);
            }
        }        
    } 
    
    /**
     * Plugins are notified first, then the intent extra is updated so the recreated activity's
     * onCreate applies the new mode.
     */
    public void restartInFullScreenMode(boolean fullScreen) {
        this.setFullScreen(fullScreen);
        this.getIntent().putExtra("full_screen", fullScreen);
        recreate();
    }
}
