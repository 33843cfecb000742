/*
 * Last tutorial screen: it shows its layout and closes on the finish button; cleanActivity has
 * nothing to release.
 */
package com.obnomex.shot.activities.impl;

import android.os.Bundle;
import android.view.View;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;

public class TutorialStepTwo extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_two);
	}

	public void finishClick(View v) {
		finish();
	}

	@Override
	public void cleanActivity() {
	}

}
