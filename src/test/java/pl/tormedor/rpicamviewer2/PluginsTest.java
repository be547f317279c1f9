/*
 * Robolectric tests of the plugin feature. installPlugin registers StandInPluginService with the
 * package manager under the pick-plugin action and the ADD_PLUGIN category, and makes binding
 * return its binder. The tests then check the plugins list, the plugin checkboxes in the endpoint
 * editor, and a running preview that reports to the plugin and answers its commands. The preview
 * test uses CameraPreviewTest's helpers, and close() tears down any preview that is still alive.
 */
package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.example.cameraplugin.StandInPluginService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	static final ComponentName PLUGIN = new ComponentName("org.example.cameraplugin", StandInPluginService.class.getName());
	ActivityController<CameraPreview> preview;

	@Before
	public void freshProcess() {
		// Reuses CameraPreviewTest's reset of the static timestamps, since previews started here
		// share GStreamerProcessor's static state.
		new CameraPreviewTest().freshProcess();
	}

	@After
	public void close() throws Exception {
		if (preview != null) preview.pause().stop().destroy();
		Thread.sleep(1000);
	}

	/** Does the system's part of installing the plugin: registers its service and hands over its binder. */
	static StandInPluginService installPlugin() {
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PluginsHelper.ACTION_PICK_PLUGIN);
		filter.addCategory("pl.tormedor.rpicamviewer2.intent.category.ADD_PLUGIN");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(PLUGIN);
		// The filter lets a query for ACTION_PICK_PLUGIN with this category resolve to the
		// registered service.
		shadowOf(app.getPackageManager()).addIntentFilterForService(PLUGIN, filter);
		StandInPluginService plugin = Robolectric.buildService(StandInPluginService.class).create().get();
		// Binding to PLUGIN hands back the binder of this already created instance, so the test
		// can inspect what the app sent it.
		shadowOf(app).setComponentNameAndServiceForBindService(PLUGIN, plugin.onBind(null));
		return plugin;
	}

	@Test
	public void pluginsListUpdatesOnPackageBroadcast() {
		PluginsActivity activity = Robolectric.setupActivity(PluginsActivity.class);
		ListView list = activity.getListView();
		// No plugin is installed yet, so the list starts empty. The row appears once PACKAGE_ADDED
		// is broadcast and the looper has run.
		assertEquals(0, list.getAdapter().getCount());
		installPlugin();
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLUGIN.getPackageName())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(PLUGIN.getPackageName(), ((TextView) row.findViewById(R.id.pkg)).getText().toString());
		assertEquals(PLUGIN.getClassName(), ((TextView) row.findViewById(R.id.servicename)).getText().toString());
		assertEquals(PluginsHelper.ACTION_PICK_PLUGIN, ((TextView) row.findViewById(R.id.actions)).getText().toString());
	}

	@Test
	public void editorQueriesPluginAndSavesTick() {
		installPlugin();
		Intent intent = new Intent();
		new RPiEndPoint("127.0.0.1", 5000, "cam").fillIntent(intent, 0);
		RPiEditActivity editor = Robolectric.buildActivity(RPiEditActivity.class, intent).create().get();
		View row = ((LinearLayout) editor.findViewById(R.id.layoutPlugins)).getChildAt(0);
		CheckBox tick = (CheckBox) row.findViewById(R.id.checkBox1);
		// The row shows a placeholder until the plugin's answer is handled on the main thread.
		// Idling the looper delivers that answer.
		assertEquals("Querying plugin....", tick.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stand-in plugin", tick.getText().toString());
		assertEquals("1.0", ((TextView) row.findViewById(R.id.version)).getText().toString());
		assertEquals("Records what the viewer tells it", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		tick.setChecked(true);
		editor.findViewById(R.id.btnSave).performClick();
		// The editor returns the edited endpoint in its result intent at slot 0. Saving and
		// reloading it shows the ticked plugin is stored by its service class name.
		RPiEndPoint edited = new RPiEndPoint(shadowOf(editor).getResultIntent(), 0);
		ArrayList<RPiEndPoint> list = new ArrayList<>();
		list.add(edited);
		RPiEndPoint.saveArray(editor, list);
		assertEquals(PLUGIN.getClassName(), RPiEndPoint.loadArray(editor).get(0).plugins_.get(0));

		// The checkbox list adapter fills each row from its plugin entry and keeps the tick on it.
		ArrayList<PluginDef> defs = new ArrayList<>();
		defs.add(new PluginDef("Stand-in plugin", "Records", "1.0", PLUGIN.getPackageName(), PLUGIN.getClassName(), PluginsHelper.ACTION_PICK_PLUGIN, true));
		// The definition is built selected, with the last argument true, so the row starts ticked.
		// The adapter is given a null parent.
		row = new PluginsCheckBoxListAdapter(editor, defs).getView(0, null, null);
		tick = (CheckBox) row.findViewById(R.id.checkBox1);
		assertEquals("Stand-in plugin Records 1.0 true", tick.getText() + " " + ((TextView) row.findViewById(R.id.desc)).getText()
				+ " " + ((TextView) row.findViewById(R.id.version)).getText() + " " + tick.isChecked());
		tick.performClick();
		// The click clears the flag on the PluginDef itself, not only on the checkbox.
		assertFalse(defs.get(0).isSelected());
	}

	@Test
	public void previewDrivesPluginAndAnswersItsCommands() throws Exception {
		StandInPluginService plugin = installPlugin();
		RPiEndPoint rpi = CameraPreviewTest.snippetEndpoint(CameraPreviewTest.TEST_PIPELINE, false);
		rpi.plugins_.add(PLUGIN.getClassName());
		Intent intent = new Intent();
		rpi.fillIntent(intent, 0);
		preview = Robolectric.buildActivity(CameraPreview.class, intent).setup();
		CameraPreview activity = preview.get();
		CameraPreviewTest.giveSurfaces(activity);
		CameraPreviewTest.waitForStatus(activity, 0, "State changed to PAUSED");
		// By the time the pipeline reaches PAUSED, the plugin has been sent the pipeline string
		// and camera index 0 and has recorded a create call and a state call.
		assertEquals(rpi.buildPipeline(), plugin.pipeline);
		assertEquals(0, plugin.camera);
		assertTrue(plugin.calls.contains("create"));
		assertTrue(plugin.calls.contains("state " + 3));

		Bundle camera0 = new Bundle();
		camera0.putInt("camera", 0);
		// Commands name their target camera in a Bundle under "camera". The first reply echoes the
		// command name in reply_to and reports whether the pipeline plays, its state and its
		// string.
		plugin.sendCommand("PIPELINE_STATE", camera0);
		shadowOf(Looper.getMainLooper()).idle();
		Bundle state = plugin.replies.get(0);
		assertEquals("PIPELINE_STATE", state.getString("reply_to"));
		assertFalse(state.getBoolean("playing"));
		assertEquals(3, state.getInt("state"));
		assertEquals(rpi.buildPipeline(), state.getString("pipeline"));

		Bundle hide = new Bundle(camera0);
		hide.putBoolean("hide", true);
		plugin.sendCommand("PREVIEW_HIDECONTROLS", hide);
		shadowOf(Looper.getMainLooper()).idle();
		// PREVIEW_HIDECONTROLS with hide=true hides the play button, and hide=false shows it
		// again.
		assertTrue(plugin.replies.get(1).getBoolean("ok"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_play_stop1).getVisibility());
		hide.putBoolean("hide", false);
		plugin.sendCommand("PREVIEW_HIDECONTROLS", hide);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.image_play_stop1).getVisibility());

		plugin.sendCommand("PREVIEW_FULLSCREEN", camera0);
		plugin.sendCommand("PIPELINE_PLAY", new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		// Replies so far are 0 the state, 1 and 2 hide and show, and 3 fullscreen. Fullscreen
		// without its fullscreen flag is refused with a message, and PIPELINE_PLAY with no camera
		// adds no reply, since the count stays at 4.
		assertEquals(4, plugin.replies.size());
		assertFalse(plugin.replies.get(3).getBoolean("ok"));
		assertEquals("fullscreen parameter is mandatory. Please specify it.", plugin.replies.get(3).getString("msg"));

		Thread.sleep(500);
		// With camera 0 named, play is accepted: the fifth reply is ok and the status reaches
		// PLAYING.
		plugin.sendCommand("PIPELINE_PLAY", camera0);
		CameraPreviewTest.waitForStatus(activity, 0, "State changed to PLAYING");
		assertTrue(plugin.replies.get(4).getBoolean("ok"));

		preview.pause().stop().destroy();
		// The preview is torn down by hand and the field cleared so that close() skips it, which
		// lets the test check that pause, stop and close reached the plugin.
		preview = null;
		assertTrue(plugin.calls.containsAll(java.util.Arrays.asList("pause", "stop", "close")));
	}
}
