/*
 * Shows PluginDef objects as rows with a checkbox, description and version, and writes each
 * checkbox change straight back to that plugin's selected flag.
 */
package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class PluginsCheckBoxListAdapter extends BaseAdapter{

	private final Context context_;
	/**
	 * Holds its own list, but addAll copies only references, so setSelected changes reach the
	 * PluginDef objects the caller passed in.
	 */
	private ArrayList<PluginDef> pluginsList = new ArrayList<PluginDef>();

	public PluginsCheckBoxListAdapter(Context context,ArrayList<PluginDef> pluginsList) {
		this.pluginsList.addAll(pluginsList);
		context_ = context;
	}

	@Override
	public int getCount() {
		return pluginsList.size();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("ConvertView", String.valueOf(position));

		LayoutInflater layoutInflater = (LayoutInflater) context_
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = layoutInflater.inflate(R.layout.country_info, null);

		TextView descView = (TextView) rowView.findViewById(R.id.desc);
		TextView versionView = (TextView) rowView.findViewById(R.id.version);
		CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
		final PluginDef plugin = pluginsList.get(position);
		checkBox.setText(plugin.getName());
		descView.setText(plugin.getDesc());
		versionView.setText(plugin.getVersion());
		// The checked state is read from the plugin each time the row is built, so it persists
		// when rows are rebuilt.
		checkBox.setChecked(plugin.isSelected());
		checkBox.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v ;
				plugin.setSelected(cb.isChecked());
			}
		});

		return rowView;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return pluginsList.size() > position ? pluginsList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
