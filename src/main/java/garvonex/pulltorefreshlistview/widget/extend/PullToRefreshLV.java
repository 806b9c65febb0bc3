package garvonex.pulltorefreshlistview.widget.extend;

import android.content.Context;
import android.util.AttributeSet;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;

/**
 * The list used by the app's screens. On top of RefreshableListView it can switch its pull-down
 * header to a "no connection" message while the server is unreachable.
 */
public class PullToRefreshLV extends RefreshableListView {

	/**
	 * Which edges react to a pull. The pull_mode attribute picks one: 1 TOP_ONLY, 2 BOTTOM_ONLY,
	 * 3 TOP_AND_BOTTOM, 4 BOUNCE_ONLY (both edges stretch and spring back, nothing loads).
	 */
	public enum PullMode {
		TOP_ONLY, BOTTOM_ONLY, TOP_AND_BOTTOM, BOUNCE_ONLY
	}

	public PullToRefreshLV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLV(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The header shows the connection-failure text instead of the pull hint until notifyNormal.
	 */
	public void notifyNoConnection() {
		if (mListHeaderView != null && mListHeaderView.contentView != null) {
			mListHeaderView.contentView.setNoConnection(true);
		}
	}

	/**
	 * Restores the normal pull hint after a reconnect.
	 */
	public void notifyNormal() {
		if (mListHeaderView != null && mListHeaderView.contentView != null) {
			mListHeaderView.contentView.setNoConnection(false);
		}
	}
}
