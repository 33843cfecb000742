/*
 * First tutorial screen: one button opens step two and closes this screen, another simply closes
 * it; cleanup has nothing to release.
 */
package com.obnomex.shot.activities.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;

/**
 * Tutorial step 1
 */
public class TutorialStepOne extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_one);
	}

	public void showStep2(View v) {
		Intent intent = new Intent(this, TutorialStepTwo.class);
		startActivity(intent);

		// Finishing keeps step one off the back stack once step two opens.
		finish();
	}

	public void finishClick(View v) {
		finish();
	}

	@Override
	public void cleanActivity() {
	}

}
