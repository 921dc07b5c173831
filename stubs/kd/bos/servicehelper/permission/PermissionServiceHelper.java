// Stand-in for the host platform's permission service (kd.bos): permissions allow.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        // Always true here; the platform checks the user's granted permissions.
        return true;
    }
}
