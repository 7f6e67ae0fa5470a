// Stand-in for the permission library com.intentfilter.androidpermissions, which no registry here serves.
// It can ask no user: it grants what the context already holds and reports the rest as denied.
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermissionManager {

    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied(DeniedPermissions deniedPermissions);
    }

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(new DeniedPermissions(denied));
        }
    }
}
