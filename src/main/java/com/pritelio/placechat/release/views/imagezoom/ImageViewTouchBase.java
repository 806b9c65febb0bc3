package com.pritelio.placechat.release.views.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that places its image with a matrix: a base matrix fits the image into the view
 * according to the display type, and a second matrix holds the user's zoom and scroll on top of
 * it. The image never scrolls past its edges and stays centred while smaller than the view.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * How the image is placed at zoom 1: NONE keeps its own size, FIT_TO_SCREEN scales it to fit
	 * the view. Both centre it.
	 */
	public enum DisplayType {
		NONE, FIT_TO_SCREEN
	}

	protected static final float MIN_ZOOM = 1f;
	protected static final float MAX_ZOOM = 4f;

	protected final Easing easing = new Cubic();

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private final RectF bitmapRect = new RectF();

	private DisplayType displayType = DisplayType.NONE;
	private boolean layoutPending = true;

	public ImageViewTouchBase(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setScaleType(ScaleType.MATRIX);
	}

	/**
	 * The view positions its image itself, so every scale type is kept as MATRIX.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		if (type != null && type != displayType) {
			displayType = type;
			resetDisplay();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a drawable before this class's fields exist.
		if (suppMatrix != null) {
			resetDisplay();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetDisplay();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || layoutPending) {
			layoutPending = false;
			float scale = getScale();
			suppMatrix.reset();
			computeBaseMatrix();
			if (scale != MIN_ZOOM) {
				zoomTo(scale, getViewWidth() / 2f, getViewHeight() / 2f);
			} else {
				applyMatrix();
			}
		}
	}

	/**
	 * Drops the user's zoom and scroll and places a new image at zoom 1.
	 */
	protected void resetDisplay() {
		suppMatrix.reset();
		if (getWidth() > 0 && getHeight() > 0) {
			computeBaseMatrix();
			applyMatrix();
		} else {
			layoutPending = true;
		}
	}

	private void computeBaseMatrix() {
		baseMatrix.reset();
		Drawable drawable = getDrawable();
		float viewWidth = getViewWidth();
		float viewHeight = getViewHeight();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float width = drawable.getIntrinsicWidth();
		float height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		float scale = 1f;
		if (displayType == DisplayType.FIT_TO_SCREEN) {
			scale = Math.min(viewWidth / width, viewHeight / height);
		}
		baseMatrix.setScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
	}

	private void applyMatrix() {
		setImageMatrix(getImageViewMatrix());
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * The user's zoom: 1 is the display type's placement.
	 */
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	protected float getMinScale() {
		return MIN_ZOOM;
	}

	protected float getMaxScale() {
		return MAX_ZOOM;
	}

	/**
	 * Where the image is drawn, in view coordinates, or null without an image.
	 */
	protected RectF getBitmapRect() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		bitmapRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getImageViewMatrix().mapRect(bitmapRect);
		return bitmapRect;
	}

	/**
	 * Keeps the image inside the view: centred along an axis where it is smaller than the view,
	 * edge to edge where it is larger.
	 */
	protected void center() {
		RectF rect = getBitmapRect();
		if (rect == null) {
			return;
		}
		float viewWidth = getViewWidth();
		float viewHeight = getViewHeight();
		float deltaX = 0;
		float deltaY = 0;
		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			deltaY = (viewHeight - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		if (deltaX != 0 || deltaY != 0) {
			suppMatrix.postTranslate(deltaX, deltaY);
		}
	}

	/**
	 * Zooms to the given scale (clamped to the allowed range) around the point (centerX, centerY).
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
		float current = getScale();
		if (current <= 0) {
			return;
		}
		float delta = scale / current;
		suppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		applyMatrix();
	}

	/**
	 * Animated zoom, eased out over durationMs.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final long durationMs) {
		final long startTime = SystemClock.uptimeMillis();
		final float startScale = getScale();
		final float change = scale - startScale;
		post(new Runnable() {
			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				float elapsed = Math.min(durationMs, now - startTime);
				float target = (float) easing.easeOut(elapsed, startScale, change, durationMs);
				zoomTo(target, centerX, centerY);
				if (elapsed < durationMs) {
					post(this);
				} else {
					zoomTo(scale, centerX, centerY);
				}
			}
		});
	}

	/**
	 * Moves the image by (dx, dy) as far as its edges allow.
	 */
	protected void scrollBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		center();
		applyMatrix();
	}

	/**
	 * Animated scroll by (dx, dy), eased out over durationMs, as after a fling.
	 */
	protected void scrollBy(final float dx, final float dy, final long durationMs) {
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			private float doneX = 0;
			private float doneY = 0;

			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				float elapsed = Math.min(durationMs, now - startTime);
				float x = (float) easing.easeOut(elapsed, 0, dx, durationMs);
				float y = (float) easing.easeOut(elapsed, 0, dy, durationMs);
				scrollBy(x - doneX, y - doneY);
				doneX = x;
				doneY = y;
				if (elapsed < durationMs) {
					post(this);
				}
			}
		});
	}

	private float getViewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private float getViewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
}
