/*
 * Hosts the main screen: a grid of saved camera endpoints fed by MainGridviewAdapter, plus a row
 * of nine colour-group badges. prepareMainView must run after setContentView so the views exist.
 * It also creates the adapter before refreshGroups reads counts from it. The options menu opens
 * the about and info windows or starts the settings and plugins screens. Edit results from the
 * grid come back through onActivityResult and go to the adapter, which saves them and calls
 * refreshGroups again.
 */
package pl.tormedor.rpicamviewer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

public class MainActivity extends Activity {

	private MainGridviewAdapter mainGridviewAdapter;
	private GridView grid;
	private static final int ABOUT_ID = 1;
	private static final int INFO_ID = 2;
	private static final int SETTINGS_ID = 3;
	private static final int PLUGINS_ID = 4;
	/**
	 * Badge views for the colour groups. Index i here is the same index i used into
	 * ColorPickerAdapter.colors and countItemsForcolor, so the order must match the palette.
	 */
	int grp_launch_views [] = new int [] { R.id.img_play_group0, R.id.img_play_group1,
			R.id.img_play_group2, R.id.img_play_group3,
			R.id.img_play_group4, R.id.img_play_group5,
			R.id.img_play_group6, R.id.img_play_group7,
			R.id.img_play_group8  };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		prepareMainView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are built in code with the ID constants above, which onOptionsItemSelected
		// switches on to pick the screen or window.
		menu.add(0, ABOUT_ID, 0, R.string.menu_about).setShortcut('1', 'd').setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, INFO_ID, 0, R.string.menu_info).setShortcut('0', 'r').setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(0, SETTINGS_ID, 0, R.string.menu_settings).setShortcut('0', 'r').setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(0, PLUGINS_ID, 0, R.string.menu_plugins).setShortcut('0', 'r').setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ABOUT_ID:
			showAbout();
			break;
		case INFO_ID:
			showInfo();
			break;
		case SETTINGS_ID:
			showSettings();
			break;
		case PLUGINS_ID:
			showPlugins();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showInfo() {
		InfoWindow frm = new InfoWindow(this);
		frm.show();
	}

	private void showAbout() {
		AboutWindow frm = new AboutWindow(this);
		frm.show();
	}
	private void showSettings() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivityForResult(i,0);
	}
	private void showPlugins() {
		Intent i = new Intent(this, PluginsActivity.class);
		startActivityForResult(i,0);
	}
	void refreshGroups(){
		// For each badge, shows how many entries carry that group's colour and tints the badge
		// background with it. Palette colours are stored without '#', so it is prefixed before
		// parsing. Needs mainGridviewAdapter to be set, so it cannot run before prepareMainView
		// creates it.
		for(int i = 0; i < grp_launch_views.length; i++) {
			TextView tv = ((TextView)findViewById(grp_launch_views[i]));
			Integer cnt = mainGridviewAdapter.countItemsForcolor(i);
			tv.setText(cnt.toString());
			tv.getBackground()
			.setColorFilter(Color.parseColor("#"+ColorPickerAdapter.colors[i][0]), PorterDuff.Mode.DARKEN);
		}
	}
	private void prepareMainView() {
		mainGridviewAdapter = new MainGridviewAdapter(this);
		grid = (GridView)findViewById(R.id.mainGrid);
		grid.setAdapter(mainGridviewAdapter);
		grid.setOnItemClickListener(mainGridviewAdapter.mainGridViewOnItemClickListener);
		grid.setOnItemLongClickListener(mainGridviewAdapter.mainGridViewOnItemLongClickListener);
		// Fills the badge counts once at start; later changes trigger this again from the adapter.
		refreshGroups();
		for(int i = 0; i < grp_launch_views.length; i++) {
			// Copied into a final local so each listener keeps its own group index, because the
			// anonymous class cannot capture the changing loop variable.
			final int colorId = i;
			TextView tv = ((TextView)findViewById(grp_launch_views[i]));
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainGridviewAdapter.runStreams(MainActivity.this, colorId);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only edit results confirmed with OK are applied. The edited entry is rebuilt from the
		// returned intent and written back at the grid position that the Edit option put in the
		// "position" extra.
		if ((requestCode == MainGridviewAdapter.EDIT_ENTRY_REQUEST)	&& (resultCode == Activity.RESULT_OK))  {
			RPiEndPoint rpi = new RPiEndPoint(data, 0);
			int position = data.getExtras().getInt("position", -1);
			mainGridviewAdapter.updateRpi(rpi, position);
		}
	}
	@SuppressLint("NewApi")
	protected void resetMe() {
		// On API 11 and later, recreate() rebuilds the activity in place. Older versions restart
		// it by relaunching its own intent after finish, with overridePendingTransition(0, 0)
		// around the start so no transition animation shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) recreate();
		else {
			final Intent intent = getIntent();
			intent.setClass(this, this.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(intent);
			overridePendingTransition(0, 0);	    	
		}
	}
	public void msbox(String title, String message) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		// The OK handler is empty because pressing the button already closes the dialog.
		dlgAlert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//dismiss the dialog  
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
