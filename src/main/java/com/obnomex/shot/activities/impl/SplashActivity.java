package com.obnomex.shot.activities.impl;

import android.content.Intent;
import android.os.Bundle;

import com.obnomex.shot.activities.BaseActivity;

/**
 * Opened by push notifications and by the configuration restart. It hands its extras (challengeId,
 * showDailyRiddles) on to LoadingActivity, which forwards them to the main screen.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void cleanActivity() {
	}

}
