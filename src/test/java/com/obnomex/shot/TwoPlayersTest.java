/*
 * Plays one sent riddle end to end between two accounts: Ana sends it to Bruno, Bruno solves it
 * and earns coins, then Ana sees it as claimable and claims her reward. The first claim meets a
 * forced server error and must leave the screen, the button and the balance as they were. The
 * second claim succeeds, after which Ana's balance grows by 15 and the challenge is gone from
 * local storage.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.obnomex.shot.activities.impl.ClaimRewardActivity;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.model.ChallengeResponder;
import com.obnomex.shot.model.ChallengeType;

import org.junit.Test;

import java.util.List;

/** Two players sharing one server take turns on one device. */
public class TwoPlayersTest extends RiddleTest {

    @Test
    public void friendSolvesSentRiddleAndSenderClaimsItsCoins() throws Exception {
        Activity home = signIn(ANA);
        // The word holds a non-ASCII letter, so it must survive sending and solving intact.
        String id = send("CAFÉ", "Hot drink", BRUNO);

        home = switchTo(home, BRUNO);
        assertTrue(Host.texts(home.getWindow().getDecorView()).containsAll(List.of("Ana says:", "Hot drink")));
        Activity game = openRow(home, "Hot drink");
        assertTrue("the game", Host.await(() -> !tiles(game).isEmpty()));
        solve(game, "CAFÉ");
        assertEquals(game.getString(R.string.ingame_winTitle), text(game, R.id.gamePlayResult));
        assertEquals("+3", text(game, R.id.coinsRewards));
        // Bruno's balance on the server must reach 503 after the +3 reward shown.
        assertTrue("the result on the server", Host.await(() -> StatsDao.getInstance().getStats().getCoins() == 503));

        home = switchTo(home, ANA);
        assertEquals(ChallengeType.SENT, stored(id).getType());
        assertTrue(stored(id).isClaimable());
        List<ChallengeResponder> players = ChallengeResponderDao.getInstance().findRespondersByChallenge(id);
        assertEquals(1, players.size());
        assertEquals("Bruno Costa", players.get(0).getName());
        assertTrue(players.get(0).isWonGame());
        assertEquals(home.getString(R.string.mainMenu_gameStlot_btnClaim), rowButton(home, "Hot drink").getText());

        Activity claim = openRow(home, "Hot drink");
        assertTrue(claim instanceof ClaimRewardActivity);
        assertEquals("You earn 15 coins", text(claim, R.id.claimCoinsWon));
        assertEquals("1 friends played", text(claim, R.id.claimFriendsPlayed));
        assertEquals("1 friends guessed it", text(claim, R.id.claimFriendsWon));
        // a failed claim leaves the button for another try
        server.failNext("claim", 500, null);
        Host.click(claim, R.id.claimCoinsButton);
        assertFalse(claim.isFinishing());
        assertEquals(View.VISIBLE, claim.findViewById(R.id.claimCoinsButton).getVisibility());
        assertEquals(500, StatsDao.getInstance().getStats().getCoins());
        Host.click(claim, R.id.claimCoinsButton);
        assertTrue(claim.isFinishing());
        // The 15 coins shown on the claim screen are added: 500 + 15 = 515.
        assertEquals(515, StatsDao.getInstance().getStats().getCoins());
        assertNull(stored(id));
    }
}
