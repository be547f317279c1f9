/*
 * Discovers installed services that answer the plugin-pick action and turns each into a PluginDef
 * holding its package, its class name, and the comma-joined actions and categories of the intent
 * filter that matched. fillPluginList does the package-manager query. convertToHashMap then
 * flattens a list of those definitions into string maps keyed by the KEY_ constants, one map per
 * plugin in the same order.
 */
package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PluginsHelper
{
	final static String LOG_TAG = "PluginsHelper";
	final static String PIPELINE_SCREENSHOT = "PIPELINE_SCREENSHOT";
	final static String PIPELINE_STATE = "PIPELINE_STATE";
	final static String PIPELINE_PAUSE = "PIPELINE_PAUSE";
	final static String PIPELINE_PLAY = "PIPELINE_PLAY";
	final static String PREVIEW_FULLSCREEN = "PREVIEW_FULLSCREEN";
	final static String PREVIEW_HIDECONTROLS = "PREVIEW_HIDECONTROLS";
	final static String PREVIEW_HIDE_CONTROLS_BUTTON = "PREVIEW_HIDE_CONTROLS_BUTTON";
	
	/**
	 * Intent action that a plugin service must declare in its filter for fillPluginList to find
	 * it.
	 */
	public static final String ACTION_PICK_PLUGIN = "pl.tormedor.rpicamviewer2.intent.action.PICK_PLUGIN";	
	/**
	 * Map keys written by convertToHashMap, one entry each per plugin.
	 */
	static final String KEY_PKG="pkg";
	static final String KEY_SERVICENAME="servicename";
	static final String KEY_ACTIONS="actions";
	static final String KEY_CATEGORIES="categories";

	public static ArrayList<PluginDef> fillPluginList(Context ctx)
	{
		ArrayList<PluginDef> ret = new ArrayList<PluginDef>();
		PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> match;
		Intent baseIntent;
			
		baseIntent = new Intent(ACTION_PICK_PLUGIN);
		// Asks the system to log how it resolves this intent; it does not change which services
		// match.
		baseIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		// GET_RESOLVED_FILTER makes each ResolveInfo carry the intent filter that matched, which
		// the loop reads for actions and categories.
		match = packageManager.queryIntentServices(baseIntent,PackageManager.GET_RESOLVED_FILTER);
		Log.d(LOG_TAG,"fillPluginList: "+ match);
		
		for (int i=0;i<match.size();i++)
		{
			ResolveInfo info = match.get(i);
			ServiceInfo sinfo = info.serviceInfo;
			IntentFilter filter = info.filter;
			
			Log.d(LOG_TAG,"fillPluginList: i: " + i +"; sinfo: " + sinfo + ";filter: " + filter);
		
			// Only service matches are wanted; a result without serviceInfo is dropped and
			// produces no PluginDef.
			if (sinfo == null)
				continue;

			PluginDef pdef = new PluginDef("","","",sinfo.packageName,sinfo.name,PluginsHelper.ACTION_PICK_PLUGIN,false);
			
			if (filter != null) 
			{
				StringBuilder print;
				Iterator<String> it;

				// Joins with commas and no trailing separator: actions A then B give "A,B", and a
				// filter with no actions gives an empty string.
				print = new StringBuilder();
				for (it = filter.actionsIterator();it.hasNext();) {
					String tmp = it.next();
					
					if (print.length()>0)
						print.append(",");					
					print.append(tmp);
				}
				
				StringBuilder catbuilder = new StringBuilder();
				for (it = filter.categoriesIterator();it.hasNext();) {
					String tmp = it.next();
					if (catbuilder.length()>0)
					{
						catbuilder.append(",");					
					}					
					catbuilder.append(tmp);
				}

				pdef.setActions(print.toString());
				pdef.setCategories(catbuilder.toString());
			} else {
				// The "<null>" text marks a match that came back without a filter, which is
				// different from a filter with no entries.
				pdef.setActions("<null>");
				pdef.setCategories("<null>");
			}
			ret.add(pdef);
		}
		return ret;
	}
	public static ArrayList<HashMap<String,String>> convertToHashMap(ArrayList<PluginDef> pluginsList)
	{
		ArrayList<HashMap<String,String>> ret = new ArrayList<HashMap<String,String>>();				
		for (PluginDef pdef : pluginsList) {
			HashMap<String,String> item = new HashMap<String,String>();
			item.put(KEY_PKG, pdef.packageName);
			item.put(KEY_SERVICENAME, pdef.className);
			item.put(KEY_ACTIONS,pdef.actions);					
			item.put(KEY_CATEGORIES,pdef.categories);					
			ret.add(item);					
		}			
		return ret;
	}
}
