/*
 * Unit-tests RPiEndPoint away from any screen. It checks how buildPipelinewithExtraFeatures
 * rewrites a pipeline for snapshots, sound and resizing. It also checks that every field set on an
 * endpoint survives a trip through an Intent and then through saveArray and loadArray. The stored
 * count bounds what loadArray returns, and endpoints packed into one Intent under different
 * indexes keep their own values.
 */
package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RPiEndPointTest {
	@Test
	public void playbinWithSoundAndResizeSplitsIntoSnapshotAndScaledDisplay() {
		RPiEndPoint rpi = new RPiEndPoint();
		// The arguments are the input pipeline, a sound flag, the extra-features flag, width and
		// height. The playbin uri becomes a uridecodebin named rpiviewdec001 with an audio branch,
		// because sound is on. Video goes through the tee to a snapshot appsink and, at 640 by
		// 480, through videoscale and caps before autovideosink.
		assertEquals("uridecodebin uri=file:///a.ogv name=rpiviewdec001 ! audioconvert ! audioresample ! autoaudiosink"
				+ " rpiviewdec001. ! queue ! tee name=rpiviewt001 ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001"
				+ " rpiviewt001. ! queue ! videoscale ! video/x-raw, width=640, height=480 ! autovideosink",
				rpi.buildPipelinewithExtraFeatures("playbin uri=file:///a.ogv", true, true, 640, 480));
		// Resizing needs both sizes.
		assertEquals("udpsrc ! tee name=rpiviewt001 ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001 rpiviewt001. ! queue ! autovideosink",
				rpi.buildPipelinewithExtraFeatures("udpsrc ! autovideosink", false, true, 640, 0));
	}

	@Test
	public void endpointSurvivesIntentAndStorage() {
		RPiEndPoint rpi = new RPiEndPoint("10.0.0.7", 5001, "porch");
		rpi.name_ = "Porch";
		rpi.bgcolor_ = "#FF6666";
		rpi.isAdvanced_ = true;
		rpi.customPipeline_ = "videotestsrc ! autovideosink";
		rpi.extraFeaturesEnabled_ = true;
		rpi.viewAspectRatio_ = "1.33";
		rpi.autoplay_ = true;
		rpi.windowWidth_ = 640;
		rpi.plugins_.add("org.example.Plugin");
		Intent intent = new Intent();
		// Index 2 keys this endpoint's extras in the Intent, and the reading constructor must be
		// given the same index.
		rpi.fillIntent(intent, 2);
		RPiEndPoint passed = new RPiEndPoint(intent, 2);
		ArrayList<RPiEndPoint> list = new ArrayList<>();
		list.add(passed);
		RPiEndPoint.saveArray(RuntimeEnvironment.getApplication(), list);
		RPiEndPoint loaded = RPiEndPoint.loadArray(RuntimeEnvironment.getApplication()).get(0);
		// The endpoint is compared by toString, UUID, built pipeline and the fields listed below,
		// since RPiEndPoint is not compared with equals.
		assertEquals(rpi.toString(), loaded.toString());
		assertEquals(rpi.getUUID(), loaded.getUUID());
		assertEquals(rpi.buildPipeline(), loaded.buildPipeline());
		assertEquals("#FF6666 1.33 true 640 [org.example.Plugin]",
				loaded.bgcolor_ + " " + loaded.viewAspectRatio_ + " " + loaded.autoplay_ + " " + loaded.windowWidth_ + " " + loaded.plugins_);

		// Entries beyond the stored count are not loaded.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("rpis_size", 0).commit();
		// The entry is still stored, but rpis_size 0 makes loadArray return an empty list.
		assertEquals(0, RPiEndPoint.loadArray(RuntimeEnvironment.getApplication()).size());

		// Endpoints packed into one intent keep their own full-screen setting.
		Intent group = new Intent();
		// Only the endpoint at index 0 is full-screen; index 1 gets a default endpoint, whose
		// value must not leak into index 0.
		rpi.fullscreen_ = true;
		rpi.fillIntent(group, 0);
		new RPiEndPoint().fillIntent(group, 1);
		assertEquals(true, new RPiEndPoint(group, 0).fullscreen_);
	}
}
