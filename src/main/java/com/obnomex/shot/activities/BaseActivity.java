/*
 * Gives every game screen a shared set of behaviours by forwarding lifecycle callbacks, managed
 * dialog hooks and helper calls to one BaseActivityDelegate built for this activity. It also
 * carries the defaults the delegate reads back through the RiddlePicActivity interface: no
 * interstitials, the "noPlacement" placement, and empty interstitial and stats hooks. Subclasses
 * change behaviour by overriding those defaults. Cleanup runs through onDestroy, which is final
 * and ends by calling cleanActivity.
 */
package com.obnomex.shot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.tracking.Tracker;

public abstract class BaseActivity extends Activity implements RiddlePicActivity {
    /**
     * Built in a field initializer, before onCreate; the delegate constructor calls getActivity
     * right away, which works here because getActivity just returns this.
     */
    private BaseActivityDelegate<RiddlePicActivity> delegate = new BaseActivityDelegate<RiddlePicActivity>(this);

    protected void initTitleBar(int titleRes) {
        delegate.initTitleBar(titleRes);
    }

    protected void initTitleBar(int titleRes, int backRes) {
        delegate.initTitleBar(titleRes, backRes, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window exists; it also creates the list initTitleBar
        // fills, so subclasses must call initTitleBar only after super.onCreate and
        // setContentView.
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The delegate tracks a page view and, if canShowInterstitials allows it, may show an
        // interstitial for this placement.
        String placementId = getPlacementId();
        delegate.onStart(placementId);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    protected ImageLoader getImageLoader() {
        return delegate.getImageLoader();
    }
    
    /**
     * Final so that subclasses cannot skip the delegate's cleanup; their own cleanup goes in
     * cleanActivity, which runs after banners are released and views are unbound.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
        cleanActivity();
    }
    
    
    /**
     * Does not call super: every managed dialog id goes to the delegate, and onCreateDialog
     * returns null for ids it does not know.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        delegate.onPrepareDialog(id, dialog, args);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return delegate.onCreateDialog(id);
    }
    
    public void finishBack() {
        delegate.finishBack();
    }
    
    protected AlertDialog showItemsDialog(int title, CharSequence[] labels, DialogInterface.OnClickListener callback) {
        return delegate.showItemsDialog(title, labels, callback);
    }
    
    protected AlertDialog showAlertDialog(int title, int text, int buttonText, DialogInterface.OnClickListener callback) {
        return delegate.showAlertDialog(title, text, buttonText, callback);
    }
    
    protected AlertDialog showAlertDialog(int title, int text, int buttonText) {
        return delegate.showAlertDialog(title, text, buttonText);
    }
    
    protected AlertDialog showErrorAndFinish(int text) {
        return delegate.showErrorAndFinish(text);
    }
    
    protected Tracker getTracker() {
        return delegate.getTracker();
    }

    public void back(View v) {
        finish();
    }

    public void showLoadingDialog(int title, int subtitle, long timeoutInMillis) {
        delegate.showLoadingDialog(title, subtitle, timeoutInMillis);
    }

    @Override
    public void showLoadingDialog() {
        delegate.showLoadingDialog();
    }

    @Override
    public void dismissLoadingDialog() {
        delegate.dismissLoadingDialog();
    }
    
    @Override
    public void showNotEnoughCoinsDialog(int available, int required) {
        delegate.showNotEnoughCoinsDialog(available, required);
    }

    @Override
    public void dismissNotEnoughCoinsDialog() {
        delegate.dismissNotEnoughCoinsDialog();
    }

    protected void makeToast(int messageResourceId) {
        delegate.makeToast(messageResourceId);
    }

    protected void makeToast(String text) {
        delegate.makeToast(text);
    }

    /**
     * With false, the delegate's onStart never asks for an interstitial; subclasses enable it
     * together with getPlacementId.
     */
    @Override
	public boolean canShowInterstitials() {
		return false;
	}

	@Override
    public void addAdView(final ViewGroup group, final ViewGroup.LayoutParams params) {
        delegate.addAdView(group, params);
    }
    
    /**
     * Empty hooks that the delegate's interstitial callbacks call on start and on close.
     */
    @Override
    public void onInterstitialStarted() {
    }

    @Override
    public void onInterstitialFinished() {
    }
    
    /**
     * For example, RankingActivity yields "Ranking", which onStart uses as the tracked page name.
     */
    @Override
    public String getActivityName() {
        return delegate.getActivityDefaultName();
    }

    protected void setMainBarListeners() {
        delegate.setMainBarListeners();
    }
    
    /**
     * Default placement id passed to the delegate in onStart.
     */
    protected String getPlacementId() {
    	return "noPlacement";
    }
    
    @Override
    public Activity getActivity() {
    	return this;
    }
    
	@Override
	public void onUserStatsUpdated() {
		// hook for subclasses
	}
}
