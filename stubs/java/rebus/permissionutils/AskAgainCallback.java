/*
 * Stand-in for rebus:permission-utils (not served): called when a denied permission may be asked again.
 */
package rebus.permissionutils;

public interface AskAgainCallback {
    void showRequestPermission(UserResponse response);

    interface UserResponse {
        void result(boolean askAgain);
    }
}
