package com.pritelio.placechat.release.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritelio.placechat.release.R;

/**
 * Shows Twitter's sign-in page. When the page redirects to the app's callback URL, the
 * oauth_verifier and oauth_token of that URL go back to TwitterActivity with RESULT_OK.
 * Back returns RESULT_CANCELED.
 */
public class TwitterWebViewActivity extends Activity {

	public static String EXTRA_URL = "extra_url";

	private String callbackUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The same callback TwitterActivity passes when it asks for the request token.
		callbackUrl = "app://" + getString(R.string.call_host);

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith(callbackUrl)) {
					returnResult(Uri.parse(url));
					return true;
				}
				return false;
			}
		});

		setResult(RESULT_CANCELED);
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			finish();
			return;
		}
		webView.loadUrl(url);
	}

	private void returnResult(Uri uri) {
		Intent data = new Intent();
		data.putExtra(TwitterActivity.AUTH_VERIFIER, uri.getQueryParameter(TwitterActivity.AUTH_VERIFIER));
		data.putExtra(TwitterActivity.AUTH_TOKEN, uri.getQueryParameter(TwitterActivity.AUTH_TOKEN));
		setResult(RESULT_OK, data);
		finish();
	}
}
