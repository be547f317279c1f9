/*
 * Home screen widget provider that turns widget lifecycle broadcasts and button clicks into calls
 * on RpiWidgetService's static methods, which fill and push each widget's RemoteViews. On update
 * and on click it first starts the service if it is not running, then either registers the widget
 * or applies the clicked action, and finally redraws from the service and publishes the view.
 * Deletion clears the widget's configured flag and asks the service to stop processing it.
 * Per-widget flags, timestamps and instance strings live in one SharedPreferences file through the
 * public static helpers at the end.
 */
package pl.tormedor.rpicamviewer2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import pl.tormedor.rpicamviewer2.tools.MsgTools;

public class RpiWidget extends AppWidgetProvider {
    /**
     * Custom broadcast actions handled in onReceive; any other action builds no view there and
     * only reaches the base class dispatch.
     */
    public static final String ACTION_PLAY_STOP = "ActionPlayStop";
	public static final String ACTION_CONTROLS_SHOW_HIDE = "ActionControlsShowHide";	
    /**
     * Single SharedPreferences file holding every per-widget flag, timestamp and instance value
     * written below.
     */
    public static final String SETTINGS_PREFERENCE = "RPiwidgetPerference";
    
    public static final String PIPELINE_PREFIX =  "pipeline";
    static final String MY_WIDGET_UNIQ_ID_KEY = "MY_WIDGET_UNIQ_ID_KEY";
    static final String TAG = "WidgetRpiCam";


	/**
	 * Marks the widget configured and asks the service to register; auto play is turned on only
	 * when that command was sent, otherwise a toast reports the failure.
	 */
	@Override
	 public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		Log.v(TAG, "onAppWidgetOptionsChanged, appWidgetId=" + appWidgetId);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		setConfiguredFlag(context, appWidgetId, true);
		if(!RpiWidgetService.sendCommandMessage(RpiWidgetService.CMD_MSG_REGISTER_WIDGET)){
			MsgTools.showToast(context, context.getResources().getString(R.string.cannot_register_error_msg));						
		} else {
			RpiWidgetService.setAutoPlayMode(appWidgetId, true);
		}
	}
	
	/**
	 * Starts the service only for a positive widget id while it is not running;
	 * INVALID_APPWIDGET_ID is 0, so broadcasts without a widget id never start it. The configuring
	 * flag and timestamp are committed before startService is called.
	 */
	private void initMe(Context context, int mAppWidgetId){
      	if ((mAppWidgetId > 0) && (!RpiWidgetService.isRunning())){
      		setConfiguringFlag(context, mAppWidgetId, true);
      		context.startService(new Intent(context, RpiWidgetService.class));      		      		
    	}    	
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// For each id: ensure the service, mark configured, register, build the view from service
		// state and controls, enable auto play, then publish. Unlike onAppWidgetOptionsChanged,
		// auto play is set even when registration failed.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			Log.v(TAG, "onUpdate, id=" + appWidgetIds[i]);
			
			initMe(context, appWidgetIds[i]);
			
			setConfiguredFlag(context, appWidgetIds[i], true);

			if(!RpiWidgetService.sendCommandMessage(RpiWidgetService.CMD_MSG_REGISTER_WIDGET)){
				MsgTools.showToast(context, context.getResources().getString(R.string.cannot_register_error_msg));						
			}
			
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_message);
			RpiWidgetService.stateUpdateViewForCamera_ByWidgetId(views, appWidgetIds[i]);
			RpiWidgetService.setWidgetControls(views, context, appWidgetIds[i]);

			RpiWidgetService.setAutoPlayMode(appWidgetIds[i], true);			
			
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);			
			
		}
	}	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.v(TAG, "onDeleted");
		final int N = appWidgetIds.length;
	    for (int i=0; i<N; i++) {
	    	// The configured flag is cleared before the stop command is sent; a failed send only
	    	// shows a toast and the flag stays cleared.
	    	setConfiguredFlag(context, appWidgetIds[i], false);
	    	
	    	if(!RpiWidgetService.sendCommandMessage(RpiWidgetService.CMD_MSG_STOP_PROCESSING, appWidgetIds[i])){
	    		MsgTools.showToast(context, context.getResources().getString(R.string.cannot_stop_processing_error_msg));
	    	}	    	
	    }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id, which initMe
		// then ignores.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Log.v(TAG, "onReceive action=" + action + ", id=" + widgetId);
		
		initMe(context, widgetId);
		
		RemoteViews views = null;
		
		// Both custom actions start from a fresh RemoteViews; play/stop passes true to
		// playPauseStreamForCamera, while show/hide toggles control visibility and then redraws
		// state.
		if (action.equals(ACTION_PLAY_STOP)) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_message);
			RpiWidgetService.playPauseStreamForCamera(views, widgetId, true);			
		} else if (action.equals(ACTION_CONTROLS_SHOW_HIDE)) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_message);
			RpiWidgetService.switchShowwingControls(widgetId);
			RpiWidgetService.stateUpdateViewForCamera_ByWidgetId(views, widgetId);
		}
		
		// After either action the last frame is applied, queued changes are processed with that
		// frame's timestamp, controls are set, and the result is pushed.
		if(views != null){
			Long frameTimeStamp = RpiWidgetService.processLastFrame(views, context, widgetId);
			RpiWidgetService.processAwaitingChangesFromGstreamerQueue(views, context, widgetId, frameTimeStamp);
			RpiWidgetService.setWidgetControls(views, context, widgetId);
			RpiWidgetService.pushUpdateToTheView(context, views, widgetId);
			Log.d(TAG, "Sending update to the widget");			
		}
		// Base class dispatch runs after the custom handling, so standard widget broadcasts still
		// reach onUpdate, onDeleted and the other callbacks.
		super.onReceive(context, intent);
	}
	
	/**
	 * Redraws one widget from service state without registering it or changing auto play.
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_message);
		
		RpiWidgetService.stateUpdateViewForCamera_ByWidgetId(views, appWidgetId);
		RpiWidgetService.setWidgetControls(views, context, appWidgetId);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
	}	


	
	/**
	 * Same key as loadInstancePref with key PIPELINE_PREFIX, e.g. id 7 reads
	 * "rpicamview_pipeline.7"; returns null when nothing was stored.
	 */
	public static String getUUIDByWidgetId(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		String instancePref = ("rpicamview_" + PIPELINE_PREFIX + "." + appWidgetId);
		return prefs.getString(instancePref, null);
	}	
	
	
	/**
	 * commit writes synchronously, so a following loadInstancePref on the same file sees the
	 * value.
	 */
	public static void setInstancePref(Context context, int appWidgetId, String key, String value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE).edit();
		String instancePref = ("rpicamview_" + key + "." + appWidgetId);
		prefs.putString(instancePref, value);
		prefs.commit();
	}	

	public static String loadInstancePref(Context context, int appWidgetId, String key) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		String instancePref = ("rpicamview_" + key + "." + appWidgetId);
		return prefs.getString(instancePref, null);
	}	
	
	/**
	 * Configuring and configured flags share the "appwidget%d_timestamp" key, so each write of
	 * either one overwrites the same timestamp; for id 7 the keys are "appwidget7_configuring" and
	 * "appwidget7_timestamp".
	 */
	public static void setConfiguringFlag(Context context, int mAppWidgetId,boolean value){
		String configuringKey = String.format("appwidget%d_configuring", mAppWidgetId);
		String timestampKey = String.format("appwidget%d_timestamp", mAppWidgetId);
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(configuringKey, value).putLong(timestampKey, System.currentTimeMillis()).commit();
	}
	
	public static void setConfiguredFlag(Context context, int mAppWidgetId,boolean value){
		String configuredKey = String.format("appwidget%d_configured", mAppWidgetId);
		String timestampKey = String.format("appwidget%d_timestamp", mAppWidgetId);
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(configuredKey, value).putLong(timestampKey, System.currentTimeMillis()).commit();
	}
		
	public static boolean isConfiguredFlag(Context context, int id){
		String key = String.format("appwidget%d_configured", id);
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}	

	public static boolean isConfiguringFlag(Context context, int id){
		String key = String.format("appwidget%d_configuring", id);
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * Returns 0 when neither flag setter has run for this id; otherwise the time in milliseconds
	 * of the latest call to either setter.
	 */
	public static Long getConfiguringTimestamp(Context context, int id){
		String key = String.format("appwidget%d_timestamp", id);
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getLong(key, 0);
	}
}
