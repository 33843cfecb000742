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
import com.obnomex.shot.intents.TumblrLoginIntent;

/**
 * Runs the Tumblr OAuth page in a WebView and catches the redirect whose URL starts with "oauth"
 * to pull out the verifier.
 */
public class TumblrLoginActivity extends Activity {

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

		// This is a hack to process the redirect inside the webview.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The web view is hidden as soon as such a URL appears. If oauth_verifier is
				// empty (access denied), the empty answer is sent and the activity closes.
				if (url.startsWith("oauth")) {

					// hide web view
					webView.setVisibility(View.GONE);

					// retrieve url params
					Uri uri = Uri.parse(url);
					verifierKey = uri.getQueryParameter("oauth_verifier");

					if (!TextUtils.isEmpty(verifierKey)) {
						// send signal
						Intent intent = newLoginIntent(verifierKey);
						sendBroadcast(intent);

						// signal parent task
						setResult(RESULT_OK);

						// done. destroy this activity
						finish();
					} else {
						sendBroadcast(newLoginIntent(verifierKey));
						finish();
					}

				}

				// The default handling is returned even after finish().
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		String oauthUrl = getIntent().getStringExtra(OAUTH_URL_KEY);

		// go to the oauth login page
		webView.loadUrl(oauthUrl);

	}

	/** The broadcast that hands the verifier to the manager that opened this screen. */
	protected Intent newLoginIntent(String verifier) {
		return new TumblrLoginIntent(verifier);
	}

}
