/*
 * Opens the endpoint editor the way a user does from MainActivity's grid, then drives
 * RPiEditActivity and checks what ends up in storage. The setup long-clicks the first entry, picks
 * the dialog's second option and captures the activity started for result, so every test edits
 * that first stored entry. After pressing a button, each test that reads storage calls
 * returnToList to pass the editor's result code and intent back to MainActivity, and only then
 * reads the list with RPiEndPoint.loadArray. The tests cover saving, cancelling, choosing a
 * pipeline snippet and the contact mail.
 */
package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RPiEditActivityTest {
	MainActivity main;
	Intent editIntent;
	RPiEditActivity editor;

	@Before
	public void openEditor() {
		main = Robolectric.setupActivity(MainActivity.class);
		GridView grid = (GridView) main.findViewById(R.id.mainGrid);
		grid.performItemClick(null, 0, 0);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid, 0, 0);
		// Option 1 is the dialog's second entry, and the request code asserted below shows it
		// starts editing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Runs the tasks posted to the main looper, so the editor's start is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainGridviewAdapter.EDIT_ENTRY_REQUEST, started.requestCode);
		editIntent = started.intent;
		// The editor is built from the captured intent, so it receives exactly the entry
		// MainActivity handed over.
		editor = Robolectric.buildActivity(RPiEditActivity.class, editIntent).setup().get();
	}

	String text(int id) {
		return ((EditText) editor.findViewById(id)).getText().toString();
	}

	void type(int id, String value) {
		((EditText) editor.findViewById(id)).setText(value);
	}

	/**
	 * Passes the editor's result to MainActivity under the original request intent, as the system
	 * would on return; the list is reloaded only after this.
	 */
	void returnToList() {
		ShadowActivity shadow = shadowOf(editor);
		shadowOf(main).receiveResult(editIntent, shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void saveStoresEditedEndpoint() {
		assertEquals("0.0.0.0:5000", text(R.id.txtName));
		type(R.id.txtName, "Garden");
		type(R.id.txtIP, "127.0.0.1");
		type(R.id.txtPort, "5001");
		// The pipeline field already follows the typed address and port, with no save in between.
		assertEquals("tcpclientsrc host=127.0.0.1 port=5001 ! gdpdepay ! rtph264depay ! avdec_h264 ! videoconvert ! autovideosink sync=false", text(R.id.txtPipeline));
		((CheckBox) editor.findViewById(R.id.chkStartFullscreen)).setChecked(true);
		// An emptied size field reads as 0, which means no resizing.
		type(R.id.resizeToWidth, "");
		// A click toggles the box from its unchecked start, so the saved entry has extra features
		// enabled.
		editor.findViewById(R.id.chkEnableExtraFeatures).performClick();
		editor.findViewById(R.id.btnSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		returnToList();
		RPiEndPoint saved = RPiEndPoint.loadArray(main).get(0);
		assertEquals("Garden", saved.name_);
		assertEquals("127.0.0.1", saved.ip_);
		assertEquals(5001, saved.port_);
		assertTrue(saved.fullscreen_);
		assertTrue(saved.extraFeaturesEnabled_);
		assertEquals(0, saved.windowWidth_);
	}

	@Test
	public void cancelChangesNothing() {
		// The UUID is read first, so the check can show that cancelling keeps the same entry and
		// does not replace it.
		String uuid = RPiEndPoint.loadArray(main).get(0).getUUID();
		type(R.id.txtName, "Garden");
		editor.findViewById(R.id.btnCancel).performClick();
		assertTrue(editor.isFinishing());
		returnToList();
		RPiEndPoint saved = RPiEndPoint.loadArray(main).get(0);
		assertEquals("", saved.name_);
		assertEquals(uuid, saved.getUUID());
	}

	@Test
	public void snippetTurnsOnAdvancedModeAndExtraFeaturesTransformIt() {
		Spinner snippets = (Spinner) editor.findViewById(R.id.spinner1);
		// The listener is called directly with position 2. Choosing that snippet switches on
		// advanced mode, hides the IP field and fills in the snippet's pipeline.
		snippets.getOnItemSelectedListener().onItemSelected(snippets, null, 2, 2);
		assertTrue(((CheckBox) editor.findViewById(R.id.chkAdavncedMode)).isChecked());
		assertEquals(View.GONE, editor.findViewById(R.id.txtIP).getVisibility());
		assertEquals("videotestsrc ! warptv ! autovideosink", text(R.id.txtPipeline));
		editor.findViewById(R.id.chkEnableExtraFeatures).performClick();
		// With extra features on, the source is named rpiviewdec001 and a tee rpiviewt001 goes
		// before the last sink. One branch keeps at most 2 buffers and feeds jpegenc into an
		// appsink, and the other queues into the original sink.
		assertEquals("videotestsrc name=rpiviewdec001 ! warptv ! tee name=rpiviewt001 ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001 rpiviewt001. ! queue ! autovideosink",
				text(R.id.txtTransormedPipeline));
		editor.findViewById(R.id.btnSave).performClick();
		returnToList();
		RPiEndPoint saved = RPiEndPoint.loadArray(main).get(0);
		assertTrue(saved.isAdvanced_ && saved.extraFeaturesEnabled_);
		// Only the untransformed text is stored; the transformed one is derived from it.
		assertEquals("videotestsrc ! warptv ! autovideosink", saved.customPipeline_);
	}

	@Test
	public void contactSendsMailWithPipelines() {
		// Extra features are switched on first, so the mail body also carries the transformed
		// pipeline.
		editor.findViewById(R.id.chkEnableExtraFeatures).performClick();
		editor.findViewById(R.id.btnContact).performClick();
		Intent mail = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + editor.getString(R.string.home_email), mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body opens with a greeting and a blank line, then the plain pipeline. After another
		// blank line comes the transformed one, which ends with the tee.
		assertTrue(body.startsWith("Hi\n\ntcpclientsrc host=0.0.0.0 port=5000"));
		assertTrue(body.contains("\n\ntcpclientsrc host=0.0.0.0 port=5000 ! gdpdepay ! rtph264depay ! avdec_h264 ! videoconvert ! tee name=rpiviewt001"));
	}
}
