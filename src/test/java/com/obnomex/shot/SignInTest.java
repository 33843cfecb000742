package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.db.UserInfoDao;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test
    public void newUserSignsInAndLandsOnHome() {
        Activity screen = signIn("100002");
        assertTrue(screen instanceof MainActivity);
        assertEquals("Bruno Costa", UserInfoDao.getInstance().get().getName());
    }
}
