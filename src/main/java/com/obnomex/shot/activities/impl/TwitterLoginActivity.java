package com.obnomex.shot.activities.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.shot.R;
import com.obnomex.shot.intents.TwitterLoginIntent;

/**
 * Runs the Twitter OAuth page in a WebView and catches the redirect whose URL starts with "oauth"
 * to pull out the verifier.
 */
public class TwitterLoginActivity extends Activity {

	public static final String OAUTH_URL_KEY = "oauth.key";

	protected String verifierKey = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tumblr_login);

		final WebView webView = (WebView) findViewById(R.id.tumblrLoginWeb);

		// Enable JS support
		webView.getSettings().setJavaScriptEnabled(true);

		// process the callback redirect inside the webview
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("oauth")) {

					// hide web view
					webView.setVisibility(View.GONE);

					// retrieve url params
					Uri uri = Uri.parse(url);
					verifierKey = uri.getQueryParameter("oauth_verifier");

					if (!TextUtils.isEmpty(verifierKey)) {
						// TwitterManager's receiver exchanges the verifier for the access token
						Intent intent = new TwitterLoginIntent(verifierKey);
						sendBroadcast(intent);

						// signal parent task
						setResult(RESULT_OK);

						// done. destroy this activity
						finish();
					}

				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		String oauthUrl = getIntent().getStringExtra(OAUTH_URL_KEY);

		// go to the oauth login page
		webView.loadUrl(oauthUrl);

	}

}
