/*
 * Tests reversing an audited approval: checkOccurUnSysBiz refuses while other bills refer to the
 * project, and deleteRelateBiz and deleteRelateBizExclude remove what the audit made. The audit
 * helper saves an approval with a purchase plan, writes its status rows, audits it through
 * HostData and adds an audited supervision-performance bill. MADE lists the entities an audit
 * leaves, and count and assertMade check them by project key. blocks asserts one refusal, then
 * deletes the blocking bill, so blockers within a test must be cleared one at a time in the order
 * shown.
 */
package kd.pmgt.pmas.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import example.HostData;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reversing an audited approval: the checks of checkOccurUnSysBiz and what deleteRelateBiz removes. */
class ApprovalReverseTest {
    /** What the audit (and the host's work execution) made for the project: entity[.project field]. */
    private static final String[] MADE = {"pmas_projectobjective", "pmas_team", "pmas_projfundsource", "pmas_budget",
            "pmas_projectbudget", "pmas_totalbudgetctrl.tproject", "pmas_ybudgetctrl.yproject", "pmas_prostatus",
            "pmas_nowteam", "pmas_projectsupervision", "pmfs_supervisperform.billproject", "pmas_purchaseplan"};
    private HostData host;

    @BeforeEach
    void seed() {
        host = HostData.seed();
    }

    /** Submits and audits an approval (for project pro, under parent) as the host's operations do. */
    private DynamicObject audit(String no, DynamicObject pro, DynamicObject parent) {
        // No budget control, so auditing needs no budget record.
        DynamicObject app = host.approval(no, "园区" + no, BudgetCtlModeEnum.NOTCONTROL.getValue());
        app.set("pro", pro);
        app.set("parentpro", parent);
        app.set("budgetproname", "预算" + no);
        // The flag and the entry row make the audit produce a purchase plan, one of the MADE
        // entities.
        app.set("isneedpurchaseplan", true);
        app.getDynamicObjectCollection("purchaseplanentry").addNew().set("purchaseamount", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{app});
        // Writes the status rows before audit, so the approval has a prostatus that reversal must
        // clear.
        ProjectApprovalHelper.setProStatus(app);
        Object projectId = HostData.audit(app).getSysPro().getPkValue();
        HostData.save("pmfs_supervisperform", "billproject", projectId, "billstatus", "C");
        return BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
    }

    private static DynamicObject approval(String no) {
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "", new QFilter[]{new QFilter("billno", "=", no)});
    }

    private static int count(String made, Object projectId) {
        // Appending the default field before splitting handles both forms: "pmas_team" gives
        // pmas_team/project, and "pmas_ybudgetctrl.yproject" gives pmas_ybudgetctrl/yproject, with
        // the trailing part ignored.
        String[] t = (made + ".project").split("\\.");
        return BusinessDataServiceHelper.load(t[0], "", new QFilter[]{new QFilter(t[1], "=", projectId)}).length;
    }

    private static void assertMade(boolean made, Object projectId) {
        for (String entity : MADE) {
            assertEquals(made, count(entity, projectId) > 0, entity);
        }
    }

    private static int links(DynamicObject app) {
        // The sum of the approval's link rows in the two project tables: 2 after audit, 0 after
        // deleteRelateBiz.
        return ApprovalAuditTest.links("t_bd_project_tc", app.getPkValue()) + ApprovalAuditTest.links("t_bd_project_lk", app.getPkValue());
    }

    /** The bill makes the check refuse with a message holding text; once it is deleted the check passes. */
    private static void blocks(DynamicObject project, String text, DynamicObject bill) {
        KDBizException e = assertThrows(KDBizException.class, () -> ProjectApprovalHelper.checkOccurUnSysBiz(project));
        assertTrue(e.getMessage().contains(text), e.getMessage());
        // Deleting the blocker lets the next check pass, and leaves the project clear for the next
        // blocks call.
        DeleteServiceHelper.delete(bill.getDataEntityType().getName(), new QFilter("id", "=", bill.getPkValue()).toArray());
        assertDoesNotThrow(() -> ProjectApprovalHelper.checkOccurUnSysBiz(project));
    }

    private static String ref(DynamicObject project, String bill) {
        return "项目“" + project.getString("number") + "”已关联业务单据“" + bill + "”";
    }

    @Test
    void checkPassesOnItsOwnSystemBillsOnly() {
        DynamicObject p = audit("PA-1", null, null);
        assertMade(true, p.getPkValue());
        assertDoesNotThrow(() -> ProjectApprovalHelper.checkOccurUnSysBiz(p));
    }

    @Test
    void referencingBillsBlockByCloudAndPayDirection() {
        DynamicObject p = audit("PA-1", null, null);
        // These entities refer to the project but are exempt from the check.
        for (String ignored : new String[]{"pmct_contracttpl", "pmas_budgetexerecord", "pmas_addtmemberbatch", "pmas_outnowteam"}) {
            HostData.save(ignored, "project", p);
        }
        // An inbound contract does not block, even with paydirection OUT; the outbound contract on
        // the next line does.
        HostData.save("pmct_incontract", "project", p, "paydirection", "OUT");
        assertDoesNotThrow(() -> ProjectApprovalHelper.checkOccurUnSysBiz(p));
        blocks(p, ref(p, "支出合同"), HostData.save("pmct_outcontract", "project", p, "paydirection", "OUT"));
        // a project of system type PMGT: a bill of any cloud blocks (a child project is base data)
        blocks(p, ref(p, "项目"), HostData.save("bd_project", "number", "C1", "parent", p));

        // another system type: only bills of a PMGT-cloud app block
        DynamicObject q = audit("PA-2", HostData.save("bd_project", "number", "Q", "name", "旧项目", "systemtype", "PMCS"), null);
        HostData.save("bd_project", "number", "C2", "parent", q);
        // For this project a child project does not block, unlike the case above.
        assertDoesNotThrow(() -> ProjectApprovalHelper.checkOccurUnSysBiz(q));
        blocks(q, ref(q, "项目任务"), HostData.save("pmpm_task", "project", q));
    }

    @Test
    void laterApprovalsAndNonSystemAuditedBillsBlock() {
        DynamicObject p = audit("PA-1", null, null);
        String n = "项目“园区PA-1”";
        blocks(p, n + "被后续项目立项单据", HostData.save("pmas_pro_approval", "billno", "PA-2", "parentpro", p));
        String[][] bills = {{"pmas_team", "已发生“项目团队”"}, {"pmas_projectobjective", "已发生后续“项目目标”"},
                {"pmas_projfundsource", "已发生后续“资金来源”"}, {"pmas_budget", "已发生后续“项目预算”"}};
        for (String[] bill : bills) {
            // A non-system bill that is not audited and a system bill that is audited both pass.
            // Only the non-system audited bill saved below blocks.
            HostData.save(bill[0], "project", p, "issys", false, "billstatus", "A");
            HostData.save(bill[0], "project", p, "issys", true, "billstatus", "C");
            assertDoesNotThrow(() -> ProjectApprovalHelper.checkOccurUnSysBiz(p), bill[0]);
            blocks(p, n + bill[1], HostData.save(bill[0], "project", p, "issys", false, "billstatus", "C"));
        }
        // The supervision entity marks system bills with syscreation instead of issys.
        HostData.save("pmas_projectsupervision", "project", p, "syscreation", false, "billstatus", "A");
        blocks(p, n + "已发生后续“督导完成”",
                HostData.save("pmas_projectsupervision", "project", p, "syscreation", false, "billstatus", "C"));
        // A manually created, audited supervision-finish bill also blocks.
        blocks(p, "督导完成", HostData.save("pmfs_supervisionfinish", "project", p, "datasource", "MANUAL", "billstatus", "C"));
    }

    @Test
    void deleteRelateBizRemovesTheProjectItsLinksAndWhatTheAuditMade() {
        DynamicObject p = audit("PA-1", null, null);
        DynamicObject app = approval("PA-1");
        assertNotNull(app.get("prostatus"));
        assertEquals(2, links(app));
        ProjectApprovalHelper.deleteRelateBiz(app, p);
        assertFalse(QueryServiceHelper.exists("bd_project", p.getPkValue()));
        assertMade(false, p.getPkValue());
        // nothing but the approval still refers to the project
        assertEquals(List.of("pmas_pro_approval"), new BaseDataCheckRefrence().getAllRefs((BasedataEntityType)
                EntityMetadataCache.getDataEntityType("bd_project"), p.getPkValue()).stream().map(BaseDataRefenceKey::getRefEntityKey).toList());
        // Reloads the approval to show its status link was cleared in storage.
        assertNull(approval("PA-1").get("prostatus"));
        assertEquals(0, links(app));
    }

    @Test
    void parentTurnsLeafWhenItsLastChildIsRemoved() {
        // The parent starts as a leaf, and auditing each child approval under it clears that flag.
        DynamicObject g = HostData.save("bd_project", "number", "G", "name", "总项目", "systemtype", "PMGT", "isleaf", 1);
        DynamicObject a = audit("PA-1", null, g);
        DynamicObject b = audit("PA-2", null, g);
        ProjectApprovalHelper.deleteRelateBiz(approval("PA-1"), a);
        // One child remains, so the parent is still not a leaf.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(g.getPkValue(), "bd_project").getInt("isleaf"));
        ProjectApprovalHelper.deleteRelateBiz(approval("PA-2"), b);
        assertEquals(1, BusinessDataServiceHelper.loadSingle(g.getPkValue(), "bd_project").getInt("isleaf"));
    }

    @Test
    void projectOfOtherSystemTypeIsRestoredFromItsBackupOrCleared() {
        DynamicObject q = HostData.save("bd_project", "number", "Q", "name", "旧项目", "systemtype", "PMCS",
                "proaddress", "旧址", "budgetproname", "旧预算", "planbegindate", HostData.date(2020, 1, 1));
        Object id = q.getPkValue();
        DynamicObject p = audit("PA-1", q, null);
        // Auditing over the PMCS project overwrote its budget name and kept a backup keyed by the
        // project id.
        assertEquals("预算PA-1", p.getString("budgetproname"));
        assertTrue(QueryServiceHelper.exists("pmas_projectbackups", id));
        ProjectApprovalHelper.deleteRelateBiz(approval("PA-1"), p);
        q = BusinessDataServiceHelper.loadSingle(id, "bd_project");
        // The reversal restores the backed-up fields, keeps the project, removes the backup and
        // the audit's rows.
        assertEquals("旧址", q.getString("proaddress"));
        assertEquals("旧预算", q.getString("budgetproname"));
        assertEquals(HostData.date(2020, 1, 1), q.getDate("planbegindate"));
        assertNull(q.get("prostatus"));
        assertFalse(QueryServiceHelper.exists("pmas_projectbackups", id));
        assertMade(false, id);

        p = audit("PA-2", q, null);
        // Without a backup, the reversal clears the overwritten budget name to empty instead of
        // restoring it.
        DeleteServiceHelper.delete("pmas_projectbackups", new QFilter("id", "=", id).toArray());
        ProjectApprovalHelper.deleteRelateBiz(approval("PA-2"), p);
        q = BusinessDataServiceHelper.loadSingle(id, "bd_project");
        assertEquals("", q.getString("budgetproname"));
        assertNull(q.get("prostatus"));
    }

    @Test
    void deleteRelateBizExcludeKeepsTheProject() {
        DynamicObject p = audit("PA-1", null, null);
        // Like deleteRelateBiz, but the project itself remains.
        ProjectApprovalHelper.deleteRelateBizExclude(approval("PA-1"), p);
        assertTrue(QueryServiceHelper.exists("bd_project", p.getPkValue()));
        assertMade(false, p.getPkValue());
        assertNull(approval("PA-1").get("prostatus"));
    }
}
