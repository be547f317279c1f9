package pl.tormedor.rpicamviewer2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The configuration screen for the {@link RpiWidget RpiWidget} AppWidget.
 */
public class RPiWidgetConfigure extends Activity {
    /**
     * Stays invalid when the intent has no extras.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;    
    private Intent resultValue;
    
    
    ArrayList <RPiEndPoint> rpis_ = null;
    private GridView grid;
    private RPiWidgetConfigureAdapter mainGridviewAdapter;
    
    private ListView list;
    ArrayAdapter<RPiEndPoint> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        
        setContentView(R.layout.activity_rpi_widget_configure);
        
        rpis_ = RPiEndPoint.loadArray(this);
        
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rpis_);

        setTitle("Select pipeline to play on widget");

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // Prepare a canceled result that carries the widget id
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);
        
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }        

        prepareMainView();
        
        Context context = RPiWidgetConfigure.this;
        // The configuring flag is true while this screen is started or resumed, and false after
        // pause, stop or destroy.
        RpiWidget.setConfiguringFlag(context, mAppWidgetId, true);
        
    }
    
    protected void onStop(){
    	RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, false);
    	
    	super.onStop();
    }
    
    protected void onDestroy(){
    	RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, false);
    	super.onDestroy();
    }
    
    protected void onResume(){
    	RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, true);
    	
    	super.onResume();
    }
    
    protected void onPause(){
        RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, false); 
    	super.onPause();
    }

    @Override
    protected void onStart() {
    	
        RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, true);  
    	
    	super.onStart();
    }
    
    /**
     * Clearing here is undone right away, because onStart always follows onRestart and sets the
     * flag again.
     */
    protected void onRestart() {
        RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, false);         
    	super.onRestart();
    }
    
    private void prepareMainView() {

        mainGridviewAdapter = new RPiWidgetConfigureAdapter(this, mAppWidgetId);
        grid = (GridView) findViewById(R.id.mainGrid);

        grid.setAdapter(mainGridviewAdapter);


        // add item on click listener
        grid.setOnItemClickListener(mainGridviewAdapter.mainGridViewOnItemClickListener);
        
    }
    
    /**
     * The chosen pipeline pref must already be stored before this runs, so the widget update draws
     * the new selection. RESULT_OK and the configured flag are set before finish() so the host
     * keeps the widget.
     */
    protected void updateAndClose(Context context) {
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    // Push widget update to surface
	    RpiWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
        
        
        // Make sure we pass back the original appWidgetId
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        RpiWidget.setConfiguredFlag(RPiWidgetConfigure.this, mAppWidgetId, true);
        
        RpiWidget.setConfiguringFlag(RPiWidgetConfigure.this, mAppWidgetId, false);
        
        finish();    	
    	
    }    

    static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds,
            ArrayList<String> texts) {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rpi_widget_configure, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
