/*
 * Static helpers that each load one related bill, set one status field to the value the caller
 * passes, and write it back with SaveServiceHelper.update. Each does nothing when its reference is
 * missing. The bills reached are the project approval, an earlier project audit analysis bill, and
 * an earlier approval audit bill.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ProjectAuditHelper {
    /**
     * 设置关联立项单的上报审核状态
     * @param dynamicObject
     * @param reportStatus
     */
    public static void setProAppReportStatus(DynamicObject dynamicObject, String reportStatus) {
        // The project reference is read as a string and parsed to a long. A blank value skips the
        // update, and a non-numeric one makes Long.parseLong throw NumberFormatException.
        String proAppId = dynamicObject.getString("project");
        if (!StringUtils.isEmpty(proAppId)){
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(proAppId), "pmas_pro_approval");
            proApp.set("repaudstatus", reportStatus);
            SaveServiceHelper.update(new DynamicObject[]{proApp});
        }
    }

    /**
     * 设置上一版本的分析单状态
     * @param dynamicObject
     * @param reportStatus
     */
    public static void setLastProAuditReportStatus(DynamicObject dynamicObject, String reportStatus) {
        // The lastproauditid value is read as a string and parsed to a long, so it must be numeric
        // when it is non-empty.
        String lastProAuditId = dynamicObject.getString("lastproauditid");
        if (!StringUtils.isEmpty(lastProAuditId)){
            DynamicObject lastProAudit = BusinessDataServiceHelper.loadSingle(Long.parseLong(lastProAuditId), "pmas_proj_audit");
            lastProAudit.set("reportstatus", reportStatus);
            SaveServiceHelper.update(new DynamicObject[]{lastProAudit});
        }
    }

    /**
     * 设置立项单的单据状态
     * @param dynamicObject
     * @param approvalStatus
     */
    public static void setProAppApprovalStatus(DynamicObject dynamicObject, String approvalStatus) {
        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        if (proApp != null){
            // The approval is reloaded by primary key so the full pmas_pro_approval record is the
            // one updated.
            proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
            proApp.set("approvalstatus", approvalStatus);
            SaveServiceHelper.update(new DynamicObject[]{proApp});
        }
    }


    /**
     * 设置立项单上一版本分析单的状态
     * @param dynamicObject
     * @param reportStatus
     */
    public static void setLastProAppReportStatus(DynamicObject dynamicObject, String reportStatus) {
        Long lastAuditId = dynamicObject.getLong("lastauditid");
        // Checking existence first means that a zero or stale lastauditid is silently ignored
        // instead of being loaded.
        if (QueryServiceHelper.exists("pmas_pro_app_audit",lastAuditId)) {
            DynamicObject lastAudit = BusinessDataServiceHelper.loadSingle(lastAuditId, "pmas_pro_app_audit");
            lastAudit.set("reportstatus", reportStatus);
            SaveServiceHelper.update(new DynamicObject[]{lastAudit});
        }
    }
}
