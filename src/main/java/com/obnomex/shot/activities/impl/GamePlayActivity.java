/*
 * Runs one hangman round for a stored or downloaded challenge and reports its result. onCreate
 * sizes the views from the screen dimensions and reads the challenge from ChallengeDao; if it is
 * absent or incomplete, LoadChallengeDataTask fetches and stores it first, and fillView then runs
 * either way. fillView builds the HangmanGame with 16 letters, which fillLettersTable lays out as
 * two rows of eight buttons. Each tap goes through letterListener to tryGuess and then updateView,
 * which picks won, lost or retry and calls resolve to record the outcome locally and on the
 * backend. The bomb power-up and the retry dialog change the game, the coins and powerUpsConsumed,
 * which is sent with the result.
 */
package com.obnomex.shot.activities.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.activities.store.PowerUpStoreActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.HangmanGame;
import com.obnomex.shot.model.Letter;
import com.obnomex.shot.model.PowerUpEnum;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.model.WordGuess;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.PowerUpDTO;
import com.obnomex.shot.model.dto.ResolveChallengeDto;
import com.obnomex.shot.service.SyncService;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.ui.anim.ZoomInAnimation;
import com.obnomex.shot.ui.anim.ZoomOutAnimation;
import com.obnomex.shot.ui.dialog.CommentDialog;
import com.obnomex.shot.ui.dialog.RetryDialog;
import com.obnomex.shot.ui.dialog.listeners.ChallengeOnCommentListener;
import com.obnomex.shot.ui.image.SaveChallengeLoadingListener;
import com.obnomex.shot.utils.LetterState;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.Utility;
import com.obnomex.shot.widget.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class GamePlayActivity extends BaseActivity {
  /**
   * Dialog ids passed to showDialog and matched in onCreateDialog; an id the base class already
   * builds a dialog for would never reach the switch below.
   */
  private static final int LIKED_DIALOG = 2;
  protected static final int RETRY_DIALOG = 1;
  /**
   * Matched in onActivityResult so that returning from the power-up store refreshes the bomb
   * counter.
   */
  private static final int BUY_BOMBS_REQUEST_CODE = 8001;
  /**
   * Fractions of device height: the image area (reduced again by 0.8 in onCreate), the two-row
   * letters table and the creator photo.
   */
  private static final double PERCENTAGE_IMAGE_CONTAINER = 0.6;
  private static final double PERCENTAGE_LETTERS_TABLE = 0.16;
  private static final double PERCENTAGE_USER_PHOTO = 0.12;
  private HangmanGame hangmanGame;
  private ChallengeDao challengeDao;
  private SyncService syncService;
  private ImageView image;
  private TextView hint;
  private ImageView userPhoto;
  private TableLayout layoutLettersTable;
  private TextView gamePlayResult;
  private LinearLayout layoutResult;
  private BackendManager backend;
  private Challenge challenge;
  private LinearLayout layoutLettersGuessed;
  private LinearLayout layoutMisses;
  private PowerUpDTO bombPowerUp;
  private ViewGroup imageBomb;
  private ViewSwitcher gamePlayHeaderSwitcher;
  private ViewSwitcher gridViewSwitcher;
  private ImageLoader imageLoader;
  private DisplayImageOptions userPhotoOptions;
  private String challengeId;
  /**
   * Side of each square letter button, the smaller of a width-based and a height-based size.
   */
  private int preferedLetterWidth;
  private Drawable mainBackground;
  private Drawable buttonsMenuBackground;
  private Drawable lettersGuessedBackground;
  /**
   * Ids of power-ups used this round, in order of use; ResolveChallengeThread sends them with the
   * result.
   */
  private List<Integer> powerUpsConsumed;
  private PowerUpDao powerUpDao;
  private UserStats userStats;
  private StatsDao statsDao;
  /**
   * Set once in onCreate when coins cover retryCost; cleared when a retry is bought or the retry
   * dialog is cancelled, so at most one retry is offered per round.
   */
  private boolean canRetry;
  /**
   * Flipped only in the zoom animations' end callbacks, so it tells which way the next tap on the
   * image zooms.
   */
  private boolean fullscreen = false;
  /**
   * Letter buttons keyed by grid position 0 to 15; the key equals the view id, which
   * letterListener passes to tryGuess and bombPowerup looks up.
   */
  private SparseArray<TextView> availableWordsViews = new SparseArray<TextView>();
  /**
   * Slot views for the word, created on the first renderWordToGuess call and reused by index
   * afterwards.
   */
  private List<View> guessedLettersViews = new ArrayList<View>();
  private int retryCost = 0;
  /**
   * Retries bought this round; renderMisses subtracts it from the misses and calculateCoinsRewards
   * adds it back.
   */
  private int retries = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.game_play);

    imageLoader = getImageLoader();

    userPhotoOptions =
        new DisplayImageOptions.Builder().cacheOnDisc().showStubImage(R.drawable.picture_stub
            ).showImageForEmptyUri(R.drawable.picture_stub).build();

    challengeDao = ChallengeDao.getInstance();
    syncService = SyncService.getInstance();
    backend = NetworkBackendManager.getInstance();
    powerUpsConsumed = new ArrayList<Integer>();

    int wDevice = Utility.getDeviceWidth(this);
    int hDevice = Utility.getDeviceHeight(this);

    image = (ImageView) findViewById(R.id.gamePlayImage);

    // the image is a square that fits in the available area
    int widthAux = (int) (wDevice * 0.75);
    // Example on a 1080x1920 screen: widthAux is 810, heightAux is 1920*0.6*0.8 = 921, so the
    // square image side is 810.
    int heightAux = (int) (hDevice * PERCENTAGE_IMAGE_CONTAINER * 0.8);

    int imageSide = Math.min(widthAux, heightAux);

    image.getLayoutParams().height = imageSide;
    image.getLayoutParams().width = imageSide;

    hint = (TextView) findViewById(R.id.user_hint);
    userPhoto = (ImageView) findViewById(R.id.user_photo);

    // Example: 1920*0.12 - 8 = 222 pixels a side for the creator photo.
    int userPhotoLP = (int) (hDevice * PERCENTAGE_USER_PHOTO - 8);

    userPhoto.getLayoutParams().height = userPhotoLP;
    userPhoto.getLayoutParams().width = userPhotoLP;

    gridViewSwitcher = (ViewSwitcher) findViewById(R.id.gridViewSwitcher);
    gamePlayHeaderSwitcher = (ViewSwitcher) findViewById(R.id.gamePlayHeaderSwitcher);
    layoutResult = (LinearLayout) findViewById(R.id.gamePlayLayoutResult);
    gamePlayResult = (TextView) findViewById(R.id.gamePlayResult);
    layoutLettersGuessed = (LinearLayout) findViewById(R.id.words_guessed);
    layoutMisses = (LinearLayout) findViewById(R.id.layoutMisses);

    imageBomb = (ViewGroup) findViewById(R.id.bombContainer);

    int letterWidth = Utility.calculateLetterWidth(this);
    // Each of the two letter rows gets half of the table's 16% minus 2 pixels of margin; for 1920
    // that is 1920*0.16/2 - 2 = 151.
    int letterHeight = (int) (hDevice * PERCENTAGE_LETTERS_TABLE / 2 - 2);


    // Buttons are square, so the tighter of the two limits sets both sides.
    preferedLetterWidth = Math.min(letterWidth, letterHeight);

    layoutLettersTable = (TableLayout) findViewById(R.id.lettersGrid);

    // Must run after gridViewSwitcher and layoutLettersGuessed are looked up, since it reads their
    // backgrounds.
    loadBackgrounds();

    statsDao = StatsDao.getInstance();
    userStats = statsDao.getStats();

    retryCost = ConfigDao.getInstance(getApplicationContext())
        .getPowerUpDefinition(PowerUpEnum.RETRY.id()).getCost();

    // Checked only here; coins won or spent later in the round do not re-enable the retry.
    if (userStats.getCoins() >= retryCost) {
      this.canRetry = true;
    }

    // Needs imageBomb from above; it also sets powerUpDao and bombPowerUp, which bombPowerup
    // relies on.
    refreshPowerUpIcon();

    Intent intent = getIntent();
    challengeId = intent.getStringExtra("challengeId");
    challenge = challengeDao.findById(challengeId);

    // A missing or partial local challenge is fetched off the UI thread and fillView runs in
    // onPostExecute; otherwise fillView runs now. Until then hangmanGame is null and no letter
    // buttons exist.
    if ((challenge == null) || (!challenge.isCompleteData())) {
      new LoadChallengeDataTask().execute(challengeId);
    } else {
      fillView(challenge);
    }
  }

  /**
   * Reloads the bomb count from PowerUpDao; background level 0 shows bombs available and level 1
   * shows none, with the count text hidden.
   */
  protected void refreshPowerUpIcon() {
    powerUpDao = PowerUpDao.getInstance();
    bombPowerUp = powerUpDao.findById(PowerUpEnum.BOMB.id());

    if (bombPowerUp.getQuantity() > 0) {
      imageBomb.getBackground().setLevel(0);
      findViewById(R.id.bombTextView).setVisibility(View.VISIBLE);

      TextView tv = (TextView) findViewById(R.id.bombTextView);
      tv.setText("x" + bombPowerUp.getQuantity());
    } else {
      imageBomb.getBackground().setLevel(1);
      findViewById(R.id.bombTextView).setVisibility(View.INVISIBLE);
    }
  }



  /**
   * Builds 2 rows of 8 buttons, matching the 16 letters given to HangmanGame in fillView;
   * positions run row by row, so row 1 column 0 is position 8.
   */
  private void fillLettersTable(TableLayout layoutLettersTable) {
    LayoutInflater inflater = this.getLayoutInflater();
    TableRow.LayoutParams lpLetter;
    TableLayout.LayoutParams lpRows;

    int position = 0;

    for (int i = 0; i < 2; i++) {
      TableRow tableRowLetters = new TableRow(this);

      tableRowLetters.setWeightSum(8);

      for (int j = 0; j < 8; j++) {
        CustomButton tvLetter = (CustomButton) inflater.inflate(R.layout.letterview, null);

        lpLetter = new TableRow.LayoutParams(preferedLetterWidth, preferedLetterWidth);

        // Columns get a 2-pixel gap except after the last; rows get 2 pixels on the outer edge and
        // 1 on the inner edge, so the gap between rows is also 2.
        int right = ((j + 1) == 8) ? 0 : 2; // since last layout (8th), then right margin 0
        int top = (i == 0) ? 2 : 1;
        int bottom = (i == 0) ? 1 : 2;
        lpLetter.setMargins(0, top, right, bottom);

        tvLetter.setLayoutParams(lpLetter);

        Letter letter = hangmanGame.getLetter(position);

        // A letter the game already reports as disabled is hidden at once instead of showing its
        // text.
        if (!letter.isEnabled()) {
          setDisabledState(tvLetter);
        } else {
          tvLetter.getBackground().setLevel(LetterState.NORMAL.getLevel());
          tvLetter.setText(letter.getLetterString());
        }


        availableWordsViews.put(position, tvLetter);

        // Post-increment: the id equals the current position and the next button gets the next
        // one, which keeps view ids and game positions aligned.
        tvLetter.setId(position++);
        tvLetter.setOnClickListener(letterListener);
        tableRowLetters.addView(tvLetter);
      }

      // set to each row of the table the height according the number of rows of it
      lpRows = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
      lpRows.gravity = Gravity.CENTER;
      tableRowLetters.setLayoutParams(lpRows);
      tableRowLetters.setGravity(Gravity.CENTER);

      layoutLettersTable.addView(tableRowLetters);
    }
  }

  /**
   * Toggles the image between its normal size and the full screen width; clicks are off until the
   * animation ends so a second tap cannot start another animation midway. The scale is screen
   * width over current image width, e.g. 1080/810 = 1.33.
   */
  public void zoomImage(final View image) {
    image.setClickable(false);

    Resources resources = getApplicationContext().getResources();

    DisplayMetrics metrics = resources.getDisplayMetrics();

    int deviceWidth = metrics.widthPixels;
    float zoomingWidth = (float) deviceWidth / (float) image.getWidth();

    if (!fullscreen) {
      // Raised so the enlarged image draws above its siblings; zooming out brings the bomb and
      // miss icons back on top.
      image.bringToFront();

      ZoomInAnimation zoomInAnimation = new ZoomInAnimation(this, zoomingWidth);
      zoomInAnimation.setAnimationListener(new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          // do nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          fullscreen = true;
          image.setClickable(true);
        }
      });

      image.startAnimation(zoomInAnimation);

    } else {
      imageBomb.bringToFront();
      layoutMisses.bringToFront();
      ZoomOutAnimation zoomOutAnimation = new ZoomOutAnimation(this, zoomingWidth);
      zoomOutAnimation.setAnimationListener(new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          // do nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          fullscreen = false;
          image.setClickable(true);
        }
      });
      image.startAnimation(zoomOutAnimation);
    }
  }

  /**
   * Keeps the drawables whose levels updateView later changes to color the screen for a win or a
   * loss; the guessed-word background starts at level 0.
   */
  private void loadBackgrounds() {
    mainBackground = findViewById(R.id.gamePlayLayout).getBackground();
    buttonsMenuBackground = gridViewSwitcher.getBackground();

    lettersGuessedBackground = findViewById(R.id.words_guessed).getBackground();
    layoutLettersGuessed.setBackgroundDrawable(lettersGuessedBackground);
    lettersGuessedBackground.setLevel(0);
  }

  /**
   * Lays out one slot per letter of the word, sized from the word length and capped by the row
   * height. Hidden letters (null) show a blank with the EMPTY level; shown letters take the given
   * state's level, so a won or lost round recolors the whole word.
   */
  private void renderWordToGuess(LetterState state) {

    int hDevice = Utility.getDeviceHeight(this);

    // Local value that shadows the field; word slots are sized by word length, not by the 8-column
    // grid.
    int preferedLetterWidth =
        Utility.calculateLetterWidth(this, challenge.getWord().length());
    int letterHeight = (int) (hDevice * PERCENTAGE_LETTERS_TABLE / 2 - 2);
    int preferedGuessedLetterWidth = Math.min(preferedLetterWidth, letterHeight);
    final WordGuess wordGuess = hangmanGame.getWordGuess();

    boolean lettersNotAdded = guessedLettersViews.isEmpty();
    String[] shownLetters = wordGuess.getShownLetters();
    int lettersCount = shownLetters.length;
    for (int i = 0; i < lettersCount; i++) {
      String letter = shownLetters[i];

      TextView tvLetter = null;
      if (lettersNotAdded) {
        tvLetter = (TextView) getLayoutInflater().inflate(R.layout.letterview, null);
        // Words longer than the configured preferred length use the smaller letter font so they
        // fit on one line.
        if (challenge.getWord().length() > getResources().getInteger(R.integer.word_pref_length)) {
          tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
              getResources().getDimension(R.dimen.font_letter_small));
        }

        guessedLettersViews.add(tvLetter);
        layoutLettersGuessed.addView(tvLetter);
      } else {
        tvLetter = (TextView) guessedLettersViews.get(i);
      }

      // It is neccesary set the layout of the views after seting them into the container, cuz if not,
      // doesnt work but if first set the size and then is seted into the container the size is
      // lost!!!!
      LinearLayout.LayoutParams lpLetter =
          new LinearLayout.LayoutParams(preferedGuessedLetterWidth, preferedGuessedLetterWidth);

      // Ending letter must not have right margins or it will not be centered
      int rightMargin = (i + 1 == lettersCount) ? 0 : 4;
      lpLetter.setMargins(0, 0, rightMargin, 0);
      tvLetter.setLayoutParams(lpLetter);

      // A null entry is a letter not yet guessed.
      if (letter == null) {
        tvLetter.getBackground().setLevel(LetterState.EMPTY.getLevel());
      } else {
        tvLetter.getBackground().setLevel(state.getLevel());
      }
      String letterText = (letter != null) ? letter : " ";
      tvLetter.setText(letterText);
    }
  }

  private void fillView(Challenge challenge) {
    final SaveChallengeLoadingListener loadingListener =
        new SaveChallengeLoadingListener(GamePlayActivity.this, challenge.getHint(),
            challenge.getWord());

    // load the challenge image, showing a loading dialog meanwhile
    imageLoader.displayImage(challenge.getImageUrl(), image, new ImageLoadingListener() {

      @Override
      public void onLoadingStarted(String imageUri, View view) {
        // The last argument is a 45000 ms limit passed to the loading dialog.
        showLoadingDialog(R.string.common_loadingTitle, R.string.common_loadingSubtitlepic,
            45000L);
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason reason) {
        // On failure the backend is asked to check the challenge asynchronously and the activity
        // shows an error and closes.
        dismissLoadingDialog();
        backend.checkChallengeAsync(challengeId);
        showErrorAndFinish(R.string.genericPopUp_commandError_info);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Passes the loaded bitmap to SaveChallengeLoadingListener, built above with the hint and
        // word, before the dialog closes.
        loadingListener.onLoadingComplete(imageUri, view, loadedImage);
        dismissLoadingDialog();
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        dismissLoadingDialog();
        showErrorAndFinish(R.string.genericPopUp_commandError_info);
      }
    });

    imageLoader.displayImage(challenge.getCreatorImgUrl(), userPhoto, userPhotoOptions);

    String hintText = challenge.getHint();
    hint.setText(hintText);

    // The 16 must match the 2x8 grid built in fillLettersTable. The game must exist before the two
    // render calls below, both of which read it.
    hangmanGame = new HangmanGame(challenge.getWord(), 16);

    renderWordToGuess(LetterState.NORMAL);
    fillLettersTable(layoutLettersTable);

    getTracker().trackEvent(R.string.riddle_interaction_event, R.string.riddle_play_action,
        challenge.getType().getTrackId());
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Hands the current game to the platform so it survives a configuration change.
    return hangmanGame;
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Also called with a null view from the comment dialog's dismiss listener; it ends the activity
   * in every case.
   */
  public void finishClick(View view) {
    // Referer challenges skip the statistics screen
    if (challenge.getType() != ChallengeType.REFERER) {
      Intent intent = new Intent(this, StatisticsActivity.class);

      intent.putExtra("challengeId", challenge.getId());
      intent.putExtra("challengeType", challenge.getType().getId());
      intent.putExtra("forceUpdate", false);
      // Public challenges open statistics without the players list and challenge stats.
      boolean isPublic = challenge.getType() == ChallengeType.PUBLIC;
      intent.putExtra("showPlayers", !isPublic);
      intent.putExtra("showChallengeStats", !isPublic);
      intent.putExtra("refererActivity",
          getIntent().getStringExtra("refererActivity")); // from which activity we came?

      intent
          .putExtra("unresolvedChallegnesIds",
              getIntent().getStringExtra("unresolvedChallegnesIds")); // propagate the par
                                                                      // comming from the
                                                                      // caller activity

      startActivity(intent);
    }

    finish();
  }

  /**
   * With bombs left, up to three wrong letters are removed and their buttons hidden, the count is
   * decremented and saved, and the bomb button is removed for the rest of the round, so only one
   * bomb is used per round. With none left, the store opens and onActivityResult refreshes the
   * icon.
   */
  public void bombPowerup(View v) {
    int quantity = bombPowerUp.getQuantity();

    // if there is at least 1 power up to bomb the wrong letters do it
    if (quantity > 0) {
      // Returns the grid positions removed, which are also keys of availableWordsViews.
      List<Integer> wrongPositions = hangmanGame.removeWrongLetters(3);
      bombPowerUp.setQuantity(--quantity);

      // deactivate the removed wrong letters
      for (Integer pos : wrongPositions) {
        final View view = availableWordsViews.get(pos);
        setDisabledState(view);
      }

      imageBomb.setVisibility(View.GONE);

      SoundManager.getInstance().play(Sound.BOMB);

      powerUpDao.persist(bombPowerUp);

      this.powerUpsConsumed.add(PowerUpEnum.BOMB.id());
      getTracker().trackEvent(R.string.powerup_event, R.string.powerup_action,
          String.valueOf(PowerUpEnum.BOMB.id()));
    }
    // else redirect to buy more
    else {
      Intent purchasePowerUp = new Intent(getApplicationContext(), PowerUpStoreActivity.class);
      startActivityForResult(purchasePowerUp, BUY_BOMBS_REQUEST_CODE);
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled purchase leaves the icon as it was.
    if (requestCode == BUY_BOMBS_REQUEST_CODE && resultCode == RESULT_OK) {
      refreshPowerUpIcon();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Sends the result to the backend off the UI thread. On success it stores the returned stats and
   * resolved daily challenges; on a backend error it logs and broadcasts a ChallengesUpdateIntent
   * with false.
   */
  private class ResolveChallengeThread extends Thread {
    private int misses;

    public ResolveChallengeThread(int misses) {
      this.misses = misses;
    }

    @Override
    public void run() {
      try {
        // Reads challenge and powerUpsConsumed from the activity when it runs, not when the thread
        // is created.
        ResolveChallengeDto resolveChallengeDto =
            backend.resolveChallenge(challenge, misses, powerUpsConsumed);
        statsDao.update(resolveChallengeDto.getStats());
          PRData.get().updateResolvedPublicRiddles(GamePlayActivity.this, 
                                                resolveChallengeDto.getResolvedDailyChallenges());
      } catch (BackendServiceException e) {
        Logger.e("Could not resolve challenge on backend", e);

        // send an error notification, for the reciever to update all data
        sendBroadcast(new ChallengesUpdateIntent(false));
      }
    }
  }

  /**
   * Solve the current challenge
   */
  private void resolve(final boolean won) {
    // Green border and win sound for a win; red border, lose sound and vibration for a loss.
    if (won) {
      SoundManager.getInstance().play(Sound.WIN);
      image.setBackgroundResource(R.drawable.border_full_round_green);
    } else {
      SoundManager.getInstance().play(Sound.LOSE);
      image.setBackgroundResource(R.drawable.border_full_round_red);

      Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(300L); // vibrates for 0.3 secs if lose
    }

    // What is recorded locally depends on the type: received challenges go through SyncService,
    // public ones are stored with their result and as played, favourites only as played, and other
    // types store nothing here. The backend thread starts for every type.
    int misses = hangmanGame.getMisses();
    if (challenge.getType() == ChallengeType.RECEIVED) {
      syncService.resolveChallenge(challenge, misses, won);
      // we need to update the list on MainActivity when we come back
      MainActivity.updateOnResume();
    } else if (challenge.getType() == ChallengeType.PUBLIC) {
      // since this challenge was a Public Challenge, then store it as solved
      PRData.get().addResolvedPublicRiddle(challenge.getId(), won);
      PRData.get().addPlayedFavorite(challenge.getId());
      
    } else if (challenge.getType() == ChallengeType.FAVOURITE) {
        
        PRData.get().addPlayedFavorite(challenge.getId());
    }

    new ResolveChallengeThread(misses).start();
  }

  /**
   * INVISIBLE keeps the button's space so the rest of the grid does not shift.
   */
  protected void setDisabledState(View view) {

    // Disable like actual HTML
    view.setEnabled(false);
    // set button as not clickable
    view.setClickable(false);

    // Let letter disapear
    view.setVisibility(View.INVISIBLE);
  }

  /**
   * Lights the first misses-minus-retries icons of layoutMisses by setting their level to 1.
   * Example: 3 misses and 1 retry lights children 1 and 0; indexes with no child are skipped.
   */
  protected void renderMisses() {
    int countMisses = hangmanGame.getMisses() - retries;

    while (countMisses > 0) {
      ImageView imageMiss = (ImageView) layoutMisses.getChildAt(--countMisses);
      if (imageMiss != null) {
        imageMiss.getDrawable().setLevel(1);
      }
    }
  }


  /**
   * Here the all tentative are checked
   * 
   */
  private void updateView() {
    // NORMAL means the round goes on; any other state ends it below.
    LetterState state = LetterState.NORMAL;

    // With a retry available the round is not ended: the dialog either adds a try or, if
    // cancelled, calls this method again with canRetry false so the lost branch runs.
    if (hangmanGame.isLost() && canRetry) {
      showDialog(RETRY_DIALOG);
    } else if (hangmanGame.isLost() && !canRetry) {
      state = LetterState.WRONG;
      showLostResultPatch();
      // Hidden letters are revealed before renderWordToGuess so the full word shows in the WRONG
      // color.
      hangmanGame.showHiddenLetters();
    } else if (hangmanGame.isWon()) {
      state = LetterState.CORRECT;
      showWonResultPatch(hangmanGame.getMisses());
    }

    renderWordToGuess(state);

    // Round over: recolor the backgrounds, swap the letter grid for the result view, hide the bomb
    // and misses, then record the result.
    if (state != LetterState.NORMAL) {
      lettersGuessedBackground.setLevel(state.getLevel());
      mainBackground.setLevel(state.getLevel());
      buttonsMenuBackground.setLevel(state.getLevel());
      gridViewSwitcher.showNext();
      imageBomb.setVisibility(View.INVISIBLE);
      findViewById(R.id.layoutMisses).setVisibility(View.INVISIBLE);

      resolve(state == LetterState.CORRECT);
    }

    renderMisses();
  }

  /**
   * Fetches the challenge, stores it through SyncService and replaces the challenge field; false
   * means a backend error. onPostExecute runs on the UI thread and either fills the view or shows
   * an error and closes.
   */
  private class LoadChallengeDataTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected void onPreExecute() {
        showLoadingDialog();
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        final String challengeId = params[0];
        final ChallengeDTO challengeDto = backend.getChallenge(challengeId);

        // public challenges reuse the challenge type configured before
        if (challengeDto.isPublic()) {
          // The type of a public challenge is taken from the challenge looked up in onCreate; one
          // not stored yet is stored as PUBLIC.
          challenge = syncService.syncChallenge(challengeDto,
              challenge == null ? ChallengeType.PUBLIC : challenge.getType());
        } else {
          // Non-public challenges are always stored as RECEIVED.
          challenge = syncService.syncChallenge(challengeDto, ChallengeType.RECEIVED);
        }
        return true;
      } catch (BackendServiceException e) {
        Logger.e("Service error when trying to get challenge data", e);
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        fillView(challenge);
      } else {
        showErrorAndFinish(R.string.genericPopUp_commandError_info);
      }
    }
  }

  /**
   * if not lost letter and it is enable (not used) let the touch work
   */
  private OnClickListener letterListener = new OnClickListener() {
    @Override
    public void onClick(final View view) {
      // Taps after the round has ended are ignored.
      if (!hangmanGame.isLost() && !hangmanGame.isWon()) {
        if (view.isEnabled()) {
          // Clicks are turned off right away; the button is fully disabled and hidden only when
          // the 300 ms fade ends.
          view.setClickable(false);
          Animation fadeOut = new AlphaAnimation(1, 0);
          fadeOut.setDuration(300);
          fadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
              setDisabledState(view);
            }
          });
          view.startAnimation(fadeOut);
        }

        // The view id is the grid position set in fillLettersTable.
        boolean isRightLetter = hangmanGame.tryGuess(view.getId());

        if (isRightLetter) {
          // Math.random()*100 is in [0, 100), and %4 maps it to 0 to 3 to pick one of four sounds;
          // e.g. 57.3 % 4 = 1.3 becomes 1.
          int pos = (int) ((Math.random() * 100) % 4);

          switch (pos) {
            case 0:
              SoundManager.getInstance().play(Sound.RIGHT_LETTER_1);
              break;
            case 1:
              SoundManager.getInstance().play(Sound.RIGHT_LETTER_2);
              break;
            case 2:
              SoundManager.getInstance().play(Sound.RIGHT_LETTER_3);
              break;
            case 3:
              SoundManager.getInstance().play(Sound.RIGHT_LETTER_4);
              break;
          }

        } else {
          SoundManager.getInstance().play(Sound.WRONG_LETTER);
        }

        updateView();
      }
    }
  };

  /**
   * Coins are awarded and shown only for received challenges; every win sets the win title and
   * switches the header.
   */
  private void showWonResultPatch(int misses) {
    if (challenge.getType() == ChallengeType.RECEIVED) {
      int coinsRewards = calculateCoinsRewards(misses);

      userStats.addCoins(coinsRewards);
      statsDao.update(userStats);

      layoutResult.findViewById(R.id.coinsRewardStub).setVisibility(View.VISIBLE);

      TextView coisRewards = (TextView) findViewById(R.id.coinsRewards);
      coisRewards.setText("+" + coinsRewards);
    }

    gamePlayResult.setText(getString(R.string.ingame_winTitle));
    gamePlayHeaderSwitcher.showNext();
  }

  /**
   * Example: 1 miss and no retries gives 2 coins; 4 misses with 1 retry gives 0.
   */
  protected int calculateCoinsRewards(int misses) {
    return 3 - misses + retries;
  }

  private void showLostResultPatch() {
    gamePlayResult.setText(getString(R.string.ingame_loseTitle));
    // Disabled only to change how the lose title is shown.
    gamePlayResult.setEnabled(false);
    gamePlayHeaderSwitcher.showNext();
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    // A dialog built by the base class for this id takes priority.
    Dialog dialog = super.onCreateDialog(id);

    if (dialog != null) {
      return dialog;
    }

    switch (id) {
      case LIKED_DIALOG:
        dialog = createCommentDialog();
        break;
      case RETRY_DIALOG:
        dialog =
            new RetryDialog(this, retryCost, new OnClickListener() {
              @Override
              public void onClick(View view) {
                ImageView imageMiss = (ImageView) findViewById(R.id.miss3);
                imageMiss.getDrawable().setLevel(0);

                hangmanGame.addTry();

                userStats.subtractCoins(retryCost);
                statsDao.update(userStats);
                powerUpsConsumed.add(PowerUpEnum.RETRY.id());
                canRetry = false;
                retries++;

                getTracker().trackEvent(R.string.powerup_event, R.string.powerup_action,
                    String.valueOf(PowerUpEnum.RETRY.id()));
              }
            }, new OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // The guard stops the round being ended twice, e.g. when cancel follows a confirm
                // that already cleared canRetry.
                if (canRetry) {
                  canRetry = false;
                  updateView();
                }
              }
            });
        break;
    }

    return dialog;
  }

  /**
   * Dismissing the comment dialog continues as the finish button does, opening statistics when the
   * type allows.
   */
  protected Dialog createCommentDialog() {
    CommentDialog commentDialog =
        new CommentDialog(this, true, new ChallengeOnCommentListener(this, challenge));
    commentDialog.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        finishClick(null);
      }
    });

    return commentDialog;
  }

  /**
   * Outside test mode the back key does nothing.
   */
  @Override
  public void onBackPressed() {
    // in testing mode the user may leave the current activity when pressing back button
    if (PRData.get().isTestMode()) {
      super.onBackPressed();
    }
  }

  @Override
  public void cleanActivity() {
    if (mainBackground != null) {
      mainBackground.setCallback(null);
    }
    if (buttonsMenuBackground != null) {
      buttonsMenuBackground.setCallback(null);
    }
    if (lettersGuessedBackground != null) {
      lettersGuessedBackground.setCallback(null);
    }

    for (View view : guessedLettersViews) {
      Utility.unbindDrawables(view);
    }

    // Keys of availableWordsViews are 0 to size-1, so looping by index reaches every letter
    // button.
    for (int i = 0; i < availableWordsViews.size(); i++) {
      Utility.unbindDrawables(availableWordsViews.get(i));
    }

    Utility.unbindDrawables(layoutLettersGuessed);
    Utility.unbindDrawables(layoutResult);
    Utility.unbindDrawables(layoutMisses);
    Utility.unbindDrawables(layoutLettersTable);
    Utility.unbindDrawables(image);
    Utility.unbindDrawables(userPhoto);
    Utility.unbindDrawables(hint);
    Utility.unbindDrawables(imageBomb);
    Utility.unbindDrawables(gamePlayResult);
    Utility.unbindDrawables(gridViewSwitcher);
    Utility.unbindDrawables(gamePlayHeaderSwitcher);
  }
}
