/*
 * Runs the home-screen widget end to end: saves two endpoints, configures a widget through
 * RPiWidgetConfigure and starts RpiWidgetService by hand. Refresh ticks reach the service through
 * startCommand, not through its scheduled alarm. refreshUntil repeats ticks until the widget's
 * RemoteViews, read through ShadowAppWidgetManager, show the expected state or frame. The long
 * test then checks play and pause, hiding the controls, the limit on playing widgets, removal of
 * widgets and that no service thread outlives destroy. A second test checks that the boot
 * broadcast starts the service.
 */
package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	ServiceController<RpiWidgetService> service;
	int startId = 0;

	@Before
	public void freshProcess() {
		// Reuses the setup of CameraPreviewTest for every test.
		new CameraPreviewTest().freshProcess();
	}

	/** Delivers refresh ticks, as the service's alarm does, until the condition holds. */
	void refreshUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 80 ticks, each followed by a 250 ms sleep, so the wait stays near 20 seconds
		// before the assertion fails. The sleep gives the service's own threads time to work, and
		// idle runs what they posted to the main looper.
		for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
			// Each tick needs a new, increasing start id, as a real start request would have.
			service.startCommand(0, ++startId);
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	String status(int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.textview_message1)).getText().toString();
	}

	static int deployed() {
		// A new container is asked each time, so the count it gives comes from state shared with
		// the service's own container.
		return new RpiWidgetService.GstreamerProcessingBundleContainer().count();
	}

	@Test
	public void widgetStreamsConfiguredEndpoint() throws Exception {
		ArrayList<RPiEndPoint> list = new ArrayList<>();
		list.add(new RPiEndPoint("127.0.0.1", 5000, "plain"));
		list.add(CameraPreviewTest.snippetEndpoint(CameraPreviewTest.TEST_PIPELINE, true));
		RPiEndPoint.saveArray(app, list);
		// A refresh cycle of 3 gives the 3000 ms alarm interval checked below.
		new Config().setRefreshCycle(3);

		int id = widgets.createWidget(RpiWidget_2_x_2.class, R.layout.widget_message);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RPiWidgetConfigure screen = Robolectric.buildActivity(RPiWidgetConfigure.class, configure).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.mainGrid);
		// Position 0 is the plain endpoint. It is refused with a toast and the screen stays open,
		// while position 1 is accepted and finishes the screen.
		grid.performItemClick(grid, 0, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enable \"Extra Features\""));
		assertFalse(screen.isFinishing());
		grid.performItemClick(grid, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// The widget id is now mapped to the second endpoint's UUID.
		assertEquals(list.get(1).getUUID(), RpiWidget.getUUIDByWidgetId(app, id));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RpiWidgetService.class.getName(), started.getComponent().getClassName());
		// Only create is run here; the ticks come later from refreshUntil.
		service = Robolectric.buildService(RpiWidgetService.class, started).create();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(3000, shadowOf(alarms).getNextScheduledAlarm().interval);

		refreshUntil(() -> status(id).startsWith("State changed to PLAYING ["));
		// The first snapshot frame replaces the image view's content with a bitmap 160 pixels
		// wide.
		refreshUntil(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.surface_video1)).getDrawable() instanceof BitmapDrawable);
		BitmapDrawable frame = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.surface_video1)).getDrawable();
		assertEquals(160, frame.getBitmap().getWidth());
		// The status shows the state, a time as hh:mm:ss in brackets, then a signed number of
		// seconds.
		assertTrue(status(id).matches("State changed to PLAYING \\[\\d\\d:\\d\\d:\\d\\d\\] [-+][0-9.,]+ s"));

		// Play/stop pauses and plays, show/hide toggles the controls.
		Thread.sleep(800);
		// Each press is preceded by a wait, so playback has run a while, and is followed by ticks
		// until the status shows the new state.
		widgets.getViewFor(id).findViewById(R.id.image_play_stop1).performClick();
		refreshUntil(() -> status(id).startsWith("State changed to PAUSED"));
		Thread.sleep(800);
		widgets.getViewFor(id).findViewById(R.id.image_play_stop1).performClick();
		refreshUntil(() -> status(id).startsWith("State changed to PLAYING"));
		widgets.getViewFor(id).findViewById(R.id.image_show_hide1).performClick();
		// Runs the click's queued work so the widget views are updated before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.textview_message1).getVisibility());
		widgets.getViewFor(id).findViewById(R.id.image_show_hide1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.textview_message1).getVisibility());

		// Up to four widgets play; a fifth is refused.
		int[] more = widgets.createWidgets(RpiWidget_4_x_2.class, R.layout.widget_message, 3);
		// The three extra widgets are bound through the instance preference, without the configure
		// screen, so 1 plus 3 reach the limit.
		for (int other : more) {
			RpiWidget.setInstancePref(app, other, "pipeline", list.get(1).getUUID());
		}
		refreshUntil(() -> deployed() == RpiWidgetService.MAX_NB_SUPPORTED_WIDGETS);
		// A fifth widget is refused and shows the error toast.
		widgets.createWidget(RpiWidget_4_x_2.class, R.layout.widget_message);
		assertEquals(app.getString(R.string.cannot_register_error_msg), ShadowToast.getTextOfLatestToast());

		// Removing a widget stops its processing and the service drops it.
		remove(id, RpiWidget_2_x_2.class);
		// Removing one of four leaves 3 deployed and clears that widget's configured flag.
		refreshUntil(() -> deployed() == 3);
		assertFalse(RpiWidget.isConfiguredFlag(app, id));
		for (int other : more) {
			remove(other, RpiWidget_4_x_2.class);
		}
		refreshUntil(() -> deployed() == 0);
		service.destroy();
		// The destroyed service leaves none of its threads running.
		for (int i = 0; i < 30 && serviceThreadRuns(); i++) Thread.sleep(100);
		assertFalse(serviceThreadRuns());
	}

	/**
	 * A thread counts as the service's if it is named ServiceStartArguments or if any frame on its
	 * stack belongs to a nested or anonymous class of RpiWidgetService.
	 */
	static boolean serviceThreadRuns() {
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getName().equals("ServiceStartArguments")
				|| Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(RpiWidgetService.class.getName() + "$")));
	}

	/**
	 * The deletion broadcast is sent straight to the provider class, and idle lets its receiver
	 * run before the caller goes on.
	 */
	void remove(int id, Class<?> provider) {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsWidgetService() {
		// Boot completion alone is enough to start the widget service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RpiWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
