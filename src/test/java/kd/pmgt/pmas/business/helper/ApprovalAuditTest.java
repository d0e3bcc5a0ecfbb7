/*
 * Tests the audit of a project approval through HostData.audit and ProjectApprovalHelper's
 * saveSysProAuto and updateDownFlowBill, plus the helper's budget summary methods. Each test seeds
 * fresh host data and clears the budget service first. The audit tests check the new project with
 * its status rows, links and downstream bills, and the budget record under CONTROLANDADJUST. They
 * also check the in-place update and backup of an existing project, and the clean-up when making
 * downstream bills fails. bd and same are static so that AmountChangeTest can import them.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum.*;
import static example.HostData.audit;
import static example.HostData.row;
import static example.HostData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import bgcontrol.BgControlService;
import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The audit of a project approval (saveSysProAuto, updateDownFlowBill) and its budget summaries. */
class ApprovalAuditTest {
    static final String NOTCONTROL = "NOTCONTROL";
    /**
     * Link and tracking tables that must hold no row for the approval after a failed audit.
     */
    static final String[] LINKS = {"t_bd_project_tc", "t_bd_project_lk", "t_pmas_prosupervision_tc",
            "t_pmas_prosupervision_lk", "t_pmas_supervision_lk"};
    HostData host;

    @BeforeEach
    void seed() {
        host = HostData.seed();
        BgControlService.clear();
    }

    /**
     * Each pair in more is another field and value joined to the filter with AND. An odd number of
     * extras overruns the array.
     */
    static DynamicObject[] load(String entity, String field, Object value, Object... more) {
        QFilter f = new QFilter(field, "=", value);
        for (int i = 0; i < more.length; i += 2) {
            f = f.and((String) more[i], "=", more[i + 1]);
        }
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{f});
    }

    /**
     * Counts rows whose fsbillid is the approval id through the sys route, returning 0 when the
     * query yields no row.
     */
    static int links(String table, Object approvalId) {
        return DB.query(DBRoute.of("sys"), "SELECT COUNT(*) FROM " + table + " WHERE fsbillid = ?",
                new Object[]{approvalId}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Goes through toString, so ints, strings and BigDecimals all convert; for example, bd(300)
     * becomes 300 and bd("500") becomes 500.
     */
    static BigDecimal bd(Object v) {
        return new BigDecimal(v.toString());
    }

    static void same(Object expected, Object actual) {
        // compareTo ignores scale, so 300 and 300.00 count as the same, where equals would not.
        assertEquals(0, bd(expected).compareTo(bd(actual)), () -> expected + " != " + actual);
    }

    @Test
    void auditOfNewApprovalMakesProjectAndDownstreamBills() {
        DynamicObject parent = HostData.save("bd_project", "number", "P0", "name", "园区", "isleaf", 1);
        DynamicObject app = host.approval("PA-1", "一期", NOTCONTROL);
        app.set("parentpro", parent);
        app.set("isneedpurchaseplan", true);
        app.set("inamount", bd(100));
        row(app, "teamouterstaffentity", "outerteamuser", "王五", "outteampartner", host.member);
        // pid 0 makes this income row a root.
        row(app, "budgetin", "seq", 1, "pid", 0L, "initem", host.itemParent, "initemnumber", "01",
                "initemname", "工程费", "bdinamount", bd(100));
        row(app, "controlinfoentry", "ctrloutitemname", "工程费", "undertakeamt", bd(300));
        row(app, "realbudgetentry", "realbudgetitem", host.itemChild, "realundertakeamt", bd(300));
        row(app, "purchaseplanentry", "purchaseamount", bd(10));
        row(app, "purchaseplanentry", "purchaseamount", bd(20));
        save(app);
        // Initialising the status before the audit writes the submit status row, which the audit
        // then moves onto the project, giving two status rows.
        StageStatusHelper.initProStatus(app);
        Object appId = app.getPkValue();
        ApproveContext c = audit(app);

        Object pid = c.getSysPro().getPkValue();
        assertEquals(pid, app.getDynamicObject("pro").getPkValue());
        DynamicObject p = BusinessDataServiceHelper.loadSingle(pid, "bd_project");
        assertEquals("PA-1", p.getString("number"));
        assertEquals(parent.getPkValue(), p.getDynamicObject("parent").getPkValue());
        assertEquals("APPROVAL_SUCC", p.getDynamicObject("prostatus").getString("number"));
        // Making a child under the parent clears the parent's leaf flag.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_project").getInt("isleaf"));
        assertEquals(1, links("t_bd_project_lk", appId));
        // status rows: the submit row (APPROVAL_IN) now on the project, and APPROVAL_SUCC
        assertEquals(2, load("pmas_prostatus", "project", pid).length);
        assertEquals(1, load("pmas_prostatus", "project", pid, "projectstatus.number", "APPROVAL_SUCC").length);

        // work items from the kind's setting, with reserved keys, pushed to the milestones
        DynamicObject work = app.getDynamicObjectCollection("workentity").get(0);
        // The audit gives each work row a supervision id, and the milestone row pushed to the
        // supervision bill carries the same id and key property.
        assertTrue(work.getLong("supervisionid") > 0);
        DynamicObject[] sup = load("pmas_projectsupervision", "project", pid);
        assertEquals(1, sup.length);
        DynamicObjectCollection supWork = sup[0].getDynamicObjectCollection("workentity");
        assertEquals(1, supWork.size());
        assertEquals("可行性研究", supWork.get(0).getString("workitem"));
        assertEquals(work.getLong("supervisionid"), supWork.get(0).getLong("supervisionid"));
        assertEquals("KP01", supWork.get(0).getString("keypropertyid"));

        assertEquals("PA-1_GOAL", load("pmas_projectobjective", "project", pid)[0].getString("billno"));
        DynamicObject team = load("pmas_team", "project", pid)[0];
        assertEquals(2, team.getDynamicObjectCollection("teamentry").size());
        assertEquals(1, team.getDynamicObjectCollection("outerteamentry").size());
        assertEquals(2, load("pmas_nowteam", "project", pid).length);
        assertEquals("王五", load("pmas_outnowteam", "project", pid)[0].getString("member"));

        DynamicObject tctrl = load("pmas_totalbudgetctrl", "tproject", pid)[0];
        // The total and yearly OUT controls get a remind rate of 80 and a control rate of 100,
        // while the IN control has no remind rate.
        same(80, tctrl.getBigDecimal("tremindrate"));
        same(100, tctrl.getBigDecimal("tcontrolrate"));
        DynamicObject yOut = load("pmas_ybudgetctrl", "yproject", pid, "ybudgettype", "OUT")[0];
        same(80, yOut.getBigDecimal("yremindrate"));
        same(100, yOut.getBigDecimal("ycontrolrate"));
        assertNull(load("pmas_ybudgetctrl", "yproject", pid, "ybudgettype", "IN")[0].get("yremindrate"));

        // out budget: tree rows with new keys and the child's pid rewired
        DynamicObject out = load("pmas_budget", "project", pid, "sourcetype", "OUT")[0];
        DynamicObjectCollection tree = out.getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection appOut = app.getDynamicObjectCollection("budgetout");
        // Tree rows get new keys. The root keeps pid 0, and the child's pid is rewired to the
        // root's new key rather than the approval row's key.
        assertNotEquals(appOut.get(0).getPkValue(), tree.get(0).getPkValue());
        assertEquals(0L, tree.get(0).getLong("pid"));
        assertEquals(tree.get(0).getPkValue(), tree.get(1).get("pid"));
        assertEquals(1, out.getDynamicObjectCollection("controlinfoentry").size());
        assertEquals(1, out.getDynamicObjectCollection("realbudgetentry").size());
        assertEquals(HostData.date(2026, 1, 1), out.getDate("year"));
        assertEquals(2, load("pmas_projectbudget", "project", pid, "sourcetype", "OUT").length);

        // The TOTAL budget takes 300 from the out side, and the IN budget takes inamount 100. The
        // purchase plan sums its rows: 10 + 20 = 30.
        same(300, load("pmas_budget", "project", pid, "sourcetype", "TOTAL")[0].getBigDecimal("totalamount"));
        same(100, load("pmas_budget", "project", pid, "sourcetype", "IN")[0].getBigDecimal("totalamount"));
        assertEquals(1, load("pmas_projfundsource", "project", pid).length);
        DynamicObject plan = load("pmas_purchaseplan", "project", pid)[0];
        assertEquals("PA-1_PURCHASE", plan.getString("billno"));
        same(30, plan.getBigDecimal("totalamount"));
    }

    @Test
    void codeRuleNumberAndBillsLeftOutForBlankPurposeAndZeroAmounts() {
        // A code rule on the objective entity numbers it GOAL-0001 instead of the approval number
        // with _GOAL.
        CodeRuleServiceHelper.addCodeRule("pmas_projectobjective", "GOAL-");
        Object p1 = audit(host.approval("PA-1", "一期", NOTCONTROL)).getSysPro().getPkValue();
        assertEquals("GOAL-0001", load("pmas_projectobjective", "project", p1)[0].getString("billno"));

        DynamicObject app = host.approval("PA-2", "二期", NOTCONTROL);
        // A blank purpose and zero out amounts leave out the objective, the budget and the
        // purchase plan, but both yearly control bills are still made.
        app.set("purpose", " ");
        app.set("outamount", BigDecimal.ZERO);
        app.set("prooutbudgetsumamt", BigDecimal.ZERO);
        row(app, "budgetin", "pid", 0L, "initemname", "收入", "bdinamount", bd(5));
        Object p2 = audit(save(app)).getSysPro().getPkValue();
        for (String entity : new String[]{"pmas_projectobjective", "pmas_budget", "pmas_purchaseplan"}) {
            assertEquals(0, load(entity, "project", p2).length, entity);
        }
        assertEquals(2, load("pmas_ybudgetctrl", "yproject", p2).length);
    }

    @Test
    void controlAndAdjustMakesBudgetRecordValidAndAdjustsAtAudit() {
        DynamicObject app = host.approval("PA-1", "一期", "CONTROLANDADJUST");
        row(app, "realbudgetentry", "realbudgetitem", host.itemChild, "realundertakeorg", host.org,
                "realundertakeamt", bd(120));
        save(app);
        // The balance is set with a null period, matching the real row, which has no period.
        BgControlService.setBalance(host.itemChild.getPkValue(), host.org.getPkValue(), null, bd(500));
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("pmco_budgetrecord");
        rec.set("billno", "PA-1");
        rec.set("relatebillid", app.getPkValue().toString());
        rec.set("isvalid", false);
        row(rec, "realbudgetentry", "realbudgetitem", host.itemChild, "realundertakeorg", host.org,
                "realundertakeamt", bd(120));
        save(rec);
        // The submit occupies the record's 120 before the audit.
        ProjectApprovalHelper.occupyAmount(app, "submit");
        same(120, BgControlService.getOccupied("pmco_budgetrecord", rec.getPkValue()));

        // The audit makes the record valid with status C, links it to the new project and cuts its
        // year to 1 January. It frees the occupation and adjusts 120 under the approval, so the
        // balance drops from 500 to 380.
        Object pid = audit(app).getSysPro().getPkValue();
        DynamicObject r = BusinessDataServiceHelper.loadSingle(rec.getPkValue(), "pmco_budgetrecord");
        assertTrue(r.getBoolean("isvalid"));
        assertEquals("C", r.getString("billstatus"));
        assertEquals(pid, r.getDynamicObject("project").getPkValue());
        assertEquals(HostData.date(2026, 1, 1), r.getDate("year"));
        same(0, BgControlService.getOccupied("pmco_budgetrecord", rec.getPkValue()));
        same(120, BgControlService.getAdjusted("pmas_pro_approval", app.getPkValue()));
        same(380, BgControlService.getBalance(host.itemChild.getPkValue(), host.org.getPkValue(), null));
    }

    @Test
    void approvalWithProjectUpdatesItInPlaceAndBacksUpFormerValues() {
        DynamicObject old = HostData.save("bd_project", "number", "P9", "name", "旧项目", "proaddress", "旧址",
                "planbegindate", HostData.date(2025, 1, 1), "budgetproname", "旧预算");
        DynamicObject org2 = HostData.save("bos_org", "number", "ORG02", "name", "分公司");
        DynamicObject app = host.approval("PA-1", "一期", NOTCONTROL);
        app.set("pro", old);
        app.set("createorg", org2);
        app.set("budgetproname", "预算A");
        app.set("budgetpronumber", "B01");
        // An approval that already points to a project updates that project instead of making one.
        ApproveContext c = audit(save(app));

        assertEquals(old.getPkValue(), c.getSysPro().getPkValue());
        // Only the existing project is present, and no tracking link is written.
        assertEquals(1, QueryServiceHelper.query("bd_project", "id", null).size());
        assertEquals(0, links("t_bd_project_tc", app.getPkValue()));
        DynamicObject p = BusinessDataServiceHelper.loadSingle(old.getPkValue(), "bd_project");
        // The project takes the approval's address, dates, department from createorg, create org,
        // group from the kind, and budget name and number.
        assertEquals("园区一号路", p.getString("proaddress"));
        assertEquals(HostData.date(2026, 4, 1), p.getDate("planbegindate"));
        assertEquals(HostData.date(2027, 3, 31), p.getDate("planenddate"));
        assertEquals(org2.getPkValue(), p.getDynamicObject("department").getPkValue());
        assertEquals(host.org.getPkValue(), p.getDynamicObject("pmascreateorg").getPkValue());
        assertEquals(host.kind.getPkValue(), p.getDynamicObject("group").getPkValue());
        assertEquals("预算A", p.getString("budgetproname"));
        assertEquals("B01", p.getString("budgetpronumber"));
        // The backup shares the project's key and keeps the values from before the update.
        DynamicObject b = BusinessDataServiceHelper.loadSingle(old.getPkValue(), "pmas_projectbackups");
        assertEquals("旧址", b.getString("proaddress"));
        assertEquals("旧预算", b.getString("budgetproname"));
        assertEquals(HostData.date(2025, 1, 1), b.getDate("planbegindate"));
        assertEquals("P9", b.getString("number"));
    }

    @Test
    void failureWhileMakingBillsDeletesNewProjectAndLinks() {
        DynamicObject parent = HostData.save("bd_project", "number", "P0", "name", "园区", "isleaf", 1);
        DynamicObject app = host.approval("PA-1", "一期", NOTCONTROL);
        app.set("parentpro", parent);
        save(app);
        // The two audit steps are called separately, so the approval can be broken between them.
        ApproveContext c = new ApproveContext();
        ProjectApprovalHelper.saveSysProAuto(app, c);
        app.set("org", null); // no org once the project is made: the team bill fails
        Object pid = c.getSysPro().getPkValue();
        assertEquals(0, BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_project").getInt("isleaf"));

        // Any failure while making bills ends with the fixed system-error message, after the new
        // project and its links are deleted and the parent's leaf flag is restored.
        KDBizException e = assertThrows(KDBizException.class, () -> ProjectApprovalHelper.updateDownFlowBill(c));
        assertEquals("系统错误，生成下游单据报错，请联系管理员。", e.getMessage());
        assertFalse(QueryServiceHelper.exists("bd_project", pid));
        for (String table : LINKS) {
            assertEquals(0, links(table, app.getPkValue()), table);
        }
        assertEquals(1, BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_project").getInt("isleaf"));

        // a refused adjust call (no balance) ends with the service's reason and the same clean-up
        DynamicObject adj = host.approval("PA-2", "二期", "CONTROLANDADJUST");
        row(adj, "realbudgetentry", "realbudgetitem", host.itemChild, "realundertakeamt", bd(120));
        ApproveContext c2 = new ApproveContext();
        ProjectApprovalHelper.saveSysProAuto(save(adj), c2);
        e = assertThrows(KDBizException.class, () -> ProjectApprovalHelper.updateDownFlowBill(c2));
        // A refused adjust call keeps the budget service's own reason in the message instead of
        // the fixed one.
        assertTrue(e.getMessage().contains("预算调整被拒绝"), e.getMessage());
        assertFalse(QueryServiceHelper.exists("bd_project", c2.getSysPro().getPkValue()));
        assertEquals(0, links("t_bd_project_lk", adj.getPkValue()));

        // an approval of an existing project: the project is kept, its former values restored
        DynamicObject old = HostData.save("bd_project", "number", "P9", "name", "旧项目", "proaddress", "旧址");
        DynamicObject upd = host.approval("PA-3", "三期", NOTCONTROL);
        upd.set("pro", old);
        ApproveContext c3 = new ApproveContext();
        ProjectApprovalHelper.saveSysProAuto(save(upd), c3);
        upd.set("org", null);
        assertThrows(KDBizException.class, () -> ProjectApprovalHelper.updateDownFlowBill(c3));
        // When the project existed before, it is kept, and its former address is restored from the
        // backup.
        assertEquals("旧址", BusinessDataServiceHelper.loadSingle(old.getPkValue(), "bd_project").getString("proaddress"));
    }

    @Test
    void budgetSummaries() {
        DynamicObject app = host.approval("PA-1", "一期", NOTCONTROL);
        DynamicObjectCollection out = app.getDynamicObjectCollection("budgetout");
        Object itemId = host.itemParent.getPkValue();
        // Root out rows are summarised by name, once as amounts and once as item ids.
        assertEquals(Map.of("工程费", bd(300)), ProjectApprovalHelper.getBudgetOutRoot(out));
        assertEquals(Map.of("工程费", itemId), ProjectApprovalHelper.getBudgetOutRootByName(out));
        // a root without a name is left out; a root without an item only by name
        row(app, "budgetout", "pid", 0L, "outitemname", " ", "bdoutamount", bd(1));
        row(app, "budgetout", "pid", 0L, "outitemname", "其他", "bdoutamount", bd(5));
        out = save(app).getDynamicObjectCollection("budgetout");
        // The blank-named root is dropped from both maps. 其他 has no item, so it appears only among
        // the amounts.
        assertEquals(Map.of("工程费", bd(300), "其他", bd(5)), ProjectApprovalHelper.getBudgetOutRoot(out));
        assertEquals(Map.of("工程费", itemId), ProjectApprovalHelper.getBudgetOutRootByName(out));

        row(app, "controlinfoentry", "ctrloutitemname", "A", "undertakeamt", bd(100));
        row(app, "controlinfoentry", "ctrloutitemname", "B", "undertakeamt", bd(7));
        row(app, "controlinfoentry", "ctrloutitemname", "A", "undertakeamt", bd(50));
        // Rows with the same control name are summed: A gives 100 + 50 = 150, and B gives 7.
        Map<String, BigDecimal> byName = ProjectApprovalHelper.getControlinfoEntryByName(
                save(app).getDynamicObjectCollection("controlinfoentry"));
        assertEquals(2, byName.size());
        same(150, byName.get("A"));
        same(7, byName.get("B"));

        app.set("projcetbugamt", bd(500));
        app.set("proyearbudgetamt", bd(200));
        app.set("inamount", bd(40));
        // While the out sums are set, TOTAL and OUT both give 300 and IN gives inamount 40. Once
        // those are zero, TOTAL gives projcetbugamt 500, and OUT and IN give proyearbudgetamt 200.
        same(300, ProjectApprovalHelper.getBudgetAmountBysourceType(app, TOTAL));
        same(300, ProjectApprovalHelper.getBudgetAmountBysourceType(app, OUT));
        same(40, ProjectApprovalHelper.getBudgetAmountBysourceType(app, IN));
        for (String f : new String[]{"prooutbudgetsumamt", "outamount", "inamount"}) {
            app.set(f, BigDecimal.ZERO);
        }
        same(500, ProjectApprovalHelper.getBudgetAmountBysourceType(app, TOTAL));
        same(200, ProjectApprovalHelper.getBudgetAmountBysourceType(app, OUT));
        same(200, ProjectApprovalHelper.getBudgetAmountBysourceType(app, IN));
    }
}
