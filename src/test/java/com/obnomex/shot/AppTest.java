package com.obnomex.shot;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obnomex.shot.activities.impl.LoadingActivity;
import com.obnomex.shot.activities.impl.LoginActivity;
import com.obnomex.shot.activities.impl.TutorialStepOne;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.backend.impl.RestCommandBuilder;
import com.obnomex.shot.backend.impl.RestCommandBuilder.RestCommandType;
import com.obnomex.shot.backend.impl.RestHelper;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.network.WebServiceURLs;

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

    /**
     * Launches the app as its icon does, signs in as the given Facebook user and lands on the home screen;
     * on a first run the user closes the tutorial that shows over it.
     */
    protected Activity signIn(String facebookId) {
        Activity screen = openApp(facebookId);
        if (screen instanceof TutorialStepOne) {
            // the user closes the tutorial and home comes back
            Host.click(Host.withText(screen, screen.getString(R.string.label_close)));
            screen = Host.top();
        }
        return screen;
    }

    /** Launches the app as its icon does and signs in; returns the screen it lands on. */
    protected Activity openApp(String facebookId) {
        System.setProperty("stub.facebook.user", facebookId);
        Activity screen = Host.follow(Host.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)));
        if (screen instanceof LoginActivity) {
            Host.click(Host.withText(screen, screen.getString(R.string.label_facebookLogin)));
            screen = Host.follow(screen);
        }
        return screen;
    }

    /**
     * Another user's app: connects as that Facebook user and posts a backend call (a WebServiceURLs path
     * and name, value pairs) through the app's own request classes; returns the answer.
     */
    protected JsonObject asUser(String facebookId, String path, String... params) throws BackendServiceException {
        String base = "http://localhost:" + server.port() + "/";
        RestHelper rest = new RestHelper(Host.app());
        JsonObject auth = new JsonObject();
        auth.addProperty("socialId", facebookId);
        auth.addProperty("token", "token-" + facebookId);
        String vat = rest.executeRequest(new RestCommandBuilder(base + WebServiceURLs.getVatUrl(), RestCommandType.POST)
                .addParam("auth", auth.toString()).build(), "login").getAsJsonObject("session").get("token").getAsString();
        RestCommandBuilder call = new RestCommandBuilder(base + path, RestCommandType.POST).addParam("vat", vat);
        for (int i = 0; i < params.length; i += 2) {
            call.addParam(params[i], params[i + 1]);
        }
        return rest.executeRequest(call.build(), path);
    }

    /** Another user's app sends a riddle, public or to the given vgn ids (comma separated); returns its id. */
    protected String sendRiddle(String facebookId, String word, String hint, boolean isPublic, String receivers)
            throws BackendServiceException {
        String image = "http://localhost:" + server.port() + "/images/" + word + ".png";
        return asUser(facebookId, WebServiceURLs.getSubmitChallengeUrl(), "word", word, "hint", hint, "public",
                String.valueOf(isPublic), "receivers", receivers, "imageUrl", image, "thumbnailUrl", image)
                .getAsJsonObject("challenge").get("challengeId").getAsString();
    }
}
