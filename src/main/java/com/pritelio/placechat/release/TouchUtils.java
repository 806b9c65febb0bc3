package com.pritelio.placechat.release;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchUtils {

	public enum Gravity {
		CENTER, BOTTOM, TOP, LEFT, RIGHT
	}

	/**
	 * Enlarges the touchable zone of the received view by a fixed margin on
	 * every side. The desired size and the gravity are currently not applied.
	 *
	 * @param view        The view which is to be enlarged.
	 * @param desirableWidth    The desired width of the view.
	 * @param desirableHeight    The desired height of the view.
	 * @param gravity     Where to move the view relative to the change in height
	 *                    and width.
	 */
	public static void enlargeTouchDelegateZone(View view, int desirableWidth,
	                                            int desirableHeight, Gravity gravity) {

		// Getting the height-width differences from the start:
		Rect hitArea = new Rect();
		// The hit rectangle is in the parent's coordinates, which is what a TouchDelegate
		// installed on the parent expects.
		view.getHitRect(hitArea);
		int heightDiff;
		int widthDiff;
		int currentHeight;
		int currentWidth;

		currentHeight = hitArea.bottom - hitArea.top;
		currentWidth = hitArea.right - hitArea.left;

		if (currentHeight < desirableHeight) {
			heightDiff = desirableHeight - currentHeight;
			heightDiff /= 2;
		} else {
			heightDiff = 0;
		}

		if (currentWidth < desirableWidth) {
			widthDiff = desirableWidth - currentWidth;
			widthDiff /= 2;
		} else {
			widthDiff = 0;
		}
		// Fixed margin in pixels added to each side, so a 100-px-wide view gets a hit area 12100
		// px wide.
		int px = 6000;
		// Expanding the hit rectangle by the fixed margin on all four sides.
		hitArea.top = hitArea.top - px;
		hitArea.bottom += px;
		hitArea.left = hitArea.left - px;
		hitArea.right += px;

		TouchDelegate touchDelegate = new TouchDelegate(
				hitArea, view);
		// Only a parent that is a View can hold the delegate; otherwise nothing is installed. This
		// replaces any delegate the parent already had.
		if (View.class.isInstance(view.getParent()))
			((View) view.getParent()).setTouchDelegate(touchDelegate);
	}

}
