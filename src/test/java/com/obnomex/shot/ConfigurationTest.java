/*
 * Works the test-mode settings screen, opened from the home menu, by setting its preferences as
 * their edit dialogs would and checking the effects. One test seeds public riddles from other
 * users, turns purging off, tries several refresh intervals and fires the resulting sync alarm by
 * hand. The other changes the backend URL, the VGN stage and the app id and checks the session,
 * the ranking lookup, the restart and the friends list. The main looper is drained after each
 * change so its listeners have run before anything is asserted.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.obnomex.shot.activities.impl.ConfigurationActivity;
import com.obnomex.shot.activities.impl.SplashActivity;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.service.InitDataService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: the test-mode configuration (ConfigurationActivity). */
public class ConfigurationTest extends AppTest {

    @Test
    public void refreshIntervalSchedulesTheSyncAndPurgeOffKeepsTheDailyRiddles() throws Exception {
        // Two public riddles from other users exist before sign-in.
        sendRiddle("100002", "HOUSE", "Where you live", true, "");
        sendRiddle("100003", "GUITAR", "Six strings", true, "");
        Activity home = signIn("100001");
        Host.click(home, R.id.randomGameButton);
        // Visiting and closing the random-game screen leaves both public riddles stored, as the
        // next line checks.
        Host.follow(home).finish();
        assertEquals(2, ChallengeDao.getInstance().findAll(ChallengeType.PUBLIC).size());
        PreferenceActivity config = openConfiguration(home);

        ((CheckBoxPreference) config.findPreference(ConfigurationActivity.PURGE_DATA_KEY)).setChecked(false);
        EditTextPreference interval = (EditTextPreference) config.findPreference(ConfigurationActivity.REFRESH_INTERVAL_KEY);
        // A value that does not parse as a number schedules no sync alarm, while "0.5e5" parses as
        // 0.5 × 10^5 = 50000 ms.
        interval.setText("soon");
        assertNull("not a number: no alarm", syncAlarm());
        interval.setText("0.5e5");
        assertEquals("a number in exponent form", 50000, syncAlarm().getIntervalMs());
        interval.setText("60000");
        // The last valid interval, 60000 ms, is the one left scheduled.
        ScheduledAlarm alarm = syncAlarm();
        assertEquals(60000, alarm.getIntervalMs());

        // A private riddle to vgn id 1001, sent after the alarm is set, so only the alarm's sync
        // can bring it in.
        sendRiddle("100002", "PIZZA", "Round and Italian", false, "1001");
        // The alarm is fired at once instead of after 60 s; settle then lets the started sync
        // complete.
        shadowOf(alarms()).fireAlarm(alarm);
        Host.settle();
        assertEquals(1, ChallengeDao.getInstance().findAll(ChallengeType.RECEIVED).size());
        // With purging off, the two public riddles fetched earlier are still there after the sync.
        assertEquals(2, ChallengeDao.getInstance().findAll(ChallengeType.PUBLIC).size());
    }

    @Test
    public void backendUrlVgnStageAndFacebookAppIdTakeEffect() {
        Activity home = signIn("100001");
        PreferenceActivity config = openConfiguration(home);
        String base = "http://localhost:" + server.port() + "/";

        set(config, ConfigurationActivity.BACKEND_URL_KEY, base + "stage/");
        // The new backend URL takes effect on the network manager at once, and the stored session
        // token is cleared.
        assertEquals(base + "stage/", ((NetworkBackendManager) NetworkBackendManager.getInstance()).getHost());
        assertNull("session dropped", Host.app().getSharedPreferences("obnomex-session", Context.MODE_PRIVATE)
                .getString("vat", null));

        // names in the ranking come from the VGN stage set here
        set(config, ConfigurationActivity.VGN_STAGE_KEY, base + "stage");
        set(config, ConfigurationActivity.BACKEND_URL_KEY, base);
        // The backend is back on the base URL but the VGN stage still names base + "stage", so
        // opening the ranking shows an error alert whose OK finishes the ranking screen.
        Host.click(home, R.id.bar_icon_ranking);
        Activity ranking = Host.follow(home);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        Host.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ranking.isFinishing());

        set(config, ConfigurationActivity.FB_APP_ID_KEY, "4242");
        // Changing the app id finishes the settings screen on a later step, hence the await.
        assertTrue(Host.await(config::isFinishing));
        Intent restart = Host.nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Masking checks that CLEAR_TOP is among the flags, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The restart also leaves the stored friends list empty.
        assertTrue(FriendsDao.getInstance().getFriends().isEmpty());
    }

    private static PreferenceActivity openConfiguration(Activity home) {
        // The settings item comes from the test-mode menu that HomeTest builds, and it is selected
        // on home directly instead of by a tap.
        home.onOptionsItemSelected(HomeTest.testModeMenu(home).findItem(R.id.menu_settings));
        return (PreferenceActivity) Host.follow(home);
    }

    /** What the preference's edit dialog does on OK. */
    private static void set(PreferenceActivity config, String key, String value) {
        ((EditTextPreference) config.findPreference(key)).setText(value);
        // Drains the main looper so the preference's change listener has done its work when the
        // caller asserts.
        Host.settle();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm that starts InitDataService, or null. */
    private static ScheduledAlarm syncAlarm() {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the shadow's saved intent tells which
            // component the alarm would start.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && InitDataService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        // No such alarm, as after a non-numeric interval.
        return null;
    }
}
