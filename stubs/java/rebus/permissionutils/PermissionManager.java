/*
 * Stand-in for rebus:permission-utils (not served): the runtime-permission flow through ActivityCompat.
 * ask() requests what is not granted yet; handleResult() sorts the answer into granted, denied (may be
 * asked again), denied forever and asked, for the callback, or first for the AskAgainCallback when askAgain
 * is set and something may be asked again.
 */
package rebus.permissionutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionManager {

    static final int REQUEST_CODE = 100;

    private static Builder pending;

    public static class Builder {
        private final ArrayList<PermissionEnum> permissions = new ArrayList<>();
        private boolean askAgain;
        private AskAgainCallback askAgainCallback;
        private FullCallback callback;

        public Builder permission(PermissionEnum... permissionEnums) {
            permissions.addAll(Arrays.asList(permissionEnums));
            return this;
        }

        public Builder askAgain(boolean askAgain) {
            this.askAgain = askAgain;
            return this;
        }

        public Builder askAgainCallback(AskAgainCallback askAgainCallback) {
            this.askAgainCallback = askAgainCallback;
            return this;
        }

        /**
         * Only a FullCallback is taken here; the library's Builder also accepts simpler callback
         * kinds.
         */
        public Builder callback(FullCallback callback) {
            this.callback = callback;
            return this;
        }

        public void ask(Activity activity) {
            ArrayList<String> toAsk = new ArrayList<>();
            for (PermissionEnum permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission.toString())
                        != PackageManager.PERMISSION_GRANTED) {
                    toAsk.add(permission.toString());
                }
            }
            if (toAsk.isEmpty()) {
                result(permissions, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                return;
            }
            pending = this;
            ActivityCompat.requestPermissions(activity, toAsk.toArray(new String[0]), REQUEST_CODE);
        }

        private void result(ArrayList<PermissionEnum> granted, ArrayList<PermissionEnum> denied,
                            ArrayList<PermissionEnum> deniedForever, ArrayList<PermissionEnum> asked) {
            if (callback != null) {
                callback.result(granted, denied, deniedForever, asked);
            }
        }
    }

    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Builder builder = pending;
        if (builder == null || requestCode != REQUEST_CODE) {
            return;
        }
        pending = null;
        ArrayList<PermissionEnum> granted = new ArrayList<>();
        ArrayList<PermissionEnum> denied = new ArrayList<>();
        ArrayList<PermissionEnum> deniedForever = new ArrayList<>();
        ArrayList<PermissionEnum> asked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            PermissionEnum permission = PermissionEnum.fromManifestPermission(permissions[i]);
            asked.add(permission);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                denied.add(permission);
            } else {
                deniedForever.add(permission);
            }
        }
        if (builder.askAgain && builder.askAgainCallback != null && !denied.isEmpty()) {
            builder.askAgainCallback.showRequestPermission(askAgain -> {
                if (askAgain) {
                    builder.ask(activity);
                } else {
                    builder.result(granted, denied, deniedForever, asked);
                }
            });
        } else {
            builder.result(granted, denied, deniedForever, asked);
        }
    }
}
