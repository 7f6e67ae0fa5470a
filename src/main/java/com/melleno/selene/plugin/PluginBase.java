/*
 * Turns a content provider into a plugin endpoint. The host reaches it through call(), which
 * parses the JSON array argument string, answers a few built-in method names itself and passes
 * every other name to the subclass's exec. The result goes back in a Bundle under "ret", or an
 * error message goes back under "err". The static helpers run the other way: onCreate stores the
 * instance, and execPluginManager uses its context to call the platform's provider URI. getFile
 * and getFileProvider first ask the platform for its shared directory and only resolve paths
 * inside it. onCreate must have run before any static helper is used, or the helpers fail with "no
 * provider set".
 */
package com.melleno.selene.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class PluginBase extends ContentProvider {

    /**
     * Function names sent as the method by execPluginManager: the uncaught-exception handler uses
     * JavaScriptFireEvent, and getFile and getFileProvider use GetSharedDir.
     */
    public static final String FUNC_JAVASCRIPT_FIRE_EVENT = "JavaScriptFireEvent";
    public static final String FUNC_PRINT_UPDATE_STATUS = "PrintUpdateStatus";
    public static final String FUNC_CLOG = "CLog";
    public static final String FUNC_GET_SHARE_DIR = "GetSharedDir";
    public static final String FUNC_PRINT_UPDATE_CONFIG = "PrintUpdateConfig";
    
    /**
     * Bundle keys: call puts exactly one of them, and execPluginManager checks "err" before "ret".
     */
    private static final String BUNDLE_ERR = "err";
    private static final String BUNDLE_RET = "ret";
    private static final String SELENE_CONTENT_PROVIDER_URI = "content://com.melleno.selene.SeleneContentProvider";
    /**
     * Set by onCreate and read by every static helper; it stays null until some subclass instance
     * has been created.
     */
    private static PluginBase contentProvider = null;

    /**
     * Only consulted for CanExec queries naming something other than GetBinder or GetVersion,
     * which call answers as true itself.
     */
    public abstract boolean canExec(String name);

    /**
     * Receives every method name that call does not handle itself, with args parsed from the JSON
     * string, or an empty array when that string was null.
     */
    public abstract Object exec(String func, JSONArray args);

    public abstract JSONObject getConfig();

    public abstract String getType();

    private Bundle createStringReturnBundle(String type, String value)
    {
        Bundle data = new Bundle();
        data.putString(type, value);
        return data;
    }

    private Bundle createIBinderReturnBundle(String type, IBinder value)
    {
        Bundle data = new Bundle();
        data.putBinder(type, value);
        return data;
    }

    @Override
    public final Bundle call(String method, String jsonArgs, Bundle extras)
    {
        Object ret;
        Bundle retBundle;
        PLogger.Log(700, 100047, "PluginBase::call method:" + method + " with args:" + jsonArgs);
        try
        {
            // A null argument string yields an empty array, so exec and the CanExec branch never
            // receive null args.
            JSONArray args = new JSONArray();
            if (jsonArgs != null)
            {
                try {
                    args = new JSONArray(jsonArgs);
                } catch (JSONException e) {
                    return createStringReturnBundle(BUNDLE_ERR, "failed to parse json array args");
                }
            }

            // Built-in names are matched first, so a subclass exec never sees GetConfig, GetType,
            // CanExec, GetVersion or GetBinder.
            if (method.equals("GetConfig"))
                ret = getConfig();
            else if (method.equals("GetType"))
                ret = getType();
            else if (method.equals("CanExec"))
            {
                try {
                    // For example, args ["GetVersion"] gives true without asking the subclass.
                    // Empty args make getString(0) throw, and ret becomes null.
                    if (args.getString(0).equals("GetBinder") || args.getString(0).equals("GetVersion"))
                        ret = true;
                    else
                        ret = canExec(args.getString(0));
                } catch (JSONException e) {
                    ret = null;
                }
            }
            else if (method.equals("GetVersion"))
                ret = getVersion();
            else if (method.equals("GetBinder"))
                ret = new Binder();
            else
                ret = exec(method, args);

            PLogger.Log(700, 100047, "PluginBase::call method:" + method + " returning:" + ret);

            // Strings are JSON-quoted so the receiver's JSONTokener reads them back as strings:
            // "abc" is stored as "\"abc\"". Other values use toString, so true round-trips as a
            // Boolean, and a null result is stored as a null "ret" string.
            if (ret instanceof String)
                retBundle = createStringReturnBundle(BUNDLE_RET, JSONObject.quote((String) ret));
            else if (ret instanceof IBinder)
                retBundle = createIBinderReturnBundle(BUNDLE_RET, (IBinder) ret);
            else
                retBundle = createStringReturnBundle(BUNDLE_RET, ret != null ? ret.toString() : null);

        } catch (Throwable t) {
            t.printStackTrace();

            retBundle = createStringReturnBundle(BUNDLE_ERR, "call excepted:" + t.getMessage());
        }

        return retBundle;
    }

    /**
     * Returns the versionName of the package this provider runs in, or null if the package lookup
     * fails.
     */
    private String getVersion()
    {
        String resolvedPackageVersion = null;
        try {
            Context ctx = getContext();
            resolvedPackageVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PLogger.Log(300, 100047, "PluginBase::getVersion method: Failed to get our own package name.");
        }

        return resolvedPackageVersion;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public final String getType(Uri uri)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public final boolean onCreate()
    {
        // Catch any stray exceptions, log them, report them to the platform and hand them on to the previous handler
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler while keeping the earlier one, so its
        // behaviour still runs after the platform has been alerted.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                PLogger.Log(200, 100047, "Uncaught Exception occured: " + ex.getMessage());
                PLogger.logStackTrace(ex);

                try {
                    execPluginManager(FUNC_JAVASCRIPT_FIRE_EVENT, "plugins", "uncaughtExeception", ex.getMessage());
                } catch (PluginException e) {
                    PLogger.Log(200, 100047, "Failed to alert platform to the exception" + e.getMessage());
                    PLogger.logStackTrace(e);
                }
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
            }
        });

        contentProvider = this;
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    public static PluginBase getProvider() {
        return contentProvider;
    }
    
    /**
     * Each vararg becomes one element of a JSON array. For example, ("JavaScriptFireEvent",
     * "plugins", "x", "msg") sends the method name with ["plugins","x","msg"] to the platform
     * provider's call.
     */
    public static Object execPluginManager(String func, Object... args) throws PluginException
    {
        PluginBase provider = getProvider();
        if (provider == null) throw new PluginException("no provider set");
        
        JSONArray jsonArgs = new JSONArray();
        for (Object arg : args)
            jsonArgs.put(arg);

        Uri uri = Uri.parse(SELENE_CONTENT_PROVIDER_URI);
        Bundle result;

        try
        {
            result = provider.getContext().getContentResolver().call(uri, func, jsonArgs.toString(), null);
            // A null Bundle, like any failure of the resolver call, is reported as a
            // PluginException carrying the throwable's text.
            if (result == null) throw new Exception("failed to get result");
        } catch (Throwable t) {
            throw new PluginException(t.toString());
        }

        if (result.containsKey(BUNDLE_ERR))
            throw new PluginException(result.getString(BUNDLE_ERR));
        if (!result.containsKey(BUNDLE_RET))
            throw new PluginException("Bundle does not contain required key");

        String resultStr = result.getString(BUNDLE_RET);
        // A null "ret" string means the remote method returned null, so null is passed on instead
        // of being parsed.
        if (resultStr == null) return null;

        try {
            JSONTokener tokener = new JSONTokener(resultStr);
            // nextValue reverses the encoding done in call: a quoted string becomes a String, true
            // becomes a Boolean, and "[...]" becomes a JSONArray.
            return tokener.nextValue();
        } catch (JSONException e) {
            throw new PluginException("Failed to parse result");
        }
    }

    /**
     * Maps a path under the shared directory onto a content URI. With shared dir "/s/" and file
     * "/s/docs/a.pdf", it returns the provider URI followed by "/docs/a.pdf".
     */
    public static Uri getFileProvider(String file) throws PluginException
    {
        final String sharedDir = (String) execPluginManager(FUNC_GET_SHARE_DIR);
        String found = pathInSharedDir(file, sharedDir);


        int location = found.lastIndexOf("/");
        PLogger.Log(700, 100047, "getFile: found:" + found + " filename:" + found.substring(location == -1 ? 0 : location + 1));

        return Uri.parse(SELENE_CONTENT_PROVIDER_URI + "/" + found);
    }

    public static String getFile(String file) throws PluginException
    {
        PluginBase provider = getProvider();
        if (provider == null) throw new PluginException("no provider set");

        PLogger.Log(700, 100047, "getFile:" + file);

        final String sharedDir = (String) execPluginManager(FUNC_GET_SHARE_DIR);
        String found = pathInSharedDir(file, sharedDir);

        final File tmpFile = new File(file);
        // A directly readable file is returned unchanged without copying, but only after the
        // shared-directory check has passed.
        if (tmpFile.canRead())
            return file;


        int location = found.lastIndexOf("/");
        // For example, found "docs/a.pdf" gives lastIndexOf 4 and filename "a.pdf"; with no slash,
        // -1 maps to 0 and the whole string is kept.
        String filename = found.substring(location == -1 ? 0 : location + 1);
        PLogger.Log(700, 100047, "getFile: found:" + found + " filename:" + filename);

        Uri uri = Uri.parse(SELENE_CONTENT_PROVIDER_URI + "/" + found);

        try
        {
            // Copies land in this app's cache directory under the bare filename, so two files with
            // the same name overwrite each other's copy.
            String outputFilename = provider.getContext().getCacheDir().getPath() + "/" + filename;
            PLogger.Log(700, 100047, "getFile: uri:" + uri.toString());
            InputStream in = provider.getContext().getContentResolver().openInputStream(uri);

            OutputStream outputStream = new FileOutputStream(outputFilename);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1)
                outputStream.write(buffer, 0, length);

            in.close();
            outputStream.flush();
            outputStream.close();

            PLogger.Log(700, 100047, "getFile: outputFilename:" + outputFilename);

            return outputFilename;
        } catch (FileNotFoundException e) {
            throw new PluginException("failed to get file");
        } catch (IOException e) {
            throw new PluginException("failed to copy file");
        }
    }

    /**
     * Strips the shared-dir prefix. For example, "/s/docs/a.pdf" with "/s/" gives "docs/a.pdf",
     * while "/s/docs/../x" is rejected because one segment is "..".
     */
    private static String pathInSharedDir(String file, String sharedDir) throws PluginException
    {
        if (!file.startsWith(sharedDir))
            throw new PluginException("cannot get file as not in public dir");
        String found = file.substring(sharedDir.length());
        // Splits on both forward and back slashes, so a ".." between either separator is caught.
        for (String segment : found.split("[/\\\\]"))
        {
            if (segment.equals(".."))
                throw new PluginException("cannot get file as not in public dir");
        }
        return found;
    }

    public boolean supportsLifecycle() {
        return true;
    }

    @Override
    public void onTrimMemory(int level){
        int logLevel = 300;
        // Levels below TRIM_MEMORY_COMPLETE are logged with 600, and TRIM_MEMORY_COMPLETE and
        // above with 300.
        if (level < android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            logLevel = 600;
        }
        PLogger.Log(logLevel , "Plugin: " + this.getContext().getPackageName() + " received onTrimMemory message at level " + level);

        super.onTrimMemory(level);
    }
}
