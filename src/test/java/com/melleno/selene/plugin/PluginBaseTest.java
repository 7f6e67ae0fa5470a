/*
 * Robolectric tests of PluginBase and PLogger, run against HostProvider, which records every call
 * the plug-in makes to the host. Each test starts over a fresh temporary shared folder, with the
 * plug-in's provider already created and the call record emptied, so assertions see only that
 * test's calls. The tests cover the uncaught-exception handler, trim-memory logging, the rules
 * getFile applies to paths and copies, the URIs getFileProvider builds and PLogger's two outputs.
 */
package com.melleno.selene.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentCallbacks2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import stubs.HostProvider;

@RunWith(RobolectricTestRunner.class)
public class PluginBaseTest {

    private static final String PACKAGE = "com.melleno.selene.pluginiprintandscan";

    @Rule
    public TemporaryFolder shared = new TemporaryFolder();

    private final List<Throwable> handedOn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Android's own handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        HostProvider.install(shared.getRoot());
        // Android creates the plug-in's provider for its first call.
        HostProvider.callPlugin("GetType", null);
        // Drops the calls made while the provider was being created, so each test's takeCalls
        // starts empty.
        HostProvider.takeCalls();
    }

    /**
     * Looks for an exact match, so the expected text must include the "id: " prefix that PLogger
     * adds.
     */
    private static boolean androidLogHas(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PLogger"))
            if (item.msg.equals(message)) return true;
        return false;
    }

    @Test
    public void strayExceptionOnAnyThreadIsReportedToTheHostAndHandedOn() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("stray");
        });
        thread.start();
        thread.join();
        // The exception is expected to reach the host as a plugins event carrying its message, and
        // then to be passed on to the handler set in setUp.
        assertTrue(HostProvider.takeCalls().contains("JavaScriptFireEvent [\"plugins\",\"uncaughtExeception\",\"stray\"]"));
        assertEquals("stray", handedOn.get(0).getMessage());
    }

    @Test
    public void onTrimMemoryLogsThePackageAndLevel() {
        PluginBase.getProvider().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        PluginBase.getProvider().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // Expects trim level 10 (RUNNING_LOW) to be logged at 600 and level 80 (COMPLETE) at the
        // more severe 300, in call order.
        assertEquals(List.of(
                "CLog [600,0,\"Plugin: " + PACKAGE + " received onTrimMemory message at level 10\"]",
                "CLog [300,0,\"Plugin: " + PACKAGE + " received onTrimMemory message at level 80\"]"),
                HostProvider.takeCalls());
    }

    @Test
    public void getFileGivesAReadableFileAsItIs() throws Exception {
        String file = shared.newFile("a.png").getPath();
        // A path the plug-in can read comes back unchanged, with no copy made.
        assertEquals(file, PluginBase.getFile(file));
    }

    @Test
    public void getFileCopiesAFileItCannotReadThroughTheHost() throws Exception {
        File hostsOwn = shared.newFolder("hosts-own");
        byte[] bytes = new byte[3000];
        // 3000 bytes cover the 0–255 cycle several times, so a short, truncated or reordered copy
        // fails the comparison.
        for (int i = 0; i < bytes.length; ++i) bytes[i] = (byte) i;
        new File(hostsOwn, "in").mkdir();
        Files.write(new File(hostsOwn, "in/a.png").toPath(), bytes);
        // The host names /data/host/shared/ but serves hostsOwn, so the plug-in cannot open the
        // path directly and has to read it through the host's openFile.
        HostProvider.install("/data/host/shared/", hostsOwn);

        String copy = PluginBase.getFile("/data/host/shared/in/a.png");
        // The copy is expected in the app's cache folder, under the source file's own name.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png").getPath(), copy);
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void getFileRefusesPathsOutsideTheSharedFolder() throws Exception {
        // The second path starts inside the shared root but climbs out with "..", so a plain
        // prefix comparison would not catch it.
        for (String path : new String[] {"/etc/hosts", shared.getRoot() + "/in/../../x.png"}) {
            try {
                PluginBase.getFile(path);
                fail(path);
            } catch (PluginException e) {
                assertEquals("cannot get file as not in public dir", e.getMessage());
            }
        }
    }

    @Test
    public void getFileProviderGivesTheHostsUriOfTheFile() throws Exception {
        // The part of the path below the shared root becomes the URI path under the host's
        // authority: root + "/in/a.png" gives .../in/a.png.
        assertEquals("content://com.melleno.selene.SeleneContentProvider/in/a.png",
                PluginBase.getFileProvider(shared.getRoot() + "/in/a.png").toString());
    }

    @Test
    public void pLoggerWritesAndroidsLogAndHandsTheLineToTheHost() {
        PLogger.Log(400, 5, "to the host");
        assertEquals(List.of("CLog [400,5,\"to the host\"]"), HostProvider.takeCalls());
        assertTrue(androidLogHas("5: to the host"));

        // After the reset, the host's provider is no longer registered, yet Log must still write
        // Android's log and must not throw.
        ShadowContentResolver.reset();
        PLogger.Log(400, 6, "host gone");
        assertTrue(androidLogHas("6: host gone"));
    }
}
