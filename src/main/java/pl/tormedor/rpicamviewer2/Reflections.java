/*
 * Builds a taller bitmap with the original on top, a 4-pixel gap left transparent, and the lower
 * half of the original flipped upside down below it. A gradient then scales down the mirror's
 * alpha so it fades from half opacity to none. Only createReflections does work; the constructor
 * ignores its context.
 */
package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Draws an image with a mirror image of its lower half below it, fading out downwards.
 */
public class Reflections {
	private static final int GAP = 4;

	public Reflections(Context context) {
	}

	public Bitmap createReflections(Bitmap original) {
		int width = original.getWidth();
		int height = original.getHeight();

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// For a 100×60 image the mirror is rows 30–59 flipped, and the result is 100×94 (60 + 4 +
		// 30). With an odd height such as 61, integer division starts at row 30 and takes 30 rows,
		// so the last row is left out.
		Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, flip, false);

		Bitmap result = Bitmap.createBitmap(width, height + GAP + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + GAP, null);

		// Fade the mirror image from half opacity to nothing.
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + GAP, 0, result.getHeight(), 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn and multiplies their alpha by the gradient's
		// alpha, so the mirror fades without its colours changing.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + GAP, width, result.getHeight(), fade);
		return result;
	}
}
