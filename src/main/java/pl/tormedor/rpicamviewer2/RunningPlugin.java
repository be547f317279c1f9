/*
 * Binds to an external plugin service named by package and class, using the given action plus a
 * fixed category, and keeps the resulting AIDL interface in opService. Binding starts in the
 * constructor with BIND_AUTO_CREATE; bindingSuccessful records whether bindService accepted the
 * request, not whether a connection arrived. Once connected, the caller's handler receives a
 * message carrying the plugin class name and camera number, so readiness is learned through that
 * handler.
 */
package pl.tormedor.rpicamviewer2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import pl.tormedor.rpicamviewer2.aidl.IPluginInterface;

public class RunningPlugin {
	
	IPluginInterface opService;
	public OpServiceConnection opServiceConnection;	
	public static final String TAG_PLUGIN = "RunningPlugin";
	
	boolean bindingSuccessful = false;
	
	private String category = "pl.tormedor.rpicamviewer2.intent.category.ADD_PLUGIN";
	private Handler mServiceHandler;
	private Context ctx;
	private String className;
	int camera;
	
	class OpServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			opService = IPluginInterface.Stub.asInterface(boundService);
			Log.d(TAG_PLUGIN, "onServiceConnected");
			Message msg = mServiceHandler.obtainMessage();
			Bundle cameradata = new Bundle();
		    cameradata.putString("className", getPluginClassName());
			cameradata.putInt("camera", camera);
		    msg.setData(cameradata);					        
			mServiceHandler.sendMessage(msg);
		}

		/**
		 * After a disconnect opService is null, so callers must check it before use; the handler
		 * gets no message in this case.
		 */
		public void onServiceDisconnected(ComponentName className) {
			opService = null;
			Log.d(TAG_PLUGIN, "onServiceDisconnected");			
		}
	};
	
	public String getPluginClassName(){
		return this.className;
	}
	
	public RunningPlugin(Context ctx, String action, String packageName, String className, int camera, Handler serviceHandle) {
		this.ctx = ctx;
		this.className = className;
		this.camera = camera;
		this.mServiceHandler = serviceHandle;

		if (category != null) {
			opServiceConnection = new OpServiceConnection();
			Intent i = new Intent(action);
			i.addCategory(category);
			i.setClassName(packageName, className);

			bindingSuccessful = this.ctx.bindService(i, opServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}	
}
