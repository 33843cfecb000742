package com.obnomex.shot.activities.impl;

import android.content.Intent;

import com.obnomex.shot.intents.TwitterLoginIntent;

/**
 * The Twitter OAuth page, run as TumblrLoginActivity runs Tumblr's; the verifier goes to
 * TwitterManager.
 */
public class TwitterLoginActivity extends TumblrLoginActivity {

	@Override
	protected Intent newLoginIntent(String verifier) {
		return new TwitterLoginIntent(verifier);
	}
}
