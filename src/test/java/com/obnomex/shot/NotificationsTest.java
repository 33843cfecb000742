/*
 * Checks the app's notifications end to end in Robolectric. GCM messages are delivered as
 * broadcasts, while the self-notification receiver and the daily alarm are triggered by hand. Each
 * PushType's id is then used to read back from the shadow NotificationManager what was shown. A
 * tap on a notification is imitated by launching the activity saved in its content intent and
 * stepping through what it starts with Host. Every broadcast or alarm is followed by Host.settle,
 * so the receivers' background work and started services have finished before anything is
 * asserted.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.obnomex.shot.activities.impl.GamePlayActivity;
import com.obnomex.shot.activities.impl.LoadingActivity;
import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.activities.impl.RandomGameGridActivity;
import com.obnomex.shot.activities.impl.SplashActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.PushType;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.network.GsonFactory;
import com.obnomex.shot.receiver.SelfNotificationBroadcastReceiver;
import com.obnomex.shot.service.PushService;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationsTest extends RiddleTest {

    /**
     * Android's interval constants in milliseconds, used to place the last open time relative to
     * the server's midnight.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY, HOUR = AlarmManager.INTERVAL_HOUR;

    private static NotificationManager notifications() {
        return Host.app().getSystemService(NotificationManager.class);
    }

    /**
     * Notifications are looked up by the PushType's id, so each type has one slot and a later
     * notification of that type replaces the earlier one; the result is null when that type shows
     * nothing.
     */
    private static Notification shown(PushType type) {
        return shadowOf(notifications()).getNotification(type.id());
    }

    private static String text(PushType type) {
        return shadowOf(shown(type)).getContentText().toString();
    }

    /** Delivers a GCM message as the GCM service does. */
    private static void push(String type, String name, ChallengeDTO challenge) {
        // The type travels as a string extra and the data as a JSON string holding the sender's
        // name and, when given, the challenge serialized by the app's Gson.
        JsonObject data = new JsonObject();
        data.addProperty("name", name);
        if (challenge != null) {
            data.add("challenge", GsonFactory.createGson().toJsonTree(challenge));
        }
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Host.app().getPackageName()).putExtra("type", type).putExtra("data", data.toString()));
        Host.settle();
    }

    private static ChallengeDTO riddle(String id, long creator) {
        // Only creator, hint, word and id are set, which is all a push payload here needs.
        ChallengeDTO dto = new ChallengeDTO(creator, "Six strings", "GUITAR");
        dto.setChallengeId(id);
        return dto;
    }

    @Test
    public void pushRegistersAndItsNotificationOpensTheRiddle() throws Exception {
        signIn("100002");
        BackendManager backend = NetworkBackendManager.getInstance();
        String regId = GCMRegistrar.getRegistrationId(Host.app());
        // The registration id must carry the prefix that the test environment issues, and the same
        // token must reach the server's init data.
        assertTrue(regId.startsWith("stub-reg-"));
        assertEquals(regId, backend.loadGameData().getInitDto().getPushToken());

        // Ana's riddle for Bruno, then the midday reminder: each tap opens its own target
        ChallengeDTO sent = backend.getChallenge(sendRiddle("100001", "CASA", "Donde vives", false, "1002"));
        push("2", "Ana Lima", sent);
        assertEquals("Ana Lima sent you a riddle.", text(PushType.NEW_CHALLENGE));
        // A last open time of 0 counts as never opened, so the receiver also posts the daily
        // reminder used at the end of this test.
        PRData.get().setLastOpenTime(0);
        Host.app().sendBroadcast(new Intent(Host.app(), SelfNotificationBroadcastReceiver.class));
        Host.settle();

        // Destroys the activities that finished during sign-in before the tap is imitated.
        Host.destroyFinished();
        // Each hop stops at nextStarted instead of following, so that splash, loading, main and
        // game can each be checked for the challenge id they pass on.
        Host.launch(SplashActivity.class, shadowOf(shown(PushType.NEW_CHALLENGE).contentIntent).getSavedIntent());
        Intent loading = Host.nextStarted();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        Host.launch(LoadingActivity.class, loading);
        Intent main = Host.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(sent.getChallengeId(), main.getStringExtra("challengeId"));
        Host.launch(MainActivity.class, main);
        Intent play = Host.nextStarted();
        assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(sent.getChallengeId(), play.getStringExtra("challengeId"));

        // solved, its statistics lead home, not back
        GamePlayActivity game = Host.launch(GamePlayActivity.class, play);
        solve(game, "CASA");
        Host.click(Host.withText(game, game.getString(R.string.label_continue)));
        Activity stats = Host.follow(game);
        // Opened from a notification, the statistics' back arrow is expected to read Home.
        assertEquals(game.getString(R.string.common_buttons_home), text(stats, R.id.backArrow));

        // the reminder's tap opens the daily riddles
        Intent reminder = shadowOf(shown(PushType.DAILY_RIDDLES).contentIntent).getSavedIntent();
        // The reminder's saved intent, launched through splash, must end on the daily riddles
        // grid.
        assertTrue(Host.follow(Host.launch(SplashActivity.class, reminder)) instanceof RandomGameGridActivity);
    }

    @Test
    public void dailyAlarmSurvivesABootAndRemindsOfDailyRiddles() {
        signIn("100001");
        ShadowAlarmManager alarms = shadowOf(Host.app().getSystemService(AlarmManager.class));
        // peek leaves the alarm scheduled; its next-midday trigger and daily interval show that
        // sign-in set it.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(Utility.getNextMiddayTime(), alarm.triggerAtTime);
        assertEquals(DAY, alarm.interval);

        // a reboot clears the alarms; the boot receiver sets it again
        while (alarms.getNextScheduledAlarm() != null) {
        }
        // Draining the alarms above imitates the reboot; the boot broadcast must schedule the
        // alarm anew for the next midday.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(Utility.getNextMiddayTime(), alarm.triggerAtTime);

        // three days away, then the alarm goes off
        PRData.get().setLastOpenTime(Utility.getServerMidnightTime() - 3 * DAY - HOUR);
        // The last open time is three days and an hour before server midnight, a gap that the
        // reminder rule counts as due.
        alarms.fireAlarm(alarm);
        Host.settle();
        assertEquals("New daily riddles are waiting for you.", text(PushType.DAILY_RIDDLES));
        assertTrue(shadowOf(shown(PushType.DAILY_RIDDLES).contentIntent).getSavedIntent()
                .getBooleanExtra("showDailyRiddles", false));
    }

    @Test
    public void selfNotificationRemindsWhenNeverOpenedOrEveryThirdDayAway() {
        // Worked cases around server midnight: 0 reminds; one millisecond after midnight does not;
        // an hour before reminds; a day and an hour before does not; three days and an hour before
        // reminds again.
        long midnight = Utility.getServerMidnightTime();
        assertTrue(remindsAfterOpenAt(0));
        assertFalse(remindsAfterOpenAt(midnight + 1));
        assertTrue(remindsAfterOpenAt(midnight - HOUR));
        assertFalse(remindsAfterOpenAt(midnight - DAY - HOUR));
        assertTrue(remindsAfterOpenAt(midnight - 3 * DAY - HOUR));
    }

    private static boolean remindsAfterOpenAt(long lastOpenTime) {
        // Cancels first so that a reminder left from an earlier call cannot pass for a new one.
        notifications().cancelAll();
        PRData.get().setLastOpenTime(lastOpenTime);
        Host.app().sendBroadcast(new Intent(Host.app(), SelfNotificationBroadcastReceiver.class));
        Host.settle();
        return shown(PushType.DAILY_RIDDLES) != null;
    }

    @Test
    public void settingsSwitchStopsAndResumesNotifications() {
        Activity home = signIn("100002");
        // The switch is flipped once per round, first turning notifications off and then on again,
        // so it must start on.
        for (boolean on : new boolean[] { false, true }) {
            Host.click(home, R.id.bar_icon_settings);
            Activity settings = Host.follow(home);
            Host.click(settings, R.id.notificationsSwitch);
            Host.click(settings, R.id.backArrow);
            // the pushed riddle is stored either way; the push and the reminder show only when on
            notifications().cancelAll();
            // A distinct id per round, r-false then r-true, so the second lookup cannot find the
            // first round's riddle.
            push("2", "Ana Lima", riddle("r-" + on, 1001));
            assertEquals(ChallengeType.RECEIVED, ChallengeDao.getInstance().findById("r-" + on).getType());
            assertEquals(on, shown(PushType.NEW_CHALLENGE) != null);
            assertEquals(on, remindsAfterOpenAt(0));
        }
    }

    @Test
    public void pushNotificationRules() throws Exception {
        signIn("100002");
        // a new riddle is stored as received; the first names its sender, the next are counted
        push("2", "Ana Lima", riddle("r1", 1001));
        assertEquals(ChallengeType.RECEIVED, ChallengeDao.getInstance().findById("r1").getType());
        assertEquals("Ana Lima sent you a riddle.", text(PushType.NEW_CHALLENGE));
        // The first new-riddle notification has no default sound, unlike the wake-up further down.
        assertEquals(0, shown(PushType.NEW_CHALLENGE).defaults & Notification.DEFAULT_SOUND);
        push("2", "Carla Mendes", riddle("r2", 1003));
        // A second new riddle replaces the first notification with a count instead of a name.
        assertEquals("You have 2 new riddles.", text(PushType.NEW_CHALLENGE));
        // The content intent opens the latest riddle, r2.
        assertEquals("r2", shadowOf(shown(PushType.NEW_CHALLENGE).contentIntent).getSavedIntent()
                .getStringExtra("challengeId"));

        // a wake-up rings; a claim for an unknown riddle still notifies; an unknown type does not
        push("1", "Carla Mendes", null);
        assertEquals("Carla Mendes is waiting for you to play.", text(PushType.WAKE_UP));
        assertEquals(Notification.DEFAULT_SOUND, shown(PushType.WAKE_UP).defaults & Notification.DEFAULT_SOUND);
        push("4", "Ana Lima", riddle("unknown", 1001));
        assertEquals("Your riddle for Ana Lima is finished: claim your coins.", text(PushType.CHALLENGE_CLAIM));
        // Comparing the count before and after shows that type 9 posts nothing.
        int shownBefore = shadowOf(notifications()).size();
        push("9", "Ana Lima", null);
        assertEquals(shownBefore, shadowOf(notifications()).size());

        // registering again starts the counts afresh
        PushService.getInstance(Host.app()).register(GCMRegistrar.getRegistrationId(Host.app()));
        // After registering again, the next riddle is named rather than counted as a third.
        push("2", "Diego Ruiz", riddle("r3", 1004));
        assertEquals("Diego Ruiz sent you a riddle.", text(PushType.NEW_CHALLENGE));
        // The claim push for an unknown riddle notified but stored nothing.
        assertNull(ChallengeDao.getInstance().findById("unknown"));
    }
}
