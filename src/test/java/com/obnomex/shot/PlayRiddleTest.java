/*
 * Plays received riddles end to end: the ANA player sends two riddles to BRUNO, then BRUNO signs
 * in and plays both. Each step is checked against the screen, the sound pool's shadow, the
 * vibrator, the media store and the server's copy of the result. The first game spends a bomb,
 * hits one letter, misses until the retry dialog shows, buys a retry and loses. The second game
 * runs after a pack purchase that leaves exactly one retry's worth of coins. Coin and result
 * checks wait with Host.await because the server's answers arrive after the click returns.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.shot.activities.impl.StatisticsActivity;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.model.PackEnum;
import com.obnomex.shot.model.PowerUpEnum;
import com.obnomex.shot.service.BackendService;
import com.obnomex.shot.ui.image.ImageLoaderFactory;
import com.obnomex.shot.ui.dialog.RetryDialog;
import com.obnomex.shot.utils.PRData;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Map;

public class PlayRiddleTest extends RiddleTest {

    @Test
    public void playsReceivedRiddlesWithBombAndRetryThenARetryAtItsExactCost() throws Exception {
        Activity home = signIn(ANA);
        String luna = send("LUNA", "Shines at night", BRUNO);
        String casa = send("CASA", "Where you live", BRUNO);
        home = switchTo(home, BRUNO);
        // Every sound is reported loaded before a game opens, so played can see what the game
        // plays on this pool.
        SoundPool sounds = loadedSounds();
        // Turning on saved challenges is what makes the game write the photo to the media store,
        // which is checked below.
        PRData.get().getGameSettings().setSaveChallengesEnabled(true);

        // the photo arrives only after home, under the game, has stopped
        ImageLoaderFactory.createImageLoader().pause();
        Activity game = openRow(home, "Shines at night");
        ImageLoaderFactory.createImageLoader().resume();
        // The image loader fills the view asynchronously, so the test waits for a drawable rather
        // than checking at once.
        assertTrue("the riddle's photo", Host.await(() -> ((ImageView) game.findViewById(R.id.gamePlayImage)).getDrawable() != null));
        // the photo goes to the library with the riddle's word and hint
        ContentResolver library = game.getContentResolver();
        assertTrue("the saved photo", Host.await(() -> !shadowOf(library).getInsertStatements().isEmpty()));
        ContentValues saved = shadowOf(library).getInsertStatements().get(0).getContentValues();
        assertEquals("LUNA", saved.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("Shines at night", saved.getAsString(MediaStore.Images.Media.DESCRIPTION));
        assertEquals("Shines at night", text(game, R.id.user_hint));
        assertEquals(16, tiles(game).size());
        // The bomb removes three tiles (16 to 13) and uses one bomb, leaving 2 of the 3 a newly
        // signed-in player holds.
        Host.click(game, R.id.bombContainer);
        assertEquals(13, tiles(game).size());
        assertEquals(2, PowerUpDao.getInstance().findById(PowerUpEnum.BOMB.id()).getQuantity());
        assertTrue(played(sounds, R.raw.bomb));
        // One right letter reveals one position, so the trimmed word is a single character; any of
        // the four right-letter sounds counts.
        tap(game, "LUNA", true);
        assertEquals(1, shownWord(game).trim().length());
        assertTrue(played(sounds, R.raw.right_letter_01, R.raw.right_letter_02, R.raw.right_letter_03,
                R.raw.right_letter_04));
        // Three wrong letters bring up the retry dialog instead of ending the game.
        for (int i = 0; i < 3; i++) {
            tap(game, "LUNA", false);
        }
        assertTrue(played(sounds, R.raw.wrong_letter));
        assertTrue(shownDialog() instanceof RetryDialog);
        // Buying the retry allows one more guess, and the fourth miss ends the game; that is why
        // the result below records 4 misses.
        Host.click(shownDialog().findViewById(R.id.buy_retry));
        tap(game, "LUNA", false);

        assertEquals(game.getString(R.string.ingame_loseTitle), text(game, R.id.gamePlayResult));
        assertEquals("LUNA", shownWord(game));
        assertEquals(300, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(played(sounds, R.raw.lose));
        // The retry is paid on the server: 500 coins at sign-in minus 50 gives 450.
        assertTrue("the retry paid on the server", Host.await(() -> StatsDao.getInstance().getStats().getCoins() == 450));
        assertEquals(result(4, false), status(luna));

        // Continue opens the statistics screen for this riddle, where the player counts as its one
        // loser.
        Host.click(Host.withText(game, game.getString(R.string.label_continue)));
        Activity stats = Host.follow(game);
        assertTrue(stats instanceof StatisticsActivity);
        assertEquals("LUNA", text(stats, R.id.word));
        assertEquals("1", text(stats, R.id.losersCount));
        // its Home button goes back to home
        Host.click(stats, R.id.backArrow);
        assertEquals(home, Host.top());

        // bombs bought as the store does leave 50 coins: just what a retry costs
        BackendService.getInstance().buyPack(PackEnum.BOMBS_10.id());
        // Host.settle lets the purchase finish before the coins are read; 450 minus the 400 pack
        // leaves 50.
        Host.settle();
        assertEquals(50, StatsDao.getInstance().getStats().getCoins());
        Activity second = openRow(home, "Where you live");
        assertTrue("the riddle's photo", Host.await(() -> ((ImageView) second.findViewById(R.id.gamePlayImage)).getDrawable() != null));
        for (int i = 0; i < 3; i++) {
            tap(second, "CASA", false);
        }
        assertTrue(shownDialog() instanceof RetryDialog);
        Host.click(shownDialog().findViewById(R.id.buy_retry));
        tap(second, "CASA", false);
        assertEquals(second.getString(R.string.ingame_loseTitle), text(second, R.id.gamePlayResult));
        // The status is compared only once the server has recorded the outcome, which shows as the
        // w key being present.
        assertTrue("the loss on the server", Host.await(() -> status(casa).containsKey("w")));
        assertEquals(result(4, false), status(casa));
        // The second retry spends the last 50 coins.
        assertEquals(0, StatsDao.getInstance().getStats().getCoins());
    }

    /** A word longer than the preferred length gets the small letters, in their size on a dense screen. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void longWordGetsTheSmallLetters() throws Exception {
        sendRiddle(BRUNO, "MOONLIGHT", "Shines at night", false, "1001");
        Activity game = openRow(signIn(ANA), "Shines at night");
        TextView letter = (TextView) ((ViewGroup) game.findViewById(R.id.words_guessed)).getChildAt(0);
        // Text size is in pixels, so the xhdpi dimension is compared with a 0.1 tolerance for
        // float rounding.
        assertEquals(game.getResources().getDimension(R.dimen.font_letter_small), letter.getTextSize(), 0.1f);
    }

    /** Whether one of the sounds played since the last check. */
    private static boolean played(SoundPool sounds, int... any) {
        boolean played = false;
        for (int sound : any) {
            played |= shadowOf(sounds).wasResourcePlayed(sound);
        }
        // Results are ORed, so any one listed resource counts; clearing the shadow's record makes
        // the next call see only later plays.
        shadowOf(sounds).clearPlayed();
        return played;
    }

    private static Map<String, Long> result(long misses, boolean won) {
        // Builds the server's status shape: misses under m and the win flag as 1 or 0 under w, so
        // result(4, false) is {m=4, w=0}.
        return Map.of("m", misses, "w", won ? 1L : 0L);
    }

    /** Bruno's result for a riddle as the server gives it to the app. */
    private static Map<String, Long> status(String id) {
        // The status map holds one entry per player, and key 1002 picks the entry that the tests
        // compare against result.
        return onServer(id).getStatus().get(1002L);
    }
}
