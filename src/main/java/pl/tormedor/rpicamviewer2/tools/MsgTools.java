/*
 * Shows user messages either as a modal alert dialog or as a long toast; showMessage is only an
 * alias for showError, so both produce the same dialog.
 */
package pl.tormedor.rpicamviewer2.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class MsgTools {
	public static void showError(Context context, String string, String title) {

		// The dialog cannot be cancelled by back or an outside touch, so it closes only through
		// its Close button.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	 
		// set title
		alertDialogBuilder.setTitle(title);
	 
		// set dialog message
		alertDialogBuilder
			.setMessage(string)
			.setCancelable(false)
			.setPositiveButton("Close",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// the button only closes the dialog
				}
			  });
	 
			AlertDialog alertDialog = alertDialogBuilder.create();	 
			alertDialog.show();
	}
	
	public static void showMessage (Context context, String message, String title) {
		showError(context, message, title);
	}

	
	public static void showToast(Context context, String message) {
		// Null or empty text is dropped silently and no toast appears.
		if( message != null && !message.isEmpty()){
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}		
	}	
}
