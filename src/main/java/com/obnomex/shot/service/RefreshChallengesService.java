/*
 * Fetches the latest challenge data from the backend on a background task, passes it to
 * SyncService, and records the time of the last successful fetch in private shared preferences.
 * Each start launches a new RequestInitDataTask, which relies on the fields that onCreate set.
 * When the task finishes, it shows a toast, broadcasts a ChallengesUpdateIntent with the success
 * flag, and stops the whole service.
 */
package com.obnomex.shot.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.dto.ChallengesDataDto;
import com.obnomex.shot.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefreshChallengesService extends Service {

    private static final String LAST_UPDATE_KEY = "lastUpdate";
    private static final String SHARED_PREF_NAME = "refresh-service";

    private BackendManager backend;
    private SyncService syncService;
    private SharedPreferences sharedPreferences;

    /**
     * The pattern gives 14 digits with no separators: two each for day and month, four for the
     * year, then two each for hour, minute and second.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");

    @Override
    public void onCreate() {
        this.backend = NetworkBackendManager.getInstance();
        this.syncService = SyncService.getInstance();
        this.sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        Logger.i("Service RefreshChallengesService created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("Service RefreshChallengesService started");
        new RequestInitDataTask().execute();

        // If the process is killed, the system does not recreate the service; the refresh runs
        // again only on the next explicit start.
        return Service.START_NOT_STICKY;
    }

    private class RequestInitDataTask extends AsyncTask<String, Integer, ChallengesDataDto> {

        private long startTimestamp;

        @Override
        protected ChallengesDataDto doInBackground(String... params) {
            // This is set on the background thread and read in onPostExecute on the main thread to
            // log how long the whole task took.
            startTimestamp = System.currentTimeMillis();
            ChallengesDataDto data = null;
            try {
                data = backend.refreshChallenges();
            } catch (BackendServiceException e) {
                // On failure the task returns null, which onPostExecute treats as the failed case.
                Logger.e("Failed to get init data. Service will retry in next run", e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(ChallengesDataDto result) {
            boolean success = false;
            if (result != null) {
                Logger.i("ChallengesDataDto fetchet succesfull: " + result);
                syncService.syncChallenges(result);
                updateLastUpdate();

                success = true;

                Toast.makeText(RefreshChallengesService.this, "Updated!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(RefreshChallengesService.this, "Failed to update.", Toast.LENGTH_LONG).show();
            }
            // The broadcast goes out in both cases, so listeners learn about failures as well.
            sendBroadcast(new ChallengesUpdateIntent(success));

            long took = System.currentTimeMillis() - startTimestamp;
            Logger.i("Async task took: " + took);

            // stopSelf() without a start id stops the service even if other starts are still
            // running their own tasks.
            RefreshChallengesService.this.stopSelf();
        }

        private void updateLastUpdate() {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(LAST_UPDATE_KEY, formatter.format(new Date()));
            // commit writes synchronously, and onPostExecute runs on the main thread.
            edit.commit();
        }
    }

}
