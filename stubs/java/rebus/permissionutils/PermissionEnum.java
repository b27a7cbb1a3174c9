/*
 * Stand-in for rebus:permission-utils (not served): the runtime permissions the app asks for.
 */
package rebus.permissionutils;

import android.Manifest;

public enum PermissionEnum {
    /**
     * Only this permission exists here; the library's enum lists the other runtime permissions
     * too.
     */
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return permission;
    }

    static PermissionEnum fromManifestPermission(String permission) {
        for (PermissionEnum value : values()) {
            if (value.permission.equals(permission)) {
                return value;
            }
        }
        return null;
    }
}
