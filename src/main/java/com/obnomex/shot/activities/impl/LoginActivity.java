/*
 * Login screen that starts Facebook sign-on from a button and flips a switcher to a checking view
 * while it runs. An error shows a toast and flips back, and a cancel just flips back. Completion
 * opens LoadingActivity with the incoming extras and finishes this screen. Every activity result
 * is passed to the service's authorize callback, and the back button is ignored.
 */
package com.obnomex.shot.activities.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.ui.dialog.GenericDialog;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;

public class LoginActivity extends BaseActivity {

    private FacebookService facebookService;
    private ViewSwitcher checkingSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        this.facebookService = FacebookService.getInstance();
        this.checkingSwitcher = (ViewSwitcher) findViewById(R.id.checkingCredentialsSwitcher);
    }

    public void singleSignOn(View v) {
        // The switcher moves to the checking view before login starts; the error and cancel paths
        // undo it with showPrevious, while onComplete leaves this screen instead.
        this.checkingSwitcher.showNext();
        facebookService.login(this, new Facebook.DialogListener() {
            public void onFacebookError(FacebookError e) {
                Logger.e("Facebook error on dialog listener", e);
                Toast.makeText(LoginActivity.this, "Facebook Error: " + e, Toast.LENGTH_SHORT).show();
                LoginActivity.this.checkingSwitcher.showPrevious();
            }

            public void onError(DialogError e) {
                Logger.e("Dialog error on dialog listener", e);
                Toast.makeText(LoginActivity.this, "Facebook Error: " + e, Toast.LENGTH_SHORT).show();
                LoginActivity.this.checkingSwitcher.showPrevious();
            }

            public void onComplete(Bundle values) {
            	goToNextScreen();
            }

            public void onCancel() {
                LoginActivity.this.checkingSwitcher.showPrevious();
            }
        });
    }

    public void openLearnWhyDialog(View v) {
        GenericDialog genericDialog = new GenericDialog(this, R.string.facebook_why_title, R.string.facebook_why_text);
        genericDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded regardless of request code, so the sign-on flow started in
        // singleSignOn can reach its listener.
        this.facebookService.authorizeCallback(requestCode, resultCode, data);
    }

    protected void goToNextScreen() {
        Intent intent = new Intent(this, LoadingActivity.class);
        // CLEAR_TOP makes an existing LoadingActivity in the task come back to the top with the
        // activities above it removed, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    /**
     * Back is swallowed, so this screen can only be left by signing in or by leaving the app.
     */
    @Override
    public void onBackPressed() {
        //Do nothing on back
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // As in LoadingActivity, the configuration menu appears only in test mode.
        if(PRData.get().isTestMode()){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.configuration_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(getApplicationContext(), ConfigurationActivity.class));
            break;
        }
        return true;
    }

	@Override
	public void cleanActivity() {
		// Drops this activity's reference to the shared FacebookService.
		this.facebookService = null;
	}
}
