// Stand-in for the host platform, which can't be had here: its ContentProvider under the authority that
// PluginBase calls back, and its side of calling the plug-in. It tells its shared folder, keeps every call
// it gets, and serves the files of a folder through openFile. The path it tells and the folder it serves
// are the same unless a test makes them differ, as a host's own folder that the plug-in can't read.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HostProvider extends ContentProvider {

    public static final String AUTHORITY = "com.melleno.selene.SeleneContentProvider";
    public static final String PLUGIN = "content://com.melleno.selene.pluginiprintandscan";

    private static final List<String> calls = new ArrayList<>();
    private static String sharedDir;
    private static File servedDir;

    public static void install(File shared) {
        install(shared.getPath() + File.separator, shared);
    }

    public static void install(String toldDir, File served) {
        sharedDir = toldDir;
        servedDir = served;
        takeCalls();
        Robolectric.setupContentProvider(HostProvider.class, AUTHORITY);
    }

    /** The calls got since the last take, each as "METHOD JSONARGS". */
    public static List<String> takeCalls() {
        synchronized (calls) {
            List<String> taken = new ArrayList<>(calls);
            calls.clear();
            return taken;
        }
    }

    /** Calls the plug-in from a thread of its own, as a binder thread would, while the main looper runs. */
    public static Bundle callPlugin(String method, String jsonArgs) throws Exception {
        FutureTask<Bundle> call = new FutureTask<>(() -> RuntimeEnvironment.getApplication()
                .getContentResolver().call(Uri.parse(PLUGIN), method, jsonArgs, null));
        new Thread(call).start();
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return call.get();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        synchronized (calls) {
            calls.add(method + " " + arg);
        }
        Bundle result = new Bundle();
        switch (method) {
            case "GetSharedDir":
                result.putString("ret", JSONObject.quote(sharedDir));
                break;
            case "PrintUpdateStatus":
            case "JavaScriptFireEvent":
            case "CLog":
                result.putString("ret", "true");
                break;
            default:
                result.putString("err", "unknown function " + method);
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(servedDir, uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
