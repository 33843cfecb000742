/*
 * Lets the user start a new challenge from a photo, taken from the gallery or camera, and
 * optionally tied to a suggested word chosen from a list of buttons. Images arrive in two ways: an
 * ACTION_SEND share intent handled in onCreate, or a picker result in onActivityResult. Both paths
 * decode the image on a background thread, downsample it, reduce it to a 640x640 square JPEG in a
 * private file, and then open NewChallengeActivity. The suggestedChallenge field carries the
 * chosen word from the button click to callNextActivity and is cleared on cancel. fillWords
 * rebuilds the word list after a successful sync broadcast or a word-pack purchase.
 */
package com.obnomex.shot.activities.impl;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.PackEnum;
import com.obnomex.shot.model.PowerUpEnum;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.model.dto.SuggestedChallenge;
import com.obnomex.shot.service.BackendService;
import com.obnomex.shot.utils.FileUtils;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.UriUtils;
import com.obnomex.util.AndroidUtils;
import com.obnomex.util.bitmap.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class CreateGameActivity extends BaseActivity {

	/**
	 * Side length of the square output image, and also the lower bound that findImageScale keeps
	 * both dimensions above when downsampling.
	 */
	private static final int REQUIRED_SIZE = 640;
	/**
	 * Request codes passed to startActivityForResult and compared again in saveImageAsync to pick
	 * the decoding path.
	 */
	private static final int PICTURE_FROM_CAMERA = 1;
	private static final int PICTURE_FROM_GALLERY = 2;
	private static final String URI_TEMP_KEY = "uriTempKey";
	private static final String SUGGESTED_CHALLENGE = "suggestedChallenge";
	/**
	 * File URI given to the camera as EXTRA_OUTPUT; it is saved in instance state so the camera
	 * result can still be found if the activity is recreated while the camera is open.
	 */
	private Uri uriTempImage;
	/**
	 * Buttons are reused by index across fillWords calls, so a refill retitles existing buttons
	 * instead of appending duplicates.
	 */
	private List<Button> wordsButtons;
	private LinearLayout layout;
	private PRData prData;
	private View freeStyleButton;
	/**
	 * Registered in onResume for the DB_SYNCED broadcast and unregistered in cleanActivity; it
	 * refills the words only when the intent reports success.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ChallengesUpdateIntent.isSuccessful(intent)) {
				fillWords();
			}
		}
	};
	/**
	 * Non-null means the next game uses this word in RANDOM_WORD mode; null means a FREESTYLE
	 * game.
	 */
	private SuggestedChallenge suggestedChallenge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_game);
		initTitleBar(R.string.gameMode_titleBar,  R.string.common_buttons_home);

		freeStyleButton = findViewById(R.id.freeStyleButton);
		freeStyleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createFreeStyleGame(v);

			}
		});
		prData = PRData.get();
		wordsButtons = new ArrayList<Button>();
		// State is restored before fillWords and before any image handling, so a restored word
		// still reaches callNextActivity.
		if (savedInstanceState != null) {
			uriTempImage = savedInstanceState
					.getParcelable(URI_TEMP_KEY);
			suggestedChallenge = (SuggestedChallenge) savedInstanceState.getSerializable(SUGGESTED_CHALLENGE);
		}
		layout = (LinearLayout) findViewById(R.id.random_words_layout);
		fillWords();

		// check the intent that started the activity to see if it is an image;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// When another app shares an image, the picker dialog is skipped and the shared stream is
		// processed directly.
		if (Intent.ACTION_SEND.equals(action)
				&& extras.containsKey(Intent.EXTRA_STREAM)) {

			final Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
			// A dialog can only be made on the UI thread.
			final Runnable showError = new Runnable() {
				@Override
				public void run() {
					showErrorAndFinish(R.string.errorPopup_generic);
				}
			};

			showLoadingDialog();
			// Decoding is done off the UI thread; every failure posts showError back to the UI
			// thread, which ends the activity.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (saveImageFromGallery(uri)) {
							callNextActivity();
						} else {
							makeToast("Failed to compress image");
							runOnUiThread(showError);
						}
					} catch (Exception e) {
						Logger.e("Error when loading image", e);
						runOnUiThread(showError);
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		refreshAds();
	}
	
	/**
	 * Adds a full-width, wrap-height ad centred in adContainer; it runs on each onStart.
	 */
	protected void refreshAds() {
		ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainer);		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addAdView(adContainer, layoutParams);
	}

	@Override
	protected void onResume() {
		IntentFilter syncServiceFilter = new IntentFilter(
				"com.obnomex.shot.service.DB_SYNCED");
		registerReceiver(receiver, syncServiceFilter);
		super.onResume();
	}

	/**
	 * For a trace, if 3 buttons exist and 5 suggestions arrive, the first 3 are retitled and 2 are
	 * inflated and appended. Each button's tag is its SuggestedChallenge, which the click handler
	 * copies into suggestedChallenge before opening the image-source dialog.
	 */
	private void fillWords() {
		// get the suggested words
		List<SuggestedChallenge> suggestedChallenges = prData
				.getSuggestedChallenges();
		
		for (int i = 0; i < suggestedChallenges.size(); i++) {
			SuggestedChallenge sg = suggestedChallenges.get(i);
			Button button;
			if (i < wordsButtons.size()) {
				button = wordsButtons.get(i);
			} else {
				button = (Button) getLayoutInflater().inflate(
						R.layout.random_word_button, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				button.setLayoutParams(params);
				wordsButtons.add(button);
				layout.addView(button);
			}
			button.setText(sg.getWord());
			button.setTag(sg);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					suggestedChallenge = (SuggestedChallenge) v.getTag();
					createFreeStyleGame(v);
				}
			});
		}
		
		// The buy button's label shows the MORE_WORDS pack cost in coins, read from ConfigDao.
		Button btn = (Button) findViewById(R.id.createGame_buyWordsButton);
		int coins = ConfigDao.getPack(this, PackEnum.MORE_WORDS.id()).getCost();
		btn.setText(Integer.toString(coins));
	}

	/**
	 * If coins are below the MORE_WORDS cost, only a dialog is shown. Otherwise a one-shot
	 * receiver is registered before buyPack is called, so the backend's BACKEND_BUY_PACK reply
	 * cannot arrive unheard.
	 */
	public void buyNewWords(View v) {
		UserStats stats = StatsDao.getInstance().getStats();
		if (stats.getCoins() < ConfigDao.getPack(this, PackEnum.MORE_WORDS.id()).getCost()) {
			showNotEnoughCoinsDialog(stats.getCoins(),
					ConfigDao.getPack(this, PackEnum.MORE_WORDS.id()).getCost());
		} else {
			showLoadingDialog();
			getTracker().trackEvent(R.string.powerup_event, R.string.powerup_action, String.valueOf(PowerUpEnum.RANDOM_WORDS.id()));
			registerReceiver(new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver removes itself on the first reply, so each purchase is handled
					// exactly once.
					unregisterReceiver(this);
					dismissLoadingDialog();
					if (BackendService.BuyPackIntent.isSuccessful(intent)) {
						fillWords();
					} else {
						makeToast(R.string.errorPopup_info);
					}
				}
			}, new IntentFilter("com.obnomex.shot.service.BACKEND_BUY_PACK"));
			BackendService.getInstance().buyPack(
					PackEnum.MORE_WORDS.id());
		}
	}

	/**
	 * Item indexes follow the array order: 0 opens the gallery and 1 opens the camera. Cancelling
	 * clears suggestedChallenge, so a later free-style pick is not tied to a stale word.
	 */
	public void createFreeStyleGame(View v) {
		AlertDialog picDialog = showItemsDialog(
				R.string.gameMode_imageSource,
				new CharSequence[] { getString(R.string.gameMode_gallerySource),
						getString(R.string.gameMode_cameraSource) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							selectFromGallery();
							break;
						case 1:
							selectFromCamera();
							break;
						}
					}
				});
		picDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				suggestedChallenge = null;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(URI_TEMP_KEY, uriTempImage);
		outState.putSerializable(SUGGESTED_CHALLENGE, suggestedChallenge);
	}

	/**
	 * The camera is told to write the full image into a fresh temp file whose URI is kept in
	 * uriTempImage. If the file cannot be created, the user gets a toast and no camera is
	 * launched.
	 */
	private void selectFromCamera() {
		try {
			Intent takePictureFromCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Create the File where the photo should go
			File photo = FileUtils.createTempFile(this, "tempPhotoSend.png");
			uriTempImage = Uri.fromFile(photo);
			takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					uriTempImage);
			startActivityForResult(takePictureFromCameraIntent,
					PICTURE_FROM_CAMERA);
		} catch (IOException e) {
			String msg = "Failed to create photo file.";
			makeToast(msg);
			Logger.e(msg, e);
		}
	}

	private void selectFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PICTURE_FROM_GALLERY);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker drops any chosen word, mirroring the dialog's cancel
		// listener.
		if (resultCode == RESULT_OK) {
			saveImageAsync(requestCode, data);
		} else {
			Logger.i("Result code was " + resultCode);
			suggestedChallenge = null;
		}
	}

	/**
	 * A camera result is read from uriTempImage and a gallery result from data.getData(); any
	 * other request code does nothing. The finally block dismisses the loading dialog on every
	 * path.
	 */
	protected void saveImageAsync(final int requestCode, final Intent data) {
		showLoadingDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (requestCode == PICTURE_FROM_CAMERA) {
						if (saveImage(uriTempImage)) {
							callNextActivity();
						} else {
							makeToast("Failed to compress image");
						}
					} else if (requestCode == PICTURE_FROM_GALLERY) {
						Uri selectedImage = data.getData();
						if (saveImageFromGallery(selectedImage)) {
							callNextActivity();
						} else {
							makeToast("Failed to compress image");
						}
					}
				} catch (Exception e) {
					String msg = "Failed to fetch image";
					makeToast(msg);
					Logger.e(msg, e);
				} finally {
					dismissLoadingDialog();
				}
			}
		}).start();
	}

	/**
	 * Looks up the MediaStore DATA column for the URI and returns the file path from the first
	 * row.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		@SuppressWarnings("deprecation")
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * The content stream is opened twice. The first pass only reads the bounds to choose a scale,
	 * and the second decodes at that scale, since the first stream has already been consumed.
	 */
	private boolean saveImageFromGallery(Uri selectedImage)
			throws FileNotFoundException, URISyntaxException {
		InputStream imgFileStream = getContentResolver().openInputStream(
				selectedImage);
		BitmapFactory.Options o = BitmapUtils.getBitmapOptions(imgFileStream);
		int scale = findImageScale(o.outWidth, o.outHeight);
		Bitmap scaledBitmap = BitmapUtils.readScaled(getContentResolver()
				.openInputStream(selectedImage), scale);
		return compressAndClean(scaledBitmap);
	}

	private boolean saveImage(Uri uri) throws FileNotFoundException,
			URISyntaxException {
		// Camera results are file URIs, so they are converted to a path and decoded with
		// BitmapFactory's inSampleSize.
		String absolutePath = UriUtils.toFile(uri).getAbsolutePath();
		Logger.i("img", "recieved file " + absolutePath);
		BitmapFactory.Options o = BitmapUtils.getBitmapOptions(absolutePath);
		int scale = findImageScale(o.outWidth, o.outHeight);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap scaledBitmap = BitmapFactory.decodeFile(absolutePath, opts);
		Logger.i("img", "scaled img to " + scale);
		return compressAndClean(scaledBitmap);
	}

	/**
	 * Returns the largest power of two that keeps both sides at or above 640. For 3000x2000, the
	 * loop goes 1→2→4, stops because 2000/4=500 is below 640, then halves to 2, giving 1500x1000.
	 * A 640x640 image ends at 1, and any side below 640 returns 1.
	 */
	private int findImageScale(int width, int height) {
		int scale = 1;
		while (width / scale >= REQUIRED_SIZE && height / scale >= REQUIRED_SIZE) {
			scale *= 2;
		}
		if (scale > 1) {
			scale /= 2;
		}
		return scale;
	}

	/**
	 * Takes a square whose side is the shorter edge and scales it to 640x640 in RGB_565. It then
	 * writes it as JPEG quality 100 to the private file tempPhotoSend.png, replacing the previous
	 * contents, and returns whether compress succeeded. For example, 1500x1000 gives a crop of
	 * 1000 and a 640x640 output.
	 */
	private boolean compressAndClean(Bitmap scaledBitmap)
			throws FileNotFoundException {
		FileOutputStream streamToShow = openFileOutput("tempPhotoSend.png", MODE_PRIVATE);
		try {
			int cropSize = Math.min(scaledBitmap.getWidth(), scaledBitmap
					.getHeight());
			Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
			Logger.i("img", "init cropCenterAndScale");
			Bitmap croppedBitmap = BitmapUtils.cropCenterAndScale(scaledBitmap,
					cropSize, cropSize, REQUIRED_SIZE, REQUIRED_SIZE,
					bitmapConfig, false);
			Logger.i("img", "Finished");
			Logger.i("img", "init compress and save");
			Logger.i("img", "finished");
			Logger.i("img", "started gc");
			System.gc();
			Logger.i("img", "finished");
			boolean result;
			Logger.i("img", "init compress cropped");
			result = croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					streamToShow);
			Logger.i("img", "finished");
			// Both bitmaps are recycled only after compress has written the output, since nothing
			// reads them afterwards.
			croppedBitmap.recycle();
			scaledBitmap.recycle();
			System.gc();
			Logger.i("img", "final ");
			return result;
		} finally {
			// The output stream is closed even when cropping or compression throws.
			AndroidUtils.closeSafely(streamToShow);
		}
	}

	/**
	 * The word and hint are sent only when a suggestion was picked. This activity finishes after
	 * starting the next one, so the back button does not return here.
	 */
	private void callNextActivity() {
		Intent intent = new Intent(getApplicationContext(),
				NewChallengeActivity.class);
		if (suggestedChallenge != null) {
			intent.putExtra("newChallengeMode", NewChallengeMode.RANDOM_WORD);
			intent.putExtra("word", suggestedChallenge.getWord());
			intent.putExtra("hint", suggestedChallenge.getHint());
		} else {
			intent.putExtra("newChallengeMode", NewChallengeMode.FREESTYLE);
		}
		startActivity(intent);
		dismissLoadingDialog();
		finish();
	}

	/**
	 * Releases references and unregisters the sync receiver that onResume registered.
	 */
	@Override
	public void cleanActivity() {
		wordsButtons = null;
		uriTempImage = null;
		unregisterReceiver(receiver);
	}
	
	/**
	 * Placement name used by the ad code for this screen.
	 */
	@Override
	protected String getPlacementId() {
		return "createGame";
	}
	
	@Override
	public boolean canShowInterstitials() {
		return true;
	}

}
