package com.obnomex.shot;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.shot.activities.impl.LoadingActivity;
import com.obnomex.shot.activities.impl.LoginActivity;
import com.obnomex.shot.activities.impl.TutorialStepOne;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.backend.impl.NetworkBackendManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * A test with the game-server stand-in on its port (stub.server.port, default 8089), the app pointed
 * at it, and the Host running the device's side.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GameServer server;

    @Before
    public void startServer() {
        server = GameServer.start(GameServer.defaultPort());
        String base = "http://localhost:" + server.port() + "/";
        System.setProperty("stub.graph.url", base + "graph/");
        ((NetworkBackendManager) NetworkBackendManager.getInstance()).setHost(base);
        ((DefaultVgnService) DefaultVgnService.getInstance()).setVgnBackend(base + "vgn");
        Host.install();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("stub.facebook.user");
    }

    /** Launches the app as its icon does, signs in as the given Facebook user and lands on the home screen. */
    protected Activity signIn(String facebookId) {
        System.setProperty("stub.facebook.user", facebookId);
        Activity screen = Host.follow(Host.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)));
        if (screen instanceof LoginActivity) {
            Host.click(Host.withText(screen, screen.getString(R.string.label_facebookLogin)));
            screen = Host.follow(screen);
        }
        if (screen instanceof TutorialStepOne) {
            // a first run opens the tutorial over home: the user closes it and home comes back
            Host.click(Host.withText(screen, screen.getString(R.string.label_close)));
            screen = Host.top();
            Host.comeBack(screen);
        }
        return screen;
    }
}
