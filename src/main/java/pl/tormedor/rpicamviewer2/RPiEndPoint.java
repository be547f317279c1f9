/*
 * Holds the settings of one video stream source and turns them into a GStreamer pipeline
 * description. An endpoint is filled in one of three ways: from Intent extras whose keys end in a
 * position suffix, from default SharedPreferences keys "rpis_*" plus that suffix, or from an
 * explicit ip, port and description. fillIntent writes the same extras keys that the Intent
 * constructor reads. save writes the same preference keys that the SharedPreferences constructor
 * reads. loadArray and saveArray move a whole list through the "rpis_size" count plus indexed
 * keys, and buildPipeline combines the base pipeline with the optional snapshot tee and resize.
 */
package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class RPiEndPoint {

	String ip_ = "0.0.0.0";
	String name_ = "";
	int port_ = 5000;
	String desc_ = "";
	public String bgcolor_ = "";
	boolean isAdvanced_ = false;
	String customPipeline_ = "";
	ArrayList<String> plugins_ = new ArrayList<String>();
	boolean extraFeaturesEnabled_ = false;
	boolean extraResizeVideoEnabled_ = false;
	boolean extraFeaturesSoundEnabled_ = false;
	/**
	 * A fresh random UUID is made in every constructor and is replaced only by a stored non-empty
	 * uuid, so an entry keeps its identity across save and load even when its index changes.
	 */
	private String uuid_ = "";
	
	/**
	 * Set true by the SharedPreferences and explicit constructors, and by the Intent constructor
	 * only when a host extra exists; the no-argument constructor leaves it false.
	 */
	boolean initialized_ = false;
	
	/**
	 * Zero means no size is set; the pipeline is rescaled only when both dimensions are above
	 * zero.
	 */
	int windowHeight_ = 0;
	int windowWidth_ = 0;
	
	String viewAspectRatio_ = "1.6";
	boolean fullscreen_ = false;
	boolean autoplay_ = false;
	
	
	public RPiEndPoint() {
		uuid_ = UUID.randomUUID().toString();
	}	
	
	/**
	 * The intent must carry extras, because the bundle is used without a null check; any missing
	 * key falls back to the field's default.
	 */
	public RPiEndPoint(Intent i, int pos) {
		uuid_ = UUID.randomUUID().toString();
		Bundle extras = i.getExtras();	
		if (extras.getString("host"+pos) != null) {
			ip_ = extras.getString("host"+pos);
			initialized_ = true;
		}
		port_ = extras.getInt("port"+pos,5000);
		if (extras.getString("description"+pos) != null)
			desc_ = extras.getString("description"+pos);

		if (extras.getString("bgcolor"+pos) != null)
			bgcolor_ = extras.getString("bgcolor"+pos);
		
		isAdvanced_ = extras.getBoolean("advanced"+pos, false);
		extraFeaturesEnabled_ = extras.getBoolean("extraFeaturesEnabled"+pos, false);
		extraFeaturesSoundEnabled_ = extras.getBoolean("extraFeaturesSoundEnabled"+pos, false);
		extraResizeVideoEnabled_ = extras.getBoolean("extraResizeVideoEnabled"+pos, false);
		// Bundle.getString with a default returns "1.6" when the key has no value.
		viewAspectRatio_ = extras.getString("aspectRatio"+pos, "1.6");
		// Each endpoint reads its own "full_screen"+pos; the unsuffixed "full_screen" is the
		// preview's own flag, which the last fillIntent sets.
		fullscreen_ = extras.getBoolean("full_screen"+pos, false);
		windowWidth_ = extras.getInt("width"+pos,0);
		windowHeight_ = extras.getInt("height"+pos,0);
		autoplay_ = extras.getBoolean("autoplay"+pos, false);
		
		// When present, the list read from the extras replaces the field's list.
		if (extras.getStringArrayList("plugins"+pos) != null) 
			plugins_ = extras.getStringArrayList("plugins"+pos);
		
		if (extras.getString("custom_pipeline"+pos) != null) 
			customPipeline_ = extras.getString("custom_pipeline"+pos);				
			
		if (extras.getString("name"+pos) != null) {
			name_ = extras.getString("name"+pos);
		}
		// An empty uuid extra keeps the random UUID made above.
		if (extras.getString("uuid"+pos) != null && extras.getString("uuid"+pos).length() > 0) {
			uuid_ = extras.getString("uuid"+pos);
		}		
	}
	
	/**
	 * Always marks the entry initialized, so a position with no stored keys still gives an
	 * endpoint built entirely from defaults.
	 */
	public RPiEndPoint(SharedPreferences sp, int pos) {
		uuid_ = UUID.randomUUID().toString();
		
		ip_ = sp.getString("rpis_ip"+pos, "0.0.0.0");
		port_ = sp.getInt("rpis_port"+pos,5000);
		desc_ = sp.getString("rpis_desc"+pos, "");
		
		bgcolor_ = sp.getString("rpis_group_color"+pos, "");
		
		isAdvanced_ = sp.getBoolean("rpis_advanced"+pos,false);
		extraFeaturesEnabled_ = sp.getBoolean("rpis_extra_features_enabled"+pos,false);
		extraFeaturesSoundEnabled_ = sp.getBoolean("rpis_extra_features_sound_enabled"+pos,false);
		extraResizeVideoEnabled_ = sp.getBoolean("rpis_extra_resize_video_enabled"+pos,false);
		viewAspectRatio_ = sp.getString("rpis_viewAspectRatio"+pos, "1.6");
		fullscreen_ = sp.getBoolean("rpis_fullscreen"+pos,false);
		windowHeight_ = sp.getInt("rpis_height"+pos,0);
		windowWidth_ = sp.getInt("rpis_width"+pos,0);
		autoplay_ = sp.getBoolean("rpis_autoplay"+pos,false);
		customPipeline_ = sp.getString("rpis_custom_pipeline"+pos, "");
		
		// A string set has no defined order, so the plugin order after loading may differ from the
		// order in which the plugins were saved.
		if (sp.getStringSet("rpis_plugins"+pos, null) != null) {
			Set<String> rp = sp.getStringSet("rpis_plugins"+pos, null);
			plugins_.clear();
			plugins_.addAll(rp);
		}
			
		name_ = sp.getString("rpis_name"+pos, "");
		
		String stUuid = sp.getString("rpis_uuid"+pos, "");
		if (stUuid != null && stUuid.length() > 0)
			uuid_ = stUuid;
		
		initialized_ = true;
	}
	
	public RPiEndPoint(String ip, int port, String desc){
		ip_ = ip;
		port_ = port;
		desc_ = desc;
		uuid_ = UUID.randomUUID().toString();
		initialized_ = true;
	}
	
	/**
	 * Reads the stored count and builds one endpoint per index from 0 to count minus 1; a missing
	 * count gives an empty list.
	 */
	public static ArrayList<RPiEndPoint> loadArray(Context context){
			
		ArrayList <RPiEndPoint> ret = new ArrayList<RPiEndPoint>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int size = sp.getInt("rpis_size", 0);  
		
			
		for(int i=0;i< size;i++) {
			ret.add(new RPiEndPoint(sp, i));
		}

		return ret;
	}
	
	/**
	 * Writes the count and every entry through one editor, so all values are committed together,
	 * and returns commit's success flag. Keys at indices at or above the new count stay in
	 * storage, but loadArray never reads past rpis_size.
	 */
	public static boolean saveArray(Context context, ArrayList <RPiEndPoint> rpis)
    {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
		editor.putInt("rpis_size", rpis.size());

        for(int i=0;i<rpis.size();i++)
        {
        	rpis.get(i).save(editor, i);
            
        }
        
        return editor.commit();    
      
        
    }
	
	public boolean isInitialized(){
		return initialized_;
	}
	
	/**
	 * Keys carry the position suffix so several endpoints can share one Intent, and the Intent
	 * constructor reads them back with the same suffix.
	 */
	public void fillIntent(Intent retintent, int pos) {
		retintent.putExtra("host"+pos, ip_);
		retintent.putExtra("port"+pos, port_);
		retintent.putExtra("description"+pos, desc_);
		retintent.putExtra("bgcolor"+pos, bgcolor_);
		retintent.putExtra("advanced"+pos, isAdvanced_);
		retintent.putExtra("extraFeaturesEnabled"+pos, extraFeaturesEnabled_);
		retintent.putExtra("extraFeaturesSoundEnabled"+pos, extraFeaturesSoundEnabled_);
		retintent.putExtra("extraResizeVideoEnabled"+pos, extraResizeVideoEnabled_);
		retintent.putExtra("autoplay"+pos, autoplay_);
		retintent.putExtra("aspectRatio"+pos,  viewAspectRatio_);
		retintent.putExtra("full_screen",  fullscreen_);
		retintent.putExtra("full_screen"+pos,  fullscreen_);
		retintent.putExtra("width"+pos,  windowWidth_);
		retintent.putExtra("height"+pos,  windowHeight_);
		retintent.putExtra("custom_pipeline"+pos, customPipeline_);
		retintent.putExtra("plugins"+pos, plugins_);
		retintent.putExtra("name"+pos, name_);
		retintent.putExtra("uuid"+pos, uuid_);
	}
	
	/**
	 * Only stages values in the editor, and the caller must commit. Each key is removed and then
	 * put again at this position.
	 */
	public void save(SharedPreferences.Editor editor, int pos) {

		editor.remove("rpis_ip"+pos);
        editor.putString("rpis_ip"+pos, ip_);  
        editor.remove("rpis_port"+pos);
        editor.putInt("rpis_port"+pos, port_);
        editor.remove("rpis_desc"+pos);
        editor.putString("rpis_desc"+pos, desc_);
        editor.remove("rpis_group_color"+pos);
        editor.putString("rpis_group_color"+pos, bgcolor_);        
        editor.remove("rpis_advanced"+pos);
        editor.putBoolean("rpis_advanced"+pos, isAdvanced_);
        editor.remove("rpis_extra_features_enabled"+pos);
        editor.putBoolean("rpis_extra_features_enabled"+pos, extraFeaturesEnabled_);
        editor.remove("rpis_extra_features_sound_enabled"+pos);
        editor.putBoolean("rpis_extra_features_sound_enabled"+pos, extraFeaturesSoundEnabled_);
        editor.remove("rpis_extra_resize_video_enabled"+pos);
        editor.putBoolean("rpis_extra_resize_video_enabled"+pos, extraResizeVideoEnabled_);                
        editor.remove("rpis_autoplay"+pos);
        editor.putBoolean("rpis_autoplay"+pos, autoplay_);
        editor.remove("rpis_viewAspectRatio"+pos);
        editor.putString("rpis_viewAspectRatio"+pos, viewAspectRatio_);                
        editor.remove("rpis_fullscreen"+pos);
        editor.putBoolean("rpis_fullscreen"+pos, fullscreen_);
        editor.remove("rpis_height"+pos);
        editor.putInt("rpis_height"+pos, windowHeight_);
        editor.remove("rpis_width"+pos);
        editor.putInt("rpis_width"+pos, windowWidth_);        
        editor.remove("rpis_custom_pipeline"+pos);
        editor.putString("rpis_custom_pipeline"+pos, customPipeline_);
        
        editor.remove("rpis_plugins"+pos);
        // Stored as a HashSet, so duplicate plugin names collapse into one and the order is not
        // kept.
        editor.putStringSet("rpis_plugins"+pos, new HashSet<String>(plugins_));        
        
        editor.remove("rpis_name"+pos);
        editor.putString("rpis_name"+pos, name_);
        
        editor.remove("rpis_uuid"+pos);
        editor.putString("rpis_uuid"+pos, uuid_);
	}
	
	public String chooseBasePipeline() {
		
		if (isAdvanced_ == true) {
			return customPipeline_;
		}
		else {
			return "tcpclientsrc host=" + ip_ + " port=" + port_ + " ! gdpdepay ! rtph264depay ! avdec_h264 ! videoconvert ! autovideosink sync=false";
		}
	}
	
	public String buildPipeline() {
		
		
		String ret = chooseBasePipeline();
		
		// Without extra features the base pipeline is returned with no tee and no resize.
		if (extraFeaturesEnabled_ == false)
			return ret;
		
		return buildPipelinewithExtraFeatures(ret, extraFeaturesSoundEnabled_, extraResizeVideoEnabled_, windowWidth_, windowHeight_);
		
	}
	
	/**
	 * Splits the decoded video with a tee named rpiviewt001. One branch, queued at two buffers,
	 * JPEG-encodes frames into an appsink named rpiappsinkt001, and the other branch feeds
	 * autovideosink. The element names give later code fixed handles.
	 */
	public String buildPipelinewithExtraFeatures(String pipeline, boolean enableSound, boolean enableResizing, int width, int height) {
		
		String ret;
		
		if (pipeline.startsWith("playbin ")) {
			// playbin is swapped for uridecodebin so the decoded stream can be split into a snapshot branch
			String typeofriginal = "playbin";
			String targetsource = "uridecodebin";
			// Drops "playbin " (7 characters plus the space), so "playbin uri=X" leaves "uri=X",
			// which is attached to uridecodebin.
			String orginalPipelinePart = pipeline.substring(typeofriginal.length()+1);

			if (enableSound) {
				// With sound, the decoder is named rpiviewdec001 so its audio goes to the audio
				// chain and "rpiviewdec001." then routes its video pad into the tee.
				ret = targetsource + " " + orginalPipelinePart + " name=rpiviewdec001";
				ret += " ! audioconvert ! audioresample ! autoaudiosink rpiviewdec001. ! queue ! tee name=rpiviewt001";
				ret += " ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001 rpiviewt001. ! queue ! autovideosink";
			}
			else {
				ret = targetsource + " " + orginalPipelinePart;
				ret += " ! tee name=rpiviewt001";
				ret += " ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001 rpiviewt001. ! queue ! autovideosink";
			}
			// The sync setting of the original pipeline is carried over by appending it to the
			// trailing autovideosink of the rebuilt string.
			if (pipeline.matches(".*autovideosink sync=false.*"))
				ret += " sync=false";
			
			if (pipeline.matches(".*autovideosink sync=true.*"))
				ret += " sync=true";
		}
		else if (pipeline.startsWith("videotestsrc ")) {
			ret = pipeline;
			// Names the test source rpiviewdec001 so the source has the same name as in the
			// playbin branch.
			ret = ret.replace("videotestsrc ", "videotestsrc name=rpiviewdec001 ");
			ret = ret.replace("autovideosink", "tee name=rpiviewt001 ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001 rpiviewt001. ! queue ! autovideosink");
		}
		else {
			ret = pipeline;
			// String.replace does not rescan its own output, so each autovideosink in the input
			// becomes one tee section. A pipeline with no autovideosink comes back unchanged,
			// without an appsink.
			ret = ret.replace("autovideosink", "tee name=rpiviewt001 ! queue max-size-buffers=2 ! jpegenc ! appsink name=rpiappsinkt001 rpiviewt001. ! queue ! autovideosink");
		}
		
		// Runs after the tee is inserted, so only the display branch is scaled, e.g. 640x480 gives
		// "videoscale ! video/x-raw, width=640, height=480 ! autovideosink".
		if (enableResizing && width > 0 && height > 0) {
			ret = ret.replace("autovideosink", "videoscale ! video/x-raw, width=" + width + ", height=" + height + " ! autovideosink");
		}
		
		return ret;
	}
	
	/**
	 * Uses only its arguments and ignores the endpoint's own fields.
	 */
	public String buildPipeline(String ip, int port) {
		return "tcpclientsrc host=" + ip + " port=" + port + " ! gdpdepay ! rtph264depay ! avdec_h264 ! videoconvert ! autovideosink sync=false";
	}
	
	public String getFirstLineString() {
		if (name_.length() == 0)
			return ip_ + ":" + port_;		
		else
			return name_;
	}
	
	public CharSequence getSecondLineString() {
		return desc_;		
	}	
	
	/**
	 * Gives "first (second) " with a trailing space, and this is the text an ArrayAdapter shows
	 * for each endpoint.
	 */
	@Override
	public String toString() {
		return getFirstLineString() + " (" + getSecondLineString() + ") ";
	}

	public String getUUID() {
		return uuid_;
	}
}
