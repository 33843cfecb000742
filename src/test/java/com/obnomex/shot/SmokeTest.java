package com.obnomex.shot;

import static org.junit.Assert.*;

import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.model.ChallengeType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertNotNull(RiddlePicApplication.getInstance());
        assertEquals("RiddlePic", RiddlePicApplication.getInstance().getString(R.string.app_name));
        assertTrue(ChallengeDao.getInstance().findAll(ChallengeType.values()).isEmpty());
    }
}
