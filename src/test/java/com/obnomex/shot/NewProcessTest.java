/*
 * Checks that what the app saves to storage outlives its in-memory singletons. After signing in, a
 * second RiddlePicApplication is attached to the running one's base context and created, and the
 * PRData and backend session read afterwards must match what was read before.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.utils.PRData;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class NewProcessTest extends AppTest {

    /** A new process: a new application on the same device storage, creating the app's singletons again. */
    private void newProcess() {
        RiddlePicApplication next = new RiddlePicApplication();
        // attach is not public, so it is called by reflection; passing the running app's base
        // context gives the new application the same storage.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, Host.app().getBaseContext()));
        // onCreate rebuilds the singletons, and the new backend is pointed at the local test
        // server again so later calls reach it.
        next.onCreate();
        ((NetworkBackendManager) NetworkBackendManager.getInstance()).setHost("http://localhost:" + server.port() + "/");
    }

    @Test
    public void savedStateAndSessionSurviveANewProcess() throws Exception {
        signIn("100001");
        PRData before = PRData.get();
        long lastOpen = before.getLastOpenTime();
        int words = before.getSuggestedChallenges().size();
        String vat = ((NetworkBackendManager) NetworkBackendManager.getInstance()).getVat();

        newProcess();
        PRData after = PRData.get();
        // A different object shows that PRData was rebuilt from storage rather than reused.
        assertTrue(after != before);
        assertFalse(after.isFirstTime());
        assertEquals(lastOpen, after.getLastOpenTime());
        // Three suggested words are expected after sign-in, so the comparison that follows cannot
        // pass on an empty list.
        assertEquals(3, words);
        assertEquals(words, after.getSuggestedChallenges().size());
        // the restored session has not expired, so no new login is made
        assertEquals(vat, ((NetworkBackendManager) NetworkBackendManager.getInstance()).getVat());
    }
}
