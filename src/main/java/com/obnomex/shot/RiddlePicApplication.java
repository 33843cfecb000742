package com.obnomex.shot;

import android.app.Application;

import com.obnomex.mobile.commons.interstitial.InterstitialManager;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.FacebookFriendsDao;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.RiddlePicDB;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.exception.HprofReportHandler;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.service.BackendService;
import com.obnomex.shot.service.FacebookFriendsService;
import com.obnomex.shot.service.PushService;
import com.obnomex.shot.service.SyncService;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.ui.image.ImageLoaderFactory;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

/**
 * Creates the app's singletons once per process, so activities, services and receivers all find
 * them. Crash reports go to HprofReportHandler only (no form, no mail).
 */
@ReportsCrashes(formKey = "")
public class RiddlePicApplication extends Application {

    private static RiddlePicApplication instance;

    public static RiddlePicApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: Tracker and PRData reach the application through getInstance.
        instance = this;
        super.onCreate();

        ACRA.init(this);
        ErrorReporter.getInstance().setReportSender(new HprofReportHandler());

        // The DAOs read RiddlePicDB in their constructors.
        RiddlePicDB.init(this);
        ChallengeDao.init(this);
        ChallengeResponderDao.init(this);
        PowerUpDao.init(this);
        FacebookFriendsDao.init(this);
        FriendsDao.init(this);
        ConfigDao.init(this);
        UserInfoDao.init(this);
        StatsDao.init(this);

        // Each of these takes the ones before it in its constructor or field initialisers.
        DefaultVgnService.init(this);
        NetworkBackendManager.init(this);
        SyncService.init(this);
        FacebookService.init(this);
        FacebookFriendsService.init(this);
        PushService.init(this);
        BackendService.init(this);

        SoundManager.init(this);
        ImageLoaderFactory.init(this);
        InterstitialManager.init(this);
    }
}
