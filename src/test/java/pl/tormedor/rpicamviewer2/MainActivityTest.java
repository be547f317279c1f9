package pl.tormedor.rpicamviewer2;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithAddTileAndBadges() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.mainGrid);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("0", ((TextView) activity.findViewById(R.id.img_play_group8)).getText().toString());
	}
}
