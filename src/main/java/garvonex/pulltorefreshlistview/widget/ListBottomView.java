package garvonex.pulltorefreshlistview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import garvonex.pulltorefreshlistview.R;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV.PullMode;

/**
 * The stretchable part of the footer. Dragging the list up past its end grows it; the content
 * (normally layout pull_to_refresh_bottom, added by RefreshableListView.setBottomContentView)
 * stays pinned to the upper edge. In the modes that load more on scrolling (TOP_AND_BOTTOM,
 * BOTTOM_ONLY) the footer is not dragged: ListBottomViewNew shows its loading row and this view
 * only runs the load task.
 */
public class ListBottomView extends ViewGroup {

	private static final int CLOSE_DURATION = 250;
	private static final int DEFAULT_UPDATE_HEIGHT_DP = 60;
	/** RefreshableListView's STATE_NORMAL. */
	private static final int LIST_STATE_NORMAL = 0;

	public RefreshableListView.OnHeaderViewChangedListener mOnHeaderViewChangedListener;

	private final RefreshableListView listView;
	private int visibleHeight = 0;
	private int contentHeight = 0;
	private boolean ready = false;
	private boolean updating = false;
	private ValueAnimator closeAnimator;

	public ListBottomView(Context context, RefreshableListView lv) {
		super(context);
		listView = lv;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Follows the drag. Negative heights count as 0.
	 */
	public void setBottomHeight(int height) {
		cancelClose();
		ensureContent();
		visibleHeight = Math.max(0, height);
		ready = visibleHeight >= getUpdateHeight();
		refreshState();
		requestLayout();
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewChanged(this, ready);
		}
	}

	/**
	 * True when the footer was released at or past the update height; a BOUNCE_ONLY list never
	 * loads.
	 */
	public boolean isUpdateNeeded() {
		return ready && !updating && listView.pullMode != PullMode.BOUNCE_ONLY;
	}

	/**
	 * Runs the load task on a worker thread. A dragged footer stays open at the update height
	 * and shows the loading state until close().
	 */
	public void startUpdate(Runnable task) {
		cancelClose();
		updating = true;
		ready = false;
		if (!isScrollLoadingMode()) {
			ensureContent();
			visibleHeight = getUpdateHeight();
			requestLayout();
		}
		refreshState();
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdating(this);
		}
		new Thread(task, "pull-to-refresh-footer").start();
	}

	/**
	 * Collapses the footer after delayMs and lets the list take new pulls again. Returns the
	 * milliseconds until the footer is closed, so the caller can update the list afterwards.
	 */
	public int close(int delayMs) {
		final int duration = visibleHeight == 0 ? 0 : getCloseDuration();
		if (delayMs > 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					collapse();
				}
			}, delayMs);
		} else {
			collapse();
		}
		return Math.max(0, delayMs) + duration;
	}

	private boolean isScrollLoadingMode() {
		return listView.pullMode == PullMode.TOP_AND_BOTTOM || listView.pullMode == PullMode.BOTTOM_ONLY;
	}

	private int getCloseDuration() {
		int duration = contentHeight > 0
				? Math.min(CLOSE_DURATION, CLOSE_DURATION * visibleHeight / contentHeight)
				: CLOSE_DURATION;
		return Math.max(1, duration);
	}

	private void collapse() {
		final boolean wasUpdating = updating;
		updating = false;
		ready = false;
		listView.setState(LIST_STATE_NORMAL);
		cancelClose();
		if (visibleHeight == 0) {
			finishClose(wasUpdating);
			return;
		}
		closeAnimator = ValueAnimator.ofInt(visibleHeight, 0);
		closeAnimator.setDuration(getCloseDuration());
		closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				visibleHeight = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		closeAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
				finishClose(wasUpdating);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					visibleHeight = 0;
					requestLayout();
					finishClose(wasUpdating);
				}
			}
		});
		closeAnimator.start();
	}

	private void finishClose(boolean wasUpdating) {
		refreshState();
		if (wasUpdating && mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdateFinish(this);
		}
	}

	private void cancelClose() {
		if (closeAnimator != null) {
			ValueAnimator animator = closeAnimator;
			closeAnimator = null;
			animator.cancel();
		}
	}

	/**
	 * Falls back to the default footer layout when no content view was set.
	 */
	private void ensureContent() {
		if (getChildCount() == 0) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_bottom, this, false);
			addView(view);
		}
	}

	private int getUpdateHeight() {
		if (contentHeight == 0 && getChildCount() > 0) {
			measureContent(listView.getWidth());
		}
		if (contentHeight > 0) {
			return contentHeight;
		}
		return (int) (DEFAULT_UPDATE_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	private void refreshState() {
		TextView text = (TextView) findViewById(R.id.refresh_text);
		View icon = findViewById(R.id.refresh_icon);
		View progress = findViewById(R.id.refresh_loading);
		if (text != null) {
			if (updating) {
				text.setText(listView.loading);
			} else {
				text.setText(ready ? listView.refreshRelease : listView.refreshPullUp);
			}
		}
		if (icon != null) {
			icon.setVisibility(updating ? View.GONE : View.VISIBLE);
			icon.setRotation(ready ? 180f : 0f);
		}
		if (progress != null) {
			progress.setVisibility(updating ? View.VISIBLE : View.GONE);
		}
	}

	private void measureContent(int width) {
		int widthSpec = width > 0
				? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int max = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams lp = child.getLayoutParams();
			int childWidthSpec = lp != null && lp.width >= 0
					? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: widthSpec;
			child.measure(childWidthSpec, heightSpec);
			max = Math.max(max, child.getMeasuredHeight());
		}
		contentHeight = max;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? listView.getWidth()
				: MeasureSpec.getSize(widthMeasureSpec);
		measureContent(width);
		setMeasuredDimension(width, visibleHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
