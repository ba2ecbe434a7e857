package com.zalnetix.SharedAlbumViewer.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms by pinch and double tap, and pans a zoomed image by drag. Bitmaps set on
 * it are held as FastBitmapDrawable. The image is placed by a base matrix (centred, shrunk to fit,
 * or also enlarged with setFitToScreen(true)) followed by the user's zoom and pan.
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	private static final long DOUBLE_TAP_DURATION = 300;
	private static final long FRAME = 16;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final Easing mEasing = new Cubic();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private boolean mFitToScreen = false;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed image goes back to its base size, any other one is zoomed in.
				zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY(), DOUBLE_TAP_DURATION);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() <= 1f)
					return false;
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * True enlarges a small image to fill the view; false only ever shrinks it. The zoom is reset.
	 */
	public void setFitToScreen(boolean fitToScreen) {
		mFitToScreen = fitToScreen;
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageDrawable(bitmap == null ? null : new FastBitmapDrawable(bitmap));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Lets the pager turn the page only once a zoomed image has reached its edge that way.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getBitmapRect();
		if (rect == null || getScale() <= 1f)
			return false;
		return direction > 0 ? rect.right > getWidth() + 0.5f : rect.left < -0.5f;
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void resetMatrix() {
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			float scale = Math.min(getWidth() / w, getHeight() / h);
			if (!mFitToScreen)
				scale = Math.min(scale, 1f);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		}
		applyMatrix();
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		applyMatrix();
	}

	/**
	 * Eases the zoom to the target scale with Cubic.easeOut, one step a frame.
	 */
	private void zoomTo(final float scale, final float centerX, final float centerY, final long duration) {
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				long now = Math.min(duration, SystemClock.uptimeMillis() - startTime);
				zoomTo((float) mEasing.easeOut(now, start, scale - start, duration), centerX, centerY);
				if (now < duration)
					postDelayed(this, FRAME);
			}
		});
	}

	/**
	 * Keeps the image on screen: centred along a side where it is smaller than the view, and with
	 * no gap at its edges where it is larger.
	 */
	private void applyMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = getBitmapRect();
		if (rect != null && getWidth() > 0 && getHeight() > 0) {
			float dx = center(rect.left, rect.right, getWidth());
			float dy = center(rect.top, rect.bottom, getHeight());
			mSuppMatrix.postTranslate(dx, dy);
			mDisplayMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(mDisplayMatrix);
	}

	private static float center(float start, float end, int size) {
		if (end - start < size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	private RectF getBitmapRect() {
		Drawable d = getDrawable();
		if (d == null)
			return null;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDisplayMatrix.mapRect(rect);
		return rect;
	}
}
