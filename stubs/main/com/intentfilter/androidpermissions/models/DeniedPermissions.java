// Stand-in for the permission library's set of denied permissions (see PermissionManager).
package com.intentfilter.androidpermissions.models;

import java.util.List;

public class DeniedPermissions {

    private final List<String> permissions;

    public DeniedPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        return permissions.toString();
    }
}
