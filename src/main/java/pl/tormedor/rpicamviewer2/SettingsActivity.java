/*
 * Loads four Config values into a checkbox and three text fields when created, and on Save writes
 * each field back through the matching Config setter, then closes. The click listener captures the
 * same Config instance that filled the fields, so loading and saving go through one object.
 */
package pl.tormedor.rpicamviewer2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Shows the values Config holds and saves them back through its setters.
 */
public class SettingsActivity extends Activity {
	CheckBox chkAutoRevind_;
	EditText txtRecFolder_;
	EditText txtMaxNbWidgets_;
	EditText txtRefreshCycle_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.menu_settings);

		chkAutoRevind_ = (CheckBox)findViewById(R.id.chkAutoRevind);
		txtRecFolder_ = (EditText)findViewById(R.id.recFolder);
		txtMaxNbWidgets_ = (EditText)findViewById(R.id.maxNbWidgets);
		txtRefreshCycle_ = (EditText)findViewById(R.id.refreshCycle);

		final Config config = new Config();
		chkAutoRevind_.setChecked(config.getAutoRevind());
		txtRecFolder_.setText(config.getRecFolder());
		txtMaxNbWidgets_.setText(Integer.toString(config.getMaxNbWidgets()));
		txtRefreshCycle_.setText(Integer.toString(config.getRefreshCycle()));

		Button btnSave = (Button)findViewById(R.id.btnSaveSettings);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.setAutoRevind(chkAutoRevind_.isChecked());
				config.setRecFolder(txtRecFolder_.getText().toString());
				// The checkbox and folder are written before the two numeric fields are parsed, so
				// they are already stored if a number fails to parse.
				config.setMaxNbWidgets(Integer.parseInt(txtMaxNbWidgets_.getText().toString()));
				config.setRefreshCycle(Integer.parseInt(txtRefreshCycle_.getText().toString()));
				finish();
			}
		});
	}
}
