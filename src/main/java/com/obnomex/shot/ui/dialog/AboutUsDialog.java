/*
 * Shows the about-us screen and routes its four buttons. Close dismisses the dialog, support opens
 * a plain-text send intent to the support address, and privacy and terms open URLs taken from
 * string resources through Utility.showPage. The mail body fills a resource template with the
 * device model, OS release, app versionCode and the stored user's getVgnId value. If the package
 * info cannot be read, a short toast is shown and the error is logged instead.
 */
package com.obnomex.shot.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.obnomex.shot.R;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.utils.Utility;

public class AboutUsDialog extends RiddlePicDialog implements View.OnClickListener {

	private View closeButton;
	private View supportButton;
	private View privacyButton;
	private View serviceButton;

	/**
	 * Used for strings, for starting the send intent and for reading package info; the base dialog
	 * receives the same object as its context.
	 */
	private Activity parentActivity;

	public AboutUsDialog(Activity parent) {
		super(parent, R.layout.dialog_about_us);
		this.parentActivity = parent;
		this.closeButton = findViewById(R.id.closeButton);
		this.closeButton.setOnClickListener(this);
		this.supportButton = findViewById(R.id.supportButton);
		this.supportButton.setOnClickListener(this);
		this.privacyButton = findViewById(R.id.privacyButton);
		this.privacyButton.setOnClickListener(this);
		this.serviceButton = findViewById(R.id.serviceButton);
		this.serviceButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched against the references captured in the constructor; a click from any
		// other view does nothing.
		if(v.equals(closeButton)) {
			dismiss();
		} else if(v.equals(supportButton)) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { parentActivity.getString(R.string.supportEmail_to) });
				intent.putExtra(Intent.EXTRA_SUBJECT, parentActivity.getString(R.string.supportEmail_subject));
				intent.putExtra(Intent.EXTRA_TEXT, buildBody());
				parentActivity.startActivity(intent);
			} catch(NameNotFoundException e) {
				String message = "Mail could not be sent";
				Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
				Logger.e(message, e);
			}
		} else if(v.equals(privacyButton)) {
			String privacyUrl = parentActivity.getString(R.string.dialog_aboutUs_policyUrl);
			Utility.showPage(parentActivity, privacyUrl);
		} else if(v.equals(serviceButton)) {
			String serviceUrl = parentActivity.getString(R.string.dialog_aboutUs_conditionsUrl);
			Utility.showPage(parentActivity, serviceUrl);
		}
	}

	/**
	 * The argument order must match the placeholders in supportEmail_body. UserInfoDao must
	 * already hold a user, because the result of get() is dereferenced directly.
	 */
	protected CharSequence buildBody() throws NameNotFoundException {
		PackageManager pm = parentActivity.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(parentActivity.getPackageName(), 0);
		UserInfo user = UserInfoDao.getInstance().get();
		return StringUtils.replaceTextVars(parentActivity.getString(R.string.supportEmail_body), Build.MODEL, Build.VERSION.RELEASE, pi.versionCode, user.getVgnId());
	}

}
