/*
 * Follows a riddle from solving it to the statistics screen. The first test solves a riddle sent
 * to two friends, then likes, comments and shares from the statistics screen. It then switches to
 * the sender, who sees the comment, likes it and nudges the friend who has not played yet. Effects
 * on the server are polled with Host.await rather than read at once. The second test solves one of
 * two riddles picked through the random-game grid and checks that the next-riddle button opens the
 * other one; commentLikedByMe reads the comments query reply to see the comment's like.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnomex.shot.activities.impl.GamePlayActivity;
import com.obnomex.shot.activities.impl.NewChallengeActivity;
import com.obnomex.shot.activities.impl.NewChallengeMode;
import com.obnomex.shot.activities.impl.StatisticsActivity;
import com.obnomex.shot.facebook.FacebookService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class StatisticsTest extends RiddleTest {

    @Test
    public void playersCommentsLikesNudgeAndShareAgain() throws Exception {
        Activity home = signIn(ANA);
        // Two recipients: Bruno will solve the riddle and Carla will not play, which gives the one
        // winner and one pending player counted below.
        String id = send("GUITAR", "Six strings", BRUNO, CARLA);
        home = switchTo(home, BRUNO);
        Activity game = openRow(home, "Six strings");
        assertTrue("the game", Host.await(() -> !tiles(game).isEmpty()));
        solve(game, "GUITAR");
        Host.click(Host.withText(game, game.getString(R.string.label_continue)));
        Activity stats = Host.follow(game);
        assertTrue(stats instanceof StatisticsActivity);
        // The no-comments label marks that the comments have finished loading with none yet.
        assertTrue("the comments", Host.await(() -> Host.withText(stats, stats.getString(R.string.common_noComments)) != null));
        List<String> shown = Host.texts(stats.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Bruno Costa", "Carla Mendes")));
        assertEquals("1", text(stats, R.id.winnersCount));
        assertEquals("1", text(stats, R.id.pendingCount));

        Host.click(stats, R.id.likeButton);
        // The count rises on screen at once, while the server's count is awaited separately.
        assertEquals("1", text(stats, R.id.likesCount));
        assertTrue("the like on the server", Host.await(() -> onServer(id).getLikes() == 1));
        Host.click(stats, R.id.rowCommentButton);
        ((EditText) shownDialog().findViewById(R.id.commentEditText)).setText("Easy one");
        Host.click(shownDialog().findViewById(R.id.commentButton));
        // The new comment appears under the commenter's first name.
        assertTrue(Host.texts(stats.getWindow().getDecorView()).containsAll(List.of("Bruno says:", "Easy one")));
        assertTrue("the comment on the server", Host.await(() -> onServer(id).getComments() == 1));

        Host.click(Host.withText(stats, stats.getString(R.string.label_sendToFriends)));
        // Taken as the next started intent rather than followed, so only its target and extras are
        // checked.
        Intent share = Host.nextStarted();
        assertEquals(NewChallengeActivity.class.getName(), share.getComponent().getClassName());
        // Sharing again reuses the solved word in SHARE_RECEIVED mode.
        assertEquals(NewChallengeMode.SHARE_RECEIVED, share.getSerializableExtra("newChallengeMode"));
        assertEquals("GUITAR", share.getStringExtra("word"));

        // the sender sees who played, likes the comment and nudges the one still pending
        home = switchTo(home, ANA);
        Activity sent = openRow(home, "Six strings");
        assertTrue("the comments", Host.await(() -> Host.withText(sent, "Easy one") != null));
        assertTrue(Host.texts(sent.getWindow().getDecorView()).contains("Bruno says:"));
        assertEquals("1", text(sent, R.id.likesCount));
        // The comments fragment holds its own likeButton; looking it up inside the fragment picks
        // the comment's button, not the photo's button clicked earlier.
        Host.click(sent.findViewById(R.id.commentsFragment).findViewById(R.id.likeButton));
        // onServer(id).getImageId() gives the photo whose first comment is checked.
        assertTrue("the comment's like", Host.await(() -> commentLikedByMe(onServer(id).getImageId())));
        Host.click(sent, R.id.nudgeButton);
        Host.click(shownDialog().findViewById(R.id.confirmButton));
        assertEquals(View.GONE, sent.findViewById(R.id.nudgeButton).getVisibility());
    }

    @Test
    public void nextRiddleOpensTheRestOfTheDailySeries() throws Exception {
        Activity home = signIn(ANA);
        // Both riddles are sent with no friends named, so Bruno reaches them only through the
        // random-game grid.
        send("PIZZA", "Round and Italian");
        send("HOUSE", "Where you live");
        home = switchTo(home, BRUNO);
        Host.click(home, R.id.randomGameButton);
        Activity grid = Host.follow(home);
        // Opens the first image in the grid's first cell; which of the two riddles that is isn't
        // fixed.
        Host.click(((ViewGroup) ((ViewGroup) grid.findViewById(R.id.imagesGrid)).getChildAt(0)).getChildAt(0));
        Activity game = Host.follow(grid);
        assertTrue("the game", Host.await(() -> !tiles(game).isEmpty()));
        // The word is chosen from the hint shown: "Where you live" means HOUSE, and any other hint
        // means PIZZA.
        String word = text(game, R.id.user_hint).equals("Where you live") ? "HOUSE" : "PIZZA";
        solve(game, word);
        Host.click(Host.withText(game, game.getString(R.string.label_continue)));
        Activity stats = Host.follow(game);
        assertTrue(stats instanceof StatisticsActivity);
        Host.click(stats, R.id.nextRiddleButton);
        Activity next = Host.follow(stats);
        assertTrue(next instanceof GamePlayActivity);
        assertTrue("the next riddle", Host.await(() -> !tiles(next).isEmpty()));
        // The next riddle must be the one not yet solved: after HOUSE comes the PIZZA hint, and
        // the reverse.
        assertEquals(word.equals("HOUSE") ? "Round and Italian" : "Where you live", text(next, R.id.user_hint));
        assertTrue(stats.isFinishing());
    }

    /** Whether the signed-in player likes the photo's first comment, as the comments query says. */
    private static boolean commentLikedByMe(String photoId) {
        try {
            // getComments answers with the multiquery array; its first entry is query1, whose
            // result rows are the photo's comments, each with a user_likes flag.
            JSONArray result = new JSONArray(FacebookService.getInstance().getComments(photoId, 10));
            JSONObject comment = result.getJSONObject(0).getJSONArray("fql_result_set").getJSONObject(0);
            return comment.getBoolean("user_likes");
        } catch (Exception e) {
            // A malformed or empty reply, including a result set with no comment, ends the check
            // with an unchecked exception instead of a false answer.
            throw new IllegalStateException(e);
        }
    }
}
