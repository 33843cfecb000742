/*
 * Checks that the crash reporter has exactly one sender, an HprofReportHandler, and that reporting
 * an exception leaves one memory dump file. The shadow below gives Debug.dumpHprofData a body that
 * creates an empty file at the asked path, so the dump is found by its name alone.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Debug;

import com.obnomex.shot.exception.HprofReportHandler;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = CrashReportTest.HeapDump.class)
public class CrashReportTest extends AppTest {

    /** The VM's heap dump, which Robolectric lacks: writes the file at the given path. */
    @Implements(Debug.class)
    public static class HeapDump {
        @Implementation
        protected static void dumpHprofData(String fileName) throws IOException {
            // Only the file's existence matters to the test, so it is created empty.
            new FileOutputStream(fileName).close();
        }
    }

    @Test
    public void aCrashReportWritesAMemoryDump() throws Exception {
        // Read by reflection from the reporter's static field, so the test depends on that field's
        // name.
        List<?> senders = ReflectionHelpers.getStaticField(ErrorReporter.class, "mReportSenders");
        assertEquals(1, senders.size());
        assertTrue(senders.get(0) instanceof HprofReportHandler);

        Thread sending = ErrorReporter.getInstance().handleException(new IllegalStateException("test crash"));
        // Joining the returned thread makes the senders finish before the directories are listed.
        sending.join();
        List<String> dumps = new ArrayList<String>();
        for (File dir : new File[] { Host.app().getExternalFilesDir(null), Host.app().getFilesDir() }) {
            // Either directory may be null or unlistable; both count as empty.
            for (String name : dir == null || dir.list() == null ? new String[0] : dir.list()) {
                if (name.startsWith("memory-") && name.endsWith(".hprof")) {
                    dumps.add(name);
                }
            }
        }
        // Exactly one memory-*.hprof file across both directories.
        assertEquals(1, dumps.size());
    }
}
