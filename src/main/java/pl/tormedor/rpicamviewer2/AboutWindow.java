/*
 * A small About dialog built entirely in its constructor, which shows the installed version name
 * and wires the OK button and website text to onClick, where the button closes the dialog and the
 * text opens the site's address in a viewing app.
 */
package pl.tormedor.rpicamviewer2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutWindow extends Dialog implements View.OnClickListener {
    Context context_;
    Button okButton;
    TextView txtWebsite;

    public AboutWindow(Context context) {
        super(context);
        context_ = context;

        // The title feature has to be requested before setContentView, or the window rejects the
        // change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.page_about);

        okButton = (Button)findViewById(R.id.OkButton);
        okButton.setOnClickListener(this);

        // Stays empty when the package lookup fails, so the version label then shows blank text.
        String version = "";
        try {
            PackageInfo myInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = myInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView txtVer = (TextView)findViewById(R.id.TXT_VERSION);
        txtVer.setText(version);
        txtWebsite = (TextView)findViewById(R.id.TXT_WEBSITE);
        txtWebsite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the two stored fields; clicks from any other view
        // do nothing.
        if (v == okButton)
            this.dismiss();

        if (v == txtWebsite) {
            String url = context_.getString(R.string.home_website);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context_.startActivity(i);
        }
    }
}
