package pl.tormedor.rpicamviewer2.tools;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {
	/**
	 * Writes the bitmap to path as JPEG; returns whether it was written.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e("ImageTools", "Cannot save " + path + ": " + e.getMessage());
			return false;
		}
	}
}
