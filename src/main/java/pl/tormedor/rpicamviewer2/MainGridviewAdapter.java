/*
 * Feeds the main grid with one cell per saved camera endpoint plus a trailing cell that adds a new
 * one, so getCount is the list size plus one. The endpoint list is loaded once in the constructor
 * and held in rpis_. Each change (add, remove, reorder, recolour, edit) writes the whole list back
 * with saveArray, asks MainActivity to recount its group badges, and notifies the grid. Taps
 * launch CameraPreview for one entry, long presses open an options dialog, and runStreams launches
 * a whole colour group at once.
 */
package pl.tormedor.rpicamviewer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.tormedor.rpicamviewer2.tools.MsgTools;

public class MainGridviewAdapter extends BaseAdapter {
	/**
	 * Request code for the edit screen; MainActivity.onActivityResult matches results against it.
	 */
	static final int EDIT_ENTRY_REQUEST = 1;  // The request code
	private Context context;
    private Dialog dialog;

	public MainGridviewAdapter(Context context) {
		this.context = context;
		// Loaded once here. Later changes are written back through saveArray.
		this.rpis_ = RPiEndPoint.loadArray(this.context);
	}

	public AdapterView.OnItemLongClickListener mainGridViewOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
			// The trailing add cell has no entry to offer options for.
			if (position < rpis_.size())
				showOptionsForItem(view.getContext(), position);
			return true;
		}
	};
	/**
	 * Click on grid View Listener
	 */
	public AdapterView.OnItemClickListener mainGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			if (position < rpis_.size())
				runStream(view.getContext(), position);
			if (position == rpis_.size()) {
				rpis_.add(new RPiEndPoint("0.0.0.0",5000, "New RaspberryPi device"));
				RPiEndPoint.saveArray(context, rpis_);
				refreshGroupsIfNeeded();
				notifyDataSetChanged();
			}
		}
	};
	

	/**
	 * Only a MainActivity host has badges, so with any other context the recount is skipped.
	 */
	private void refreshGroupsIfNeeded() {
		if (context instanceof MainActivity) {
			((MainActivity) context).refreshGroups();
		}
	}

	/**
	 * Collects the entries whose colour matches group colorId and sends them all to one
	 * CameraPreview. More than four entries, or none, shows an error instead. Otherwise each entry
	 * is written into the same intent with its running index; for example, three entries get 0, 1
	 * and 2. launchContext must be an Activity because of the cast.
	 */
	public void runStreams(Context launchContext, int colorId) {
		ArrayList<RPiEndPoint> rpis = findRpisForColor(ColorPickerAdapter.colors[colorId][0]);
		if (rpis.size() > 4) { MsgTools.showError(this.context, "Group size is bigger than 4. You cannot run more than 4 previews on single screen", "Cannot launch preview");}
		else {
			if (rpis.size() == 0) MsgTools.showError(this.context, "Group is empty. Please attach some configurations to this group by choosing color for items above and launch bulk preview once again.", "Cannot launch preview");
			else {
				Intent intent = new Intent(launchContext, CameraPreview.class);
				int pos = 0;
				for (RPiEndPoint rpi: rpis) {
					rpi.fillIntent(intent, pos);
					pos++;
				}
				// Execute the intent starting a new Activity for a result
				((Activity)launchContext).startActivityForResult(intent, 0);
			}
	}
		
	}
	/**
	 * Stored colours carry a leading '#' while palette strings do not, hence the prefix. Entries
	 * with no colour count as the FFFFFF group, so for color "FFFFFF" an entry whose bgcolor_ is
	 * "" is returned too. countItemsForcolor uses the same rule, so both must change together.
	 */
	private ArrayList<RPiEndPoint> findRpisForColor(String color) {
		ArrayList<RPiEndPoint> ret = new ArrayList<RPiEndPoint>();
		for (RPiEndPoint rpi: rpis_) {
			if (rpi.bgcolor_.equals("#"+color) || (color.equals("FFFFFF") && (rpi.bgcolor_.length() == 0))) ret.add(rpi);
		}
		return ret;
	}

	/**
	 * Implementation of open a new Activity in asynchronous mode
	 */
	private void runStream(Context launchContext, int position) {
		RPiEndPoint rpi = rpis_.get(position);
		Intent intent = new Intent(launchContext, CameraPreview.class);
		// Written as index 0, the same slot runStreams uses for the first entry of a group.
		rpi.fillIntent(intent, 0);
		// Execute the intent starting a new Activity for a result
		((Activity)launchContext).startActivityForResult(intent, 0);
	}

	
	private ArrayList<RPiEndPoint> rpis_;

	@Override
	public int getCount() {
		// The extra slot is the add cell at position rpis_.size().
		return rpis_.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than an entry, since the add cell has no entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Tints the group button with the entry's stored colour; entries with an empty colour keep the
	 * untinted background. Callers pass the button itself, which findViewById returns when its own
	 * id matches.
	 */
	private void refreshPosition(int position, View view) {
		if (!rpis_.get(position).bgcolor_.equals("")){
			ImageView img_add_to_group = (ImageView) view
					.findViewById(R.id.img_add_to_group);
			img_add_to_group.getBackground()
					.setColorFilter(Color.parseColor(rpis_.get(position).bgcolor_), PorterDuff.Mode.DARKEN);
			img_add_to_group.invalidate();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = null;
		TextView detailsView;
		ImageView img_add_to_group;

		Bitmap bitmap; // Variable for storing the default image for all grid
						// items

		Reflections reflections = new Reflections(context);

		// Entry rows get their text, the reflected monitor image and a colour-button handler bound
		// to this position. The add cell gets its own layout with no handlers.
		if (position < rpis_.size()) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.main_gridview_item, null);
			if (itemView == null) return itemView;
			TextView nameView = (TextView) itemView
					.findViewById(R.id.gridview_item_text);
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.gridview_item_image);
			detailsView = (TextView) itemView
					.findViewById(R.id.gridview_item_text_detailed);
			
			img_add_to_group = (ImageView) itemView
					.findViewById(R.id.img_add_to_group);
			refreshPosition(position,img_add_to_group);
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.buttonmonitor);

			nameView.setText(rpis_.get(position).getFirstLineString());
			detailsView.setText(rpis_.get(position).getSecondLineString());

			imageView.setImageBitmap(reflections
					.createReflections(bitmap));

			img_add_to_group.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeGroupForItem(position, v);
				}
			});
		}
		if (position >= rpis_.size()) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.main_gridview_item_add, null);
		}

		return itemView;
	}


	/**
	 * Opens the colour picker and applies its choice when the picker is dismissed. An empty
	 * choosenColor leaves the entry unchanged.
	 */
	protected void changeGroupForItem(final int position, final View v) {
		dialog = new ColorPickerDialog(this.context);
		dialog.show();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				ColorPickerDialog dlg = (ColorPickerDialog) dialog;
				if (!dlg.choosenColor.equals("")) setColorForGroup(position, dlg.choosenColor, v);
			}

		});
	}

	/**
	 * Stores the new colour on the entry and retints the button at once, then saves, recounts the
	 * badges and redraws the grid.
	 */
	protected void setColorForGroup(int position, final String choosenColor, final View v) {
		if (choosenColor.length() != 0) {
			rpis_.get(position).bgcolor_ = choosenColor;
			refreshPosition(position,v);
			RPiEndPoint.saveArray(context, rpis_);
			refreshGroupsIfNeeded();
			notifyDataSetChanged();
		}
	}

	@SuppressWarnings("deprecation")
	private void showOptionsForItem(Context dialogContext, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("Options:");
		// Each label's array index is the which value switched on below, so reordering these
		// labels changes which action runs.
		final String[] names = { "Run stream", "Edit", "Remove", "Show pipeline", "Move Up", "Move Down" };
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				switch (which) {
				case 0:
					runStream(context, position);
					break;
				case 1:
					RPiEndPoint rpi = rpis_.get(position);

					Intent intent = new Intent(context, RPiEditActivity.class);

					rpi.fillIntent(intent, 0);
					// The edit screen returns this position so updateRpi can put the result back
					// in the same slot. The current window size goes along as the width and height
					// extras.
					intent.putExtra("position", position);
					int windowHeight = ((Activity) context).getWindow()
							.getDecorView().getHeight();
					int windowWidth = ((Activity) context).getWindow()
							.getDecorView().getWidth();
					intent.putExtra("width", windowWidth);
					intent.putExtra("height", windowHeight);
					// Execute the intent starting a new Activity for a result
					((Activity) context)
							.startActivityForResult(intent, EDIT_ENTRY_REQUEST);
					break;
				case 2:
					// Removing shifts every later entry down one position. The save and redraw
					// that follow keep the stored list and the grid in step.
					rpis_.remove(position);
					RPiEndPoint.saveArray(context, rpis_);
					refreshGroupsIfNeeded();
					notifyDataSetChanged();
					break;
				case 3:
					RPiEndPoint rpi1 = rpis_.get(position);
					if (rpi1 != null) {
						MsgTools.showMessage(context, rpi1.buildPipeline(), "Pipeline preview");
					}
					
					break;
				case 4:
					RPiEndPoint rpi2 = rpis_.get(position);
					// Move Up swaps with the previous entry and does nothing at the top; for
					// example, position 2 trades places with 1.
					if ((rpi2 != null) && (position > 0)) {
						RPiEndPoint rpi2copy = rpis_.get(position-1);
						rpis_.set(position-1, rpi2);
						rpis_.set(position, rpi2copy);
						RPiEndPoint.saveArray(context, rpis_);
						refreshGroupsIfNeeded();
						notifyDataSetChanged();
					}
					break;
				case 5:
					RPiEndPoint rpi3 = rpis_.get(position);
					// Move Down is skipped for the last entry because there is no next entry to
					// swap with.
					if ((rpi3 != null) && (position < rpis_.size()-1)) {
						RPiEndPoint rpi3copy = rpis_.get(position+1);
						rpis_.set(position+1, rpi3);
						rpis_.set(position, rpi3copy);
						RPiEndPoint.saveArray(context, rpis_);
						refreshGroupsIfNeeded();
						notifyDataSetChanged();
					}
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Replaces the entry at position with the edited one, then saves and refreshes like the other
	 * changes.
	 */
	public void updateRpi(RPiEndPoint rpi, int position) {
		rpis_.set(position, rpi);
		RPiEndPoint.saveArray(context, rpis_);
		refreshGroupsIfNeeded();
		notifyDataSetChanged();
	}

	/**
	 * Counts the entries in palette group i with the same match as findRpisForColor, including
	 * uncoloured entries in the FFFFFF group.
	 */
	public Integer countItemsForcolor(int i) {
		Integer r = 0;
		for(RPiEndPoint rpi:rpis_) {
			if (rpi.bgcolor_.equals("#"+ColorPickerAdapter.colors[i][0]) || (ColorPickerAdapter.colors[i][0].equals("FFFFFF") && (rpi.bgcolor_.length() == 0))) r++;
		}
		return r;
	}
}
