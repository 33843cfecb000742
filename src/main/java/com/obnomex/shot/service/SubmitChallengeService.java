/*
 * Submits a new or shared challenge in three chained steps. First it publishes the photo to
 * Facebook, then it fetches the photo's thumbnail and full image urls, then it submits the
 * challenge to the backend and stores the result locally. The current step lives in
 * SubmitChallengeData. startSubmit enters at that step, and each step that succeeds records the
 * next step and calls the next step directly. A start whose intent already carries parceled data
 * at STEP_1 or STEP_2 therefore resumes partway. Each failure broadcasts a failed
 * SubmitChallengeIntent carrying the data at the step it had reached, then stops that start id.
 * Success stores the challenge and its responders, then broadcasts the stored challenge.
 */
package com.obnomex.shot.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.android.Util;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.facebook.listeners.BaseRequestListener;
import com.obnomex.shot.intents.SubmitChallengeIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeResponder;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.tracking.Tracker;
import com.obnomex.shot.utils.ImageHelper;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.util.bitmap.BitmapUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubmitChallengeService extends Service {

    public static final String DATA_KEY = "data";
    private static final String TAG = "SubmitChallengeService";

    private BackendManager backend;
    private FacebookService facebook;
    private ChallengeDao challengesDao;
    private ChallengeResponderDao challengeResponderDao;
    private Tracker tracker;

    /**
     * Read fresh from UserInfoDao on each start; it becomes part of the tag in the Facebook post
     * message.
     */
    private long userVgnId;

    /**
     * Holds only the latest start's data; onStartCommand hands it straight to startSubmit, which
     * works on that reference from then on.
     */
    private SubmitChallengeData data;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = Tracker.getInstance(this);
        facebook = FacebookService.getInstance();
        backend = NetworkBackendManager.getInstance();
        challengesDao = ChallengeDao.getInstance();
        challengeResponderDao = ChallengeResponderDao.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "SubmitChallengeService started");
        initServiceData(intent);
        startSubmit(data, startId);

        return Service.START_NOT_STICKY;
    }

    private void initServiceData(Intent intent) {
        UserInfoDao usersDao = UserInfoDao.getInstance();
        // This assumes a stored user exists; if get() returns null, the start fails with a
        // NullPointerException before any step runs.
        userVgnId = usersDao.get().getVgnId();
        // Parceled data under DATA_KEY means a resumed submission. Otherwise the raw extras are a
        // fresh one and start at INITED.
        data = intent.getParcelableExtra(DATA_KEY);

        if (data == null) {
            data = new SubmitChallengeData(intent.getExtras());
            data.setSubmitChallengeStep(SubmitChallengeStep.INITED);
        }

        Logger.i(TAG, "Submit challenge data: " + data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "Stopping Service");
        // Releases the tracker obtained in onCreate.
        Tracker.releaseInstance(this);
    }

    /**
     * Each submission carries its own data and start id through its steps and callbacks, so a
     * later start does not change it, and it stops only its own start.
     */
    private void startSubmit(final SubmitChallengeData data, final int startId) {
        // A null step would make this switch throw a NullPointerException. STEP_3 and any other
        // value fall to default and do nothing, so that start is never stopped here.
        switch (data.getSubmitChallengeStep()) {
            case INITED:
                submitPhotoToFacebookAsync(data, startId);
                break;
            case STEP_1:
                getPhotoInfoAsync(data, startId);
                break;
            case STEP_2:
                // submitToBackend blocks on network calls, so it gets its own thread instead of
                // running on the main thread that delivers onStartCommand.
                Thread tr = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        submitToBackend(data, startId);
                    }
                });
                tr.start();
                break;
            default:
                break;
        }
    }


    private void submitPhotoToFacebookAsync(SubmitChallengeData data, int startId) {
        try {
            // For example, customId 42 and userVgnId 7 give the tag "q42-7", which is passed with
            // the hint into the message's text variables.
            String message = StringUtils.replaceTextVars(getString(R.string.photoPublish_message), data.getHint(), "q" + data.getCustomId() + "-" + userVgnId).toString();
            String sharedImageUrl = data.getSharedImageUrl();

            // Without a shared image url, the local photo file is uploaded.
            if (sharedImageUrl == null) {
                // apply watermark
                BitmapUtils.applyWatermarkToFile(this, data.getPhotoFile());

                // The file name is opened in the app's private files directory, after the
                // watermark call has run on it.
                FileInputStream stream = openFileInput(data.getPhotoFile());
                byte[] bytes = ImageHelper.getBytes(stream);
                facebook.submitPhoto(bytes, message, data.getAllFbIds(), submitPhotoToFacebookListener(data, startId));
            } else {
                facebook.submitPhoto(data.getSharedImageUrl(), message, data.getAllFbIds(), submitPhotoToFacebookListener(data, startId));
            }
        } catch (IOException e) {
            Logger.e("Can not decode stream as bytes", e);
            endWithError(data);
            stopSelf(startId);
        }
    }

    /**
     * Both callbacks close over this submission's data and start id, so concurrent submissions do
     * not mix results.
     */
    private BaseRequestListener submitPhotoToFacebookListener(final SubmitChallengeData data, final int startId) {
        return new BaseRequestListener() {

            @Override
            public void onError(Exception e) {
                super.onError(e);
                endWithError(data);
                stopSelf(startId);
            }


            @Override
            public void onComplete(String response, Object state) {
                try {
                    // init needed data from response.
                    JSONObject jsonObj = Util.parseJson(response);
                    // The cast throws if "id" is not a string; the catch below turns that into a
                    // failed submission.
                    String pictureId = (String) jsonObj.get("id");
                    data.setImageId(pictureId);
                    data.setSubmitChallengeStep(SubmitChallengeStep.STEP_1);

                    Logger.i(TAG, "Returned image id is: " + pictureId);

                    // The next step is called directly from the callback, with no new start
                    // command.
                    getPhotoInfoAsync(data, startId);
                } catch (Exception e) {
                    Logger.e(TAG, "Exception when trying to submit photo to facebook.", e);
                    endWithError(data);
                    stopSelf(startId);
                }
            }


        };
    }

    /**
     * The challenge mode must be set, or getAnalyticsId throws; that exception reaches
     * submitToBackend's catch.
     */
    private void trackChallengeSubmitted(SubmitChallengeData data) {
        tracker.trackEvent(R.string.send_event, R.string.send_action, data.getNewChallengeMode().getAnalyticsId());
    }

    private void getPhotoInfoAsync(final SubmitChallengeData data, final int startId) {
        BaseRequestListener getPhotoInfoListener = new BaseRequestListener() {

            // The counter is decremented before each check, so the first error retries once and
            // the second error fails the submission.
            private int tries = 2;

            @Override
            public void onError(Exception e) {
                tries--;

                // try one more time
                if (tries > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    } // sleep for one second
                    // The retry reuses this same listener, so the counter carries over between
                    // attempts.
                    facebook.getPhotoInfo(data.getImageId(), this);
                } else {
                    super.onError(e);
                    endWithError(data);
                    stopSelf(startId);
                }
            }

            @Override
            public void onComplete(String response, Object state) {
                try {
                    JSONObject jsonObj = Util.parseJson(response);

                    // "picture" becomes the thumbnail url and "source" the full image url; a
                    // missing key throws, and the catch turns that into a failure.
                    String pictureUrl = jsonObj.getString("picture");

                    Logger.i(TAG, "Image thumbnail url is" + pictureUrl);

                    data.setThumbnailUrl(pictureUrl);
                    String imageUrl = jsonObj.getString("source");
                    data.setImageUrl(imageUrl);

                    Logger.i(TAG, "Image url is" + imageUrl);

                    data.setSubmitChallengeStep(SubmitChallengeStep.STEP_2);

                    // This runs on whatever thread delivers the Facebook callback, not on the
                    // thread started in startSubmit.
                    submitToBackend(data, startId);
                } catch (Exception e) {
                    Logger.e("Error when getting photo info.", e);
                    endWithError(data);
                    stopSelf(startId);
                }
            }
        };
        facebook.getPhotoInfo(data.getImageId(), getPhotoInfoListener);
    }

    private void submitToBackend(SubmitChallengeData data, int startId) {
        ChallengeDTO dto = null;
        try {
            // init values
            String selectedUsers = data.getVgnSelectedUsers();
            String facebookSelectedUsers = data.getFacebookSelectedUsers();
            int customId = data.getCustomId();
            ChallengeDTO challenge = data.createChallengeDTO();
            // hidden is true whenever Facebook ids were chosen. In RANDOM_WORD that makes isPublic
            // its opposite, while FREESTYLE is never public.
            boolean hidden = StringUtils.isNotEmpty(data.getAllFbIds());

            // call correct backend method
            // set response if successfull
            switch (data.getNewChallengeMode()) {
                case RANDOM_WORD:
                    // if not fb user selected, then set challenge as public
                    boolean isPublic = false;
                    if (StringUtils.isEmpty(data.getAllFbIds())) {
                        isPublic = true;
                    }
                    dto = backend.submitChallenge(challenge, selectedUsers, facebookSelectedUsers, customId, isPublic, hidden);
                    break;
                case SHARE_RECEIVED:
                    // SHARE_RECEIVED and SHARE_PUBLIC make the same share call; only the two
                    // submit modes take a public flag.
                    dto = backend.shareChallenge(challenge, selectedUsers, facebookSelectedUsers, customId, hidden);
                    break;
                case FREESTYLE:
                    dto = backend.submitChallenge(challenge, selectedUsers, facebookSelectedUsers, customId, false, hidden);
                    break;
                case SHARE_PUBLIC:
                    dto = backend.shareChallenge(challenge, selectedUsers, facebookSelectedUsers, customId, hidden);
                    break;
            }

            // tracking event
            trackChallengeSubmitted(data);

            // An exception from tracking or local storage is caught below and still broadcasts a
            // failure, even though the backend call already returned.
            insertChallenge(dto);
        } catch (Exception e) {
            Logger.e(TAG, "Exception when trying to submit challenge to obnomex servers.", e);
            endWithError(data);
        } finally {
            // The finally block stops this start id on success and on failure alike, so no failed
            // path needs its own stopSelf here.
            stopSelf(startId);
        }
    }

    private void insertChallenge(ChallengeDTO challengeDTO) {

        // insert challenge
        Challenge challenge = new Challenge(challengeDTO, ChallengeType.SENT);
        Challenge uploadedChallenge = challengesDao.insertChallenge(challenge);

        // insert responders
        List<ChallengeResponder> responders = new ArrayList<ChallengeResponder>();
        // Each status entry maps a responder's id to small counters. For example, {"m":3,"w":1}
        // gives 3 misses and a winner, while an empty map gives null misses and no winner.
        for (Map.Entry<Long, Map<String, Long>> responderStat : challengeDTO.getStatus().entrySet()) {
            long vgnId = responderStat.getKey();
            Map<String, Long> values = responderStat.getValue();
            Long miss = values.get("m");
            Integer misses = null;
            if (miss != null) {
                misses = miss.intValue();
            }
            // Only a "w" value of exactly 1 marks the responder as the winner.
            boolean winner = values.containsKey("w") ? (values.get("w").longValue() == 1l) : false;

            ChallengeResponder responder = new ChallengeResponder(challengeDTO.getChallengeId(), vgnId, misses, winner);
            responders.add(responder);
        }
        challengeResponderDao.insertOrUpdateResponders(responders);

        // Mark challenge as seen by current user.
        PRData.get().addSeenChallenge(uploadedChallenge.getId());

        endSuccessfully(uploadedChallenge);
    }

    private void endWithError(SubmitChallengeData data) {
        end(false, data, null);
    }

    private void endSuccessfully(Challenge uploadedChallenge) {
        end(true, null, uploadedChallenge);
    }

    /**
     * On success the intent carries the stored challenge. On failure it carries the submission
     * data at the step it reached, which could be passed back under DATA_KEY to resume from that
     * step.
     */
    private void end(boolean successfully, SubmitChallengeData data, Challenge uploadedChallenge) {
        SubmitChallengeIntent intent = new SubmitChallengeIntent(successfully);
        if (successfully) {
            SubmitChallengeIntent.setChallenge(intent, uploadedChallenge);
            // This is called before the broadcast goes out.
            MainActivity.updateOnResume();
        } else {
            SubmitChallengeIntent.setChallengeData(intent, data);
        }
        sendBroadcast(intent);
    }

}
