package pl.tormedor.rpicamviewer2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid of the group colours. A tap stores "#" plus the colour in choosenColor and closes the
 * dialog; closing it without a tap leaves choosenColor empty.
 */
public class ColorPickerDialog extends Dialog {
	public String choosenColor = "";

	public ColorPickerDialog(Context context) {
		super(context);
		setTitle("Choose group");
		setContentView(R.layout.color_picker);
		GridView grid = (GridView)findViewById(R.id.colorGrid);
		grid.setAdapter(new ColorPickerAdapter(context));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choosenColor = "#" + ColorPickerAdapter.colors[position][0];
				dismiss();
			}
		});
	}
}
