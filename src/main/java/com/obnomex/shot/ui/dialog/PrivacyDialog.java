/*
 * Lets the user choose between the DEFAULT and SELECTED_FRIENDS privacy settings through two radio
 * buttons and two tappable rows that stand for them. Both row taps and radio toggles go through
 * onCheckedChanged, which checks the chosen button, unchecks the other and reports the new setting
 * to the listener. The listeners are detached around these updates so that setChecked does not
 * re-enter the handler.
 */
package com.obnomex.shot.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.FriendSelectorActivity.PrivacySetting;

public class PrivacyDialog extends RiddlePicDialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private RadioButton allRadioButton;
	private RadioButton someRadioButton;
	private View itemAll;
	private View itemSome;
	private OnChangePrivacyListener privacyListener;

	public PrivacyDialog(Context context, PrivacySetting privacy, OnChangePrivacyListener listener) {
		super(context, R.layout.dialog_privacy);
		allRadioButton = (RadioButton) findViewById(R.id.allFriendsRadio);
		someRadioButton = (RadioButton) findViewById(R.id.someFriendsRadio);
		itemAll = findViewById(R.id.privacyItemAll);
		itemSome = findViewById(R.id.privacyItemSome);
		itemAll.setOnClickListener(this);
		itemSome.setOnClickListener(this);
		// Any value other than DEFAULT, including null, preselects the some-friends option.
		if (PrivacySetting.DEFAULT == privacy) {
			allRadioButton.setChecked(true);
		} else {
			someRadioButton.setChecked(true);
		}
		// Attached only after the preselection above, which would otherwise run onCheckedChanged
		// while privacyListener is still null.
		setListeners();
		privacyListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(itemAll)) {
			onCheckedChanged(allRadioButton, true);
		} else if (v.equals(itemSome)) {
			onCheckedChanged(someRadioButton, true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without this, each setChecked below would call back into this method with the listeners
		// still set.
		removeListeners();
		buttonView.setChecked(isChecked);
		// A setting is reported only when a button becomes checked, so tapping the row that is
		// already chosen reports the same setting again.
		if (buttonView.equals(allRadioButton)) {
			someRadioButton.setChecked(!isChecked);
			if (isChecked) {
				privacyListener.onChange(this, PrivacySetting.DEFAULT);
			}
		} else if (buttonView.equals(someRadioButton)) {
			allRadioButton.setChecked(!isChecked);
			if (isChecked) {
				privacyListener.onChange(this, PrivacySetting.SELECTED_FRIENDS);
			}
		}
		setListeners();

	}

	protected void removeListeners() {
		someRadioButton.setOnCheckedChangeListener(null);
		allRadioButton.setOnCheckedChangeListener(null);
	}

	protected void setListeners() {
		someRadioButton.setOnCheckedChangeListener(this);
		allRadioButton.setOnCheckedChangeListener(this);
	}

	public interface OnChangePrivacyListener {
		public void onChange(Dialog dialog, PrivacySetting privacy);
	}

}
