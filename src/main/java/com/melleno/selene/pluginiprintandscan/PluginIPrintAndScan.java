/*
 * Plugin that registers as a "Printer" whose only destination is "iPrintAndScan". It routes the
 * four printer functions accepted by canExec to one shared IPrintAndScan instance. Before sending
 * print data, exec posts a storage permission check to the main thread and blocks the calling
 * thread on permissionLock until a result is stored in permissionDenied. The check either finds
 * the permissions already granted or asks PermissionManager, whose callbacks set the result and
 * notify. Printing goes ahead only when that result is false.
 */
package com.melleno.selene.pluginiprintandscan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melleno.selene.plugin.PLogger;
import com.melleno.selene.plugin.PluginBase;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginIPrintAndScan extends PluginBase {

    /**
     * Created on the first exec call and shared by every instance of this class.
     */
    static IPrintAndScan s_iPandS = null;
    /**
     * Three states: null while a permission check is pending, true when denied, false when
     * granted.
     */
    private Boolean permissionDenied;
    /**
     * Monitor for the permission wait and notify; being static, every instance waits and notifies
     * on the same object.
     */
    private static Boolean permissionLock = Boolean.valueOf(false);
    
    /**
     * Reported as printHeight and printWidth by getConfig.
     */
    final int height = 3000;
    final int width = 2400;
    
    @Override
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("printClass", "Other");
            config.put("printType","iPrintAndScan");
            config.put("printPrintType", 0);
            config.put("printHeight", this.height);
            config.put("printWidth", this.width);
            config.put("printOptions", new JSONObject());
            config.put("printHasSettings", false);

        } catch (JSONException e) {
            PLogger.Log(400, 100047, "getConfig:: failed to put config");
        }
        return config;
    }

    private boolean hasPermissions(Context context, String[] permissions)
    {
        // Below API 23 (M), or with a null context or permission list, this returns true without
        // checking; otherwise every permission must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Object exec(String func, JSONArray args) {
        // The lazy creation needs PluginBase.getProvider() to be set, because the IPrintAndScan
        // constructor reads the provider's context.
        if (s_iPandS==null) s_iPandS = new IPrintAndScan();

        if (func.equals("PrinterGetDests")) {
            PLogger.Log(500, 100047, "PrinterGetDests");
            JSONArray res = new JSONArray();
            res.put("iPrintAndScan");
            return res;

        } else if (func.equals("PrinterCancel")) {
            PLogger.Log(500, 100047, "PrinterCancel:: not supported");
            // stopPrinting always returns true, so the host sees success although nothing is
            // stopped.
            return s_iPandS.stopPrinting(args);

        } else if (func.equals("PrinterHandlePrintData"))
        {
            PLogger.Log(500, 100047, "PrinterHandlePrintData");

            final Context context = getContext();
            if (context == null)
            {
                PLogger.Log(500, 100047, "PrinterHandlePrintData :: Context is null, cannot check permission.");
                return false;
            }

            // Reset to null so the wait loop below blocks until this request's own result arrives.
            permissionDenied = null;
            final String[] permissionsRequired = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            final PermissionManager permissionManager = PermissionManager.getInstance(context);
            Handler permHandler = new Handler(Looper.getMainLooper());
            Runnable permissionCheck = new Runnable() {
                public void run() {
                    if (!hasPermissions(context, permissionsRequired))
                    {
                        permissionManager.checkPermissions(Arrays.asList(permissionsRequired), new PermissionManager.PermissionRequestListener()
                        {
                            @Override
                            public void onPermissionGranted()
                            {
                                PLogger.Log(500, 100047, "onPermissionGranted :: Storage permission granted");
                                synchronized (permissionLock)
                                {
                                    permissionDenied = false;
                                    // Tell the other thread we are finished granting permissions
                                    permissionLock.notify();
                                }
                            }

                            @Override
                            public void onPermissionDenied(DeniedPermissions deniedPermissions)
                            {
                                PLogger.Log(100, 100047, "onPermissionDenied: the DeniedPermissions are : " + deniedPermissions.toString());
                                permissionDenied = true;
                                synchronized (permissionLock)
                                {
                                    // Tell the other thread we are finished granting permissions
                                    permissionLock.notify();
                                }
                            }
                        });
                    }
                    else
                    {
                        synchronized (permissionLock)
                        {
                            permissionDenied = false;
                            // Tell the other thread we are finished granting permissions
                            permissionLock.notify();
                        }
                    }
                }
            };

            try
            {
                synchronized(permissionLock)
                {
                    // The post happens while the lock is held, and the Runnable's synchronized
                    // block cannot run until wait releases it, so no notify is lost. The while
                    // loop also absorbs spurious wakeups.
                    permHandler.post(permissionCheck);
                    // Wait for other thread to say they have finished granting permissions and we can carry on.
                    while (permissionDenied == null) permissionLock.wait();
                }
            }
            catch(InterruptedException e)
            {
                PLogger.logStackTrace(e);
                return false;
            }

            // If the permissions were denied, we cannot continue to print.
            if (!permissionDenied)
                return s_iPandS.sendPrintData(args);
            else
            {
                PLogger.Log(100, 100047, "PrinterHandlePrintData :: Cannot print due to storage permission not granted");
                return false;
            }

        } else if (func.equals("PrinterLaunchSettings")) {
            PLogger.Log(500, 100047, "Exec::PrinterLaunchSettings");

            // Nothing is launched; this matches printHasSettings being false in getConfig.
            return true;
        }

        else {
            // PluginBase.call catches this and returns it to the host as an "err" message.
            throw new UnsupportedOperationException("Not supported by this plugin - func:" + func);
        }
    }

    @Override
    public boolean canExec(String name) {
        boolean res = false;
        if (name.equals("PrinterGetDests")) {
            PLogger.Log(500, 100047, "canExec::PrinterGetDests");
            res = true;
        } else if (name.equals("PrinterCancel")) {
            PLogger.Log(500, 100047, "canExec::PrinterCancel");
            res = true;
        } else if (name.equals("PrinterHandlePrintData")) {
            PLogger.Log(500, 100047, "canExec::PrinterHandlePrintData");
            res = true;
        } else if (name.equals("PrinterLaunchSettings")) {
            PLogger.Log(500, 100047, "canExec::PrinterLaunchSettings");
            res = true;
        } else PLogger.Log(100, 100047, "canExec::unknown func:" + name);

        return res;
    }

    @Override
    public String getType() {
        return "Printer";
    }
}
