/*
 * Wraps the app's default shared preferences in typed getters and setters, keeping every value,
 * booleans and integers included, as a string and parsing it on read, with a class default when
 * the key is absent. The constructor takes the application context and checks the external storage
 * state once, so the two availability flags show the mount state at construction, not later. It
 * also reports the installed package's version code.
 */
package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

public class Config {
	private static String TAG = "Config";
	private static final String KEY_chkAutoRevind = "chkAutoRevind";
	/**
	 * Package-visible, unlike the other keys, so other classes in the package can refer to this
	 * preference key.
	 */
	static final String KEY_recFolder = "recFolder";
	private static final String KEY_maxNbWidgets = "maxNbWidgets";
	private static final String KEY_refreshCycle = "refreshCycle";

	public static boolean DEFAULT_chkAutoRevind = true;
	public static String DEFAULT_recFolder = "/mnt/sdcard/gstscreenshots";
	public static int DEFAULT_maxNbWidgets = 4;
	public static int DEFAULT_refreshCycle = 10;

	private Context ctx_ = null;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	public Config() {
		ctx_ = RPiCamViewerApplication.getAppContext();

		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED gives read-write access; a read-only mount sets the available flag
		// but leaves the writable flag false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other
			// states, but all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	public boolean isExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	public boolean isExternalStorageWritable() {
		return mExternalStorageWriteable;
	}

	/**
	 * Returns the external storage root, which differs from DEFAULT_recFolder, the fallback used
	 * by getRecFolder.
	 */
	public String getDefaultRecFolder() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public boolean getAutoRevind() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		String text = prefs.getString(KEY_chkAutoRevind, Boolean.toString(DEFAULT_chkAutoRevind));
		// parseBoolean yields true only for "true", in any letter case, so any other stored text
		// reads as false.
		return Boolean.parseBoolean(text);
	}

	public  String getRecFolder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		return prefs.getString(KEY_recFolder, DEFAULT_recFolder);
	}

	public int getMaxNbWidgets() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		String text = prefs.getString(KEY_maxNbWidgets, Integer.toString(DEFAULT_maxNbWidgets));
		// A stored text that is not a plain integer, such as "" or "4 ", makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(text);
	}

	public int getRefreshCycle() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		String text = prefs.getString(KEY_refreshCycle, Integer.toString(DEFAULT_refreshCycle));
		return Integer.parseInt(text);
	}

	// ///////////
	// setters
	// ///////////
	// Values are stored as strings, matching how the getters read them
	public void setAutoRevind(boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		// commit writes synchronously, and its success result is not checked.
		prefs.edit().putString(KEY_chkAutoRevind, Boolean.toString(value)).commit();
	}
	
	public void setRecFolder(String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		prefs.edit().putString(KEY_recFolder, value).commit();
	}
	
	public void setMaxNbWidgets(int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		prefs.edit().putString(KEY_maxNbWidgets, Integer.toString(value)).commit();
	}

	public void setRefreshCycle(int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		prefs.edit().putString(KEY_refreshCycle, Integer.toString(value)).commit();
	}
	public int getCurrentAppVersion() {
		try {
	        // Flag 0 asks for no extra package details; versionCode is part of the basic package
	        // info.
	        PackageInfo pInfo = ctx_.getPackageManager().getPackageInfo(ctx_.getPackageName(), 0);
	        return pInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // The app looks up its own package name, so NameNotFoundException is turned into an
	        // unchecked exception.
	        throw new RuntimeException("Could not get package name: " + e);
	    }

	}
}
