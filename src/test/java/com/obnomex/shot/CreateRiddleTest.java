/*
 * Drives riddle creation: pick a suggested word, supply a picture by gallery, camera or share
 * intent, set the hint, choose friends and send, then check the stored challenge, its pending
 * responders and the picture on the server. Gallery answers are made by registering a content
 * Uri's bytes and returning that Uri as the pick result; camera answers go through MediaScanner,
 * which hands out content Uris and maps them back to file paths. Further tests cover a submit
 * retried from its failing step, a cancelled pick, unreadable pictures and the loading dialog's
 * timeout.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.obnomex.shot.activities.impl.CreateGameActivity;
import com.obnomex.shot.activities.impl.FriendSelectorActivity;
import com.obnomex.shot.activities.impl.NewChallengeActivity;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.intents.SubmitChallengeIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.ui.dialog.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: create a riddle from a picture and a suggested word, send it to two friends, share. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class,
        RealTabs.ChildManager.class })
public class CreateRiddleTest extends AppTest {

    @Test
    public void createAndSendRiddle() throws Exception {
        Activity create = openNewRiddle(signIn("100001"));
        // Three suggested words show at first; buying more adds three others and leaves the
        // balance at 400 coins.
        assertTrue(texts(create).containsAll(Arrays.asList("HOUSE", "GUITAR", "COFFEE")));
        Host.click(create, R.id.createGame_buyWordsButton);
        assertTrue(texts(create).containsAll(Arrays.asList("BICYCLE", "PIZZA", "SUNSET")));
        assertEquals(400, StatsDao.getInstance().getStats().getCoins());

        NewChallengeActivity riddle = pictureFromGallery(create, "PIZZA");
        // Text lookup finds "Z" whether it shows once or twice, so the four distinct letters of
        // PIZZA are checked.
        assertTrue(texts(riddle).containsAll(Arrays.asList("P", "I", "Z", "A")));
        EditText hint = (EditText) riddle.findViewById(R.id.share_hint);
        // The hint comes prefilled for the chosen word.
        assertEquals("Round and Italian", hint.getText().toString());
        hint.setText("");
        Host.click(Host.withText(riddle, riddle.getString(R.string.label_send)));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // With an empty hint, Send shows this refusal and starts no screen; its OK button closes
        // it.
        assertEquals(riddle.getString(R.string.freeStyle_noHintOrWordSelected), shadowOf(refused).getMessage());
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hint.setText("Cheese and tomato");
        Host.click(Host.withText(riddle, riddle.getString(R.string.label_rotate)));
        // Rotation is animated, and a second of idling lets it finish so the turned picture is the
        // one sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the turn's animation ends
        // Test shows the share dialog with no friends yet; left with back, its next show has the 2 below
        Host.click(Host.withText(riddle, riddle.getString(R.string.label_test)));
        assertTrue(dialogTexts().contains(riddle.getString(R.string.label_shareCount).replace("{0}", "0")));
        ShadowDialog.getLatestDialog().onBackPressed();

        // Bruno Costa is picked in the first tab and Diego Ruiz in the second, the two receivers
        // counted later.
        FriendSelectorActivity selector = openSelector(riddle);
        pick(selector, "Bruno Costa");
        Host.click(selector.getTabWidget().getChildTabViewAt(1));
        pick(selector, "Diego Ruiz");
        Host.click(selector, R.id.selectButton);
        // Hands the selector's result back to the riddle screen, which starts the submit.
        Host.deliverResult(riddle, selector);

        String sent = riddle.getString(R.string.label_shareCount).replace("{0}", "2");
        // The submit runs off the main thread; its end shows the share dialog with the count 2.
        assertTrue(Host.await(() -> dialogTexts().contains(sent)));
        List<Challenge> stored = ChallengeDao.getInstance().findAll(ChallengeType.SENT);
        assertEquals(1, stored.size());
        Challenge challenge = stored.get(0);
        assertEquals("PIZZA", challenge.getWord());
        assertEquals("Cheese and tomato", challenge.getHint());
        // Both picked friends are stored as pending responders of the sent challenge.
        assertEquals(2, ChallengeResponderDao.getInstance().countPending(challenge.getId()));
        // the photo on the server: 640 square, turned a quarter (the orange left half is on top), watermarked
        Bitmap photo = download(challenge.getImageUrl());
        assertEquals(640, photo.getWidth());
        // After the quarter turn, (600, 100) lies in the top half and must be orange, while (100,
        // 600) lies in the bottom half and must be blue.
        assertTrue(Color.red(photo.getPixel(600, 100)) > 200 && Color.blue(photo.getPixel(100, 600)) > 200);
        // Both points lie in the orange top half, so only the watermark can make them differ.
        assertTrue(photo.getPixel(34, 34) != photo.getPixel(60, 60));

        // Continue on the share dialog closes the riddle screen.
        Host.click(inDialog(riddle.getString(R.string.label_continue)));
        assertTrue(riddle.isFinishing());
    }

    /** A failed step tells the user; Retry resumes at that step, and nothing is stored as sent until the end. */
    @Test
    public void failedSubmitIsRetriedFromItsStep() {
        NewChallengeActivity riddle = pictureFromGallery(openNewRiddle(signIn("100001")), "HOUSE");
        FriendSelectorActivity selector = openSelector(riddle);
        pick(selector, "Carla Mendes");
        // Graph answers the photo upload with an error body
        server.failNext("/graph/me/photos", 200, "{\"error\":{\"message\":\"upload failed\"}}");
        Host.click(selector, R.id.selectButton);
        Host.deliverResult(riddle, selector);
        String told = riddle.getString(R.string.errorPopup_info);
        // The error popup shows once the failing step is reported, and no challenge is stored as
        // sent.
        assertTrue(Host.await(() -> dialogTexts().contains(told)));
        assertTrue(ChallengeDao.getInstance().findAll(ChallengeType.SENT).isEmpty());

        // Arms the backend's challenge call to fail on the retry, so the upload passes this time
        // and the step after it fails.
        server.failNext("/ws/v1/challenge", 500, "");
        Host.click(inDialog(riddle.getString(R.string.common_buttons_retry)));
        // Two submit results have been broadcast, one per failed attempt, and the error popup is
        // back.
        assertTrue(Host.await(() -> submitResults().size() == 2 && dialogTexts().contains(told)));
        assertTrue(ChallengeDao.getInstance().findAll(ChallengeType.SENT).isEmpty());
        // The second result carries the image URL from the upload that passed, kept to compare
        // with what is finally sent.
        String uploaded = SubmitChallengeIntent.getChallengeData(submitResults().get(1)).getImageUrl();

        // Nothing is armed now, so this retry completes and the share count shows one receiver.
        Host.click(inDialog(riddle.getString(R.string.common_buttons_retry)));
        String sent = riddle.getString(R.string.label_shareCount).replace("{0}", "1");
        assertTrue(Host.await(() -> dialogTexts().contains(sent)));
        Challenge challenge = ChallengeDao.getInstance().findAll(ChallengeType.SENT).get(0);
        assertEquals("HOUSE", challenge.getWord());
        // the photo uploaded before the backend failed is the one sent, not a second upload
        assertEquals(uploaded, challenge.getImageUrl());
    }

    /** A cancelled pick forgets the tapped word, so an own camera picture takes a typed word: letters only, 12 at most. */
    @Test
    public void cancelledPickForgetsWordAndOwnWordTakesLettersOnly() throws Exception {
        Activity create = openNewRiddle(signIn("100001"));
        Host.click(Host.withText(create, "HOUSE"));
        // Item 0 of the source dialog is the gallery; its pick is then answered as cancelled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        // Registers the provider under the media store's authority so the camera flow's call
        // reaches MediaScanner.
        MediaScanner media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Host.click(create, R.id.freeStyleButton);
        // Item 1 of the source dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.settle();
        Intent camera = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture to the file behind the output Uri the app gave the camera, as a
        // camera app would.
        Files.write(media.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), picture());
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
        Host.await(create::isFinishing);
        NewChallengeActivity riddle = (NewChallengeActivity) Host.follow(create);

        EditText word = (EditText) riddle.findViewById(R.id.free_word);
        assertNotNull("no word field: the picture went out with the forgotten word", word);
        // Typed one key at a time: the digit and hyphen are dropped, letters are upper-cased and
        // input stops at 12, so "abc1defghij-klmno" gives ABCDEFGHIJKL.
        for (char key : "abc1defghij-klmno".toCharArray()) {
            word.append(String.valueOf(key));
        }
        assertEquals("ABCDEFGHIJKL", word.getText().toString());
    }

    /** A picture that can't be read leaves the words screen free again, its loading dialog closed. */
    @Test
    public void unreadablePictureClosesTheLoadingDialog() {
        Activity create = openNewRiddle(signIn("100001"));
        // The gallery answers with bytes that do not decode as an image.
        galleryAnswers(create, "HOUSE", "not a picture".getBytes());
        assertTrue(Host.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // The words screen stays open for another try.
        assertFalse(create.isFinishing());
    }

    /** A picture shared from another app that can't be read is told of, and the screen closes. */
    @Test
    public void unreadableSharedPictureShowsTheErrorAndCloses() throws Exception {
        signIn("100001");
        File shared = new File(Host.app().getFilesDir(), "shared.png");
        Files.write(shared.toPath(), "not a picture".getBytes());
        // Launched as a share target with a file Uri to non-image bytes.
        Activity create = Host.launch(CreateGameActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Acknowledging the error alert finishes the screen.
        assertTrue(create.isFinishing());
    }

    /** The loading dialog, shown a second time and then again while up, closes by its newest timeout only. */
    @Test
    public void loadingDialogShownAgainKeepsItsNewestTimeout() {
        signIn("100001");
        // Built directly, since only its loading dialog calls are exercised.
        CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        // A first show and dismiss, drained, so the later shows reuse a dialog that has already
        // been up.
        create.showLoadingDialog();
        create.dismissLoadingDialog();
        Host.settle();
        // Shown with a 1000 ms timeout and again, while still up, with 60000 ms; after 1.5 s it
        // must still show, so the first timeout no longer closes it.
        create.showLoadingDialog(-1, -1, 1000);
        create.showLoadingDialog(-1, -1, 60000);
        Host.sleep(1500);
        Host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        create.dismissLoadingDialog();
    }

    /**
     * The device's media store (host behaviour): the system has it scan a camera's file output and
     * hands the camera the content Uri it gives for that file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Paths in the order they were scanned; the id in each handed-out Uri is the path's
         * 1-based position.
         */
        private final List<String> files = new ArrayList<String>();

        File fileOf(Uri uri) {
            // Maps a Uri back to its file: id 1 is files.get(0), id 2 is files.get(1).
            return new File(files.get((int) ContentUris.parseId(uri) - 1));
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Each call records one path and answers with EXTERNAL_CONTENT_URI plus the new list
            // size, e.g. id 1 for the first file.
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Needs no setup, so start-up always reports success.
            return true;
        }

        /**
         * Queries, inserts, deletes and updates are not used by the flows here and answer with
         * null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Activity openNewRiddle(Activity home) {
        Host.click(Host.withText(home, home.getString(R.string.label_newGame)));
        return Host.follow(home);
    }

    /** Taps a suggested word, chooses the gallery and picks a picture there, as a gallery app answers. */
    private static NewChallengeActivity pictureFromGallery(Activity create, String word) {
        galleryAnswers(create, word, picture());
        // The picture is read asynchronously; the words screen finishes once the riddle screen has
        // been started.
        Host.await(create::isFinishing);
        return (NewChallengeActivity) Host.follow(create);
    }

    private static void galleryAnswers(Activity create, String word, byte[] png) {
        Host.click(Host.withText(create, word));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        // The app asks for the picture with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Each open of this Uri returns a fresh stream over the same bytes, so more than one read
        // is possible.
        shadowOf(create.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        // Answers the pick with that Uri as its data, as a gallery app does.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static FriendSelectorActivity openSelector(Activity riddle) {
        Host.click(Host.withText(riddle, riddle.getString(R.string.label_send)));
        FriendSelectorActivity selector = (FriendSelectorActivity) Host.follow(riddle);
        // The select button cannot be clicked until a friend is picked.
        assertFalse(selector.findViewById(R.id.selectButton).isClickable());
        return selector;
    }

    /** Taps a friend's row in the shown tab (its activity's window, which a search from the selector skips). */
    private static void pick(FriendSelectorActivity selector, String name) {
        ArrayList<View> found = new ArrayList<View>();
        selector.getTabHost().getCurrentView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The row is the matched text view's parent, and the row takes the tap.
        Host.click((View) found.get(0).getParent());
    }

    /** 800x600, orange on the left half and blue on the right. */
    private static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint orange = new Paint();
        orange.setColor(Color.rgb(255, 128, 0));
        // Orange fills the left 400 of 800 px and blue the rest; the image is not square, so the
        // 640-wide photo on the server shows it was resized.
        canvas.drawRect(0, 0, 400, 600, orange);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Fetched from the test server; decodeStream gives null if the bytes are not an image.
            return BitmapFactory.decodeStream(in);
        }
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    /** The view of the shown dialog that shows the given text. */
    private static View inDialog(String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Searches only the latest dialog's views, so get(0) throws when that dialog does not show
        // the text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static List<Intent> submitResults() {
        List<Intent> results = new ArrayList<Intent>();
        // Robolectric's list of broadcast intents, read for the submit results among them in send
        // order.
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        synchronized (sent) { // the service's thread broadcasts while the test reads
            for (Intent intent : sent) {
                if (SubmitChallengeIntent.INTENT_NAME.equals(intent.getAction())) {
                    results.add(intent);
                }
            }
        }
        return results;
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An absent or closed dialog counts as showing no texts, so awaits on dialog texts keep
        // polling until it shows.
        return dialog == null || !dialog.isShowing() ? Arrays.asList() : Host.texts(dialog.getWindow().getDecorView());
    }
}
