package pl.tormedor.rpicamviewer2.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailTools {
	/**
	 * Starts a mail app with the address, subject and body filled in. Throws
	 * ActivityNotFoundException when no mail app is installed.
	 */
	public static void sendEmail(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}
}
