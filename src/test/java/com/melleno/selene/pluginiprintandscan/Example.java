package com.melleno.selene.pluginiprintandscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HostProvider;
import stubs.PrintingApp;

// The start: does the host platform's part. It sets up the host and printing app stand-ins, grants the
// storage permissions as a user would, and calls the plug-in with each line "METHOD JSONARGS" of the file
// -Dhost.calls names, the shared folder being -Dhost.shared. It prints each returned Bundle, each call the
// host got, and what the printing app got. Left out of the plain test run; see the README.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        HostProvider.install(new File(System.getProperty("host.shared")).getAbsoluteFile());
        PrintingApp.setUp(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
            if (line.isBlank()) continue;
            String[] call = line.trim().split("\\s+", 2);
            Bundle result = HostProvider.callPlugin(call[0], call.length > 1 ? call[1] : null);
            System.out.println(line + "\n  returned " + result);
            for (String got : HostProvider.takeCalls())
                System.out.println("  host got " + got);
            String printed = PrintingApp.received();
            if (printed != null)
                System.out.println("  printing app got " + printed);
        }
    }
}
