/*
 * Robolectric tests drive the plug-in only through HostProvider.callPlugin, as the host would.
 * They check the returned Bundle's "ret" or "err", the calls the host recorded, and what the
 * PrintingApp activity received. setUp nulls PluginIPrintAndScan.s_iPandS, so state held there
 * does not carry from one test to the next, and installs the host over a fresh shared folder.
 * Printing tests first set the storage permissions and the printing app's presence, because the
 * plug-in refuses or reports an error depending on them.
 */
package com.melleno.selene.pluginiprintandscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HostProvider;
import stubs.PrintingApp;

@RunWith(RobolectricTestRunner.class)
public class PluginIPrintAndScanTest {

    @Rule
    public TemporaryFolder shared = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        PluginIPrintAndScan.s_iPandS = null;
        HostProvider.install(shared.getRoot());
    }

    /**
     * Fails and shows the whole Bundle when "ret" is absent. "ret" holds JSON text, so strings
     * come back quoted, for example "\"Printer\"".
     */
    private static String call(String method, String jsonArgs) throws Exception {
        Bundle result = HostProvider.callPlugin(method, jsonArgs);
        assertTrue(result.toString(), result.containsKey("ret"));
        return result.getString("ret");
    }

    /**
     * Takes, and so clears, every recorded call, keeping only the arguments of one function. A
     * second call therefore no longer sees the earlier calls.
     */
    private static List<String> hostGot(String function) {
        List<String> got = new ArrayList<>();
        for (String call : HostProvider.takeCalls())
            if (call.startsWith(function + " ")) got.add(call.substring(function.length() + 1));
        return got;
    }

    /**
     * Builds the job arguments [jobId, [{"data": path}, ...]]. For example, printJob(7, a) gives
     * [7,[{"data": a's path}]].
     */
    private String printJob(long jobId, File... files) throws Exception {
        JSONArray data = new JSONArray();
        for (File file : files) data.put(new JSONObject().put("data", file.getPath()));
        return new JSONArray().put(jobId).put(data).toString();
    }

    /**
     * Writes an all-black PNG of the given size into the shared folder, which the plug-in is
     * allowed to read.
     */
    private File png(String name, int width, int height) throws Exception {
        File file = shared.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Without these grants, PermissionManager reports the permissions as denied, because it can
     * only pass what the context already holds.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void getConfigDescribesThePrinter() throws Exception {
        JSONObject config = new JSONObject(call("GetConfig", null));
        assertEquals("Other", config.getString("printClass"));
        assertEquals("iPrintAndScan", config.getString("printType"));
        assertEquals(0, config.getInt("printPrintType"));
        assertEquals(3000, config.getInt("printHeight"));
        assertEquals(2400, config.getInt("printWidth"));
        assertEquals(0, config.getJSONObject("printOptions").length());
        assertEquals(false, config.getBoolean("printHasSettings"));
    }

    @Test
    public void getTypeIsPrinter() throws Exception {
        assertEquals("\"Printer\"", call("GetType", "[]"));
    }

    @Test
    public void getVersionIsThePackagesVersionName() throws Exception {
        assertEquals("\"1.0\"", call("GetVersion", null));
    }

    @Test
    public void canExecNamesThePrinterCallsAndTheBaseCalls() throws Exception {
        for (String name : new String[] {"PrinterGetDests", "PrinterCancel", "PrinterHandlePrintData", "PrinterLaunchSettings"})
            assertEquals(name, "true", call("CanExec", "[\"" + name + "\"]"));
        assertEquals("true", call("CanExec", "[\"GetBinder\"]"));
        assertEquals("true", call("CanExec", "[\"GetVersion\"]"));
        assertEquals("false", call("CanExec", "[\"PrinterScan\"]"));
        // Refusing an unknown name is also logged at level 100 with id 100047.
        assertTrue(hostGot("CLog").contains("[100,100047,\"canExec::unknown func:PrinterScan\"]"));
    }

    @Test
    public void getBinderReturnsABinder() throws Exception {
        assertTrue(HostProvider.callPlugin("GetBinder", null).getBinder("ret") instanceof Binder);
    }

    @Test
    public void printerGetDestsListsTheOneDestination() throws Exception {
        assertEquals("[\"iPrintAndScan\"]", call("PrinterGetDests", "[]"));
    }

    @Test
    public void printerLaunchSettingsAnswersTrue() throws Exception {
        assertEquals("true", call("PrinterLaunchSettings", "[]"));
    }

    @Test
    public void mistakenCallsAreAnsweredWithoutHarm() throws Exception {
        // "{}" is a JSON object rather than an array, so parsing fails before any dispatch. An
        // unsupported function is answered with "err", not "ret".
        assertEquals("failed to parse json array args", HostProvider.callPlugin("GetType", "{}").getString("err"));
        assertEquals("call excepted:Not supported by this plugin - func:PrinterScan",
                HostProvider.callPlugin("PrinterScan", "[]").getString("err"));
        // With no name given, "ret" is present but null.
        assertNull(call("CanExec", "[]"));
    }

    @Test
    public void printSendsTheFirstImageAsJpegToThePrintingApp() throws Exception {
        grantStorage();
        PrintingApp.setUp(true);
        // Two images are sent, but only the first, 40x30, is expected to arrive, converted to
        // JPEG.
        String ret = call("PrinterHandlePrintData", printJob(7, png("a.png", 40, 30), png("b.png", 20, 10)));

        assertEquals("true", ret);
        // Expects status start (0) and then finish (1) for job 7, in that order.
        assertEquals(List.of("[7,0]", "[7,1]"), hostGot("PrintUpdateStatus"));
        String got = PrintingApp.received();
        assertTrue(got, got.startsWith("android.intent.action.SEND image/jpeg "));
        assertTrue(got, got.endsWith(".jpg JPEG 40x30"));
    }

    @Test
    public void printWithoutStoragePermissionIsRefused() throws Exception {
        PrintingApp.setUp(true);
        // Missing permission refuses the job before it starts, so no status at all is sent and
        // nothing reaches the app.
        assertEquals("false", call("PrinterHandlePrintData", printJob(7, png("a.png", 40, 30))));
        assertEquals(List.of(), hostGot("PrintUpdateStatus"));
        assertNull(PrintingApp.received());
    }

    @Test
    public void printWithoutThePrintingAppReportsAnError() throws Exception {
        grantStorage();
        // Activity checking is on but nothing is registered, so starting the send throws. The job
        // is then reported as start (0) and then error (2).
        PrintingApp.setUp(false);
        assertEquals("false", call("PrinterHandlePrintData", printJob(7, png("a.png", 40, 30))));
        assertEquals(List.of("[7,0]", "[7,2]"), hostGot("PrintUpdateStatus"));
    }

    @Test
    public void printOfAFileOutsideTheSharedFolderIsAnError() throws Exception {
        grantStorage();
        PrintingApp.setUp(true);
        // The file is placed in the system temp folder, outside the shared folder, so getFile
        // refuses it after the job has started.
        File outside = File.createTempFile("outside", ".png");
        outside.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", outside);

        assertEquals("false", call("PrinterHandlePrintData", printJob(7, outside)));
        assertEquals(List.of("[7,0]", "[7,2]"), hostGot("PrintUpdateStatus"));
        assertNull(PrintingApp.received());
    }

    @Test
    public void printerCancelTellsTheHostTheJobIsCancelled() throws Exception {
        // 1766000000000 is beyond int range; it must come back unchanged, showing the job id is
        // carried as a long. Cancel sends status 3 and nothing else.
        assertEquals("true", call("PrinterCancel", "[1766000000000]"));
        assertEquals(List.of("[1766000000000,3]"), hostGot("PrintUpdateStatus"));
    }
}
