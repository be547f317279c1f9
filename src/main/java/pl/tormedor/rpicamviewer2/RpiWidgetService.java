/*
 * Runs a background Android service that keeps up to four home-screen camera widgets supplied with
 * frames and status text from a GStreamer processor. The deployed widgets are rebuilt from the
 * widget manager and each widget's saved flags into one static list, and a widget's position in
 * that list is the camera number used by the processor, the behavior and the four per-camera UI
 * queues. Widgets send commands through a static command queue, which a worker thread polls every
 * two seconds before rebuilding the list and reinitializing processing. A repeating alarm restarts
 * the service, and each start makes a background handler create surfaces, refresh every deployed
 * widget and look for ghost widgets. Shared state is read and changed under recreatingLock_, and
 * the recreating flag makes readers skip their work while the list is being rebuilt.
 */
package pl.tormedor.rpicamviewer2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class RpiWidgetService extends Service implements SurfaceHolder.Callback {

	/**
	 * Bundle keys of a command message: the widget id, and the command type that the command
	 * thread switches on.
	 */
	private static final String CMD_WGT_FIELD = "wgt";
	private static final String CMD_MSG_FIELD = "msg";
	/**
	 * Command types put in cmdqueue_ by sendCommandMessage and dispatched by the polling loop
	 * started in onCreate.
	 */
	public static final int CMD_MSG_REINIT = 1;
	public static final int CMD_MSG_REGISTER_WIDGET = 2;
	public static final int CMD_MSG_UNREGISTER_WIDGET = 3;
	public static final int CMD_MSG_STOP_PROCESSING = 4;

	private static final String TAG = "ServiceRpiWidget";
	private static final String TAG_GSPROCESSOR = "GsProcessorMessages";
	/**
	 * Camera cap: initProcessing limits the camera count to it, sendCommandMessage refuses
	 * registrations once the list holds this many, and there are exactly four UI queues.
	 */
	public static final int MAX_NB_SUPPORTED_WIDGETS = 4;
	private static final String URI_SCHEME = "TORMEDOR";
	private static final int IDLE_TIME = 60000; // if no working widgets found then we will stop service after this amount of time
	/**
	 * Seconds, multiplied by 1000 when compared. A widget still flagged as configuring inside this
	 * window is skipped by the rebuild; an older one falls through and is deleted as an
	 * unconfigured widget.
	 */
	private static final int MAX_TIME_TO_CONFIGURE_WIDGET_BEFORE_WE_TREAT_IT_AS_GHOST = 120;

	/**
	 * Static so that widget providers can queue commands without a service reference; created by
	 * whichever of sendCommandMessage or onCreate runs first.
	 */
	public static ConcurrentLinkedQueue<Message> cmdqueue_ = null;
	/**
	 * One deque per camera index 0 to 3. The GStreamer handler and offerTextMessageToTheQueue fill
	 * them, buildUpdate drains them, and only the newest message is shown.
	 */
	public static LinkedBlockingDeque<Message> gstreameruiqueue0_ = null;
	public static LinkedBlockingDeque<Message> gstreameruiqueue1_ = null;
	public static LinkedBlockingDeque<Message> gstreameruiqueue2_ = null;
	public static LinkedBlockingDeque<Message> gstreameruiqueue3_ = null;
	/**
	 * Bound to the looper of the thread that constructs the service; it forwards processor
	 * messages into the per-camera queues.
	 */
	private final GStreamerProcessorHandler mMsgInfoHandler = new GStreamerProcessorHandler(this);
	/**
	 * Runs on the background HandlerThread looper and handles one refresh pass for each start
	 * request.
	 */
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;

	/**
	 * Null until initProcessing succeeds. It is replaced only inside reinitProcessing and
	 * initProcessing while recreatingLock_ is held, so the static helpers see either the old
	 * processor or the new one.
	 */
	private static GStreamerProcessor processor_ = null;
	private static GStreamerBehavior behavior_ = null;
	/**
	 * Endpoint definitions loaded by reloadRPIs; each widget's saved pipeline UUID is matched
	 * against them.
	 */
	private static ArrayList<RPiEndPoint> rpis_ = null;
	/**
	 * Pending intent of the repeating refresh alarm; ServiceHandler cancels it when the service
	 * goes idle.
	 */
	private static PendingIntent service_ = null;
	private static boolean isRunning_ = false;
	/**
	 * Wall-clock time of the last list rebuild. A value of 0 means no rebuild yet, which keeps the
	 * idle shutdown from firing.
	 */
	private long lastDeployedWidgetsCheck_ = 0;
	private static GstreamerProcessingBundleContainer currentlyDeployedWidgetsContainer_ = new GstreamerProcessingBundleContainer();
	/**
	 * Set by recreateCurrentlyDeployedWidgetsList and cleared only by clearRecreatingFlag, so
	 * every rebuild must be followed by that call or all readers keep backing off.
	 */
	private static Boolean recreatingInProgress_ = false;
	/** Guards recreatingInProgress_, the deployed widgets and the processor; never reassigned. */
	private static final Object recreatingLock_ = new Object();
	/**
	 * Command polling thread; onDestroy interrupts it to end the loop.
	 */
	private Thread cmdThread_;

	/**
	 * Pairs a widget id with its pipeline UUID and endpoint, plus an offscreen surface view whose
	 * surface is handed to the processor for that camera.
	 */
	static class GstreamerProcessingBundle {
		public int widgetId_ = 0;
		public String uuid_ = null;
		public RPiEndPoint rpi_ = null;
		private GStreamerSurfaceView fakesv = null;
		public GstreamerProcessingBundle() { }
		public GstreamerProcessingBundle(int widgetId, String uuid, RPiEndPoint rpi) {
			widgetId_ = widgetId;
			uuid_ = uuid;
			rpi_ = rpi;
		}
		
		/**
		 * Creates the view at most once per bundle and registers the callback, so the surface
		 * callbacks can map a holder back to a camera index.
		 */
		public void createSurface(Context context, SurfaceHolder.Callback cbk) {
			if (fakesv==null) {
				fakesv = new GStreamerSurfaceView(context);
				SurfaceHolder sh = fakesv.getHolder();
				sh.addCallback(cbk);
			}
		}
	};
	
	static class GstreamerProcessingBundleContainer {
		/**
		 * Static, so every container shares one list. Its order defines camera numbers: entry i is
		 * camera i for the processor and uses UI queue i.
		 */
		private static ArrayList<GstreamerProcessingBundle> currentlyDeployedWidgets_ = new ArrayList<GstreamerProcessingBundle>();
		
		/**
		 * @return camera number (index in the deployed widgets list), -1 means not registered
		 */
		private int findCameraNumberForWidgetId(int appWidgetId) {
			// Linear scan where the first match wins, so a duplicated id maps to its lowest index.
			if (currentlyDeployedWidgets_ != null) {
				for (int i=0;i<currentlyDeployedWidgets_.size();++i) {
					if (currentlyDeployedWidgets_.get(i).widgetId_==appWidgetId) { 
						return i;
					}
				}
			}
			return -1;
		}
		
		public boolean isEmpty() { return currentlyDeployedWidgets_.isEmpty(); }
		public int count() { return currentlyDeployedWidgets_.size(); }
	};
	
	/**
	 * True from the start of onCreate until onDestroy.
	 */
	public static boolean isRunning() { return isRunning_; }

	
    /**
     * Finds the bundle that owns the holder by comparing holders in list order, with the loop
     * counter as the camera index, and gives that surface to the processor. This is skipped during
     * a rebuild because indexes can shift then.
     */
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        Log.d(TAG, "Surface changed to format " + format + " width "
                + width + " height " + height);
        synchronized (recreatingLock_) {
	        if (!recreatingInProgress_) {
	        	int cam = 0;
	        	for (GstreamerProcessingBundle b: GstreamerProcessingBundleContainer.currentlyDeployedWidgets_) {
	                if (b.fakesv!=null) {
		                SurfaceHolder ourholder = b.fakesv.getHolder();
		                if (ourholder.equals(holder)) {
		                    processor_.surfaceInit(holder.getSurface(), cam, null);
		                }
	        		}
	                ++cam;
	        	}
	        }
        }        
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface created: " + holder.getSurface());    
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface destroyed");	
        // Same holder-to-camera mapping as surfaceChanged, but it releases the native surface of
        // the matching camera.
        synchronized (recreatingLock_) {
	        if (!recreatingInProgress_) {
	        	int cam = 0;
	        	for (GstreamerProcessingBundle b: GstreamerProcessingBundleContainer.currentlyDeployedWidgets_) {
	                if (b.fakesv!=null) {
		                SurfaceHolder ourholder = b.fakesv.getHolder();
		                if (ourholder.equals(holder)) {
		                	processor_.nativeSurfaceFinalize(cam);
		                }
	        		}
                    ++cam;
	        	}
	        }
        }
	}	
	
	
	/**
	 * Camera numbers outside 0 to 3 are dropped without notice.
	 */
	public static void offerMessageToTheQueue(Message m, int camera) {
		if (camera==0) gstreameruiqueue0_.offer(m);
		if (camera==1) gstreameruiqueue1_.offer(m);
		if (camera==2) gstreameruiqueue2_.offer(m);
		if (camera==3) gstreameruiqueue3_.offer(m);
	}
	
	/**
	 * Wraps the text in a processor message, so it reaches the widget through the same queue path
	 * as GStreamer messages.
	 */
	public static void offerTextMessageToTheQueue(String msg, int camera) {
		Log.i(TAG_GSPROCESSOR,"["+camera+"] directly offering messgae type: UI, msg="+msg);
		Message m = processor_.createTextMessage(msg, camera);
		offerMessageToTheQueue(m, camera);
	}
	
	/** Finalizes current processing and initializes it again.
	 * @return true if processing was initialized
	 */
	public boolean reinitProcessing() {
		// The whole reset holds the lock so no reader sees a finalized processor. initProcessing
		// takes the same lock again, which works because Java monitors are reentrant.
		synchronized (recreatingLock_) {
			if (processor_!=null) {
				processor_.nativeFinalizeCamerasTh();
			}
			// Clearing both makes initProcessing build a fresh processor and behavior. If it
			// returns false, both stay null and the null-checking helpers do nothing.
			processor_ = null;
			behavior_ = null;
			return initProcessing();
		}
	}		
	
	/** Initializes the gstreamer processor and behavior for the currently deployed widgets.
	 * This function will not preemptively exit if recreation bit is set.
	 * @return true if processing is initialized
	 */
	public boolean initProcessing() {
		
		// With no endpoints or no deployed widgets there is nothing to stream, and processor_ is
		// left as it was (null after reinitProcessing).
		if (rpis_==null || rpis_.size()==0) { 
			return false; 
		}
		if (currentlyDeployedWidgetsContainer_.isEmpty()) { 
			return false; 
		}
		
		boolean initProcessor = false;
		synchronized (recreatingLock_) {
			if (processor_==null) {
				
				// Example: five deployed widgets give 5, which is capped to 4, so only the first
				// four list entries get cameras.
				int CNT_NUMBER_OF_CAMERAS = currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.size();
				if (CNT_NUMBER_OF_CAMERAS> MAX_NB_SUPPORTED_WIDGETS) {
					CNT_NUMBER_OF_CAMERAS = MAX_NB_SUPPORTED_WIDGETS;
				}
				RPiEndPoint[] rpis = new RPiEndPoint[CNT_NUMBER_OF_CAMERAS]; 
				Log.i(TAG, "Initalizing processing for "+CNT_NUMBER_OF_CAMERAS+" cameras");
				for (int i=0;i<CNT_NUMBER_OF_CAMERAS;++i) {
					// Camera i takes the endpoint of list entry i, which keeps the index mapping
					// used everywhere else.
					rpis[i] = currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.get(i).rpi_;
					Log.i(TAG, "Cam "+i+" (wgt="+currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.get(i).widgetId_+")"+rpis[i].toString());
				}

				try {
					// If the constructor throws, the method returns false before behavior_ is
					// created.
					processor_ = new GStreamerProcessor(this, mMsgInfoHandler, rpis, CNT_NUMBER_OF_CAMERAS, null);
					processor_.setAutoPlayModeAll(true);
					initProcessor = true;
				}
				catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return false;
				}
			}

			// Created even when the processor already existed, so it is rebuilt after
			// reinitProcessing has cleared it.
			if (behavior_==null) {
				behavior_ = new GStreamerBehavior(processor_,null, false);
			}
			
			// Native setup runs only for a processor created in this call, in the order pipelines,
			// global init, cameras; an existing processor is not set up again.
			if (initProcessor) {
				processor_.setPipelines();
				processor_.nativeGlobalInit();
				processor_.nativeInitCameras();
			}
		}
		return true;
				
	}
	
	/**
	 * Holds the service through a weak reference, so a pending message does not keep a destroyed
	 * service reachable.
	 */
	private static class GStreamerProcessorHandler extends Handler {
        private final WeakReference<RpiWidgetService> mService;

        public GStreamerProcessorHandler(RpiWidgetService service) {
            mService = new WeakReference<RpiWidgetService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Type and camera are read from the message bundle; a missing key reads as 0, which
            // means camera 0.
            int msgType = msg.getData().getInt("type");      
           	int camera = msg.getData().getInt("cam");
           	boolean updateImmediately = false;
            		
            if (msgType==GStreamerProcessor.FIELD_VALUE_UIMSG) {
            	String uimessagestring = msg.getData().getString("msg");           	
				Log.i(TAG_GSPROCESSOR,"["+camera+"] offering messgae type: UI, msg="+uimessagestring);
	           	// Only a pipeline state change forces an immediate widget refresh; other messages
	           	// wait for the next periodic buildUpdate.
	           	if (uimessagestring.equals("Pipeline state changing")) {
	           		updateImmediately = true;
	           	}
            	
            } 
            else if (msgType==GStreamerProcessor.FIELD_VALUE_PROGRESS) {
				Log.i(TAG_GSPROCESSOR,"["+camera+"] offering messgae type: Progress");	            		
            } else {
				Log.i(TAG_GSPROCESSOR,"["+camera+"] offering unknown message from gstreamer, "+" to service...");
            }
           	// Queues a copy, because the looper recycles the dispatched message after
           	// handleMessage returns.
           	Message m  = Message.obtain(msg);
			offerMessageToTheQueue(m, camera);
            
			if (updateImmediately) {
				synchronized (recreatingLock_) {
					if (!recreatingInProgress_) {
						// The camera index is mapped back to its widget through list position.
						mService.get().buildUpdate(currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.get(camera).widgetId_);
					}
				}
			}
        }
    }	
	

	/**
	 * Appends second after first; for example {3,5} and {7} give {3,5,7}.
	 */
	private static int[] concat(int[] first, int[] second) {
	    int aLen = first.length;
	    int bLen = second.length;
	    int[] result = new int[aLen+bLen];
	    System.arraycopy(first,0,result,0,aLen);
	    System.arraycopy(second,0,result,aLen,bLen);
	    return result;
	}
	
	/** 
	 * @context - context 
	 * @return ids of all 2x2 and 4x2 widget instances
	 */
	private static int[] findAllWidgetInstances(Context context) {
		// Returns the 2x2 ids followed by the 4x2 ids, and the rebuild keeps this order when it
		// assigns camera numbers.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// for different sizes  
        final int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(new ComponentName(context, RpiWidget_2_x_2.class));
        final int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, RpiWidget_4_x_2.class));
		return concat(appWidgetIds1, appWidgetIds2);
	}
	
	/**
	 * Recreates the currently deployed widgets list, which in turn is used to initialize gstreamer processor and surfaces
	 */
	private void recreateCurrentlyDeployedWidgetsList() {
		// The flag is set in its own locked block so readers on other threads back off, then the
		// list is rebuilt under the lock. The caller must call clearRecreatingFlag afterwards.
		synchronized (recreatingLock_) {
			recreatingInProgress_ = true;
		}
		
		lastDeployedWidgetsCheck_ = System.currentTimeMillis();
		synchronized (recreatingLock_) {
			currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.clear();
			reloadRPIs();
			// This host is used only to delete widget ids that cannot be deployed.
			AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
			int[] appWidgetIDs = findAllWidgetInstances(this);
			for(int i=0; i < appWidgetIDs.length; i++) {
				int id = appWidgetIDs[i];
				boolean isConfiguring = RpiWidget.isConfiguringFlag(this, id);
				boolean isConfigured = RpiWidget.isConfiguredFlag(this, id);
				Log.d(TAG, "isConfiguring="+isConfiguring+", isConfigured="+isConfigured);
				if (isConfiguring) {
					// Example: with the 120 s window, a configuring widget whose timestamp is
					// 90000 ms old is skipped, while one 130000 ms old falls through and is
					// deleted.
					Long lastconfTimestamp = RpiWidget.getConfiguringTimestamp(this, id);
					// still within the configuration time, leave it alone
					if ((System.currentTimeMillis()-lastconfTimestamp)<=RpiWidgetService.MAX_TIME_TO_CONFIGURE_WIDGET_BEFORE_WE_TREAT_IT_AS_GHOST*1000) {
						continue;
					}
				}
				// A configured widget whose saved UUID matches a loaded endpoint is deployed. Any
				// other case is deleted from the host: no UUID, an unknown UUID, not configured,
				// or configuring past the timeout.
				if (isConfigured && !isConfiguring) {
					String pipelineUUID = RpiWidget.getUUIDByWidgetId(this, id);
					if (pipelineUUID!=null && pipelineUUID.length()>0) {
						RPiEndPoint rpi = findPipeLineByUUID(pipelineUUID);
						if (rpi!=null) {
							// Appended in discovery order, which fixes its camera number.
							currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.add(new GstreamerProcessingBundle(id, pipelineUUID, rpi));	
						} else {
							removeAppWidget(appWidgetHost, id);
						}
					} else {
						removeAppWidget(appWidgetHost, id);	
					}
				} else {
					removeAppWidget(appWidgetHost, id);
				}
			}
		}
	}
	
	private void removeAppWidget(AppWidgetHost appWidgetHost, int id) {
		Log.i(TAG, "removing phantom widget "+id);
		appWidgetHost.deleteAppWidgetId(id);
	}
	
	/**
	 * Setup widget cmd input
	 */
	@Override	
	public void onCreate() {
		// Set first so isRunning reports true while startup is still running.
		isRunning_ = true;
		super.onCreate();
		Log.i(TAG, "Starting "+this);
		// The rebuild sets the recreating flag, and it stays set until clearRecreatingFlag at the
		// end of onCreate, so callbacks during startup skip their work.
		recreateCurrentlyDeployedWidgetsList();
		
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start(); 
		
		// Handles at most one command per pass and then sleeps 2 s, so three queued commands are
		// handled at about 0, 2 and 4 seconds.
		cmdThread_ = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					// The thread starts before onCreate creates cmdqueue_ below, so a null queue
					// is tolerated.
					if (cmdqueue_!=null) {
						Message m  = cmdqueue_.poll();
						if (m!=null) {
							int msgType = m.getData().getInt(CMD_MSG_FIELD);
							// Reinit keeps the current list and rebuilds only the processor and
							// behavior.
							if (msgType==CMD_MSG_REINIT) {
								reinitProcessing();
							}
							else if (msgType==CMD_MSG_REGISTER_WIDGET || msgType==CMD_MSG_UNREGISTER_WIDGET) {
								// Register and unregister rebuild the list from the widget manager
								// and then processing, then clear the flag; the widget id in the
								// message is not read.
								recreateCurrentlyDeployedWidgetsList();
								reinitProcessing();
								clearRecreatingFlag();
							} else if  (msgType==CMD_MSG_STOP_PROCESSING) {
								int widgetId = m.getData().getInt(CMD_WGT_FIELD);
								// Marking the widget unconfigured makes the following rebuild
								// delete it from the host.
								RpiWidget.setConfiguredFlag(RpiWidgetService.this, widgetId, false);
								recreateCurrentlyDeployedWidgetsList();
								reinitProcessing();
								clearRecreatingFlag();
							}
						}
					}
					// onDestroy interrupts the thread to stop it.
					try { Thread.sleep(2000); } catch (InterruptedException e) { 	return; }
				} 
			}
		});
		
		cmdThread_.start();
		 
		
		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		
		 // The refresh cycle is in seconds and a non-positive value falls back to the default; for
		 // example, 30 gives a 30000 ms alarm interval.
		 int refreshTime = new Config().getRefreshCycle();
		 if (refreshTime<=0) {
			 setupRefreshService(this, Config.DEFAULT_refreshCycle*1000);
		 }
		 else setupRefreshService(this, refreshTime*1000);
		 
		  
		// Queues are created only when null, so a service restart in the same process keeps the
		// existing ones.
		if (gstreameruiqueue0_==null) {
			gstreameruiqueue0_ = new LinkedBlockingDeque<Message>();
		}
		if (gstreameruiqueue1_==null) {
			gstreameruiqueue1_ = new LinkedBlockingDeque<Message>();
		}
		if (gstreameruiqueue2_==null) {
			gstreameruiqueue2_ = new LinkedBlockingDeque<Message>();
		}
		if (gstreameruiqueue3_==null) {
			gstreameruiqueue3_ = new LinkedBlockingDeque<Message>();
		}
		if (cmdqueue_==null) {
			cmdqueue_ = new ConcurrentLinkedQueue<Message>();
		}
		
		reloadRPIs();
		initProcessing();
		// Clears the flag that recreateCurrentlyDeployedWidgetsList set at the start of onCreate.
		clearRecreatingFlag();
	}
	
	private void clearRecreatingFlag() {
		synchronized(recreatingLock_) {
			recreatingInProgress_ = false;
		}
	}

	private void reloadRPIs() {
		// Replaces the endpoint list; a rebuild calls this too, so UUID lookups see current
		// definitions.
		rpis_ = RPiEndPoint.loadArray(this); 
		Log.i(TAG,"Loaded "+rpis_.size()+" definitions");
	}
	
	private void setupRefreshService(Context context, int refreshTimInMs)
    {
        // The first trigger is the start of the current hour, which is usually already past, so
        // the alarm fires promptly and then repeats every interval. Each firing starts this
        // service and reaches onStartCommand.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar TIME = Calendar.getInstance();
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);        
		Intent i = new Intent(context, RpiWidgetService.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only the latest alarm target
        // stays valid.
        service_ = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), refreshTimInMs, service_);
    }
	
	@Override
	public void onDestroy() {
		isRunning_ = false;
		// Interrupting ends the command thread's sleep, and the thread returns; quitting the
		// looper ends the handler thread.
		cmdThread_.interrupt();
		mServiceLooper.quit();
		super.onDestroy();
		Log.i(TAG, "Stopping ServiceRpiWidget");	
		stopSelf();
	}
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		Log.i(TAG, "onStartCommand, flags="+flags+", startId="+startId);
		// Each start, including alarm-driven ones, queues one refresh pass on the background
		// handler; startId is only stored.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
	 
		// Sticky, so the system recreates the service after killing it.
		return START_STICKY;
	}
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * One refresh pass under the lock, in this order: idle check, surface creation, widget
		 * updates, ghost scan.
		 */
		@Override
		public void handleMessage(Message msg) {
			
			synchronized (recreatingLock_) {
				
				if (recreatingInProgress_) return;
				// Example: with the last rebuild at time t and an empty list, a pass at t+65000 ms
				// cancels the alarm and stops the service, while a pass at t+30000 ms does
				// nothing.
				if (lastDeployedWidgetsCheck_>0 && currentlyDeployedWidgetsContainer_.isEmpty() && System.currentTimeMillis()-lastDeployedWidgetsCheck_>=IDLE_TIME) {
					Log.i(TAG, "No active widgets found, shutting down service after "+IDLE_TIME+" ms");
					service_.cancel();
					stopSelf();
				}
				
				for (GstreamerProcessingBundle b: GstreamerProcessingBundleContainer.currentlyDeployedWidgets_) {
					// Surfaces are created lazily here, and their callbacks then attach them to
					// the processor.
					if (b.fakesv==null) {
						b.createSurface(RpiWidgetService.this, RpiWidgetService.this);
					}
					buildUpdate(b.widgetId_);	
				}
				
				// Nested locking of recreatingLock_ is allowed because the monitor is reentrant.
				tryToRecreateGhostWidgets(RpiWidgetService.this);
			}
		}
	}
	
	/**
	 * Builds update for a single widget - this is the method called periodically
	 */
	private void buildUpdate(int widgetUniqId) {
		
		// The invalid id is also what sendCommandMessage(msgType) sends.
		if (widgetUniqId==AppWidgetManager.INVALID_APPWIDGET_ID) { return; }
		if (processor_==null) { return; }
		
		Log.d(TAG, "buildUpdate:"+widgetUniqId);			
		// A fresh view set is built on each call, carrying the frame, status text, state and click
		// handlers, and is pushed in one update.
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_message);

		synchronized (recreatingLock_) {
			// Returns without pushing, so the widget keeps its previous view during a rebuild.
			if (recreatingInProgress_) return;
			
			int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(widgetUniqId);

			// A widget not in the list still gets the bare layout pushed below.
			if (cam>=0) {			
				// The frame's timestamp is passed on so the status line can show the frame time
				// and offset.
				Long frameTimestamp = processLastFrame(remoteViews, this, widgetUniqId);
				
				// process change from gstreamer queues
				processAwaitingChangesFromGstreamerQueue(remoteViews, this, widgetUniqId, frameTimestamp );
				
				if (behavior_!=null) {
					// Autoplay is processed before the state view is drawn, so the view reflects
					// any play change it triggers.
					behavior_.processAutoPlayMode(cam);				
					behavior_.stateUpdateViewForCamera(remoteViews, cam);
				} 
				else { Log.e(TAG,"beh class is null");}
				
				setWidgetControls(remoteViews, RpiWidgetService.this, widgetUniqId);
			}
		}	
		// Pushed outside the lock, after the view has been filled.
		pushUpdateToTheView(this, remoteViews, widgetUniqId);
		
	}

	public static void pushUpdateToTheView(Context context, RemoteViews remoteViews,
			int appWidgetId) {
    	
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }	

	
	/**
	 * Try to recreate ghost widgets
	 */
	private void tryToRecreateGhostWidgets(Context context) {
		Log.d(TAG, "tryToRecreateGhostWidgets");			
		synchronized (recreatingLock_) {
			// Skipped during a rebuild, since the list is being changed.
			if (recreatingInProgress_) return;
			
			int[] appWidgetIDs = findAllWidgetInstances(context);
			for(int i=0; i < appWidgetIDs.length; i++) {
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(appWidgetIDs[i]);
				boolean isConfiguring = RpiWidget.isConfiguringFlag(context, appWidgetIDs[i]);
				boolean isConfigured = RpiWidget.isConfiguredFlag(context, appWidgetIDs[i]);
				// A ghost is an installed widget not in the list with both flags set. Its
				// configuring flag is cleared and a register command is queued, so the next
				// command pass can deploy it; the command is refused if four widgets are already
				// deployed.
				if (cam<0 && isConfiguring && isConfigured) {
					// ghost widget, reconfigure it!
					String pipelineUUID = RpiWidget.loadInstancePref(context, appWidgetIDs[i], "pipeline");
					if (pipelineUUID!=null && pipelineUUID.length()>0) {
						Log.d(TAG, "Found ghost widget "+appWidgetIDs[i]+" to reinitialize ("+pipelineUUID+")");	
						RpiWidget.setConfiguringFlag(context, appWidgetIDs[i], false);
						sendCommandMessage(CMD_MSG_REGISTER_WIDGET);
					}
				}
			}
		}
	}
	
	/**
	 * Writes a verbose log line for each installed widget with its camera index and flags; it
	 * changes no state.
	 */
	private static void dumpOtherAvailableWidgets(Context context) {
		synchronized (recreatingLock_) {
			if (recreatingInProgress_) return;
			
			int[] appWidgetIDs = findAllWidgetInstances(context);
			for (int i=0;i<appWidgetIDs.length;++i) {
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(appWidgetIDs[i]);
				boolean isConfiguring = RpiWidget.isConfiguringFlag(context, appWidgetIDs[i]);
				boolean isConfigured = RpiWidget.isConfiguredFlag(context, appWidgetIDs[i]);
				if (cam>=0) {
					Log.v(TAG, "other widget:"+appWidgetIDs[i]+", cam:"+cam+", isConfiguring="+isConfiguring+", isConfigured="+isConfigured+", name:"+currentlyDeployedWidgetsContainer_.currentlyDeployedWidgets_.get(cam).rpi_.toString());	
				}
				else
					Log.v(TAG, "other widget:"+appWidgetIDs[i]+", cam:"+cam+", isConfiguring="+isConfiguring+", isConfigured="+isConfigured+", widget not registered yet");
			}
		}
	}
	
	/** @method helper - sets click handlers of the play/stop and show/hide controls
	 */
	public static void setWidgetControls(RemoteViews remoteViews
			, Context context, int widgetUniqId) {

		Log.v(TAG, "setWidgetControls, widgetUniqId="+widgetUniqId);
		RpiWidgetService.dumpOtherAvailableWidgets(context);
		// The per-widget data URI makes each intent distinct, so getBroadcast with request code 0
		// and FLAG_UPDATE_CURRENT does not merge the intents of different widgets.
		Uri uri = Uri.withAppendedPath(Uri.parse(URI_SCHEME+"://widget/id/"), String.valueOf(widgetUniqId));
		// The broadcast goes to the provider class that owns this widget size.
		Class<?> cls = findCorrespondingClassForWidgetId(context, widgetUniqId);
		
		PendingIntent actionPendingIntent = null;
		
    	// Play/stop button intent; the receiving provider reads appWidgetId from the extras.
    	Intent active = new Intent(context, cls);
    	active.setAction("ActionPlayStop");
    	active.putExtra("appWidgetId", widgetUniqId);
    	active.setData(uri);
    	actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    	remoteViews.setOnClickPendingIntent(R.id.image_play_stop1, actionPendingIntent);		

    	// Show/hide controls button, built the same way with its own action.
    	active = new Intent(context, cls);
    	active.setAction("ActionControlsShowHide");
    	active.putExtra("appWidgetId", widgetUniqId);
    	active.setData(uri);
    	actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    	remoteViews.setOnClickPendingIntent(R.id.image_show_hide1, actionPendingIntent);
	}


	/**
	 * Checks the 2x2 ids before the 4x2 ids, and falls back to RpiWidget.class with an error log
	 * when the id belongs to neither.
	 */
	private static Class<?> findCorrespondingClassForWidgetId(Context context, int widgetUniqId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// for different sizes  
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RpiWidget_2_x_2.class));
        for (int i=0;i<appWidgetIds.length;++i) {
        	if (appWidgetIds[i]==widgetUniqId) {
        		return RpiWidget_2_x_2.class;
        	}
        }
		// for different sizes  
        final int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, RpiWidget_4_x_2.class));
        for (int i=0;i<appWidgetIds2.length;++i) {
        	if (appWidgetIds2[i]==widgetUniqId) {
        		return RpiWidget_4_x_2.class;
        	}
        }
        Log.e("WidgetRpiCam", "Cannot determine widget calss for widgetid="+widgetUniqId);
        return RpiWidget.class;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		return null;
	}
	
	//interrupts gstreamer update - if the widget is to be recreated
	/**
	 * @return frame timestamp
	 */
	public static Long processLastFrame(final RemoteViews view, final Context context, int widgetId) {
		
		// Returns 0 during a rebuild, for an unregistered widget or when there is no processor; 0
		// makes the status line use the current clock instead.
		synchronized (recreatingLock_) {
			if (recreatingInProgress_) return 0l;
			byte[] jpegimage = null;											
			int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(widgetId);
			
			if (cam<0) { return 0l; }
			if (processor_==null) return 0l;
			
			jpegimage = processor_.nativeGetCurrentBuffer(cam);
			// Read even when no buffer is available, so the status line can still show the last
			// frame time.
			final Long timestamp = processor_.getTimestampForLastBuffer(cam);
			if (jpegimage!=null) {
		    	Bitmap bitmap = BitmapFactory.decodeByteArray(jpegimage, 0, jpegimage.length);
		    	view.setImageViewBitmap(R.id.surface_video1, bitmap);
			} else Log.v(TAG, "Got empty frame for camera:"+cam);
		
			return timestamp;
		}
	}
		
	//interrupts gstreamer update - if the widget is to be recreated
	public static void processAwaitingChangesFromGstreamerQueue(final RemoteViews view, final Context context, int widgetId, Long frameTimestamp) {
		synchronized (recreatingLock_) {
			if (recreatingInProgress_) return;
			
			int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(widgetId);
			// Camera -1 (unregistered) or above 3 matches no queue, so no status text is set.
			if (cam==0) processAwaitingChangesFromGstreamerQueue(view, context, gstreameruiqueue0_, cam, frameTimestamp);
			if (cam==1) processAwaitingChangesFromGstreamerQueue(view, context, gstreameruiqueue1_, cam, frameTimestamp);
			if (cam==2) processAwaitingChangesFromGstreamerQueue(view, context, gstreameruiqueue2_, cam, frameTimestamp);
			if (cam==3) processAwaitingChangesFromGstreamerQueue(view, context, gstreameruiqueue3_, cam, frameTimestamp);
		}
	}
	
	private static void processAwaitingChangesFromGstreamerQueue(final RemoteViews view, final Context context, LinkedBlockingDeque<Message> queue, int cam, Long frameTimestamp) {
		
		String uimessagestring = "";
		//noinspection ConstantConditions
		if (queue!=null && !queue.isEmpty()) {
			// Only the newest message is used; clear drops the older ones.
			Message msg = queue.removeLast();
			queue.clear();
			int msgType = msg.getData().getInt("type");
		
			if (msgType==GStreamerProcessor.FIELD_VALUE_UIMSG) {
				uimessagestring = msg.getData().getString("msg");
				Log.i(TAG_GSPROCESSOR,"Got message from gstreamer via queue ("+cam+"):"+uimessagestring);
			}

			// For a progress message the percentage is only logged, and its text is what gets
			// shown.
			if (msgType==GStreamerProcessor.FIELD_VALUE_PROGRESS) {
				int percent = msg.getData().getInt("percent");
				Log.i(TAG_GSPROCESSOR,"Got message from gstreamer via queue ("+cam+"):progress=" + percent);			

				uimessagestring = msg.getData().getString("msg");
			}
		}
		// Fallback order: queued message, then the processor's last GStreamer message, then the
		// click-to-play string.
		if (uimessagestring.length()==0 && processor_!=null) {
			uimessagestring = processor_.getLastGstreamerMessage(cam);	
		}
		if (uimessagestring.length()==0) {
			uimessagestring = context.getResources().getString(R.string.click_play_to_start);
		}

		//noinspection ConstantConditions
		if (frameTimestamp>0) {
			Date frametime = new Date(frameTimestamp*1000);
			long currenttime = System.currentTimeMillis();
			float offset = (float) ((frameTimestamp*1000-currenttime)/1000.0); 
			
			String sign = "";
			if (offset>=0) sign = "+";
			
			String formattedoffset = new DecimalFormat("#.##").format(offset);
			
			uimessagestring += " ["+ DateFormat.format("HH:mm:ss", frametime).toString() + "] "+sign+formattedoffset+" s";
		}
		else
		{
			// Without a frame time, the current clock is shown instead.
			uimessagestring += " ["+ DateFormat.format("HH:mm:ss", new Date()).toString() + "]";
		}

		// Without a behavior the text is composed but not put on the view.
		if (behavior_!=null) {
			behavior_.setUIMessage(view, uimessagestring);
		}
	}
	
	/**
	 * Behavior is checked before the lock is taken; widgets not in the list are ignored, as in the
	 * helpers below.
	 */
	public static void stateUpdateViewForCamera_ByWidgetId(final RemoteViews view, int widgetId) {
		if (behavior_!=null) {
			synchronized (recreatingLock_) {
				if (recreatingInProgress_) return;
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(widgetId);
				if (cam>=0) {
					behavior_.stateUpdateViewForCamera(view, cam);
				}
			}
		}
	}
	
	/** @method sets autoplay mode for camera
	 */
	public static void setAutoPlayMode(int appWidgetId, boolean value) {
		if (behavior_!=null) {
			synchronized (recreatingLock_) {
				if (recreatingInProgress_) return;
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(appWidgetId);
				if (cam>=0) {
					behavior_.setAutoPlayMode(cam, value);
				}
			}
		}		
	}
	
	public static void switchShowwingControls(int appWidgetId) {
		if (behavior_!=null) {
			synchronized (recreatingLock_) {
				if (recreatingInProgress_) return;
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(appWidgetId);
				if (cam>=0) {
					behavior_.switchShowwingControls(cam);
				}
			}
		}
	}	
	
	public static void playPauseStreamForCamera(RemoteViews remoteViews, int appWidgetId, boolean manually) {
		if (behavior_!=null) {
			synchronized (recreatingLock_) {
				if (recreatingInProgress_) return;
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(appWidgetId);
				if (cam>=0) {
					// Runs only when the behavior accepts another command for this camera; the
					// queued text reflects the desired state after the toggle.
					if (behavior_.canNextCommandBeExecuted("playPauseStreamForCamera for widget", cam)) {
						behavior_.playPauseStreamForCamera(remoteViews, cam, manually);
						if (processor_.isPlayingDesired(cam)) {
							offerTextMessageToTheQueue("Preparing pipeline to play....",cam);	
						}
						else {
							offerTextMessageToTheQueue("Pausing pipeline....",cam);
						}
					}
				}
			}
		}
	}
	
	/**
	 * @param msgType - cmd type
	 * @param appWidgetId - id of widget we are interested in
	 * @return true if task was scheduled, false if the supported widget limit forbids it
	 */
	public static boolean sendCommandMessage(int msgType, int appWidgetId) {
		// Created on first use, so providers can queue commands before the service exists.
		if (cmdqueue_ == null) {
			cmdqueue_ = new ConcurrentLinkedQueue<Message>();
		}
		// Senders are serialized on the queue object, so the limit check and the offer happen
		// together.
		synchronized (cmdqueue_)
		{
			// limit the nb of supported widget cams
			if (msgType==CMD_MSG_REGISTER_WIDGET && currentlyDeployedWidgetsContainer_.count() == MAX_NB_SUPPORTED_WIDGETS) {
				return false;
			}
			
			Message m  = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putInt(CMD_MSG_FIELD, msgType);
			bundle.putInt(CMD_WGT_FIELD, appWidgetId);
			m.setData(bundle);
			cmdqueue_.offer(m);
			return true;
		}
	}	
	
	public static boolean sendCommandMessage(int msgType) {
		// Commands that target no particular widget carry the invalid id.
		return sendCommandMessage(msgType, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	/**
	 * Returns the first endpoint whose UUID matches, or null when none matches or endpoints are
	 * not loaded.
	 */
	private static RPiEndPoint findPipeLineByUUID(String pipelineUUID) {
		if (rpis_!=null) {
			for(RPiEndPoint rpi: rpis_) {
				if (rpi.getUUID().equals(pipelineUUID)) {
					return rpi;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns false during a rebuild, without a behavior, or for a widget not in the list.
	 */
	public static boolean isMaunallyPaused(int appWidgetId) {
		if (behavior_ != null) {
			synchronized (recreatingLock_) {
				if (recreatingInProgress_) return false;
				int cam = currentlyDeployedWidgetsContainer_.findCameraNumberForWidgetId(appWidgetId);
				if (cam >= 0) {
					return behavior_.isMaunallyPaused(cam);
				}
			}
		}
		return false; 
	}

}
