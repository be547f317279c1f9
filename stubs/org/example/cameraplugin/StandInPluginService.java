/*
 * Stand-in for a plugin: a service of another app whose binder implements IPluginInterface. No
 * plugin can be had here; this one answers its name, version and description, keeps what
 * parentActivityOnCreate hands it, records every call the viewer makes, and sends commands back
 * through the viewer's callback. It is not part of the app: the app's manifest does not name it.
 */
package org.example.cameraplugin;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.tormedor.rpicamviewer2.aidl.IPluginInterface;
import pl.tormedor.rpicamviewer2.aidl.IRpiCamViewerInterface;

public class StandInPluginService extends Service {
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public final List<Bundle> replies = Collections.synchronizedList(new ArrayList<Bundle>());
	public String pipeline;
	public int camera = -1;
	private IRpiCamViewerInterface viewer;

	private final IPluginInterface.Stub binder = new IPluginInterface.Stub() {
		public String pluginName() { return "Stand-in plugin"; }
		public String pluginVersion() { return "1.0"; }
		public String pluginDescription() { return "Records what the viewer tells it"; }
		public void parentActivityOnCreate(String pipelineText, int cam, IRpiCamViewerInterface callback) {
			pipeline = pipelineText;
			camera = cam;
			viewer = callback;
			calls.add("create");
		}
		public void parentActivityOnStart() { calls.add("start"); }
		public void parentActivityOnResume() { calls.add("resume"); }
		public void parentActivityOnPause() { calls.add("pause"); }
		public void parentActivityOnStop() { calls.add("stop"); }
		public void parentActivityOnClose() { calls.add("close"); }
		public void parentActivityOnFullscreen(boolean fullscreen) { calls.add("fullscreen " + fullscreen); }
		public void parentActivityOnControlsVisibilityChange(boolean visible) { calls.add("controls " + visible); }
		public void commandReceived(String cmd, Bundle result, int cam) {
			result.putString("reply_to", cmd);
			replies.add(result);
		}
		public void pipelineScreenshotMade(Bitmap bitmap, int cam) { calls.add("screenshot " + cam); }
		public void pipelinePlayingProgress(int position, int duration, int cam) { calls.add("progress " + cam); }
		public void pipelineStateChanged(int state, int cam) { calls.add("state " + state); }
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Sends a command with its parameters to the viewer that bound this plugin. */
	public void sendCommand(String cmd, Bundle params) throws RemoteException {
		viewer.sendCommand(cmd, params);
	}
}
