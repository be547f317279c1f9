/*
 * Robolectric tests of the endpoint list screen. Each test starts a fresh MainActivity, adds
 * entries through the trailing add tile, and changes them through the long-press menu or the
 * colour picker. It then checks the saved list read back with RPiEndPoint.loadArray and the counts
 * shown on the group badges. Menu items 1 to 3 are checked to open the about dialog, the info
 * dialog and SettingsActivity.
 */
package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;
	GridView grid;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		grid = (GridView) activity.findViewById(R.id.mainGrid);
	}

	void addEndpoints(int count) {
		for (int i = 0; i < count; i++) {
			// The add tile is the last item in the grid, so its position is the adapter count
			// minus one. Each click appends one endpoint and saves it.
			grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		}
	}

	void chooseOption(int position, int option) {
		// Calls the long-press listener directly and then clicks an entry in the dialog it opens.
		// The options used here are 2 Remove, 3 show pipeline, 4 Move Up and 5 Move Down.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		// Idling the main looper lets the choice take effect before the saved list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String badge(int group) {
		return ((TextView) activity.findViewById(activity.grp_launch_views[group])).getText().toString();
	}

	@Test
	public void startsWithAddTileAndBadges() {
		assertEquals(1, grid.getAdapter().getCount());
		// Badge 8 is the white group, which also counts endpoints with no colour, so it starts at
		// 0 and rises with each added entry.
		assertEquals("0", badge(8));
	}

	@Test
	public void addTileSavesNewEndpoint() {
		addEndpoints(1);
		ArrayList<RPiEndPoint> saved = RPiEndPoint.loadArray(activity);
		assertEquals(1, saved.size());
		assertEquals("0.0.0.0:5000", saved.get(0).getFirstLineString());
		assertEquals("New RaspberryPi device", saved.get(0).desc_);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("1", badge(8));
	}

	@Test
	public void removeAndMoveChangeSavedList() {
		addEndpoints(3);
		ArrayList<RPiEndPoint> before = RPiEndPoint.loadArray(activity);
		chooseOption(0, 4); // Move Up on the first entry changes nothing
		assertEquals(before.get(0).getUUID(), RPiEndPoint.loadArray(activity).get(0).getUUID());
		chooseOption(0, 5); // Move Down
		assertEquals(before.get(1).getUUID(), RPiEndPoint.loadArray(activity).get(0).getUUID());
		assertEquals(before.get(0).getUUID(), RPiEndPoint.loadArray(activity).get(1).getUUID());
		chooseOption(2, 4); // Move Up
		assertEquals(before.get(2).getUUID(), RPiEndPoint.loadArray(activity).get(1).getUUID());
		// Traced with entries A, B, C: Move Down on 0 gives B, A, C, Move Up on 2 gives B, C, A,
		// and Remove at 1 leaves B, A. So A ends up second and the white badge reads 2.
		chooseOption(1, 2); // Remove
		ArrayList<RPiEndPoint> after = RPiEndPoint.loadArray(activity);
		assertEquals(2, after.size());
		assertEquals(before.get(0).getUUID(), after.get(1).getUUID());
		assertEquals("2", badge(8));
		// The add tile has no entry, so a long press on it offers no options.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// With two entries left, position 2 is the add tile. The latest dialog is still the
		// earlier one, which shows no new dialog was opened.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid, 2, 2);
		assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void showPipelineShowsBuiltPipeline() {
		addEndpoints(1);
		chooseOption(0, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A plain endpoint's pipeline is built from its host and port: a TCP client feeding a
		// depayload and H.264 decode chain.
		assertEquals("tcpclientsrc host=0.0.0.0 port=5000 ! gdpdepay ! rtph264depay ! avdec_h264 ! videoconvert ! autovideosink sync=false",
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void colourPickSetsGroupAndBadgeCounts() {
		addEndpoints(2);
		View item = grid.getAdapter().getView(1, null, grid);
		// Item 1's group button opens ColorPickerDialog. Picking grid position 2 stores "#" plus
		// colors[2][0] on the second endpoint.
		item.findViewById(R.id.img_add_to_group).performClick();
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		GridView colours = (GridView) picker.findViewById(R.id.colorGrid);
		colours.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("#" + ColorPickerAdapter.colors[2][0], RPiEndPoint.loadArray(activity).get(1).bgcolor_);
		// Badge 2 now counts that endpoint, while the first one, still without a colour, stays in
		// badge 8.
		assertEquals("1", badge(2));
		assertEquals("1", badge(8));

		// A group with no endpoints cannot be launched.
		activity.findViewById(activity.grp_launch_views[0]).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Group is empty."));
		// No intent is started for an empty group.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aboutShowsVersionAndOpensWebsite() {
		shadowOf(activity).clickMenuItem(1);
		Dialog about = ShadowDialog.getLatestDialog();
		// The about dialog shows version 2.0, and a tap on its website text starts a VIEW intent
		// for the home_website string.
		assertEquals("2.0", ((TextView) about.findViewById(R.id.TXT_VERSION)).getText().toString());
		about.findViewById(R.id.TXT_WEBSITE).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.home_website), browser.getDataString());
	}

	@Test
	public void infoOpensStoreAndMail() {
		shadowOf(activity).clickMenuItem(2);
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.btnRate).performClick();
		// The rate button opens the store page for the app's package, and the contact button
		// starts a SENDTO mail intent with a preset body.
		assertEquals("market://details?id=pl.tormedor.rpicamviewer2", shadowOf(activity).getNextStartedActivity().getDataString());
		info.findViewById(R.id.btnContact).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Hi Northwind", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsAreShownAndSaved() {
		shadowOf(activity).clickMenuItem(3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Menu item 3 starts SettingsActivity. Its intent is run here so the screen shows the
		// defaults, which are then edited and saved.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		EditText folder = (EditText) settings.findViewById(R.id.recFolder);
		assertEquals(Config.DEFAULT_recFolder, folder.getText().toString());
		folder.setText("/tmp/shots");
		((EditText) settings.findViewById(R.id.refreshCycle)).setText("3");
		// The checkbox starts ticked, so one click turns auto-revind off, as the assert below
		// shows.
		settings.findViewById(R.id.chkAutoRevind).performClick();
		settings.findViewById(R.id.btnSaveSettings).performClick();
		Config config = new Config();
		assertEquals("/tmp/shots", config.getRecFolder());
		assertEquals(3, config.getRefreshCycle());
		assertEquals(false, config.getAutoRevind());
		// The max widgets field is left untouched, so its default of 4 is saved back.
		assertEquals(4, config.getMaxNbWidgets());
		// Save calls finish() after writing.
		assertTrue(settings.isFinishing());
	}
}
