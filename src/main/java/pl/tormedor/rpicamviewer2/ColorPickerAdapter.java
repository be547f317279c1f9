package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The nine colour groups. Row i is badge img_play_group<i> on the main screen; column 0 is the
 * colour as bare hex, column 1 its name. "FFFFFF" is also the group of endpoints with no colour.
 */
public class ColorPickerAdapter extends BaseAdapter {
	public static String[][] colors = {
		{ "FF6666", "Red" },
		{ "66CC66", "Green" },
		{ "6699FF", "Blue" },
		{ "FFEE55", "Yellow" },
		{ "CC77FF", "Purple" },
		{ "55DDDD", "Cyan" },
		{ "FFAA44", "Orange" },
		{ "AAAAAA", "Grey" },
		{ "FFFFFF", "White" },
	};

	private Context context_;

	public ColorPickerAdapter(Context context) {
		context_ = context;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position][0];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = new TextView(context_);
		tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setText(colors[position][1]);
		tv.setBackgroundColor(Color.parseColor("#" + colors[position][0]));
		return tv;
	}
}
