/*
 * Builds the top area of a RefreshableListView by inflating a layout with a fake padding view and
 * a content slot. The padding height comes from the list's fakePaddingUp value, and a
 * ListHeaderView is placed in the slot.
 */
package garvonex.pulltorefreshlistview.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import garvonex.pulltorefreshlistview.R;

public class ListHeaderViewNew extends RelativeLayout {

	public int listBottomHeight = 0;

	Context mContext;
	private RefreshableListView listView;

	private RelativeLayout contentLayout;
	public ListHeaderView contentView; // 刷新view，通过这个对象来设置刷新状态等

	private View paddingView;

	public ListHeaderViewNew(Context context, RefreshableListView lv){
		super(context);
		listView = lv;
		mContext = context;
		
		View view = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_fake_padding_up, contentView, false);
		paddingView = view.findViewById(R.id.fake_padding);
		contentLayout = (RelativeLayout) view.findViewById(R.id.top_view_content);
		
		paddingView.getLayoutParams().height = listView.fakePaddingUp;
		
		contentView = new ListHeaderView(context, lv);
		contentLayout.addView(contentView);
		
		addView(view);
	}


	/**
	 * Only the layout params' height is overwritten; the height set at construction is replaced.
	 */
	public void forceSetupPadding(int height){
		paddingView.getLayoutParams().height = height;
	}
	
}
