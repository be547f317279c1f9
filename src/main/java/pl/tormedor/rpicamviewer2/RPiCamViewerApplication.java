package pl.tormedor.rpicamviewer2;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have none of their own, such as Config.
 */
public class RPiCamViewerApplication extends Application {
	private static Context context_;

	@Override
	public void onCreate() {
		super.onCreate();
		context_ = getApplicationContext();
	}

	public static Context getAppContext() {
		return context_;
	}
}
