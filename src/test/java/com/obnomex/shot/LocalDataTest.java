/*
 * Checks the app's local store without any activity. A connect reply is parsed from the CONFIG and
 * INIT constants with the app's own Gson and passed to SyncService.sync. The test then reads back
 * the DAOs, PRData and ConfigDao to see where each part of the reply landed. Variants of the reply
 * are made by String.replace on those constants, and a further test drives ChallengeDao directly
 * with challenges built from a small JSON template.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.PowerUpEnum;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.backend.Session;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.ConfigDto;
import com.obnomex.shot.model.dto.GameDataDto;
import com.obnomex.shot.model.dto.InitDto;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.network.GsonFactory;
import com.obnomex.shot.service.SyncService;
import com.obnomex.shot.utils.PRData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's local store: a connect reply synced into it, and its challenges read back by type. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * The app's own factory is used so that the test JSON is read with the same field mapping as
     * real replies; Gson reads leniently, which is why the single-quoted JSON below is accepted.
     */
    private static final Gson GSON = GsonFactory.createGson();

    /**
     * One pack (id 0, cost 400) holding ten of power-up 1, one coin product, and two power-up
     * definitions; the second test strips the pack's items array by an exact text replace, so that
     * fragment must stay identical to the replace argument.
     */
    private static final String CONFIG = "{'packs':[{'id':0,'cost':400,'items':[{'type':'powerUp','idItem':1,"
            + "'amount':10}]}],'products':[{'id':'coins_90','coins':90,'price':99}],'powerUps':[{'id':1,"
            + "'name':'bomb','lazyBuy':false,'cost':40},{'id':2,'name':'retry','lazyBuy':true,'cost':50}]}";

    /**
     * In the sent challenge's status map, going by the counts asserted later, 1002 with w 1 counts
     * as a winner, 1003 with w 0 as a loser, and 1004 with an empty entry as pending.
     */
    private static final String INIT = "{'userInfo':{'language':'es','lastActivity':1234},"
            + "'suggestedChallenges':[{'word':'CASA','hint':'Donde vives'}],'powerUps':[{'id':1,'quantity':3}],"
            + "'stats':{'coins':480,'likes':2},'adsFree':false,"
            + "'sent':[{'challengeId':'1','creatorId':1007,'hint':'Hot drink','word':'CAFÉ','expiresOn':600,"
            + "'claimable':true,'status':{'1002':{'m':1,'w':1},'1003':{'m':3,'w':0},'1004':{}}}],"
            + "'played':[{'challengeId':'2','creatorId':1002,'hint':'Six strings','word':'GUITAR','misses':2,"
            + "'finished':true,'expiresOn':600}],"
            + "'received':[{'challengeId':'3','creatorId':1003,'hint':'Night','word':'LUNA','expiresOn':3600}]}";

    @Test
    public void connectReplyIsSyncedIntoTheDatabase() {
        // A received challenge stored before the sync and absent from the reply is expected to be
        // gone afterwards, so the sync replaces rather than merges that list.
        ChallengeDao challenges = ChallengeDao.getInstance();
        challenges.insertChallenge(challenge("old", 1, ChallengeType.RECEIVED));
        // The user is seeded in English so that the reply's language 'es' can be seen to overwrite
        // it.
        UserInfoDao.getInstance().update(new UserInfo("100007", "", "Eva Souza", Language.EN));

        GameDataDto reply = new GameDataDto();
        // Asserted below as userId 7 and vgnId 1007.
        reply.setSession(new Session(7, 1007, "vat"));
        reply.setInitDto(GSON.fromJson(INIT, InitDto.class));
        reply.setConfigDto(GSON.fromJson(CONFIG, ConfigDto.class));
        // Taken before the sync so the expiration it computes can be checked as an offset from
        // this moment.
        long before = System.currentTimeMillis();
        SyncService.getInstance().sync(reply, true);

        assertNull(challenges.findById("old"));
        Challenge sent = challenges.findById("1", ChallengeType.SENT);
        assertEquals("CAFÉ", sent.getWord());
        assertTrue(sent.isClaimable());
        ChallengeResponderDao responders = ChallengeResponderDao.getInstance();
        assertEquals(1, responders.countWinners("1"));
        assertEquals(1, responders.countLosers("1"));
        assertEquals(1, responders.countPending("1"));
        assertEquals(Integer.valueOf(2), challenges.findById("2", ChallengeType.PLAYED).getMisses());
        Challenge received = challenges.findById("3", ChallengeType.RECEIVED);
        // The received entry carries only word, hint and expiry, and is expected to be flagged as
        // not yet complete.
        assertFalse(received.isCompleteData());
        // With expiresOn 3600 the expiration should be about an hour after before; the window of
        // 3590 to 3610 seconds allows ten seconds either way for the time the sync takes.
        long expiresIn = received.getExpiration().getTime() - before;
        assertTrue(String.valueOf(expiresIn), expiresIn > 3590 * 1000L && expiresIn < 3610 * 1000L);

        // The quantity 3 comes from the init reply's powerUps, not from the pack's amount of 10.
        assertEquals(3, PowerUpDao.getInstance().findById(PowerUpEnum.BOMB.id()).getQuantity());
        assertEquals(480, StatsDao.getInstance().getStats().getCoins());
        UserInfo user = UserInfoDao.getInstance().get();
        assertEquals(1007, user.getVgnId());
        assertEquals(7, user.getUserId());
        assertEquals(Language.ES, user.getLanguage());
        assertEquals(1234, user.getLastActivity());
        assertEquals("CASA", PRData.get().getSuggestedChallenges().get(0).getWord());
        // Cost 50 is the retry definition from CONFIG, so the config part of the reply reached
        // ConfigDao too.
        assertEquals(50, ConfigDao.getInstance(Host.app()).getPowerUpDefinition(PowerUpEnum.RETRY.id()).getCost());
    }

    @Test
    public void packWithoutItemsAndEmptySwitchEntryAreSynced() {
        UserInfoDao.getInstance().update(new UserInfo("100007", "", "Eva Souza", Language.EN));
        GameDataDto reply = new GameDataDto();
        reply.setSession(new Session(7, 1007, "vat"));
        // The switch list has an empty entry between its two signed names; the sync must get past
        // it, and the two flags read at the end are what the entries set.
        reply.setInitDto(GSON.fromJson(INIT.replace("'adsFree':false",
                "'adsFree':false,'featuresSwitch':'-followRiddlePic,,+likeRiddlePic'"), InitDto.class));
        // Removing the items array leaves the pack with no items key at all; it is expected to
        // load with an empty item list rather than none.
        reply.setConfigDto(GSON.fromJson(CONFIG.replace(",'items':[{'type':'powerUp','idItem':1,'amount':10}]", ""),
                ConfigDto.class));
        SyncService.getInstance().sync(reply, true);

        assertTrue(ConfigDao.getInstance(Host.app()).getPack(0).getItems().isEmpty());
        assertTrue(PRData.get().isFollowedApp());
        assertFalse(PRData.get().isLikedAppInFB());
    }

    @Test
    public void challengesAreReadBackByType() {
        // Creator 1002 is stored as a friend so that a stored challenge can be given its creator's
        // display name.
        FriendsDao.getInstance().insertOrReplace(List.of(new VgnSocialUser(1002L, "100002", "Bruno Costa", "")));
        ChallengeDao challenges = ChallengeDao.getInstance();
        challenges.insertChallenge(challenge("r", 1, ChallengeType.RECEIVED));
        challenges.insertChallenge(challenge("p", 2, ChallengeType.PLAYED));
        challenges.insertChallenge(challenge("s", 3, ChallengeType.SENT));
        // Each challenge gets its own createdOn from 1 to 4; the orders expected below put the
        // later one first, as s (3) before r (1).
        challenges.insertChallenge(challenge("d", 4, ChallengeType.PUBLIC));

        assertEquals(List.of("s", "r"), ids(challenges.findAll(ChallengeType.RECEIVED, ChallengeType.SENT)));
        assertEquals(List.of("p"), ids(challenges.findAll(ChallengeType.PLAYED)));
        assertEquals("Bruno Costa", challenges.findById("r").getCreatorName());
        // The same id looked up under another type finds nothing.
        assertNull(challenges.findById("r", ChallengeType.SENT));

        // Deleting under the wrong type leaves the row, so a delete is expected to match id and
        // type together.
        challenges.delete("r", ChallengeType.SENT);
        assertEquals(ChallengeType.RECEIVED, challenges.findById("r").getType());
        challenges.delete("r", ChallengeType.RECEIVED);
        challenges.deleteAll(ChallengeType.PUBLIC);
        // Only s and p remain once r and every public challenge are removed, still newest first: s
        // (3), then p (2).
        assertEquals(List.of("s", "p"), ids(challenges.findAll(ChallengeType.values())));
    }

    /**
     * Every test challenge has creator 1002, word CASA and expiresOn 60; only the id and createdOn
     * vary, and the DTO passes through Gson so its fields are set by the same mapping as a real
     * reply.
     */
    private static Challenge challenge(String id, long createdOn, ChallengeType type) {
        JsonObject dto = JsonParser.parseString("{'creatorId':1002,'word':'CASA','expiresOn':60}").getAsJsonObject();
        dto.addProperty("challengeId", id);
        dto.addProperty("createdOn", createdOn);
        return new Challenge(GSON.fromJson(dto, ChallengeDTO.class), type);
    }

    /**
     * Keeps the DAO's order so the assertions check the order as well as which ids came back.
     */
    private static List<String> ids(List<Challenge> list) {
        List<String> ids = new ArrayList<String>();
        for (Challenge challenge : list) {
            ids.add(challenge.getId());
        }
        return ids;
    }
}
