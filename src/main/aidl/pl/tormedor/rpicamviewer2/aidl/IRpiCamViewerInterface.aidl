package pl.tormedor.rpicamviewer2.aidl;

import android.os.Bundle;

/** Callback a plugin uses to send commands to the preview that bound it. */
interface IRpiCamViewerInterface {
	void sendCommand(String cmd, in Bundle params);
}
