// Stand-in for the host platform: permissions; a super user is a bos_user row with issuperuser set.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}
