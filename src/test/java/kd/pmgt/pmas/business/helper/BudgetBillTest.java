/*
 * Checks BudgetBillHelper look-ups and ProjectBudgetGenerateHelper, which turns a budget bill into
 * stored pmas_projectbudget items. Each test first calls audit() or project(). audit() audits an
 * approval to get a project with an out budget. project() saves a bare project whose kind setting
 * controls one budget item. The shared fields stay unset until one of these runs. Bills from
 * bill() stay in memory and go to generateProjectBudget, and item() and years() then reload the
 * stored items by the bill row keys, so the assertions read persisted state.
 */
package kd.pmgt.pmas.business.helper;

import static example.HostData.*;
import static kd.pmgt.pmas.business.helper.OutBudgetOpTest.*;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.bd;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.load;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.same;
import static kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import bgcontrol.BgControlService;
import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import org.junit.jupiter.api.Test;

/** Budget bill look-ups (BudgetBillHelper) and project budget items made from a budget bill. */
class BudgetBillTest {
    /**
     * One helper per test instance. host, app, project, item3 and pid are filled by audit() or
     * project(), so a test must call one of them before anything else.
     */
    final BudgetBillHelper helper = new BudgetBillHelper();
    HostData host;
    DynamicObject app, project, item3;
    long pid;

    /**
     * Starts from a fresh seed and empties BgControlService, so no balance or occupation from
     * another test carries over. The NOTCONTROL approval is audited, the system project it yields
     * becomes project, and its key is kept in pid for the key-based look-ups.
     */
    void audit() {
        host = HostData.seed();
        BgControlService.clear();
        app = host.approval("PA-1", "一期", "NOTCONTROL");
        project = HostData.audit(app).getSysPro();
        pid = (Long) project.getPkValue();
    }

    /**
     * Asserts both entries of the map getProInvestBudgetAmt returns for the year and type: the
     * project total under proBudgetAppAmt and the year amount under yearBudgetAppAmt.
     */
    void amounts(Date year, String type, int pro, int yearAmt) {
        Map<String, BigDecimal> m = helper.getProInvestBudgetAmt(year, pid, type);
        same(pro, m.get("proBudgetAppAmt"));
        same(yearAmt, m.get("yearBudgetAppAmt"));
    }

    /**
     * Saves a budget bill of the project at the given stage. Its status and its valid flag ("1" or
     * "0") decide whether getPreBudgetStage counts the bill.
     */
    DynamicObject budget(DynamicObject stage, String type, String status, String valid, int amount) {
        return HostData.save("pmas_budget", "project", project, "budgetstage", stage, "sourcetype", type,
                "billstatus", status, "isvalid", valid, "totalamount", bd(amount));
    }

    @Test
    void lookUpsOfAnAuditedProject() {
        audit();
        assertEquals(app.getPkValue(), helper.getProApprovalInfo(pid).getPkValue());
        // The audited approval leaves an OUT bill of 300, and the TOTAL sum gives the same 300. No
        // IN bill exists.
        same(300, helper.getAllAssertBudgetSumAmt(pid, "OUT"));
        same(300, helper.getAllAssertBudgetSumAmt(pid, "TOTAL"));
        assertTrue(helper.checkIsExistBudgetBill(pid, "OUT"));
        assertFalse(helper.checkIsExistBudgetBill(pid, "IN"));
        // With no amount change, plan or adjustment bill, both amounts fall back to the approval's
        // 300.
        amounts(HostData.date(2026, 5, 1), "NEW", 300, 300);
    }

    @Test
    void preBudgetStageIsTheNearestEarlierCheckedValidOne() {
        audit();
        // Sized 5 so that the index equals the stage's seqno; slots 0 and 1 stay null.
        DynamicObject[] s = new DynamicObject[5];
        for (int i = 2; i < 5; i++) {
            s[i] = HostData.save("pmbs_budgetstage", "number", "S" + i, "seqno", i);
        }
        // Only S2 gets a status C, valid OUT bill. S3's OUT bills are one at status B and one
        // invalid, so S3 never qualifies. S2 also holds an IN bill.
        budget(s[2], "OUT", "C", "1", 200);
        budget(s[3], "OUT", "B", "1", 50);
        budget(s[3], "OUT", "C", "0", 70);
        budget(s[2], "IN", "C", "1", 10);
        // From S4 the search skips S3, which has no qualifying bill, and stops at S2.
        assertEquals(s[2].getPkValue(), helper.getPreBudgetStage(project, s[4]).getPkValue());
        // From S2 the nearest earlier qualifying stage is the host's budget stage, and from that
        // stage nothing earlier qualifies.
        assertEquals(host.budgetStage.getPkValue(), helper.getPreBudgetStage(project, s[2]).getPkValue());
        assertNull(helper.getPreBudgetStage(project, host.budgetStage));
        // A null project gives null, and so does a null stage.
        assertNull(helper.getPreBudgetStage(null, s[4]));
        // With type IN only IN bills count: S2's IN bill qualifies for S4, and before S2 there is
        // none.
        assertEquals(s[2].getPkValue(), helper.getPreBudgetStage(project, s[4], "IN").getPkValue());
        assertNull(helper.getPreBudgetStage(project, s[2], "IN"));
        assertNull(helper.getPreBudgetStage(project, null, "OUT"));
    }

    @Test
    void investAmountsFromAdjustedPlanElseAnnualPlanElseApproval() {
        audit();
        Date y = HostData.date(2026, 6, 1);
        // No bill exists for 2027, so the project amount comes from the approval (300) and the
        // year amount is 0.
        amounts(HostData.date(2027, 6, 1), "NEW", 300, 0);
        // A status C amount-change bill for the year overrides both amounts: 500 for the project
        // and 450 for the year.
        HostData.save("pmas_approval_amtmodify", "project", project, "billstatus", "C", "year", y, "auditdate", y,
                "afterproamt", bd(500), "afterproyearamt", bd(450));
        amounts(y, "NEW", 500, 450);
        // A status C annual plan with a passed row replaces only the year amount (250). Its
        // project amount of 700 is not used for NEW, which keeps 500.
        DynamicObject plan = obj("pmim_aunualinvestplan", "year", y, "billstatus", "C", "auditdate", y);
        row(plan, "inventry", "projectno", project, "inventry_approvalcon", "pass", "projcetbugappamt", bd(700),
                "inventry_approveamt", bd(250));
        save(plan);
        amounts(y, "NEW", 500, 250);
        // ADJUST reads only adjustment bills, so with none yet both amounts are 0.
        amounts(y, "ADJUST", 0, 0);
        // With an effective adjustment bill, NEW takes its year amount of 200 but keeps 500, while
        // ADJUST takes both 800 and 200.
        DynamicObject adj = obj("pmim_investplanadjustment", "year", y, "effectivestatus", "1", "billstatus", "C",
                "auditdate", y);
        row(adj, "investentry", "projectno", project, "approvalcon", "pass", "probudappamtafadjust", bd(800),
                "yearappamtafadjust", bd(200));
        save(adj);
        amounts(y, "NEW", 500, 200);
        amounts(y, "ADJUST", 800, 200);
    }

    /** A project of the host's kind; the kind's control setting names the child budget item (60 / 90). */
    void project() {
        host = HostData.seed();
        BgControlService.clear();
        project = HostData.save("bd_project", "number", "P1", "name", "园区", "group", host.kind);
        // A third-level item that the host does not seed; it is used as the leaf of abc().
        item3 = HostData.save("pmbs_budgetitem", "number", "010101", "name", "土建");
        // The kind setting controls the host's child item with remind rate 60 and control rate 90.
        control("ctrlbudgetitem", host.itemChild, 60);
    }

    /**
     * Clearing the entry first leaves exactly one control row. field sets what the key means:
     * ctrlbudgetitem takes a budget item, ctrlprobudget takes a project budget item key. The
     * control rate is always 90.
     */
    void control(String field, Object key, int remind) {
        host.kindSetting.getDynamicObjectCollection("itemctrlentry").clear();
        row(host.kindSetting, "itemctrlentry", field, key, "itemremindrate", bd(remind), "itemcontrolrate", bd(90));
        save(host.kindSetting);
    }

    /** A budget bill of the project; a row is {key, parent key, budget item, number, name, amount[, item]}. */
    DynamicObject bill(String type, Integer year, Object[]... rows) {
        // The bill is not saved; generateProjectBudget writes the created item keys back into its
        // rows. A null year gives a null date, as the TOTAL bill uses.
        DynamicObject b = obj("pmas_outbudget", "project", project, "currency", host.currency, "sourcetype", type,
                "year", year == null ? null : HostData.date(year, 1, 1));
        for (Object[] r : rows) {
            row(b, "treeentryentity", "id", r[0], "pid", r[1], "budgetitem", r[2], "budgetitemnum", r[3],
                    "budgetitemname", r[4], "budgetamount", bd(r[5]), "projectbudgetitem", r.length > 6 ? r[6] : null);
        }
        return b;
    }

    Object[][] abc() {
        // A chain 1 → 2 → 3, with parent key 0 marking the root; the amounts are 100, 100 and 60.
        return new Object[][]{{1L, 0L, host.itemParent, "01", "工程费", 100}, {2L, 1L, host.itemChild, "0101", "建安费", 100},
                {3L, 2L, item3, "010101", "土建", 60}};
    }

    /**
     * The item created for a bill row carries that row's id as its key, so this reloads the item
     * of the given row.
     */
    static DynamicObject item(long key) {
        return stored(obj("pmas_projectbudget", "id", key));
    }

    static DynamicObjectCollection years(long key) {
        return item(key).getDynamicObjectCollection("yearbudgetrecord");
    }

    @Test
    void itemsFromAYearlyBudgetBill() {
        project();
        DynamicObject b = bill("OUT", 2026, abc());
        generateProjectBudget(b, "OUT");
        // One project budget item is created per bill row.
        assertEquals(3, load("pmas_projectbudget", "project", project.getPkValue()).length);
        DynamicObject a = item(1L), c = item(3L), child = item(2L);
        // Parent keys copy the row pid, and fullname joins the names from the root with dots.
        assertEquals(2L, c.getLong("parent"));
        assertEquals(0L, a.getLong("parent"));
        assertEquals("工程费.建安费.土建", c.getString("fullname"));
        assertEquals(3, c.getInt("level"));
        assertTrue(c.getBoolean("leaf"));
        assertFalse(a.getBoolean("leaf"));
        assertEquals("OUT", c.getString("sourcetype"));
        // A yearly bill gives one year record per item holding the row amount. With nothing spent,
        // the remaining amount equals the budget and the rate is 1.
        assertEquals(1, years(3L).size());
        same(60, years(3L).get(0).getBigDecimal("curyearamt"));
        same(60, c.getBigDecimal("budgetamount"));
        same(60, c.getBigDecimal("remainamt"));
        same(1, c.getBigDecimal("remainrate"));
        // Only the item whose budget item matches the kind's control row (the child item) is
        // controlled, with 60 and 90. Item 3 is not.
        assertTrue(child.getBoolean("iscontrol"));
        same(60, child.getBigDecimal("remindrate"));
        same(90, child.getBigDecimal("controlrate"));
        assertFalse(c.getBoolean("iscontrol"));
        // The created item's key is written back into the bill row's projectbudgetitem.
        assertEquals(3L, b.getDynamicObjectCollection("treeentryentity").get(2).getLong("projectbudgetitem_id"));
    }

    @Test
    void linkedItemsUpdatedPerYearAndTotalReusesOutItems() {
        project();
        generateProjectBudget(bill("OUT", 2026, abc()), "OUT");
        // Moves control onto project budget item 1 with remind rate 50.
        control("ctrlprobudget", 1L, 50);
        // Rows 21 and 22 link to the existing items 1 and 2 through the seventh column. Row 23 has
        // no link and no budget item.
        DynamicObject b = bill("OUT", 2027, new Object[]{21L, 0L, host.itemParent, "01", "工程费", 50, 1L},
                new Object[]{22L, 21L, host.itemChild, "0101", "建安费", 30, 2L},
                new Object[]{23L, 21L, null, "0102", "设备费", 20});
        generateProjectBudget(b, "OUT");
        DynamicObject a = item(1L), d = item(23L);
        // Linked item 1 gets a second year record. The 2026 remainder of 100 is carried as
        // last-year surplus, and the sum 150 = 100 + 50 becomes both the budget and the remaining
        // amount.
        assertEquals(2, years(1L).size());
        same(100, years(1L).get(1).getBigDecimal("lastyearsurplusamt"));
        same(150, years(1L).get(1).getBigDecimal("sumbudgetamt"));
        same(150, a.getBigDecimal("budgetamount"));
        same(150, a.getBigDecimal("remainamt"));
        same(50, a.getBigDecimal("remindrate"));
        // Control now targets item 1, so item 2 loses control and its control rate becomes 0.
        assertFalse(item(2L).getBoolean("iscontrol"));
        same(0, item(2L).getBigDecimal("controlrate"));
        // Row 23's parent 21 resolves to its linked item 1, so the new item hangs under item 1 and
        // its full name is built from item 1.
        assertEquals(1L, d.getLong("parent"));
        assertEquals("工程费.设备费", d.getString("fullname"));
        // Rerunning the same 2027 bill with 70 updates the existing year record instead of adding
        // one: the budget is 170 = 100 + 70.
        b.getDynamicObjectCollection("treeentryentity").get(0).set("budgetamount", bd(70));
        generateProjectBudget(b, "OUT");
        assertEquals(2, years(1L).size());
        same(170, item(1L).getBigDecimal("budgetamount"));
        // A TOTAL bill whose row 31 has the same budget item as out item 1, and whose row 32 is
        // new.
        DynamicObject t = bill("TOTAL", null, new Object[]{31L, 0L, host.itemParent, "01", "工程费", 999},
                new Object[]{32L, 0L, null, "09", "其他", 77});
        generateProjectBudget(t, "TOTAL");
        // Row 31 is linked to item 1, but item 1's amount stays 170. The new item for row 32 is
        // stored with source type OUT, the row amount of 77 and no year records.
        assertEquals(1L, t.getDynamicObjectCollection("treeentryentity").get(0).getLong("projectbudgetitem_id"));
        same(170, item(1L).getBigDecimal("budgetamount"));
        assertEquals("OUT", item(32L).getString("sourcetype"));
        same(77, item(32L).getBigDecimal("budgetamount"));
        assertTrue(years(32L).isEmpty());
        // Items 1, 2, 3, 23 and 32: five in all.
        assertEquals(5, load("pmas_projectbudget", "project", project.getPkValue()).length);
    }

    @Test
    void treeOfBudgetRows() {
        project();
        DynamicObjectCollection rows = bill("OUT", 2026, abc()).getDynamicObjectCollection("treeentryentity");
        List<DynamicObject> list = new ArrayList<>();
        // Key 1 has two descendants, rows 2 and 3.
        getChildrenList(list, rows, "1");
        assertEquals(2, list.size());
        list.clear();
        // The ancestors of row 3 plus row 3 itself are all three rows, in collection order.
        getParentList(list, rows, "3");
        assertEquals(rows, list);
        assertEquals(3, getLevel(rows, "2", 1));
        // An unknown key has no parent.
        assertNull(getParent(rows, "9"));
        assertEquals("工程费.建安费", getFullName(rows, "2"));
        // Row 2 has row 3 under it, and the second entry of buildTree's result is marked as not a
        // leaf.
        assertEquals(false, buildTree(rows).get(1).get("leaf"));
    }
}
