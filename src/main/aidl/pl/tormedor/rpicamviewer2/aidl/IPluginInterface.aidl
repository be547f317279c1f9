package pl.tormedor.rpicamviewer2.aidl;

import android.os.Bundle;
import android.graphics.Bitmap;
import pl.tormedor.rpicamviewer2.aidl.IRpiCamViewerInterface;

/** What the app calls on a plugin service. */
interface IPluginInterface {
	String pluginName();
	String pluginVersion();
	String pluginDescription();
	void parentActivityOnCreate(String pipeline, int camera, IRpiCamViewerInterface callback);
	void parentActivityOnStart();
	void parentActivityOnResume();
	void parentActivityOnPause();
	void parentActivityOnStop();
	void parentActivityOnClose();
	void parentActivityOnFullscreen(boolean fullscreen);
	void parentActivityOnControlsVisibilityChange(boolean visible);
	void commandReceived(String cmd, in Bundle result, int camera);
	void pipelineScreenshotMade(in Bitmap bitmap, int camera);
	void pipelinePlayingProgress(int position, int duration, int camera);
	void pipelineStateChanged(int state, int camera);
}
