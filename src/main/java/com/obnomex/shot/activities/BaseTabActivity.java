/*
 * Gives a TabActivity the RiddlePicActivity behaviour by forwarding title-bar setup, dialogs,
 * toasts, ad views and the create, start, stop and destroy callbacks to a BaseActivityDelegate.
 * Unlike its start and stop steps, onResume and onPause here only call super. onCreate also asks
 * the delegate to manage interstitials, using the subclass's canShowInterstitials answer and
 * placement id. cleanActivity and getActivity are left to subclasses.
 */
package com.obnomex.shot.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.tracking.Tracker;

public abstract class BaseTabActivity extends TabActivity implements RiddlePicActivity {
  /**
   * Created with this during construction, before onCreate, and never reassigned for the
   * activity's life.
   */
  private BaseActivityDelegate<RiddlePicActivity> delegate = new BaseActivityDelegate<RiddlePicActivity>(this);
  
  public Tracker getTracker() {
    return delegate.getTracker();
  }

  @Override
  protected void onStop() {
    super.onStop();
    delegate.onStop();
  }

  protected ImageLoader getImageLoader() {
    return delegate.getImageLoader();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    delegate.onPrepareDialog(id, dialog, args);
  }

  protected void initTitleBar(final int text) {
    delegate.initTitleBar(text);
  }

  protected void initTitleBar(final int text, final int backButton) {
    delegate.initTitleBar(text, backButton, null);
  }

  @Override
  protected void onStart() {
    super.onStart();
    String placementId = getPlacementId();
    delegate.onStart(placementId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate();
    // Both overridable values are read once, after the delegate's onCreate. With the defaults, the
    // call is manageInterstitials(false, "noPlacement"). A subclass returning true and its own id
    // gets interstitial handling for that placement.
    String placementId = getPlacementId();
    delegate.manageInterstitials(canShowInterstitials(), placementId);
  }

  /**
   * No delegate call on resume or pause, so the delegate only sees create, start, stop and destroy
   * from this class.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Final; subclass cleanup belongs in cleanActivity, which runs after the delegate's onDestroy.
   */
  @Override
  protected final void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
    cleanActivity();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    return delegate.onCreateDialog(id);
  }

  public void finishBack() {
    delegate.finishBack();
  }

  protected AlertDialog showItemsDialog(int titleResourceId, CharSequence[] items, DialogInterface.OnClickListener listener) {
    return delegate.showItemsDialog(titleResourceId, items, listener);
  }

  protected AlertDialog showAlertDialog(int titleResourceId, int messageResourceId, int buttonMessageResourceId, DialogInterface.OnClickListener listener) {
    return delegate.showAlertDialog(titleResourceId, messageResourceId, buttonMessageResourceId, listener);
  }

  protected AlertDialog showAlertDialog(int titleResourceId, int messageResourceId, int closeButtonMessageResourceId) {
    return delegate.showAlertDialog(titleResourceId, messageResourceId, closeButtonMessageResourceId);
  }

  protected AlertDialog showErrorAndFinish(int messageResourceId) {
    return delegate.showErrorAndFinish(messageResourceId);
  }

  /**
   * A layout onClick-style handler that simply finishes the activity.
   */
  public void back(View v) {
    finish();
  }

  public void showLoadingDialog() {
    delegate.showLoadingDialog();
  }

  public void dismissLoadingDialog() {
    delegate.dismissLoadingDialog();
  }

  public void showNotEnoughCoinsDialog(int available, int required) {
    delegate.showNotEnoughCoinsDialog(available, required);
  }

  public void dismissNotEnoughCoinsDialog() {
    delegate.dismissNotEnoughCoinsDialog();
  }

  protected void makeToast(int messageResourceId) {
    delegate.makeToast(messageResourceId);
  }

  protected void makeToast(String message) {
    delegate.makeToast(message);
  }

  @Override
  public String getActivityName() {
    return delegate.getActivityDefaultName();
  }

  protected void setMainBarListeners() {
    delegate.setMainBarListeners();
  }

  @Override
  public boolean canShowInterstitials() {
    // by default, we do not show interstitials
    return false;
  }

  @Override
  public void onInterstitialStarted() {
  }

  @Override
  public void onInterstitialFinished() {
  }

  @Override
  public void onUserStatsUpdated() {
  }

  public void addAdView(ViewGroup container, ViewGroup.LayoutParams params) {
    delegate.addAdView(container, params);
  }
  
  /**
   * Read in both onCreate and onStart; the default applies when not overridden.
   */
  protected String getPlacementId() {
    return "noPlacement";
  }
}
