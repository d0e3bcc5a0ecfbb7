/*
 * Runs one approval through audit against a freshly seeded store and prints what the audit left
 * behind. HostData.seed clears the store and sets the request's user and org, so it must come
 * before the approval is built. The approval is saved with budget control mode NOTCONTROL and
 * audited, and the new project's id then drives every query below, with one printed line per
 * record found.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;

/**
 * Audits one project approval as the host's audit operation does, then prints the new project and
 * the bills made for it, read back from the store.
 */
public class ApprovalAuditExample {

    public static void main(String[] args) {
        HostData host = HostData.seed();
        DynamicObject approval = host.approval("PA-2026-001", "智慧园区一期", BudgetCtlModeEnum.NOTCONTROL.getValue());

        // The audit context carries the project made from the approval; only its key is kept, and
        // each later query filters on it.
        Object projectId = HostData.audit(approval).getSysPro().getPkValue();
        // Reading the project back shows what was stored, not the object held in the context.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
        System.out.println("项目 bd_project: " + project.getString("number") + " " + project.getString("name")
                + ", 状态 " + project.getDynamicObject("prostatus").getString("number"));
        // These five bill entities point at the project through a field named project; an entity
        // with no bill for it prints nothing.
        for (String entity : new String[]{"pmas_projectobjective", "pmas_team", "pmas_budget", "pmas_projfundsource",
                "pmas_projectsupervision"}) {
            for (DynamicObject bill : load(entity, "project", projectId)) {
                System.out.println(entity + ": " + bill.getString("billno") + " " + text(bill, "billname", "name")
                        + " " + text(bill, "sourcetype", "version") + " " + text(bill, "totalamount", "billstatus"));
            }
        }
        for (DynamicObject row : load("pmas_nowteam", "project", projectId)) {
            System.out.println("pmas_nowteam: " + row.getDynamicObject("member").getString("name") + " "
                    + row.getDynamicObject("role").getString("name"));
        }
        for (DynamicObject item : load("pmas_projectbudget", "project", projectId)) {
            System.out.println("pmas_projectbudget: " + item.getString("number") + " " + item.getString("name")
                    + " " + item.getString("sourcetype") + " " + item.getBigDecimal("budgetamount"));
        }
        // The two control entities use tproject and yproject instead of project, so they are
        // queried by those fields.
        for (DynamicObject ctrl : load("pmas_totalbudgetctrl", "tproject", projectId)) {
            System.out.println("pmas_totalbudgetctrl: " + ctrl.getBigDecimal("tbudgetamt") + " 提醒 "
                    + ctrl.getBigDecimal("tremindrate") + " 控制 " + ctrl.getBigDecimal("tcontrolrate"));
        }
        for (DynamicObject ctrl : load("pmas_ybudgetctrl", "yproject", projectId)) {
            System.out.println("pmas_ybudgetctrl: " + ctrl.getString("ybudgettype") + " " + ctrl.getBigDecimal("ybudgetamt"));
        }
        for (DynamicObject status : load("pmas_prostatus", "project", projectId)) {
            System.out.println("pmas_prostatus: " + status.getDynamicObject("projectstage").getString("number") + " "
                    + status.getDynamicObject("projectstatus").getString("number"));
        }
    }

    /**
     * Returns every record of the entity whose given field equals the project key, or an empty
     * array when none match.
     */
    private static DynamicObject[] load(String entity, String field, Object projectId) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(field, "=", projectId)});
    }

    /**
     * Falls back to the second field only when the first is null, and with both null the text is
     * "null"; a bill with no billname but a name of X prints X.
     */
    private static String text(DynamicObject bill, String first, String second) {
        Object value = bill.get(first);
        return String.valueOf(value != null ? value : bill.get(second));
    }
}
