/*
 * Gives a ListActivity the RiddlePicActivity behaviour by forwarding lifecycle callbacks,
 * title-bar setup, dialogs, toasts and ad views to a BaseActivityDelegate. Each lifecycle override
 * calls super first and then the delegate step of the same name. The delegate is obtained through
 * the overridable createDelegate factory and kept in a protected field, so subclasses can supply
 * their own delegate and reach it directly. getActivity returns this, and cleanActivity is left to
 * subclasses.
 */
package com.obnomex.shot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.tracking.Tracker;

public abstract class BaseListActivity extends ListActivity implements RiddlePicActivity {
  /**
   * createDelegate runs during field initialization, before any subclass field initializer or
   * constructor body. An override must not read subclass fields, because they are still null or
   * zero at that point.
   */
  protected BaseActivityDelegate<RiddlePicActivity> delegate = createDelegate();
  
  public Tracker getTracker() {
    return delegate.getTracker();
  }

  /**
   * Override this to supply a delegate subclass. The returned object becomes the delegate field
   * and is not replaced later.
   */
  protected BaseActivityDelegate<RiddlePicActivity> createDelegate() {
    return new BaseActivityDelegate<RiddlePicActivity>(this);
  }

  protected void initTitleBar(final int text) {
    delegate.initTitleBar(text);
  }

  protected void initTitleBar(final int text, final int backButton) {
    delegate.initTitleBar(text, backButton, null);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    delegate.onPrepareDialog(id, dialog, args);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate();
  }

  @Override
  protected void onStart() {
    super.onStart();    
    // Read afresh on every start, so an override may vary the id between starts.
    String placementId = getPlacementId();
    delegate.onStart(placementId);
  }

  /**
   * Default used when a subclass does not override this; onStart passes it to the delegate.
   */
  protected String getPlacementId() {
    return "noPlacement";
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  /**
   * Final, so subclasses clean up in cleanActivity. Here the subclass cleanup runs before the
   * delegate's onDestroy, the reverse of the order in the other base activities.
   */
  @Override
  protected final void onDestroy() {
    super.onDestroy();
    cleanActivity();
    delegate.onDestroy();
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
  public void startActivity(Intent intent) {
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void finish() {
    super.finish();
  }

  public void addAdView(ViewGroup container, ViewGroup.LayoutParams params) {
    delegate.addAdView(container, params);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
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
   * The signature fits Android's layout onClick handler form; it simply finishes the activity.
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

  @Override
  public Activity getActivity() {
    return this;
  }
}
