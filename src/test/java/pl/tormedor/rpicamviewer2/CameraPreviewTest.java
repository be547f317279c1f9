package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void playsAndPauses() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		RPiEndPoint rpi = new RPiEndPoint("127.0.0.1", 5000, "test");
		rpi.isAdvanced_ = true;
		rpi.customPipeline_ = "videotestsrc is-live=true ! autovideosink";
		ArrayList<RPiEndPoint> list = new ArrayList<>();
		list.add(rpi);
		Intent intent = new Intent();
		rpi.fillIntent(intent, 0);
		ActivityController<CameraPreview> c = Robolectric.buildActivity(CameraPreview.class, intent).setup();
		CameraPreview a = c.get();
		SurfaceView sv = (SurfaceView) a.findViewById(R.id.surface_video1);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceChanged(sv.getHolder(), 0, 640, 480);
		}
		final TextView tv = (TextView) a.findViewById(R.id.textview_message1);
		waitFor(() -> { System.out.println("TEXT: " + tv.getText()); return tv.getText().toString().contains("PAUSED"); });
		Thread.sleep(900);
		a.findViewById(R.id.image_play_stop1).performClick();
		waitFor(() -> { System.out.println("TEXT: " + tv.getText()); return tv.getText().toString().contains("PLAYING"); });
		c.pause().stop().destroy();
	}
}
