/*
 * Lists plugin services found by PluginsHelper in a SimpleAdapter and keeps that list current
 * while the screen is visible. The receiver is registered in onStart and removed in onStop, so
 * package changes are heard only between those calls. On any package add, replace or remove, it
 * rebuilds the list in place and tells the adapter to redraw.
 */
package pl.tormedor.rpicamviewer2;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginsActivity extends ListActivity {
	final static String LOG_TAG = "PluginsActivity";
	private SimpleAdapter itemAdapter;
	private PackageBroadcastReceiver packageBroadcastReceiver;
	private IntentFilter packageFilter;
	static final String BUNDLE_EXTRAS_CATEGORY = "category";
	/**
	 * The adapter holds this same list object, so when packages change the list is cleared and
	 * refilled, never replaced.
	 */
	private ArrayList<HashMap<String, String>> services;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugins);
		
		ArrayList<PluginDef> PluginsList = PluginsHelper.fillPluginList(this);
		services = PluginsHelper.convertToHashMap(PluginsList);
		
		// Each row maps the keys pkg, servicename, actions and categories to the matching
		// TextViews. These key names must match what convertToHashMap puts in each map.
		itemAdapter = new SimpleAdapter(this, services,
				R.layout.services_row, new String[] { "pkg", "servicename", "actions", "categories" },
				new int[] { R.id.pkg, R.id.servicename, R.id.actions, R.id.categories });
		setListAdapter(itemAdapter);
		
		packageBroadcastReceiver = new PackageBroadcastReceiver();

		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		packageFilter.addDataScheme("package");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.plugins, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart");
		registerReceiver(packageBroadcastReceiver, packageFilter);		
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");
		unregisterReceiver(packageBroadcastReceiver);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "onListItemClick: " + position);
	}

	class PackageBroadcastReceiver extends BroadcastReceiver {
		private final static String LOG_TAG = "PackageBroadcastReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "onReceive: " + intent);
			// Runs on every matching package broadcast and rebuilds the whole list rather than
			// updating the one changed package.
			services.clear();
			ArrayList<PluginDef> PluginsList = PluginsHelper.fillPluginList(PluginsActivity.this);
			// refill the list the adapter is bound to
			services.addAll(PluginsHelper.convertToHashMap(PluginsList));
			itemAdapter.notifyDataSetChanged();
		}
	}

}
