// Stand-in for the printing app (package com.brother.mfc.brprint), which can't be had here: an activity
// registered with Robolectric's package manager for ACTION_SEND of images. Robolectric checks that a started
// activity resolves, so while the app is not installed the plug-in's intent throws ActivityNotFoundException.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class PrintingApp {

    public static final String PACKAGE = "com.brother.mfc.brprint";

    public static void setUp(boolean installed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        if (!installed) return;
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".PrintActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    /** What the app got: action, type, the stream's file and the kind and size of the image in it; null for nothing. */
    public static String received() throws IOException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(stream.getPath()))) {
            ImageReader image = ImageIO.getImageReaders(in).next();
            image.setInput(in);
            return intent.getAction() + " " + intent.getType() + " " + stream.getPath()
                    + " " + image.getFormatName() + " " + image.getWidth(0) + "x" + image.getHeight(0);
        }
    }
}
