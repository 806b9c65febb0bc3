/*
 * Shows bitmaps clipped to the shape of a mask drawable: each bitmap given to setImageBitmap is
 * combined with the mask into a new bitmap, which is then displayed.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pritelio.placechat.release.R;

public class ImageViewMasked extends ImageView {
	private Canvas canvas;
	private Bitmap mask;
	private Paint paint;
	private Context context;

	public ImageViewMasked(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setParams();
	}

	public ImageViewMasked(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setParams();
	}

	public ImageViewMasked(Context context) {
		super(context);
		this.context = context;
		setParams();
	}

	private void setParams() {
		// Decoded once per view, from every constructor.
		mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.gr_main_screen_review_ava_mask);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The result has the mask's size and bm is drawn unscaled at the origin, so parts beyond
		// the mask are cut off and a smaller bm leaves transparent margins.
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

		canvas = new Canvas(result);
		// DST_IN keeps the photo's pixels scaled by the mask's alpha, so clear mask areas become
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(bm, 0, 0, null);
		canvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);
		super.setImageBitmap(result);
	}
}
