/*
 * Supports project team forms: it narrows a user selection dialog to enabled external partner
 * users, and looks up a user's main organization or the business partner tied to a user.
 */
package kd.pmgt.pmas.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ProjectTeamHelper {
    /**
     * Sets the dialog to show external users of every type, including subordinates, then limits
     * the list to users of enabled bos_bizpartneruser rows; with none found, no id filter is
     * added. The parameter must be a ListShowParameter, or the cast throws.
     */
    public static void beforeF7OutPartner(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("isOnlyShowExternalUser", true);
        formShowParameter.setCustomParam("externalUserType", "all");
        formShowParameter.setCustomParam("isIncludeAllSub", true);// 是否包含子集
        QFilter qFilter = new QFilter("enable", "=", true);
        DynamicObjectCollection partnerUser = QueryServiceHelper.query("bos_bizpartneruser", "id,user",
                new QFilter[]{qFilter});
        Set<Long> userIds = partnerUser.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());
        if (userIds.size() > 0) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userIds));
        }
    }

    public static DynamicObject getUserAdminOrgId(long userId) {
        // An org id of 0 means no main organization and returns null; otherwise only id, name and
        // number are loaded.
        long orgId = UserServiceHelper.getUserMainOrgId(userId);
        if (orgId == 0) {
            return null;
        }

        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org",
                "id,name,number");

    }

    public static DynamicObject getBizPartner(Object partnerId) {
        // Returns null when no partner-user row belongs to the given user.
        QFilter qFilter = new QFilter("user.id", "=", partnerId);
        DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,bizpartner",
                new QFilter[]{qFilter});
        return partnerUser != null ? partnerUser.getDynamicObject("bizpartner") : null;
    }

    
}
