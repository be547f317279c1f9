/*
 * Shows a dialog without a title bar holding info text and three image buttons. OK closes the
 * dialog, rate opens this app's store listing, and contact starts an email through EmailTools. The
 * context given to the constructor is kept and used to start those activities.
 */
package pl.tormedor.rpicamviewer2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import pl.tormedor.rpicamviewer2.tools.EmailTools;

public class InfoWindow extends Dialog implements android.view.View.OnClickListener {

    ImageButton okButton;
    ImageButton btnRate;
    ImageButton btnContact;
    TextView txtWebsite;
    Context context_;
    
    public InfoWindow(Context context) {
    	super(context);
    	context_ = context;
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.page_info);
        okButton = (ImageButton) findViewById(R.id.OkButton);
        okButton.setOnClickListener(this);
        btnRate = (ImageButton) findViewById(R.id.btnRate);
        btnRate.setOnClickListener(this);
        
        btnContact = (ImageButton) findViewById(R.id.btnContact);
        btnContact.setOnClickListener(this);
        
        TextView txtViewText = (TextView) findViewById(R.id.TXT_INFO);
        txtViewText.setText(R.string.info_text);
  
    }


	@Override
	public void onClick(View v) {
		// Separate ifs rather than else-if; a click matches at most one button, so only one action
		// runs.
		if (v==okButton)
		{
			this.dismiss();
		}
		if (v==btnRate)
		{
			Uri uri;
			// Tries the store app's market scheme first; if no activity handles it, the catch
			// opens the same listing in a browser.
			uri = Uri.parse("market://details?id=" + context_.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        try {
	            context_.startActivity(goToMarket);
	        } 
	        catch (ActivityNotFoundException e) 
	        {
	            context_.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context_.getPackageName())));
	        }
		}
		
		if (v==btnContact)
		{
		    // When no app can handle the email intent, a short toast is shown instead.
		    try
		    {
		    	EmailTools.sendEmail(context_, context_.getString(R.string.home_email),context_.getString(R.string.home_email_subject), "Hi Northwind");
		    }
		    catch(android.content.ActivityNotFoundException ex)
		    {
		    	Toast.makeText(context_, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		    }
	
		}
	}

}
