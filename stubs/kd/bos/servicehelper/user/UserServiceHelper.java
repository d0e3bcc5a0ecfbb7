// Stand-in for the host platform: user facts computed from the saved bos_user objects.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    /** Key of the department (`dpt`) of the user's first `entryentity` row that is not a part-time job; 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,entryentity",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (users.length == 0) {
            return 0L;
        }
        for (DynamicObject row : users[0].getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("ispartjob")) {
                continue;
            }
            return row.getLong("dpt");
        }
        return 0L;
    }
}
