package com.obnomex.shot;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.shot.activities.impl.NewChallengeMode;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.service.SubmitChallengeService;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.utils.StringUtils;

import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Riddles between the seed's players on one device: the signed-in player sends through the app's
 * submit service, another player signs in after a logout from the settings' Facebook dialog.
 */
public abstract class RiddleTest extends AppTest {

    protected static final String ANA = "100001", BRUNO = "100002", CARLA = "100003";

    /**
     * The signed-in player sends a riddle to friends (Facebook ids; none makes it public) as
     * NewChallengeActivity.startUploadService does, with a photo as CreateGameActivity leaves it.
     */
    protected static String send(String word, String hint, String... friends) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = Host.app().openFileOutput("tempPhotoSend.png", 0)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> fbIds = new ArrayList<String>(), vgnIds = new ArrayList<String>();
        for (VgnSocialUser friend : FriendsDao.getInstance().getFriends()) {
            if (Arrays.asList(friends).contains(friend.getFbId())) {
                fbIds.add(friend.getFbId());
                vgnIds.add(friend.getVgnIdString());
            }
        }
        final int before = ChallengeDao.getInstance().findAll(ChallengeType.SENT).size();
        Intent submit = new Intent(Host.app(), SubmitChallengeService.class).putExtra("hintKey", hint)
                .putExtra("wordKey", word).putExtra("imageKey", "tempPhotoSend.png")
                .putExtra("newChallengeMode", friends.length == 0 ? NewChallengeMode.RANDOM_WORD
                        : NewChallengeMode.FREESTYLE)
                .putExtra("facebookSelectedUsersKey", "")
                .putExtra("vgnSelectedUsersKey", StringUtils.join(vgnIds, ","));
        if (friends.length > 0) {
            submit.putExtra("fbIds", StringUtils.join(fbIds, ","));
        }
        Host.app().startService(submit);
        assertTrue("the riddle to be sent", Host.await(() -> ChallengeDao.getInstance().findAll(ChallengeType.SENT).size() > before));
        return ChallengeDao.getInstance().findAll(ChallengeType.SENT).get(0).getId();
    }

    /** Logs out through Settings > Facebook > Logout and signs in as another player. */
    protected Activity switchTo(Activity home, String facebookId) {
        Host.click(home, R.id.bar_icon_settings);
        Activity settings = Host.follow(home);
        Host.click(Host.withText(settings, settings.getString(R.string.label_facebook)));
        Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.logoutButton));
        assertTrue("the login screen", Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        Activity login = Host.follow(settings);
        System.setProperty("stub.facebook.user", facebookId);
        Host.click(Host.withText(login, login.getString(R.string.label_facebookLogin)));
        return Host.follow(login);
    }

    /** The button of the home screen's row that shows the hint. */
    protected static Button rowButton(Activity home, String hint) {
        View row = Host.withText(home, hint);
        assertNotNull("row " + hint, row);
        while (row.findViewById(R.id.received_play_button) == null) {
            row = (View) row.getParent();
        }
        return (Button) row.findViewById(R.id.received_play_button);
    }

    /** Clicks the button of the home screen's row that shows the hint and follows what it opens. */
    protected static Activity openRow(Activity home, String hint) {
        Host.click(rowButton(home, hint));
        return Host.follow(home);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The letter tiles of a game that can still be tapped, by their text. */
    protected static List<TextView> tiles(Activity game) {
        List<TextView> tiles = new ArrayList<TextView>();
        ViewGroup grid = (ViewGroup) game.findViewById(R.id.lettersGrid);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View tile = row.getChildAt(i);
                if (tile.isClickable() && tile.getVisibility() == View.VISIBLE) {
                    tiles.add((TextView) tile);
                }
            }
        }
        return tiles;
    }

    /** Taps the first tappable tile whose letter is (or, with in false, is not) in the word. */
    protected static void tap(Activity game, String word, boolean in) {
        for (TextView tile : tiles(game)) {
            if (word.contains(tile.getText()) == in) {
                Host.click(tile);
                return;
            }
        }
        fail("no tile " + (in ? "in " : "outside ") + word);
    }

    /** Taps the word's letters until the game shows it whole. */
    protected static void solve(Activity game, String word) {
        while (!shownWord(game).equals(word)) {
            tap(game, StringUtils.normalizeWord(word), true);
        }
    }

    /** The shown letters of the word being guessed. */
    protected static String shownWord(Activity game) {
        StringBuilder sb = new StringBuilder();
        ViewGroup letters = (ViewGroup) game.findViewById(R.id.words_guessed);
        for (int i = 0; i < letters.getChildCount(); i++) {
            sb.append(((TextView) letters.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The app's sound pool, with every sound loaded as a device would report it. */
    protected static SoundPool loadedSounds() throws Exception {
        Field field = SoundManager.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(SoundManager.getInstance());
        for (Sound sound : Sound.values()) {
            shadowOf(pool).notifyResourceLoaded(sound.resource(), true);
        }
        Host.settle();
        return pool;
    }

    protected static Challenge stored(String id) {
        return ChallengeDao.getInstance().findById(id);
    }

    /** The riddle as the server gives it to the signed-in player's app. */
    protected static ChallengeDTO onServer(String id) {
        try {
            return NetworkBackendManager.getInstance().getChallenge(id);
        } catch (BackendServiceException e) {
            throw new IllegalStateException(e);
        }
    }
}
