/*
 * Fills the widget configuration grid with the endpoints loaded from preferences when the adapter
 * is built. Each tile shows the first and second line strings, a monitor thumbnail with a
 * reflection, and the group color if one is set. A click on an entry with extra features stores
 * that entry's UUID as the widget's "pipeline" preference and hands control to the hosting
 * RPiWidgetConfigure, which updates the widget and finishes.
 */
package pl.tormedor.rpicamviewer2;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.tormedor.rpicamviewer2.tools.MsgTools;

public class RPiWidgetConfigureAdapter extends BaseAdapter {

	private Context context;
	private int appWidgetId_ = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Loaded on its own from preferences, separately from the activity's list.
	 */
	private ArrayList<RPiEndPoint> rpis_;
	
	public RPiWidgetConfigureAdapter(Context context, int appWidgetId) {
		this.context = context;
		appWidgetId_ = appWidgetId; 
		rpis_ = RPiEndPoint.loadArray(this.context);	
	}
	
    @Override
    public int getCount() {
        return rpis_.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the endpoint.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Reflections reflections = new Reflections(context);
        
        View gridItemView = null;
        
        if (position < rpis_.size()) {
        	// A new view is inflated on each call, and convertView is not reused.
        	gridItemView = LayoutInflater.from(context).inflate(R.layout.main_gridview_item, null);
        	
        	if (gridItemView == null) {
        		return gridItemView;
        	}
        	
        	TextView gridItemTextView = (TextView) gridItemView.findViewById(R.id.gridview_item_text);
        	ImageView gridImageView = (ImageView) gridItemView.findViewById(R.id.gridview_item_image);
        	TextView gridItemTextDetailedView = (TextView) gridItemView.findViewById(R.id.gridview_item_text_detailed);
        	
        	ImageView img_add_to_group = (ImageView) gridItemView.findViewById(R.id.img_add_to_group);

        	LinearLayout layout1 = (LinearLayout) gridItemView.findViewById(R.id.layout1);

        	// Only entries without extra features get the distinct background, which marks them as
        	// unusable for the widget.
        	if (rpis_.get(position).extraFeaturesEnabled_ == false)
        		layout1.setBackgroundResource(R.drawable.shape_main_griditem_no_extended_features);
        	
        	refreshPosition(position, img_add_to_group);
        	
        	Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.buttonmonitor);
        	
        	
        	gridItemTextView.setText(rpis_.get(position).getFirstLineString());
        	gridItemTextDetailedView.setText(rpis_.get(position).getSecondLineString());
        	gridImageView.setImageBitmap(reflections.createReflections(thumb));	
        	
        }
        
        // getCount reports only the list size, so the grid asks only for positions below it.
        if (position >= rpis_.size()) {
        	// "add new item" tile
        	gridItemView = LayoutInflater.from(context).inflate(R.layout.main_gridview_item_add, null);
        }
 
        return gridItemView;
    }
    
    /**
     * An empty bgcolor_ leaves the default background. Any other value must be in a form that
     * Color.parseColor accepts, such as "#RRGGBB", or it throws, and it darkens the view's
     * background drawable.
     */
    private void refreshPosition(int position, View item) {
		if (rpis_.get(position).bgcolor_.equals("") == false) {
			ImageView img_add_to_group = (ImageView) item.findViewById(R.id.img_add_to_group);
			img_add_to_group.getBackground().setColorFilter(Color.parseColor(rpis_.get(position).bgcolor_), PorterDuff.Mode.DARKEN);
			img_add_to_group.invalidate();
		}
	}
    
    public AdapterView.OnItemClickListener mainGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        	
        	// Taps on entries without extra features only show a toast and leave the widget
        	// unconfigured.
        	if (position < rpis_.size()) {
        		if (rpis_.get(position).extraFeaturesEnabled_ == false) {
        			MsgTools.showToast(context, "Please enable \"Extra Features\" in stream configuration to preview it in your desktop widgets");
        		}
        		else {
		        	// The UUID is stored rather than the position, because indices shift when the
		        	// list is edited, while the UUID is saved with the entry.
		        	RpiWidget.setInstancePref(view.getContext(), appWidgetId_, "pipeline", rpis_.get(position).getUUID());
		        	
		            ((RPiWidgetConfigure) context).updateAndClose(view.getContext());	        	        		
        		} 
        	}


        }
    }; 
   
}
