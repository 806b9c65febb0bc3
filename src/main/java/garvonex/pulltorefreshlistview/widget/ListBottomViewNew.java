/*
 * Builds the bottom area of a RefreshableListView by inflating one layout that holds a fake
 * padding view, a content slot and a static loading row. The row takes its text and background
 * colors from the list, and a ListBottomView is placed in the content slot. When bottom pulling is
 * enabled, the row starts hidden with the no-data text. The setLoading methods then switch the row
 * between states, and forceSetupPadding resizes the padding.
 */
package garvonex.pulltorefreshlistview.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garvonex.pulltorefreshlistview.R;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

public class ListBottomViewNew extends RelativeLayout {

	public int listBottomHeight = 0;

	Context mContext;
	private RefreshableListView listView;

	private RelativeLayout contentLayout;
	public ListBottomView contentView; // 刷新view，通过这个对象来设置刷新状态等

	public RelativeLayout staticLoadingLayout;
	public ProgressBar staticLoadingPB;
	public TextView staticLoadingTV;

	private View paddingView;

	public ListBottomViewNew(Context context, RefreshableListView lv){
		super(context);
		listView = lv;
		mContext = context;

		View fakePaddingView = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_fake_padding, contentView, false);
		paddingView = fakePaddingView.findViewById(R.id.fake_padding);
		contentLayout = (RelativeLayout) fakePaddingView.findViewById(R.id.bottom_view_content);
		staticLoadingLayout = (RelativeLayout) fakePaddingView.findViewById(R.id.static_loading_view);
		staticLoadingTV = (TextView) fakePaddingView.findViewById(R.id.static_loading_tv);
		staticLoadingPB = (ProgressBar) fakePaddingView.findViewById(R.id.static_loading_pb);
		
		staticLoadingTV.setTextColor(listView.contentColor);
		staticLoadingLayout.setBackgroundColor(listView.backColor);
		
		// The padding view's height comes from the list's fakePadding value; only its layout
		// params are set here.
		paddingView.getLayoutParams().height = listView.fakePadding;

		// The row starts hidden only in modes that allow pulling from the bottom; in other modes
		// it keeps the visibility from the layout.
		if(listView.pullMode == PullToRefreshLV.PullMode.TOP_AND_BOTTOM
				|| listView.pullMode == PullToRefreshLV.PullMode.BOTTOM_ONLY){
			setLoadingNoData();
		}
		
		contentView = new ListBottomView(context, lv);
		contentLayout.addView(contentView);
		
		addView(fakePaddingView);
	}

	/**
	 * Shows the row and its progress bar together with the list's loading text.
	 */
	public void setLoadingOn(){
		staticLoadingLayout.setVisibility(View.VISIBLE);
		staticLoadingPB.setVisibility(View.VISIBLE);
		staticLoadingTV.setText(listView.loading);
	}

	/**
	 * Hides the row and progress bar but leaves the no-data text in place.
	 */
	public void setLoadingNoData() {
		staticLoadingLayout.setVisibility(View.GONE);
		staticLoadingPB.setVisibility(View.GONE);
		staticLoadingTV.setText(listView.noDataToLoad);
	}
	/**
	 * Hides only the outer row; the progress bar's visibility and the text stay unchanged.
	 */
	public void setLoadingOff() {
		staticLoadingLayout.setVisibility(View.GONE);
	}
	
	public void forceSetupPadding(int height){
		paddingView.getLayoutParams().height = height;
	}
}
