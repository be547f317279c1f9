/*
 * Screen for editing one camera endpoint. It loads an RPiEndPoint from the launching intent into
 * its fields and keeps the generated pipeline text and the enabled state of the options in step
 * through refreshView. On save it writes the fields back into the endpoint and returns it in the
 * same intent along with the list position. It also lists every plugin service found by
 * PluginsHelper and creates a RunningPlugin for each. When ServiceHandler gets a message naming
 * that class, it fills in the plugin's name, version and description, and onDestroy unbinds them
 * all.
 */
package pl.tormedor.rpicamviewer2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.tormedor.rpicamviewer2.tools.EmailTools;

public class RPiEditActivity extends Activity
{
	public static final String TAG = "RPiEditActivity";
	CheckBox chkAdavncedMode_;
	CheckBox chkAutomaticallyResizeVideo_;
	CheckBox chkEnableExtraFeatures_;
	CheckBox chkEnableSoundExtraFeatures_;
	CheckBox chkStartFullscreen_;
	
	/**
	 * These are three parallel lists: index i in pluginsViewList, pluginsDefList and
	 * layoutRunningPlugins_ describes the same plugin, because fillPluginsList adds to all three
	 * in one pass. The save handler and ServiceHandler rely on that alignment.
	 */
	ArrayList<View> pluginsViewList = new ArrayList<View>();
	ArrayList<PluginDef> pluginsDefList = new ArrayList<PluginDef>();
	ArrayList<RunningPlugin> layoutRunningPlugins_ = new ArrayList<RunningPlugin>();

	EditText txtPipeline_;
	EditText txtTransormedPipeline_;
	EditText txtDescription_;	
	EditText txtPort_;	
	EditText txtIP_;	
	EditText txtName_;	
	EditText txtResizeToWidth_;
	EditText txtResizeToHeight_;
	EditText txtAspectRatio_;
	ImageView lblSwitchWidthHeight_;
	TextView lblIP_;
	TextView lblPort_;
	LinearLayout layoutPlugins_;
	
	RPiEndPoint rpi_;
	/**
	 * Index of the edited entry in the caller's list, read from the "position" extra and sent back
	 * on save; it is -1 when the extra is absent.
	 */
	int position_ = -1;
	
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	/**
	 * Guard that makes refreshView ignore calls made while it is already running, since its own
	 * setText on the pipeline field fires the text watcher that calls it.
	 */
	private boolean refreshing = false;
	
	// Handler on the main looper that receives plugin query notifications
	private final class ServiceHandler extends Handler {
	      public ServiceHandler(Looper looper) {
	          super(looper);
	      }
	      @Override
	      public void handleMessage(Message msg) {	    	  
	    	  // Looks up the definition whose className matches the message, and its position i
	    	  // selects the row view and RunningPlugin at the same index. Only the first match is
	    	  // updated, and a class name with no match changes nothing.
	    	  String className = msg.getData().getString("className");
	    	  int i = 0;
	    	  for (PluginDef pluginDef: pluginsDefList) {
	    		  if (pluginDef.className.equals(className) == false)
	    		  {
	    			  i++;
	    			  continue;
	    		  }
	    		  
	    		  View view = pluginsViewList.get(i);
	    		  RunningPlugin rplugin = layoutRunningPlugins_.get(i);
	    		  	                
	    		  TextView txtDesc = (TextView) view.findViewById(R.id.desc);
	              TextView txtVersion = (TextView) view.findViewById(R.id.version);
	              CheckBox txtName = (CheckBox) view.findViewById(R.id.checkBox1);    	                	              
	              
	              // If a remote call throws, fields already read keep their new values and the
	              // rest keep the old ones. The row shows whatever pluginDef then holds.
	              try {
	            	pluginDef.name = rplugin.opService.pluginName();  
					pluginDef.version = rplugin.opService.pluginVersion();
					pluginDef.desc = rplugin.opService.pluginDescription();
				} catch (RemoteException e) {
					Log.e(TAG,String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
	              
				txtName.setText(pluginDef.name);
				txtDesc.setText(pluginDef.desc);
				txtVersion.setText(pluginDef.version);

				break;
	    	  }  
	      }
	}
			
	@Override
	protected void onDestroy() 
	{
		for (RunningPlugin rplugin : layoutRunningPlugins_)
		{			
			// Each RunningPlugin's service connection is released before the activity goes away,
			// and the reference is cleared afterwards.
			unbindService(rplugin.opServiceConnection);
			rplugin.opServiceConnection = null;
		}
		
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rpi_edit);
		// The endpoint under edit is read from the launching intent; the save handler writes it
		// back into that same intent.
		rpi_ = new RPiEndPoint(getIntent(),0);
		
		// width and height are only fallbacks for the resize fields. A stored window size above 0
		// wins; otherwise these extras are shown, e.g. windowHeight_ 0 with a height extra of 480
		// shows 480.
		int width = getIntent().getExtras().getInt("width");
		int height = getIntent().getExtras().getInt("height");
		
		Bundle extras = getIntent().getExtras();
	    position_ = extras.getInt("position",-1);
		
		setTitle("Edit pipeline");
		
		txtDescription_ = (EditText)findViewById(R.id.txtDescription);
		txtPort_ = (EditText)findViewById(R.id.txtPort);
		txtIP_ = (EditText)findViewById(R.id.txtIP);
		txtName_ = (EditText)findViewById(R.id.txtName);
		chkAdavncedMode_ = (CheckBox)findViewById(R.id.chkAdavncedMode);
		chkAutomaticallyResizeVideo_ = (CheckBox)findViewById(R.id.chkAutomaticallyResize);
		chkEnableExtraFeatures_ = (CheckBox)findViewById(R.id.chkEnableExtraFeatures);
		chkEnableSoundExtraFeatures_ = (CheckBox)findViewById(R.id.chkEnableSoundExtraFeatures);
		txtPipeline_ = (EditText)findViewById(R.id.txtPipeline);
		txtTransormedPipeline_ = (EditText)findViewById(R.id.txtTransormedPipeline);
		
		txtResizeToWidth_ = (EditText)findViewById(R.id.resizeToWidth);
		txtResizeToHeight_ = (EditText)findViewById(R.id.resizeToHeight);
		txtAspectRatio_ = (EditText)findViewById(R.id.aspectRatio);
		chkStartFullscreen_ = (CheckBox)findViewById(R.id.chkStartFullscreen);
		lblSwitchWidthHeight_ = (ImageView)findViewById(R.id.image_switch_width_height);
		lblIP_ = (TextView)findViewById(R.id.lblIP);
		lblPort_ = (TextView)findViewById(R.id.lblPort);
		if (rpi_.windowHeight_>0)
		{
			txtResizeToHeight_.setText(Integer.toString(rpi_.windowHeight_));
		} else {
			txtResizeToHeight_.setText(Integer.toString(height));
		}
		if (rpi_.windowWidth_ > 0)
		{
			txtResizeToWidth_.setText(Integer.toString(rpi_.windowWidth_));
		} else {
			txtResizeToWidth_.setText(Integer.toString(width));
		}		
		
		
		String sPort = String.valueOf(rpi_.port_);
				
		txtIP_.setText(rpi_.ip_);
		txtPort_.setText(sPort);
		// An endpoint without a name shows ip:port instead, e.g. ip_ "cam" and port_ 5000 give
		// "cam:5000". That text is saved as the name unless the user edits it.
		if (rpi_.name_.length()==0)
		{
			txtName_.setText(rpi_.ip_+":"+sPort);
		} else {
			txtName_.setText(rpi_.name_);
		}

		txtDescription_.setText(rpi_.desc_);
		
		chkAdavncedMode_.setChecked(rpi_.isAdvanced_);
		chkEnableExtraFeatures_.setChecked(rpi_.extraFeaturesEnabled_);
		chkAutomaticallyResizeVideo_.setChecked(rpi_.extraResizeVideoEnabled_);		
		txtAspectRatio_.setText(rpi_.viewAspectRatio_);
		chkStartFullscreen_.setChecked(rpi_.fullscreen_);		
		chkEnableSoundExtraFeatures_.setChecked(rpi_.extraFeaturesSoundEnabled_);
		txtPipeline_.setText(rpi_.customPipeline_);
				
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The launching intent is reused as the result, and the endpoint and position are
				// written into it.
				Intent ret = RPiEditActivity.this.getIntent();
				rpi_.name_ = txtName_.getText().toString();
				rpi_.ip_ = txtIP_.getText().toString();
				
				String sPort = txtPort_.getText().toString();
				
				// An empty port field is stored as 0 instead of being parsed.
				if (sPort.length() == 0)
				{
					rpi_.port_ = 0;	
				} else {
					rpi_.port_ = Integer.parseInt(txtPort_.getText().toString());
				}
								
				rpi_.desc_ = txtDescription_.getText().toString();
				rpi_.isAdvanced_ = chkAdavncedMode_.isChecked();
				rpi_.extraFeaturesEnabled_ = chkEnableExtraFeatures_.isChecked();
				rpi_.extraResizeVideoEnabled_ = chkAutomaticallyResizeVideo_.isChecked();				
				rpi_.viewAspectRatio_ = txtAspectRatio_.getText().toString();
				rpi_.fullscreen_ = chkStartFullscreen_.isChecked();
				rpi_.windowHeight_ = parseSize(txtResizeToHeight_);
				rpi_.windowWidth_ = parseSize(txtResizeToWidth_);				
				
				rpi_.extraFeaturesSoundEnabled_ = chkEnableSoundExtraFeatures_.isChecked();				
				rpi_.customPipeline_ = txtPipeline_.getText().toString();
				
				// The plugin list is rebuilt from scratch: only classes whose row checkbox is
				// ticked are kept, in row order.
				rpi_.plugins_.clear();
				for (int i=0; i<pluginsViewList.size();i++)
				{
					View view = pluginsViewList.get(i);
					PluginDef pluginDef = pluginsDefList.get(i);
					
					CheckBox useExtension = (CheckBox) view.findViewById(R.id.checkBox1);	                	                	              
					if (useExtension.isChecked())
					{
						rpi_.plugins_.add(pluginDef.className);	            	   
					}
				}				
				rpi_.fillIntent(ret,0);
				ret.putExtra("position", position_);
				RPiEditActivity.this.setResult(Activity.RESULT_OK, ret);
				RPiEditActivity.this.finish();
			}
		});		
		
		lblSwitchWidthHeight_.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swaps the texts of the two resize fields, e.g. width 640 and height 480 become
				// width 480 and height 640.
				String sHeight = txtResizeToHeight_.getText().toString();
				String sWidth = txtResizeToWidth_.getText().toString();
				txtResizeToHeight_.setText(sWidth);
				txtResizeToWidth_.setText(sHeight);				
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED.
				finish();			
			}
		});
		
		
		ImageButton btnContact = (ImageButton)findViewById(R.id.btnContact);
		btnContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// The email body holds the current pipeline text, plus the transformed one
					// when extra features are on. With no email app installed, the
					// ActivityNotFoundException ends in a toast.
					EmailTools.sendEmail(RPiEditActivity.this, getString(R.string.home_email), getString(R.string.home_email_subject), "Hi\n\n" + getPipeLinesForEmail());
				} catch (ActivityNotFoundException anf)
				{
					Toast.makeText(RPiEditActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();	
				}
			}
		});

		
		// Each option checkbox and the IP, port and pipeline text fields re-run refreshView, so
		// the generated pipeline and the enabled states follow every edit.
		chkAdavncedMode_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {				
				refreshView();				
			}
		});

		chkEnableExtraFeatures_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				refreshView();
			}
		});	

		chkAutomaticallyResizeVideo_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				refreshView();
			}
		});	

		chkEnableSoundExtraFeatures_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				refreshView();
			}
		});	

		txtIP_.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshView();				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		

		txtPort_.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshView();				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		

		txtPipeline_.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshView();				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

			
				
		List<String> spinnerArray =  Arrays.asList (snippets_);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, spinnerArray);
		
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 
        Spinner sItems = (Spinner) findViewById(R.id.spinner1);
        sItems.setAdapter(adapter);

		sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int myPosition, long myID) {
                // Position 0 is the placeholder entry, so choosing it, including the spinner's
                // first automatic selection, leaves the pipeline alone.
                if (myPosition == 0)
                {
                	return;
                }
            	// Advanced mode is switched on before the snippet is written. If it were off, the
            	// refreshView fired by setText would replace the snippet with the pipeline built
            	// from IP and port.
            	chkAdavncedMode_.setChecked(true);
                txtPipeline_.setText(snippets_[myPosition]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Plugin messages are handled on the main looper, so handleMessage can touch the plugin
        // row views directly.
        mServiceLooper = this.getMainLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);        
        
		// The handler must exist before this call, because each RunningPlugin created there is
		// given mServiceHandler.
		fillPluginsList();
		
		// Runs after fillPluginsList because the row checkboxes exist only then. Each saved class
		// ticks the first row with that class name, and saved classes not among the installed
		// plugins are ignored.
		for (String useClass : rpi_.plugins_)
		{
			for (int i=0; i<pluginsDefList.size();i++)
			{
				PluginDef pluginDef = pluginsDefList.get(i);
				if (pluginDef.className.equals(useClass))
				{
					View view = pluginsViewList.get(i);
					CheckBox useExtension = (CheckBox) view.findViewById(R.id.checkBox1);	                	                	              
					useExtension.setChecked(true);
					break;
				}
			}
		}
		// One refresh after loading sets the initial pipeline text and enabled states.
		refreshView();
	}	
	private void fillPluginsList() 
	{
	    LayoutInflater vi = (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		   
	    layoutPlugins_ = (LinearLayout)findViewById(R.id.layoutPlugins);
	    // Replaces the field with the fresh query result; row views and RunningPlugin entries are
	    // then appended in the same order, keeping the three lists aligned.
	    pluginsDefList = PluginsHelper.fillPluginList(this);
	    
	    for (int i=0; i<pluginsDefList.size();i++)
	    {
	        PluginDef pluginDef = pluginsDefList.get(i);
	        View view = vi.inflate(R.layout.country_info, null);

	        TextView txtDesc = (TextView) view.findViewById(R.id.desc);
	        TextView txtVersion = (TextView) view.findViewById(R.id.version);
	        CheckBox txtName = (CheckBox) view.findViewById(R.id.checkBox1);
	        
	        layoutPlugins_.addView(view);
	        pluginsViewList.add(view); // keep track of that element
	        
	        // A row starts with a placeholder label, and ServiceHandler replaces it with the
	        // plugin's name once the matching message arrives.
	        RunningPlugin rplugin = new RunningPlugin(RPiEditActivity.this,pluginDef.pickupAction,pluginDef.packageName,pluginDef.className,0,mServiceHandler);
	        if (rplugin.bindingSuccessful == true)
	        {
	        	txtName.setText("Querying plugin....");
	        } else {
	        	txtName.setText("Error! Cannot query plugin");
	        }
	        
	        layoutRunningPlugins_.add(rplugin);
	    }		
	}
	protected String getPipeLinesForEmail() 
	{
		String ret = "";
		// Without extra features only the raw pipeline is sent. With them, a blank line and the
		// transformed pipeline follow, built from the same inputs refreshView uses.
		if (chkEnableExtraFeatures_.isChecked() == false)
		{
			ret = txtPipeline_.getText().toString();			
		} else {
			ret = txtPipeline_.getText().toString();
			ret += "\n\n";
			ret += rpi_.buildPipelinewithExtraFeatures(
				   txtPipeline_.getText().toString(),
				   chkEnableSoundExtraFeatures_.isChecked(),
				   chkAutomaticallyResizeVideo_.isChecked(),
				   parseSize(txtResizeToWidth_),
				   parseSize(txtResizeToHeight_));			
		}
		return ret;
	}
	/**
	 * An empty size field reads as 0, which skips resizing.
	 */
	private static int parseSize(EditText field)
	{
		String size = field.getText().toString();
		return size.length() == 0 ? 0 : Integer.parseInt(size);
	}
	private void refreshView()
	{
		if (refreshing == true)
		{
			return;
		}
		refreshing = true;

		// Advanced mode lets the user edit the pipeline and hides IP and port. Otherwise the
		// pipeline field is read-only and regenerated from IP and port on every refresh, which
		// discards any hand edits.
		if (chkAdavncedMode_.isChecked() == true)
		{			
			txtPipeline_.setEnabled(true);
			txtIP_.setVisibility(View.GONE);
			txtPort_.setVisibility(View.GONE);
			lblIP_.setVisibility(View.GONE);
			lblPort_.setVisibility(View.GONE);
		} else {
			txtPipeline_.setEnabled(false);
			txtIP_.setVisibility(View.VISIBLE);
			txtPort_.setVisibility(View.VISIBLE);
			lblIP_.setVisibility(View.VISIBLE);
			lblPort_.setVisibility(View.VISIBLE);
			String sPort = txtPort_.getText().toString();
			// An empty port falls back to 5000 for the generated pipeline only; the port field
			// itself stays empty and saves as 0.
			if (sPort == null || sPort.length() == 0)
			{
				sPort = "5000";
			}
			
			txtPipeline_.setText(rpi_.buildPipeline(txtIP_.getText().toString(), Integer.parseInt(sPort)));
		}
	
		// The transformed pipeline is recomputed from the current pipeline text. Without extra
		// features it is cleared and every option that depends on it is disabled.
		if (chkEnableExtraFeatures_.isChecked())
		{
			txtTransormedPipeline_.setText(rpi_.buildPipelinewithExtraFeatures(
				txtPipeline_.getText().toString(),
				chkEnableSoundExtraFeatures_.isChecked(),
				chkAutomaticallyResizeVideo_.isChecked(),
				parseSize(txtResizeToWidth_),
				parseSize(txtResizeToHeight_)));
			chkEnableSoundExtraFeatures_.setEnabled(true);
			chkAutomaticallyResizeVideo_.setEnabled(true);
			txtResizeToHeight_.setEnabled(true);	
			txtResizeToWidth_.setEnabled(true);
			lblSwitchWidthHeight_.setEnabled(true);			
		} else {
			txtTransormedPipeline_.setText("");
			chkEnableSoundExtraFeatures_.setEnabled(false);
			chkAutomaticallyResizeVideo_.setEnabled(false);
			txtResizeToHeight_.setEnabled(false);			
			txtResizeToWidth_.setEnabled(false);			
			lblSwitchWidthHeight_.setEnabled(false);						
		}
		
		// Resize fields end up enabled only when both extra features and automatic resize are
		// ticked. For example, with extra features on but resize off, the block above enables them
		// and this one disables them again.
		if (chkAutomaticallyResizeVideo_.isChecked())
		{
			if (chkEnableExtraFeatures_.isChecked())
			{
				txtResizeToHeight_.setEnabled(true);
				txtResizeToWidth_.setEnabled(true);			
				lblSwitchWidthHeight_.setEnabled(true);
			}
		} else {
			txtResizeToHeight_.setEnabled(false);			
			txtResizeToWidth_.setEnabled(false);						
			lblSwitchWidthHeight_.setEnabled(false);						
		}
		
		// Cleared at the end so the next user edit triggers a full refresh again.
		refreshing = false;
	}

	/**
	 * Spinner entries: index 0 is the prompt, and the other entries are copied verbatim into the
	 * pipeline field when chosen.
	 */
	String[] snippets_ = {
		"-- select snippet --",
		"playbin uri=http://docs.gstreamer.com/media/sintel_trailer-368p.ogv",
		"videotestsrc ! warptv ! autovideosink",
		"udpsrc port=5000 ! queue2 max-size-buffers=1 ! decodebin ! autovideosink sync=false",
		"tcpclientsrc host=192.168.0.28 port=5001 ! queue2 max-size-buffers=1 ! decodebin ! autovideosink sync=false",
		"tcpserversrc host=192.168.0.17 port=5001 ! queue2 max-size-buffers=1 ! decodebin ! autovideosink sync=false",
		};

	String[] resizeModes_ = {
		"stretch","fit to width","fit to height",
		};

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rpi_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; other items get the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
