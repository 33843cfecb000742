/*
 * Checks that failing replies from the challenges endpoint reach the caller as
 * BackendServiceException and leave an error event among the analytics tracker's recorded calls.
 * Each case arms the server to spoil the next challenges request, runs one refresh, and reads the
 * error label from the last tracked call; a last refresh with nothing armed must return a result.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;

import org.junit.Test;

public class BackendErrorsTest extends AppTest {

    @Test
    public void errorRepliesBecomeBackendServiceExceptions() throws Exception {
        signIn("100001");
        assertEquals("updateChallenges|STATUS_ERROR_503", failure(503, "{\"status\":\"0\"}"));
        assertEquals("updateChallenges|BACKEND_ERROR_-1", failure(200, "{\"status\":\"0\",\"error\":\"busy\"}"));
        assertEquals("updateChallenges|BACKEND_ERROR_3", failure(200, "{\"status\":\"3\"}"));
        assertNotNull(NetworkBackendManager.getInstance().refreshChallenges());
    }

    /** The tracked error label of a refresh that gets this reply. */
    private String failure(int httpStatus, String body) {
        BackendManager backend = NetworkBackendManager.getInstance();
        server.failNext("ws/v1/challenges", httpStatus, body);
        // Cleared so that the last recorded call can only come from the refresh below.
        GoogleAnalyticsTracker.CALLS.clear();
        try {
            backend.refreshChallenges();
        } catch (BackendServiceException e) {
            String call = GoogleAnalyticsTracker.CALLS.get(GoogleAnalyticsTracker.CALLS.size() - 1);
            assertTrue(call, call.startsWith("trackEvent error backend "));
            // Keeps the text between the prefix and the last space, so a call such as "trackEvent
            // error backend updateChallenges|BACKEND_ERROR_3 x" yields
            // "updateChallenges|BACKEND_ERROR_3".
            return call.substring("trackEvent error backend ".length(), call.lastIndexOf(' '));
        }
        // Reached when the refresh did not throw, which makes the caller's assertEquals fail with
        // a readable value.
        return "no error";
    }
}
