/*
 * Checks OutBudgetOpHelper: unsubmit and its budget returns, budget record status per mode and
 * operation, the last-bill look-up, record rows per control mode, the adjust balance check, and
 * entry filtering and merging. setup() sets a balance of 1000 on the child item and host org and
 * makes an approval in the given mode whose record r0 occupies 300. It then audits the approval,
 * which yields the project and its first out budget b1. Later bills from bill() undertake 400 on
 * the same item, so balance() shows every occupation and return as a number. stored() is also
 * imported by BudgetBillTest.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.OutBudgetOpHelper.*;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.bd;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.load;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.same;
import static example.HostData.obj;
import static example.HostData.row;
import static example.HostData.save;
import static example.HostData.set;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import bgcontrol.BgControlService;
import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import org.junit.jupiter.api.Test;

/** Out budget operations (OutBudgetOpHelper) on a project made by auditing an approval. */
class OutBudgetOpTest {
    /**
     * The two control modes under test, and the budget record entity whose records carry the
     * occupations.
     */
    static final String OCC = "CONTROLANDOCCUPY", ADJ = "CONTROLANDADJUST", REC = "pmco_budgetrecord";
    HostData host;
    /**
     * b1 is the out budget that the audit creates; r0 is the approval's record.
     */
    DynamicObject app, project, b1, r0;

    /** An approval whose record occupies 300 of the child item (balance 1000), audited. */
    void setup(String mode) {
        host = HostData.seed();
        BgControlService.clear();
        // The third key of the balance is null throughout, and balance() reads with the same three
        // keys.
        BgControlService.setBalance(host.itemChild.getPkValue(), host.org.getPkValue(), null, bd(1000));
        app = host.approval("PA-1", "一期", mode);
        // Undertakes 300 from a before amount of 0.
        real(app, 0, 300, 0);
        // The approval's record occupies 300, so the balance is 700 from here on.
        r0 = record(save(app));
        project = HostData.audit(app).getSysPro();
        // The audit leaves an out budget bill for the project, and the first one found is kept as
        // b1.
        b1 = load("pmas_outbudget", "project", project.getPkValue())[0];
    }

    /**
     * A saved out bill of version 2 at the host's stage that undertakes 400 where 300 was before.
     */
    DynamicObject bill(String no, String status, int year, String mode) {
        DynamicObject b = obj("pmas_outbudget", "billno", no, "billstatus", status, "project", project, "org", host.org,
                "sourcetype", "OUT", "year", HostData.date(year, 1, 1), "version", 2,
                "budgetcontrolmode", mode, "budgetstage", host.budgetStage);
        real(b, 300, 400, 0);
        return save(b);
    }

    /**
     * Appends a real budget row on the child item and host org. The difference is passed in, not
     * derived.
     */
    DynamicObject real(DynamicObject b, int before, int undertake, int diff) {
        return row(b, "realbudgetentry", "realbudgetitem", host.itemChild, "realundertakeorg", host.org,
                "realbeforeamt", bd(before), "realundertakeamt", bd(undertake), "realdifferenceamt", bd(diff));
    }

    /** The record of a submitted bill, occupying its amounts. */
    static DynamicObject record(DynamicObject bill) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(REC);
        // With false, the record's relatebillid is left as it is (see recordRowsPerControlMode).
        // The record is then saved and its amounts are occupied with submitoccupy.
        setBudgetRecordFieldValue(bill, r, false);
        BudgetCtrlHelper.requestBudget(save(r), REC, "submitoccupy", true, "");
        return r;
    }

    BigDecimal balance() {
        return BgControlService.getBalance(host.itemChild.getPkValue(), host.org.getPkValue(), null);
    }

    static DynamicObject stored(DynamicObject o) {
        // Reloads by key and entity name, so the assertions see what was persisted and not the
        // in-memory object.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    static String stage(DynamicObject project) {
        // Number of the stored project's current stage.
        return stored(project).getDynamicObject("projectstage").getString("number");
    }

    @Test
    void unsubmitReturnsTheBillsOccupationAndOccupiesTheApprovalsAgain() {
        setup(OCC);
        DynamicObject b2 = bill("OB-2", "B", 2026, OCC);
        // The approval's 300 is returned first, bringing the balance back to 1000. Then b2's
        // record occupies 400: 1000 − 400 = 600.
        BgControlService.returnBudget(REC, r0.getPkValue(), "submitoccupy");
        DynamicObject r2 = record(b2);
        same(600, balance());
        // Unsubmit returns b2's 400 and occupies the approval's 300 again: 1000 − 300 = 700. r2
        // becomes status A and invalid, and the project stage is PROPOSALSTAGE_S.
        doUnsubmit(new DynamicObject[]{b2});
        same(700, balance());
        same(300, BgControlService.getOccupied(REC, r0.getPkValue()));
        assertEquals("A", stored(r2).getString("billstatus"));
        assertFalse(stored(r2).getBoolean("isvalid"));
        assertEquals("PROPOSALSTAGE_S", stage(project));
    }

    @Test
    void unsubmitPerModeYearAndSplitType() {
        setup(OCC);
        BgControlService.returnBudget(REC, r0.getPkValue(), "submitoccupy");
        DynamicObject b2 = bill("OB-2", "B", 2027, OCC), r2 = record(b2);
        // For a 2027 bill in OCC mode, its 400 is returned and the approval's 300 is not occupied
        // again, so the balance is back to 1000.
        doUnsubmit(new DynamicObject[]{b2});
        same(1000, balance());
        set(b2, "budgetcontrolmode", ADJ, "year", HostData.date(2026, 1, 1));
        // Re-occupying r2 as an ADJ bill for 2026 and unsubmitting again also ends at 1000.
        BudgetCtrlHelper.requestBudget(r2, REC, "submitoccupy", true, "");
        doUnsubmit(new DynamicObject[]{b2});
        same(1000, balance());
        // With TOTALAMTSPLIT the unsubmit leaves the balance at 600, the same as right after the
        // new occupation of 400.
        b2.set("splittype", "TOTALAMTSPLIT");
        BudgetCtrlHelper.requestBudget(r2, REC, "submitoccupy", true, "");
        doUnsubmit(new DynamicObject[]{b2});
        same(600, balance());
    }

    @Test
    void unsubmitOfFirstVersionSendsProjectBackWithoutFeasibilityReport() {
        setup("NOTCONTROL");
        // A feasibility-study task of the project whose report is at status C.
        DynamicObject task = HostData.save("pmpm_task", "project", project,
                "majortype", HostData.save("pmbs_majortype", "number", "FEASIBILITYSTUDY_S"));
        DynamicObject report = HostData.save("pmpm_taskreport", "task", task, "billstatus", "C");
        // While that report is at status C, unsubmitting the first version sets the proposal
        // stage.
        doUnsubmit(new DynamicObject[]{b1});
        assertEquals("PROPOSALSTAGE_S", stage(project));
        report.set("billstatus", "A");
        save(report);
        // With the report back at status A, the project goes to the feasibility study stage with
        // status APPROVAL_SUCC.
        doUnsubmit(new DynamicObject[]{b1});
        assertEquals("FEASIBILITYSTUDYSTAGE_S", stage(project));
        assertEquals("APPROVAL_SUCC", stored(project).getDynamicObject("prostatus").getString("number"));
    }

    @Test
    void recordStatusPerModeAndOperation() {
        setup(OCC);
        BgControlService.returnBudget(REC, r0.getPkValue(), "submitoccupy");
        DynamicObject b2 = bill("OB-2", "B", 2026, OCC), r2 = record(b2);
        // Without a previous bill, the audit leaves r2 at status B.
        updateBudgetRecordField(b2, null, "audit");
        assertEquals("B", stored(r2).getString("billstatus"));
        // Given the approval as the previous bill, r2 becomes status C and valid, and the
        // approval's record r0 becomes invalid.
        updateBudgetRecordField(b2, app, "audit");
        assertEquals("C", stored(r2).getString("billstatus"));
        assertTrue(stored(r2).getBoolean("isvalid"));
        assertFalse(stored(r0).getBoolean("isvalid"));
        DynamicObject b3 = bill("OB-3", "B", 2027, OCC), r3 = record(b3);
        // b3 is for 2027 and b2 for 2026. After auditing b3 with b2 as the previous bill, both
        // records are valid.
        updateBudgetRecordField(b3, b2, "audit");
        assertTrue(stored(r3).getBoolean("isvalid"));
        assertTrue(stored(r2).getBoolean("isvalid"));
        b3.set("budgetcontrolmode", "NOTCONTROL");
        // In NOTCONTROL mode unsubmit leaves the record at status C. In ADJ mode it goes back to A
        // and invalid, and a later audit makes it valid again.
        updateBudgetRecordField(b3, null, "unsubmit");
        assertEquals("C", stored(r3).getString("billstatus"));
        b3.set("budgetcontrolmode", ADJ);
        updateBudgetRecordField(b3, null, "unsubmit");
        assertEquals("A", stored(r3).getString("billstatus"));
        assertFalse(stored(r3).getBoolean("isvalid"));
        updateBudgetRecordField(b3, null, "audit");
        assertTrue(stored(r3).getBoolean("isvalid"));
    }

    @Test
    void lastBillIsTheApprovalUntilTwoAreAuditedAndSubmitWaitsForUncheckedOnes() {
        setup(OCC);
        DynamicObject b2 = bill("OB-2", "A", 2027, OCC);
        // Only the approval is audited and b2 is at status A, so submit returns the approval.
        assertEquals(app.getPkValue(), getLastBillObj(project, "submit").getPkValue());
        bill("OB-3", "B", 2026, OCC);
        // A bill at status B makes submit fail with a message naming that bill's number.
        KDBizException e = assertThrows(KDBizException.class, () -> getLastBillObj(project, "submit"));
        assertTrue(e.getMessage().contains("OB-3"));
        b2.set("billstatus", "C");
        b2.set("isvalid", "1");
        // Once b2 is at status C and valid, the unsubmit look-up returns it even though OB-3 is
        // still at status B.
        assertEquals(save(b2).getPkValue(), getLastBillObj(project, "unsubmit").getPkValue());
    }

    @Test
    void recordRowsPerControlMode() {
        host = HostData.seed();
        DynamicObject b = obj("pmas_outbudget", "billno", "OB-9", "budgetcontrolmode", OCC);
        // Three rows on a before amount of 100, undertaking 120, 70 and 150, with differences
        // passed as 0, −30 and 10.
        real(b, 100, 120, 0);
        real(b, 100, 70, -30);
        real(b, 100, 150, 10);
        DynamicObject r = obj(REC, "relatebillid", "X");
        // With false, relatebillid keeps its X.
        setBudgetRecordFieldValue(b, r, false);
        assertEquals("X", r.getString("relatebillid"));
        DynamicObjectCollection rows = r.getDynamicObjectCollection("realbudgetentry");
        // OCC copies the rows with their undertakes unchanged. Row 0's difference becomes 20 = 120
        // − 100 although 0 was passed, and row 1 keeps −30.
        same(20, rows.get(0).getBigDecimal("realdifferenceamt"));
        same(120, rows.get(0).getBigDecimal("realundertakeamt"));
        same(-30, rows.get(1).getBigDecimal("realdifferenceamt"));
        b.set("budgetcontrolmode", ADJ);
        // In ADJ mode with true, relatebillid becomes the saved bill's key, and each row
        // undertakes only its difference. Row 2 gives 10, its stored difference, not 150 − 100,
        // and its before amount becomes 0.
        setBudgetRecordFieldValue(save(b), r, true);
        assertEquals(b.getPkValue().toString(), r.getString("relatebillid"));
        rows = r.getDynamicObjectCollection("realbudgetentry");
        // The three earlier rows are replaced, not added to, so there are still three.
        assertEquals(3, rows.size());
        same(20, rows.get(0).getBigDecimal("realundertakeamt"));
        same(-30, rows.get(1).getBigDecimal("realundertakeamt"));
        same(10, rows.get(2).getBigDecimal("realundertakeamt"));
        same(0, rows.get(2).getBigDecimal("realbeforeamt"));
        b.set("budgetcontrolmode", "NOTCONTROL");
        // In NOTCONTROL mode the first row undertakes 0.
        setBudgetRecordFieldValue(b, r, true);
        same(0, r.getDynamicObjectCollection("realbudgetentry").get(0).getBigDecimal("realundertakeamt"));
    }

    /** A bill of the project: a parent row, its child, another top row of the parent's item, a row of 0.4. */
    DynamicObject tree() {
        DynamicObject b = bill("OB-2", "B", 2026, ADJ);
        // A fresh key for the first row, so that the second row can name it as parent; pid 0 marks
        // a top row. Each row sets the budget and the change amount to the same value, and the
        // last row is 0.4.
        long pid = ORM.create().genLongId("pmas_budget");
        Object[][] rows = {{pid, 0L, host.itemParent, 100}, {0L, pid, host.itemChild, 100},
                {0L, 0L, host.itemParent, 50}, {0L, 0L, host.itemChild, "0.4"}};
        for (Object[] r : rows) {
            row(b, "treeentryentity", "id", r[0], "pid", r[1], "budgetitem", r[2], "budgetamount", bd(r[3]),
                    "sichangeamount", bd(r[3]));
        }
        // Reloaded after the save, so the rows carry stored values.
        return stored(save(b));
    }

    @Test
    void adjustCheckSendsCopyAndRefusesOverBalance() {
        setup(OCC);
        DynamicObject b2 = tree();
        BigDecimal before = balance();
        // With no previous bill, the check takes 100 off the balance and records 100 as adjusted
        // for b2, leaving its four rows as they are.
        validateBudgetBalance(b2, null);
        same(100, before.subtract(balance()));
        same(100, BgControlService.getAdjusted("pmas_outbudget", b2.getPkValue()));
        assertEquals(4, b2.getDynamicObjectCollection("treeentryentity").size());
        // With an undertake of 5000, generating the adjust form for audit throws, and the adjusted
        // amount stays 100.
        b2.getDynamicObjectCollection("realbudgetentry").get(0).set("realundertakeamt", bd(5000));
        assertThrows(KDBizException.class, () -> generateAdjustForm(b2, BudgetCtrlEnum.AUDIT));
        same(100, BgControlService.getAdjusted("pmas_outbudget", b2.getPkValue()));
    }

    @Test
    void mergeFilterAndAdjustAmountField() {
        setup(OCC);
        DynamicObject b2 = tree();
        // One of the four rows is dropped. The merge result below shows it is the child row under
        // the generated parent key; dropping any other row would not give 150 and 0.4.
        filterOutBudgetEntry(b2);
        assertEquals(3, b2.getDynamicObjectCollection("treeentryentity").size());
        DynamicObjectCollection rows = tree().getDynamicObjectCollection("treeentryentity");
        // The collection overload drops a row in the same way.
        filterOutBudgetEntry(rows);
        assertEquals(3, rows.size());
        // Merging sums rows of the same budget item: 100 + 50 = 150 for the parent item, while the
        // child keeps 0.4.
        mergeBudgetItem(b2, "budgetamount");
        rows = b2.getDynamicObjectCollection("treeentryentity");
        Map<Object, BigDecimal> merged = new HashMap<>();
        rows.forEach(r -> merged.put(r.getDynamicObject("budgetitem").getPkValue(), r.getBigDecimal("budgetamount")));
        assertEquals(2, rows.size());
        same(150, merged.get(host.itemParent.getPkValue()));
        same("0.4", merged.get(host.itemChild.getPkValue()));
        // With no type set and b1 still valid, the adjust amount field is sichangeamount. Type
        // ADJUST gives vichangeamount.
        assertEquals("sichangeamount", getAdjustMoneyProp(b2));
        b2.set("type", "ADJUST");
        assertEquals("vichangeamount", getAdjustMoneyProp(b2));
        // Invalidating b1 leaves the project without a current budget. Only after that does type
        // NEW give budgetamount.
        b1.set("isvalid", "0");
        save(b1);
        assertFalse(isExistBudgetCurProject(project));
        b2.set("type", "NEW");
        assertEquals("budgetamount", getAdjustMoneyProp(b2));
    }
}
