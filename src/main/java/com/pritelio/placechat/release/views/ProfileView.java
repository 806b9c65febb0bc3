/*
 * Thin View whose two-argument constructor inflates the chats_onplaces layout into the given
 * RelativeLayout; the one-argument constructor inflates nothing and leaves context unset.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.pritelio.placechat.release.R;

public class ProfileView extends View{

	private Context context;
	
	public ProfileView(Context context, RelativeLayout rl) {
		super(context);
		inflate(context, R.layout.chats_onplaces, rl);
		this.context = context;
	}
	
	public ProfileView(Context context) {
		super(context);
	}
}
