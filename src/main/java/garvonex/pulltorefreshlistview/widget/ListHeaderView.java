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
 * The stretchable part of the pull-down header. Its height follows the finger; the content
 * (normally layout pull_to_refresh, added by RefreshableListView.setContentView) keeps its own
 * height and stays pinned to the lower edge, so pulling uncovers it from the bottom. Once the
 * height reaches the content height, releasing starts an update.
 */
public class ListHeaderView extends ViewGroup {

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
	private boolean noConnection = false;
	private ValueAnimator closeAnimator;

	public ListHeaderView(Context context, RefreshableListView lv) {
		super(context);
		listView = lv;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Follows the drag. Negative heights count as 0.
	 */
	public void setHeaderHeight(int height) {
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
	 * Opens the header to the update height at once, as if the user had pulled it far enough.
	 */
	public void moveToUpdateHeight() {
		cancelClose();
		ensureContent();
		visibleHeight = getUpdateHeight();
		ready = true;
		refreshState();
		requestLayout();
	}

	/**
	 * True when the header was released at or past the update height in a mode that refreshes
	 * from the top.
	 */
	public boolean isUpdateNeeded() {
		return ready && !updating
				&& (listView.pullMode == PullMode.TOP_ONLY || listView.pullMode == PullMode.TOP_AND_BOTTOM);
	}

	/**
	 * Shows the loading state at the update height and runs the task on a worker thread. The task
	 * is expected to post its UI work and to end with close().
	 */
	public void startUpdate(Runnable task) {
		cancelClose();
		ensureContent();
		updating = true;
		ready = false;
		visibleHeight = getUpdateHeight();
		refreshState();
		requestLayout();
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdating(this);
		}
		new Thread(task, "pull-to-refresh-header").start();
	}

	/**
	 * Collapses the header after delayMs and lets the list take new pulls again.
	 */
	public void close(int delayMs) {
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
	}

	/**
	 * Switches the hint to the connection-failure text (PullToRefreshLV.notifyNoConnection) and
	 * back.
	 */
	public void setNoConnection(boolean noConnection) {
		this.noConnection = noConnection;
		refreshState();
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
		int duration = contentHeight > 0
				? Math.min(CLOSE_DURATION, CLOSE_DURATION * visibleHeight / contentHeight)
				: CLOSE_DURATION;
		closeAnimator = ValueAnimator.ofInt(visibleHeight, 0);
		closeAnimator.setDuration(Math.max(1, duration));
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
	 * Falls back to the default header layout when no content view was set.
	 */
	private void ensureContent() {
		if (getChildCount() == 0) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh, this, false);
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
			} else if (noConnection) {
				text.setText(R.string.refresh_loading_fail);
			} else {
				text.setText(ready ? listView.refreshRelease : listView.refreshPullDown);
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
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int childHeight = child.getMeasuredHeight();
			child.layout(0, height - childHeight, child.getMeasuredWidth(), height);
		}
	}
}
