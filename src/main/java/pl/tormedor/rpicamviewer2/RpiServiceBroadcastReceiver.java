/*
 * Starts RpiWidgetService for each broadcast it receives, without reading the intent.
 */
package pl.tormedor.rpicamviewer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RpiServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	
                Intent myIntent = new Intent(context, RpiWidgetService.class);
                context.startService(myIntent);
            
    }
}
