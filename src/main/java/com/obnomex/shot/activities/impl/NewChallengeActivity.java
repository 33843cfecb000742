/*
 * Lets the user set a word and hint for a photo read from the private file "tempPhotoSend.png",
 * optionally rotate it, choose friends, and then hands everything to SubmitChallengeService. The
 * launching intent's mode picks either a typed word (freestyle) or a given word shown as letter
 * tiles; both paths set hintAndWordResolver, which later steps read. A receiver registered in
 * onCreate handles the service's result: success stores uploadedChallenge and opens the share
 * dialog, and failure offers a retry. The Twitter and Tumblr share actions depend on
 * uploadedChallenge and each register their own receiver. All receivers are collected in
 * registeredReceivers and unregistered in cleanActivity.
 */
package com.obnomex.shot.activities.impl;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.facebook.listeners.BaseDialogListener;
import com.obnomex.shot.intents.SubmitChallengeIntent;
import com.obnomex.shot.intents.TumblrUploadedIntent;
import com.obnomex.shot.intents.TwitterUploadedIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.service.SubmitChallengeData;
import com.obnomex.shot.service.SubmitChallengeService;
import com.obnomex.shot.service.tumblr.TumblrManager;
import com.obnomex.shot.service.twitter.ShareImageInfo;
import com.obnomex.shot.service.twitter.TwitterManager;
import com.obnomex.shot.ui.dialog.ConfirmationDialog;
import com.obnomex.shot.ui.dialog.RiddlePicDialog;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.FileUtils;
import com.obnomex.shot.utils.ImageHelper;
import com.obnomex.shot.utils.LetterState;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.utils.Utility;
import com.obnomex.util.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NewChallengeActivity extends BaseActivity {

	public static final String HINT_KEY = "hint";

	public static final String IMAGE_BITMAP_KEY = "bitmap";

	public static final String WORD_KEY = "word";

	/**
	 * Request code passed to startActivityForResult in selectFriends and matched in
	 * onActivityResult.
	 */
	private static final int SELECT_FRIENDS_RETURN_CODE = 2;

	protected static final String SHARED_IMAGE_URL_KEY = "sharedImageUrl";

	/**
	 * Id of the managed share dialog that onCreateDialog builds.
	 */
	private static final int SHARE_DIALOG = 1;

	private FacebookService facebook;

	/**
	 * Set by initFreestyleView or initFixedGameView during onCreate; selectFriends, saveToLibrary
	 * and startUploadService read word and hint through it.
	 */
	private HintAndWordResolver hintAndWordResolver;

	private ImageView imageView;

	private NewChallengeMode mode;

	/**
	 * Decoded in onCreate, replaced by a rotated copy in saveRotatedImage, and written to the
	 * library in saveToLibrary.
	 */
	private Bitmap scaledPhoto;

	private String sharedImageUrl;

	/**
	 * Null until a failed submit broadcast returns the data; retryUpload resends exactly this
	 * object.
	 */
	private SubmitChallengeData submitChallengeData;

	private List<BroadcastReceiver> registeredReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Number of Facebook ids plus app users chosen; onCreateDialog inserts it into the share
	 * dialog text.
	 */
	private int friendsSharedCount;

	/**
	 * Null until a successful submit broadcast arrives; trackSocialShare and both share methods
	 * dereference it.
	 */
	private Challenge uploadedChallenge = null;
	
	/**
	 * Degrees the preview has been turned, raised by 90 each time an animation ends; three taps
	 * give 270.
	 */
	private int rotation = 0;

	/**
	 * Receives the result broadcast from the submit service.
	 */
	private BroadcastReceiver submitChallengeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The loading dialog is closed on both success and failure.
			dismissLoadingDialog();

			if (SubmitChallengeIntent.isSuccessful(intent)) {

				uploadedChallenge = SubmitChallengeIntent.getChallenge(intent);

				// Removing the dialog first forces onCreateDialog to rebuild it, so the friend
				// count shown is the current one.
				removeDialog(SHARE_DIALOG);
				showDialog(SHARE_DIALOG);
			} else {

				// Keeps the returned data so retryUpload can resend it without rebuilding it.
				submitChallengeData = SubmitChallengeIntent
						.getChallengeData(intent);

				ConfirmationDialog retryDialog = new ConfirmationDialog(
						NewChallengeActivity.this,
						R.string.errorPopup_title,
						R.string.errorPopup_info,
						R.string.common_buttons_retry,
						new ConfirmationDialog.OnConfirmListener() {

							@Override
							public void onConfirm() {
								retryUpload();
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the retry prompt closes the activity.
								finish();
							}

						});
				retryDialog.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_challenge);

		initTitleBar(R.string.gameMode_titleBar, R.string.common_buttons_home);

		submitChallengeData = null;
		
		facebook = FacebookService.getInstance();

		// Tracked in registeredReceivers so cleanActivity can unregister it.
		registerReceiver(submitChallengeReceiver, new IntentFilter(
				"com.obnomex.shot.service.SUBMIT_CHALLENGE_INTENT"));
		registeredReceivers.add(submitChallengeReceiver);

		// The intent must carry extras containing "newChallengeMode".
		mode = (NewChallengeMode) getIntent().getExtras().get(
				"newChallengeMode");

		LinearLayout newChallengeContainer = (LinearLayout) findViewById(R.id.newChallengeContainer);

		// Every mode other than FREESTYLE uses the fixed-word view.
		if (mode == NewChallengeMode.FREESTYLE) {
			initFreestyleView(newChallengeContainer);
		} else {
			initFixedGameView(newChallengeContainer);
		}

		imageView = (ImageView) findViewById(R.id.takenPhoto);
		// A missing photo file logs the error, shows a generic error and finishes.
		try {
			FileInputStream photo = openFileInput("tempPhotoSend.png");
			scaledPhoto = BitmapFactory.decodeStream(photo);
			AndroidUtils.closeSafely(photo);
			imageView.setImageBitmap(scaledPhoto);
		} catch (FileNotFoundException e) {
			Logger.e("pic not found", e);
			showErrorAndFinish(R.string.errorPopup_generic);
		}
	}

	protected void initFixedGameView(LinearLayout newChallengeContainer) {
		Bundle extras = getIntent().getExtras();
		// WORD_KEY must be present in the extras, because the word is upper-cased straight away.
		final String word = extras.getString(WORD_KEY).toUpperCase();
		String suggestedHint = extras.getString(HINT_KEY);
		sharedImageUrl = extras.getString(SHARED_IMAGE_URL_KEY);

		View hintAndWordView = getLayoutInflater().inflate(
				R.layout.word_and_hint_share, null);

		final EditText etHint = (EditText) hintAndWordView
				.findViewById(R.id.share_hint);
		etHint.setText(suggestedHint);
		// The word is fixed, but the hint is read live from the field, so edits made up to upload
		// are used.
		hintAndWordResolver = new HintAndWordResolver() {

			@Override
			public String getWord() {
				return word;
			}

			@Override
			public String getHint() {
				return etHint.getText().toString();
			}
		};

		LinearLayout wordLettersLayout = (LinearLayout) hintAndWordView
				.findViewById(R.id.share_word);
		// One square tile size is computed from the word length and used for every letter.
		int calculatedLetterWidth = Utility.calculateLetterWidth(this,
				word.length());

		for (int i = 0; i < word.length(); i++) {
			TextView letterView = (TextView) getLayoutInflater().inflate(
					R.layout.letterview, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					calculatedLetterWidth, calculatedLetterWidth);
			int marginTB = getResources().getDimensionPixelSize(R.dimen.dp8);
			int marginRL = getResources().getDimensionPixelSize(R.dimen.dp1);
			layoutParams.setMargins(marginRL, marginTB, marginRL, marginTB);
			letterView.setLayoutParams(layoutParams);

			letterView.setClickable(false);

			letterView.getBackground().setLevel(LetterState.NORMAL.getLevel());
			letterView.setText(Character.toString(word.charAt(i)));
			// Words longer than word_pref_length get the smaller letter font.
			if (word.length() > getResources().getInteger(
					R.integer.word_pref_length)) {
				letterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.font_letter_small));
			}

			wordLettersLayout.addView(letterView);
		}

		// Index 1 inserts the view as the container's second child.
		newChallengeContainer.addView(hintAndWordView, 1);
	}

	protected void initFreestyleView(LinearLayout newChallengeContainer) {
		View hintAndWordView = getLayoutInflater().inflate(
				R.layout.word_and_hint_new, null);

		final String hintValidLetters = getString(R.string.hint_valid_letters);
		Integer maxLength = getResources().getInteger(R.integer.word_max_length);

		final EditText etHint = (EditText) hintAndWordView
				.findViewById(R.id.free_hint);
		final EditText etWord = (EditText) hintAndWordView
				.findViewById(R.id.free_word);
		// The word is forced to capitals and capped at word_max_length, and each character must
		// appear in hint_valid_letters. If any inserted character is not listed, only the listed
		// ones are kept. For one typed character (start 0, end 1) this returns an empty sequence,
		// so the keystroke is rejected. Returning null keeps the input unchanged.
		etWord.setFilters(new InputFilter[] {
				new InputFilter.AllCaps(), new InputFilter.LengthFilter(maxLength),
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						// Filters run in array order on the output of the previous one, so this
						// sees text that is already upper case and cut to length.
						StringBuilder listed = new StringBuilder();
						for (int i = start; i < end; i++)
							if (hintValidLetters.indexOf(source.charAt(i)) != -1)
								listed.append(source.charAt(i));

						if (listed.length() < end - start)
							return listed;
						return null; // Accept the original replacement
										// text...
					}
				} });

		// Both values are read live from the edit fields.
		hintAndWordResolver = new HintAndWordResolver() {

			@Override
			public String getWord() {
				return etWord.getText().toString();
			}

			@Override
			public String getHint() {
				return etHint.getText().toString();
			}
		};

		newChallengeContainer.addView(hintAndWordView, 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void rotate(View view) {
		// RELATIVE_TO_SELF with 0.5 rotates around the view's centre. Only the view is turned; the
		// bitmap stays as it is until saveRotatedImage. setFillAfter keeps the last frame visible.
		Animation rotateAnimation = new RotateAnimation(rotation, rotation + 90, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setFillEnabled(true);
		rotateAnimation.setDuration(300);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The angle is updated only when the animation finishes, so the next animation
				// starts from the completed angle.
				rotation += 90;
			}
		});
		imageView.startAnimation(rotateAnimation);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	public void selectFriends(View v) {
		// Both the word and the hint must be non-empty before the friend picker opens.
		if (StringUtils.isNotEmpty(hintAndWordResolver.getWord())
				&& StringUtils.isNotEmpty(hintAndWordResolver.getHint())) {
			Intent intent = new Intent(getApplicationContext(),
					FriendSelectorActivity.class);
			startActivityForResult(intent, SELECT_FRIENDS_RETURN_CODE);
		} else {
			showAlertDialog(R.string.errorPopup_generic,
					R.string.freeStyle_noHintOrWordSelected,
					R.string.common_buttons_ok);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_FRIENDS_RETURN_CODE:
				handleSelectFriendsResult(data);
				break;
			// Returning from the Tumblr login only shows the loading dialog.
			case TumblrManager.TUMBLR_LOGIN_REQUEST_CODE: {
				showLoadingDialog();
				break;
			}
			}
		}
	}

	protected void handleSelectFriendsResult(Intent data) {
		// Reads "fbids", "vgnids" and "privacy" from the picker's result; both collections must be
		// non-null.
		@SuppressWarnings("unchecked")
		final Collection<String> fbIdsSelected = (Collection<String>) data
				.getExtras()
				.getSerializable("fbids");
		@SuppressWarnings("unchecked")
		final Collection<VgnSocialUser> vgnSelectedUsers = (Collection<VgnSocialUser>) data
				.getExtras().getSerializable(
						"vgnids");
		final FriendSelectorActivity.PrivacySetting privacy = (FriendSelectorActivity.PrivacySetting) data.getExtras()
				.getSerializable("privacy");

		// For example, 2 Facebook ids and 3 app users give 5.
		friendsSharedCount = fbIdsSelected.size() + vgnSelectedUsers.size();

		// With Facebook ids, the app request is sent first and the upload starts only when its
		// dialog completes; otherwise the upload starts at once.
		if (!fbIdsSelected.isEmpty()) {
			facebook.appRequest(this, fbIdsSelected, new BaseDialogListener() {

				@Override
				public void onComplete(Bundle values) {
					sendRiddle(fbIdsSelected, vgnSelectedUsers, privacy);
				}
			});
		} else {
			sendRiddle(fbIdsSelected, vgnSelectedUsers, privacy);
		}
	}

	protected void sendRiddle(
			Collection<String> fbIdsSelected,
			Collection<VgnSocialUser> vgnUsersSelected,
			FriendSelectorActivity.PrivacySetting privacy) {

		int uploadingSubtitle;
		// A private subtitle is shown only for SELECTED_FRIENDS.
		if (privacy == FriendSelectorActivity.PrivacySetting.SELECTED_FRIENDS) {
			uploadingSubtitle = R.string.freeStyle_uploadingSubtitlePrivate;
		} else {
			uploadingSubtitle = R.string.freeStyle_uploadingSubtitle;
		}

		showLoadingDialog(R.string.freeStyle_uploadingTitle, uploadingSubtitle, 1000 * 60);

		try {
			// Rotation must come first: it rewrites the temp file that the service uploads, and it
			// replaces the bitmap that the library copy is made from.
			saveRotatedImage();
			saveToLibrary();
			startUploadService(fbIdsSelected, vgnUsersSelected, privacy);
		} catch (FileNotFoundException e) {
			Logger.e("Could not save image", e);
			dismissLoadingDialog();
		}
	}

	private void saveToLibrary() throws FileNotFoundException {
		// Runs only when image saving is enabled; the file name carries the current time in
		// milliseconds, and a media entry records the word and hint.
		if(PRData.get().getGameSettings().isSaveImagesEnabled()) {
			File dir = FileUtils.getAppImagesDir(this);
			File picture = new File(dir, "riddle-" + System.currentTimeMillis() + ".jpeg");
			FileOutputStream out = new FileOutputStream(picture);
			scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
			AndroidUtils.closeSafely(out);
			ImageHelper.saveMediaEntry(this, picture.getAbsolutePath(), hintAndWordResolver.getWord(), hintAndWordResolver.getHint());
		}
	}

	private void saveRotatedImage() throws FileNotFoundException {
		// Angles that are whole turns skip the work: 360 leaves the image alone, while 450 turns
		// it like 90.
		if(rotation % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			scaledPhoto = Bitmap.createBitmap(scaledPhoto, 0, 0, scaledPhoto.getWidth(), scaledPhoto.getHeight(), matrix, true);
			// Overwrites the private temp file in place with the rotated bitmap.
			FileOutputStream file = openFileOutput("tempPhotoSend.png", MODE_PRIVATE);
			scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 100, file);	
			AndroidUtils.closeSafely(file);
		}
	}

	private void retryUpload() {
		// Data exists only after a failure broadcast has set it.
		if (submitChallengeData != null) {
			showLoadingDialog();
			Intent submitPhotoIntent = new Intent(getApplicationContext(),
					SubmitChallengeService.class);

			submitPhotoIntent.putExtra("data",
					submitChallengeData);

			startService(submitPhotoIntent);
		} else {
			Logger.e("Could not retry upload if submitChallengeData is null");
		}
	}

	private void startUploadService(Collection<String> fbIdsSelected,
			Collection<VgnSocialUser> vgnUsersSelected,
			FriendSelectorActivity.PrivacySetting privacy) {

		Intent submitPhotoIntent = new Intent(getApplicationContext(),
				SubmitChallengeService.class);

		submitPhotoIntent.putExtra("hintKey",
				hintAndWordResolver.getHint());
		submitPhotoIntent.putExtra("wordKey",
				hintAndWordResolver.getWord());
		submitPhotoIntent.putExtra("imageKey", "tempPhotoSend.png");

		submitPhotoIntent.putExtra("newChallengeMode",
				mode);

		// Facebook ids are sent as one comma-joined string.
		submitPhotoIntent.putExtra("facebookSelectedUsersKey",
				StringUtils.join(fbIdsSelected,
						","));

		submitPhotoIntent.putExtra(SHARED_IMAGE_URL_KEY,
				sharedImageUrl);
		
		// Forwards the launching intent's "challengeId", which may be absent.
		submitPhotoIntent.putExtra("challengeId", getIntent().getStringExtra("challengeId"));

		// creating string of facebook and VGN id's list

		StringBuffer allFbIds = new StringBuffer();
		StringBuffer allVgnIds = new StringBuffer();
		// Builds parallel comma lists from the app users; two users give "f1,f2" and "v1,v2" once
		// the trailing commas are removed.
		for (VgnSocialUser user : vgnUsersSelected) {
			allFbIds.append(user.getFbId()).append(
					",");
			allVgnIds.append(user.getVgnIdString()).append(
					",");
		}
		// The trailing comma is dropped only when something was appended; with no users both
		// strings stay empty.
		if (allFbIds.length() > 0) {
			allFbIds.deleteCharAt(allFbIds.length() - 1);
		}
		if (allVgnIds.length() > 0) {
			allVgnIds.deleteCharAt(allVgnIds.length() - 1);
		}

		// The app users' Facebook ids are sent only for SELECTED_FRIENDS, while their app ids are
		// always sent.
		if (privacy == FriendSelectorActivity.PrivacySetting.SELECTED_FRIENDS) {
			submitPhotoIntent.putExtra("fbIds",
					allFbIds.toString());
		}
		submitPhotoIntent.putExtra("vgnSelectedUsersKey",
				allVgnIds.toString());

		startService(submitPhotoIntent);
	}

	/**
	 * Opens the share dialog directly, in the same way as the success path.
	 */
	public void testIt(View v) {
		removeDialog(SHARE_DIALOG);
		showDialog(SHARE_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused, so each show removes the share
		// dialog first and the friend count is read anew.
		Dialog dialog = super.onCreateDialog(id);

		// Builds the dialog only when the base class returned none for this id.
		if (dialog == null) {
			switch (id) {
			case SHARE_DIALOG:

				View view = getLayoutInflater().inflate(
						R.layout.dialog_share_challenge, null);

				TextView txtShareFriends = (TextView) view
						.findViewById(R.id.shareFriendsCountChallengeTxt);

				// Replaces the text variable in the layout's text with friendsSharedCount.
				txtShareFriends.setText(StringUtils.replaceTextVars(
						txtShareFriends.getText().toString(),
						friendsSharedCount));

				dialog = new RiddlePicDialog(this, view) {
				};
				break;
			}
		}

		return dialog;
	}

	@Override
	public void cleanActivity() {
		// Recycles the bitmap shown in imageView; the drawable must be a BitmapDrawable.
		if (imageView != null) {
			BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
			// Recycle the bitmap
			Bitmap bm = bd.getBitmap();
			bm.recycle();
		}

		// unregister receivers
		for (BroadcastReceiver receiver : registeredReceivers) {
			unregisterReceiver(receiver);
		}
		// Clearing the list stops a later call from unregistering the same receivers again.
		registeredReceivers.clear();
	}

	/**
	 * Shows loading, listens for the Tumblr result, then shares the uploaded challenge's hint and
	 * landing-page link together with the image. Requires uploadedChallenge to be set.
	 */
	public void shareWithThumblr(final View view) {

		showLoadingDialog();

		trackSocialShare();

		try {
			BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// On success, shows the Tumblr check button and disables the tapped view;
					// failure shows the Twitter error text.
					if (TumblrUploadedIntent.isSuccessful(intent)) {
						ImageButton btn = (ImageButton) view.getRootView()
								.findViewById(R.id.shareTumblrButtonCheck);
						btn.setVisibility(View.VISIBLE);
						view.setClickable(false);
					} else {
						makeToast(R.string.errorPopup_twitter);
					}

					// The loading dialog is closed here, when the result broadcast arrives.
					dismissLoadingDialog();
				}

			};
			registerReceiver(receiver, new IntentFilter(
					"com.obnomex.shot.TUMBLR_UPLOADED_INTENT"));
			registeredReceivers.add(receiver);

			String baseTwitterMessage = getResources().getString(
					R.string.twitter_twitBody);

			String link = Constants
					.getString(R.string.generic_landingPageUrl);
			// Inserts the challenge id into the landing-page URL template.
			link = StringUtils.replaceTextVars(link, uploadedChallenge.getId());

			// Fills the message template with the hint and the link.
			String msgText = StringUtils.replaceTextVars(baseTwitterMessage,
					uploadedChallenge.getHint(), link).toString();

			ShareImageInfo msg = new ShareImageInfo(msgText);

			msg.setUploadImageUri("tempPhotoSend.png");
			msg.setUploadImageUrl(uploadedChallenge.getImageUrl());

			TumblrManager tumblrManager = new TumblrManager(this);
			tumblrManager.share(msg);

		} catch (Exception e) {
			makeToast(R.string.errorPopup_twitter);
		}
	}

	/**
	 * Logs a social-share event with the uploaded challenge's type id.
	 */
	protected void trackSocialShare() {

		getTracker().trackEvent(R.string.riddle_interaction_event,
				R.string.riddle_socialshare_action,
				uploadedChallenge.getType().getTrackId());
	}

	/**
	 * Same message building as the Tumblr path, but with no loading dialog; on success it disables
	 * the Twitter button found by id.
	 */
	public void shareWithTwitter(final View view) {
		trackSocialShare();

		try {
			BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					if (TwitterUploadedIntent.isSuccessful(intent)) {
						ImageButton btn = (ImageButton) view.getRootView()
								.findViewById(R.id.shareTwitterButtonCheck);
						btn.setVisibility(View.VISIBLE);
						ImageButton twBtn = (ImageButton) view.getRootView()
								.findViewById(R.id.shareTwitterButton);
						twBtn.setClickable(false);
					} else {
						makeToast(R.string.errorPopup_twitter);
					}
				}

			};
			registerReceiver(receiver, new IntentFilter(
					"com.obnomex.shot.TWITTER_UPLOADED_INTENT"));
			registeredReceivers.add(receiver);

			String baseTwitterMessage = getResources().getString(
					R.string.twitter_twitBody);

			String link = Constants
					.getString(R.string.generic_landingPageUrl);
			link = StringUtils.replaceTextVars(link, uploadedChallenge.getId());

			String msgText = StringUtils.replaceTextVars(baseTwitterMessage,
					uploadedChallenge.getHint(), link).toString();

			ShareImageInfo msg = new ShareImageInfo(msgText);

			msg.setUploadImageUri("tempPhotoSend.png");
			msg.setUploadImageUrl(uploadedChallenge.getImageUrl());

			TwitterManager.getInstance().twit(this, msg);

		} catch (Exception e) {
			makeToast(R.string.errorPopup_twitter);
		}

	}

	/**
	 * Closing the share dialog also ends the activity.
	 */
	public void closeShareDialog(View view) {
		dismissDialog(SHARE_DIALOG);
		finish();
	}

	/**
	 * Lets later steps read the word and hint without knowing which view supplied them.
	 */
	private interface HintAndWordResolver {

		String getWord();

		String getHint();
	}

}
