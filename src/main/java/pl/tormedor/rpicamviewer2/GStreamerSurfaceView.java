package pl.tormedor.rpicamviewer2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a camera's video is drawn on. Once an aspect ratio is set, measuring keeps the
 * view's width / height at that ratio within the space it is given.
 */
public class GStreamerSurfaceView extends SurfaceView {
	private double aspectRatio_ = 0;

	public GStreamerSurfaceView(Context context) {
		super(context);
	}

	public GStreamerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GStreamerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAspectRatio(double ratio) {
		aspectRatio_ = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (aspectRatio_ <= 0 || width == 0 || height == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (width > height * aspectRatio_) {
			width = (int) Math.round(height * aspectRatio_);
		} else {
			height = (int) Math.round(width / aspectRatio_);
		}
		setMeasuredDimension(width, height);
	}
}
