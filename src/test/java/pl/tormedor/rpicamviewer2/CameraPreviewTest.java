/*
 * Robolectric tests that drive the camera preview from end to end. Most tests save endpoints, open
 * MainActivity, tap an item or a group badge to get the launch intent, start CameraPreview with
 * it, hand its surfaces a size, and then poll each camera's status text until a GStreamer state
 * message shows up. Most endpoints carry a videotestsrc pipeline, while one test runs
 * stubs/camera-server.sh and connects to it. PluginsTest reuses the static helpers. The preview
 * controller and the server process are torn down after every test.
 */
package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
	static final String TEST_PIPELINE = "videotestsrc is-live=true ! video/x-raw,width=160,height=120 ! autovideosink";
	ActivityController<CameraPreview> preview;
	Process cameraServer;

	@After
	public void close() throws Exception {
		// The preview goes through pause, stop and destroy in that order, so the activity's own
		// teardown steps run.
		if (preview != null) preview.pause().stop().destroy();
		if (cameraServer != null) cameraServer.destroy();
		// Waits a second before the next test begins.
		Thread.sleep(1000);
	}

	/**
	 * Each test starts the app afresh, as a new process would: the processors' static command
	 * timestamps left by an earlier test's pipelines are cleared.
	 */
	@Before
	public void freshProcess() {
		Arrays.fill(GStreamerProcessor.lastPipelineChangeRequestTimestamp, 0);
		Arrays.fill(GStreamerProcessor.lastPipelineChangeConfirmationTimestamp, 0);
	}

	/**
	 * Polls up to 150 times, 100 ms apart (about 15 s), and runs pending main-looper tasks on each
	 * round so that work posted to the main thread takes effect. The final assert fails the test
	 * if the condition never became true.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * extraFeatures is the flag the screenshot tests toggle. With it off, the screenshot button
	 * shows a message instead of taking a shot.
	 */
	static RPiEndPoint snippetEndpoint(String pipeline, boolean extraFeatures) {
		RPiEndPoint rpi = new RPiEndPoint("127.0.0.1", 5000, "test");
		rpi.name_ = "cam";
		rpi.isAdvanced_ = true;
		rpi.customPipeline_ = pipeline;
		rpi.extraFeaturesEnabled_ = extraFeatures;
		return rpi;
	}

	/** Saves the endpoints, starts the list and returns the intent a tap on the item (or badge) starts. */
	static Intent tap(int position, boolean badge, RPiEndPoint... rpis) {
		ArrayList<RPiEndPoint> list = new ArrayList<>();
		for (RPiEndPoint rpi : rpis) list.add(rpi);
		// The first MainActivity only supplies a context for saveArray. A second instance is then
		// set up so that it starts out with the endpoints just saved.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		RPiEndPoint.saveArray(main, list);
		main = Robolectric.setupActivity(MainActivity.class);
		if (badge) {
			// grp_launch_views is indexed by colour group, so for a badge, position is a row of
			// ColorPickerAdapter.colors and not a list position.
			main.findViewById(main.grp_launch_views[position]).performClick();
		} else {
			GridView grid = (GridView) main.findViewById(R.id.mainGrid);
			grid.performItemClick(grid, position, position);
		}
		// Null when the tap started nothing, as for a refused group.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the preview and does the system's part: hands each camera its surface. */
	CameraPreview start(Intent intent) {
		// setup() takes the activity through creation to a resumed, visible state. The surfaces
		// are handed over afterwards.
		preview = Robolectric.buildActivity(CameraPreview.class, intent).setup();
		giveSurfaces(preview.get());
		return preview.get();
	}

	static void giveSurfaces(Activity activity) {
		for (int id : new int[] { R.id.surface_video1, R.id.surface_video2, R.id.surface_video3, R.id.surface_video4 }) {
			SurfaceView sv = (SurfaceView) activity.findViewById(id);
			// Slots whose surface is not in the inflated layout are skipped, so this works
			// whatever layout the preview chose.
			if (sv == null) continue;
			for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
				// Each registered callback gets surfaceChanged with a 640×480 size, as the system
				// would send once the surface exists.
				cb.surfaceChanged(sv.getHolder(), 0, 640, 480);
			}
		}
	}

	static String status(Activity activity, int camera) {
		// GStreamerBehavior.textviews maps a camera index to the id of its status TextView.
		return ((TextView) activity.findViewById(GStreamerBehavior.textviews[camera])).getText().toString();
	}

	static void waitForStatus(Activity activity, int camera, String text) throws InterruptedException {
		waitFor(() -> status(activity, camera).contains(text));
	}

	@Test
	public void streamPlaysAndPausesAgainstCameraServer() throws Exception {
		// A plain, non-advanced endpoint aimed at the script's port 5600, so its pipeline is built
		// from the host and port.
		cameraServer = new ProcessBuilder("stubs/camera-server.sh", "5600").inheritIO().start();
		RPiEndPoint rpi = new RPiEndPoint("127.0.0.1", 5600, "garden");
		Intent intent = tap(0, false, rpi);
		assertEquals(CameraPreview.class.getName(), intent.getComponent().getClassName());
		CameraPreview activity = start(intent);
		// Without autoplay the first state reached is PAUSED. Each click on image_play_stop1 then
		// toggles between PLAYING and PAUSED.
		waitForStatus(activity, 0, "State changed to PAUSED");
		Thread.sleep(500);
		activity.findViewById(R.id.image_play_stop1).performClick();
		waitForStatus(activity, 0, "State changed to PLAYING");
		Thread.sleep(900);
		activity.findViewById(R.id.image_play_stop1).performClick();
		waitForStatus(activity, 0, "State changed to PAUSED");
	}

	@Test
	public void autoplayGroupOfTwoPlays() throws Exception {
		RPiEndPoint first = snippetEndpoint(TEST_PIPELINE, false);
		RPiEndPoint second = snippetEndpoint("videotestsrc is-live=true pattern=ball ! autovideosink", false);
		// Both endpoints get group 3's colour, so badge 3 launches both together, and the
		// two-camera layout with surface_video2 is used.
		first.bgcolor_ = second.bgcolor_ = "#" + ColorPickerAdapter.colors[3][0];
		first.autoplay_ = second.autoplay_ = true;
		CameraPreview activity = start(tap(3, true, first, second));
		assertNotNull(activity.findViewById(R.id.surface_video2));
		waitForStatus(activity, 0, "State changed to PLAYING");
		waitForStatus(activity, 1, "State changed to PLAYING");
	}

	@Test
	public void groupOfFiveIsRefused() {
		RPiEndPoint[] rpis = new RPiEndPoint[5];
		for (int i = 0; i < 5; i++) {
			rpis[i] = snippetEndpoint(TEST_PIPELINE, false);
			rpis[i].bgcolor_ = "#" + ColorPickerAdapter.colors[1][0];
		}
		// Five members exceed the group limit of four, so no activity is started and an alert
		// gives the reason.
		assertEquals(null, tap(1, true, rpis));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Group size is bigger than 4."));
	}

	@Test
	public void controlsHideAndFullscreenRestartKeepsPlaying() throws Exception {
		CameraPreview activity = start(tap(0, false, snippetEndpoint(TEST_PIPELINE, false)));
		waitForStatus(activity, 0, "State changed to PAUSED");
		Thread.sleep(500);
		activity.findViewById(R.id.image_play_stop1).performClick();
		waitForStatus(activity, 0, "State changed to PLAYING");
		activity.findViewById(R.id.image_show_hide1).performClick();
		// The show/hide button hides the play button and the status text together, and a second
		// click brings them back.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_play_stop1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textview_message1).getVisibility());
		activity.findViewById(R.id.image_show_hide1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.image_play_stop1).getVisibility());

		Thread.sleep(500);
		// Fullscreen relaunches the preview. After the looper idles, the controller holds a new
		// instance whose intent has full_screen=true, and the stream reaches PLAYING again once
		// the new surfaces are handed over.
		activity.findViewById(R.id.image_fullscreen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CameraPreview restarted = preview.get();
		assertTrue(restarted != activity);
		assertTrue(restarted.getIntent().getBooleanExtra("full_screen", false));
		giveSurfaces(restarted);
		waitForStatus(restarted, 0, "State changed to PLAYING");
	}

	@Test
	public void screenshotSavesJpegAndFillsThumbnail() throws Exception {
		File folder = new File("target/screenshots");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The recording folder is set through Config and storage is reported as mounted before the
		// preview starts, so the screenshot has somewhere to go.
		new Config().setRecFolder(folder.getAbsolutePath());
		RPiEndPoint rpi = snippetEndpoint(TEST_PIPELINE, true);
		rpi.autoplay_ = true;
		CameraPreview activity = start(tap(0, false, rpi));
		waitForStatus(activity, 0, "State changed to PLAYING");
		Thread.sleep(500);
		File[] before = folder.listFiles();
		activity.findViewById(R.id.image_screenshot1).performClick();
		// The saved file name begins with the endpoint name "cam" and an underscore.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Screenshot saved to: " + folder.getAbsolutePath() + "/cam_"));
		File[] after = folder.listFiles();
		// The folder may already hold files from earlier runs, so the counts are relative to it.
		// listFiles returns null while the folder does not exist yet.
		assertEquals(before == null ? 1 : before.length + 1, after.length);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(after[after.length - 1].getPath(), size);
		// 160 is the width in TEST_PIPELINE's caps, so the JPEG has the stream's resolution.
		assertEquals(160, size.outWidth);
		assertTrue(((ImageView) activity.findViewById(R.id.thumb_video1)).getDrawable() instanceof BitmapDrawable);

		// From the fifth shot on, the thumbnails shift by one and the newest goes last.
		for (int shot = 2; shot <= 4; shot++) activity.findViewById(R.id.image_screenshot1).performClick();
		// After four shots, the thumbnails hold shots 1–4 in slots 1–4. Shot 5 moves shot 2 into
		// slot 1 and shot 4 into slot 3, and shot 1 drops off the strip.
		Object second = ((ImageView) activity.findViewById(R.id.thumb_video2)).getDrawable();
		Object fourth = ((ImageView) activity.findViewById(R.id.thumb_video4)).getDrawable();
		activity.findViewById(R.id.image_screenshot1).performClick();
		assertEquals(second, ((ImageView) activity.findViewById(R.id.thumb_video1)).getDrawable());
		assertEquals(fourth, ((ImageView) activity.findViewById(R.id.thumb_video3)).getDrawable());
		// Every shot also stays on disk: five new files in all, none removed.
		assertEquals(before == null ? 5 : before.length + 5, folder.listFiles().length);

		// With storage unmounted, the shot is refused with a toast and no file is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.image_screenshot1).performClick();
		assertEquals("External storage is not available, screenshot not saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void camerasInSlotsWithGapPlayAndWakeLockIsHeldOnlyWhileResumed() throws Exception {
		RPiEndPoint first = snippetEndpoint(TEST_PIPELINE, false);
		RPiEndPoint third = snippetEndpoint("videotestsrc is-live=true pattern=ball ! autovideosink", false);
		first.autoplay_ = third.autoplay_ = true;
		// The intent is filled directly here rather than through a tap: slots 0 and 2 hold
		// endpoints and slot 1 stays empty.
		Intent intent = new Intent();
		first.fillIntent(intent, 0);
		third.fillIntent(intent, 2);
		CameraPreview activity = start(intent);
		assertNotNull(activity.findViewById(R.id.surface_video2));
		waitForStatus(activity, 0, "State changed to PLAYING");
		// Camera 1 reaching PLAYING shows that the endpoint from slot 2 plays in the second view,
		// with the gap closed up.
		waitForStatus(activity, 1, "State changed to PLAYING");
		preview.pause();
		// The wake lock is released on pause and taken again on resume.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		preview.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void screenshotWithoutExtraFeaturesShowsMessage() throws Exception {
		CameraPreview activity = start(tap(0, false, snippetEndpoint(TEST_PIPELINE, false)));
		// Without extra features the screenshot is disabled from the start: a notice is visible,
		// and tapping the button opens an alert that mentions Extended features.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textviewScreenshotDisabled1).getVisibility());
		activity.findViewById(R.id.image_screenshot1).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Extended features"));
	}

	@Test
	public void pipelineThatFailsToParseShowsError() throws Exception {
		CameraPreview activity = start(tap(0, false, snippetEndpoint("videotestsrc ! nosuchelement ! autovideosink", false)));
		// A pipeline that fails to parse leaves the error text in its status view instead of a
		// state message.
		waitForStatus(activity, 0, "Unable to build pipeline: no element \"nosuchelement\"");
	}
}
