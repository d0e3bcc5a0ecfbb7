/*
 * Tests how ProjectApprovalHelper occupies and returns budget for project approvals, and how it
 * keeps the approval's pmco_budgetrecord in step with approval operations. Each test starts from a
 * fresh HostData seed and a BgControlService balance of 500 for one budget item, org and period.
 * The record helper saves a one-row budget record, and the other helpers reload it, read the
 * amount held under its key, and read the remaining balance. The balance checks inside a test
 * build on one another, so the order of the occupy and return calls is what the expected numbers
 * assume.
 */
package kd.pmgt.pmas.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import bgcontrol.BgControlService;
import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The approval's budget occupation (submit, unsubmit/save/delete) and its pmco_budgetrecord following the operations. */
class ApprovalBudgetRecordTest {
    /**
     * The record entity and two budget control modes passed to host.approval; the third mode,
     * NOTCONTROL, is written inline where used.
     */
    private static final String REC = "pmco_budgetrecord", OCCUPY = "CONTROLANDOCCUPY", ADJUST = "CONTROLANDADJUST";
    private HostData host;

    @BeforeEach
    void seed() {
        host = HostData.seed();
        BgControlService.clear();
        // Every balance expectation counts down from this 500: occupying 300 leaves 200, and
        // occupying 120 leaves 380.
        BgControlService.setBalance(host.itemChild.getPkValue(), host.org.getPkValue(), 2026L, new BigDecimal("500"));
    }

    /** A saved record of the approval billNo (source sourceEntity, bound to relate when not null) occupying amt. */
    private DynamicObject record(String billNo, String sourceEntity, Object relate, String amt) {
        // The entry row uses the same item, org and period 2026 as the seeded balance, so any
        // occupation draws on that 500. billsource must equal the approval entity for the
        // number-and-source lookup to find the record.
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(REC);
        rec.set("billno", billNo);
        rec.set("billsource", sourceEntity);
        rec.set("billstatus", "A");
        if (relate != null) {
            // The key is stored as a string, which is also how the bound record is queried back in
            // the first test.
            rec.set("relatebillid", relate.toString());
        }
        DynamicObject row = rec.getDynamicObjectCollection("realbudgetentry").addNew();
        row.set("realbudgetitem", host.itemChild);
        row.set("realundertakeorg", host.org);
        row.set("realundertakeperiod", 2026L);
        row.set("realundertakeamt", new BigDecimal(amt));
        SaveServiceHelper.save(new DynamicObject[]{rec});
        return rec;
    }

    private static DynamicObject stored(DynamicObject rec) {
        // Reloads from storage so that assertions see what the helper persisted, not the in-memory
        // object.
        return BusinessDataServiceHelper.loadSingle(rec.getPkValue(), REC);
    }

    private static int occupied(DynamicObject rec) {
        return BgControlService.getOccupied(REC, rec.getPkValue()).intValue();
    }

    private int balance() {
        return BgControlService.getBalance(host.itemChild.getPkValue(), host.org.getPkValue(), 2026L).intValue();
    }

    private static String refusal(Runnable call) {
        // Fails the test unless a KDBizException is thrown, and hands back its message for content
        // checks.
        return assertThrows(KDBizException.class, call::run).getMessage();
    }

    @Test
    void submitOccupiesBudgetAndBindsRecord() {
        DynamicObject app = host.approval("PA01", "园区一期", OCCUPY);
        DynamicObject rec = record("PA01", "pmas_pro_approval", null, "300");
        // The record starts unbound. Submit finds it by bill number and source, occupies 300, and
        // writes the approval key into relatebillid, which the next query relies on.
        ProjectApprovalHelper.occupyAmount(app, "submit");
        DynamicObject bound = BusinessDataServiceHelper.loadSingle(REC, "",
                new QFilter[]{new QFilter("relatebillid", "=", app.getPkValue().toString())});
        assertEquals(rec.getPkValue(), bound.getPkValue());
        assertEquals(300, occupied(rec));
        assertEquals(200, balance());
    }

    @Test
    void occupyFindsByKeyFirstAndRefusesMissingRecordOrOverBalance() {
        // Adjust mode: the record bound to the key wins over one found by number and source.
        DynamicObject app = host.approval("PA02", "园区二期", ADJUST);
        DynamicObject byNo = record("PA02", "pmas_pro_approval", null, "100");
        // This record's number does not match, but its relatebillid is the approval key.
        DynamicObject byKey = record("OTHER", "pmas_pro_approval", app.getPkValue(), "120");
        ProjectApprovalHelper.occupyAmount(app, "submit");
        assertEquals(120, occupied(byKey));
        assertEquals(0, occupied(byNo));
        assertEquals(380, balance());

        // A record of the same number from another source is not the approval's.
        DynamicObject lone = host.approval("PA03", "园区三期", OCCUPY);
        // Same bill number, but billsource is another entity, so the lookup has nothing to occupy.
        record("PA03", "pmas_budget", null, "10");
        assertTrue(refusal(() -> ProjectApprovalHelper.occupyAmount(lone, "submit")).contains("找不到预算记录数据，无法占用。"));

        // Over the balance: refused, nothing occupied, the record stays unbound.
        DynamicObject big = host.approval("PA04", "园区四期", OCCUPY);
        // 381 is one more than the 380 left after the adjust-mode occupation above.
        DynamicObject bigRec = record("PA04", "pmas_pro_approval", null, "381");
        refusal(() -> ProjectApprovalHelper.occupyAmount(big, "submit"));
        assertEquals(0, occupied(bigRec));
        assertEquals(380, balance());
        // A refused occupation also leaves the record unbound.
        assertNull(stored(bigRec).getString("relatebillid"));

        // Not controlled: nothing happens, even without a record.
        ProjectApprovalHelper.occupyAmount(host.approval("PA05", "园区五期", "NOTCONTROL"), "submit");
        assertEquals(380, balance());
    }

    @Test
    void returnSkipsTheOperationsOfEachMode() {
        DynamicObject occ = host.approval("PA07", "园区七期", OCCUPY);
        DynamicObject occRec = record("PA07", "pmas_pro_approval", occ.getPkValue(), "100");
        DynamicObject adj = host.approval("PA08", "园区八期", ADJUST);
        DynamicObject adjRec = record("PA08", "pmas_pro_approval", adj.getPkValue(), "200");
        // Together these occupy 100 + 200, leaving 200 of 500.
        ProjectApprovalHelper.occupyAmount(occ, "submit");
        ProjectApprovalHelper.occupyAmount(adj, "submit");
        // Audit in occupy mode and unaudit in adjust mode are skipped, so both amounts stay held.
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(occ, "audit", "unsubmitoccupy");
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(adj, "unaudit", "unauditoccupy");
        assertEquals(100, occupied(occRec));
        assertEquals(200, occupied(adjRec));
        assertEquals(200, balance());
        // Occupy mode returns on save, adjust mode on delete (audit is not skipped there).
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(occ, "save", "saveoccupy");
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(adj, "delete", "deleteoccupy");
        // Both amounts are back, so the balance returns to 500.
        assertEquals(0, occupied(occRec) + occupied(adjRec));
        assertEquals(500, balance());
        // No record: nothing to return.
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(host.approval("PA09", "园区九期", OCCUPY), "delete", "deleteoccupy");
        assertEquals(500, balance());
    }

    @Test
    void recordFollowsRefuseUnauditUnsubmitSubmit() {
        DynamicObject app = host.approval("PA11", "园区十一期", ADJUST);
        DynamicObject rec = record("PA11", "pmas_pro_approval", app.getPkValue(), "300");
        DynamicObject project = HostData.save("bd_project", "number", "P11", "name", "园区十一期");
        ApproveContext context = new ApproveContext();
        context.setSysPro(project);
        // operation, billstatus, isvalid, auditdate kept
        Object[][] steps = {{"auditrefuse", "C", true, true}, {"unaudit", "A", false, false},
                {"audit", "C", true, true}, {"unsubmit", "A", false, true}, {"submit", "B", false, false}};
        // Every step acts on the same stored record, so each expectation depends on the state the
        // previous step left. For example, unsubmit after audit keeps the audit date, while the
        // following submit clears it.
        for (Object[] step : steps) {
            ProjectApprovalHelper.updateBudgetRecordField(context, app, (String) step[0]);
            DynamicObject got = stored(rec);
            assertEquals(step[1], got.getString("billstatus"), (String) step[0]);
            assertEquals(step[2], got.getBoolean("isvalid"), (String) step[0]);
            assertEquals(step[3], got.getDate("auditdate") != null, (String) step[0]);
            // The project link is set only by audit and is gone again after any other operation.
            assertEquals("audit".equals(step[0]), got.getDynamicObject("project") != null, (String) step[0]);
        }
        // The description written on audit refusal survives all later steps.
        assertEquals("审核不通过。", stored(rec).getString("description"));

        // Not controlled, or no record of the approval: the record stays as it is.
        app.set("budgetcontrolmode", "NOTCONTROL");
        ProjectApprovalHelper.updateBudgetRecordField(context, app, "audit");
        DynamicObject other = host.approval("PA12", "园区十二期", ADJUST);
        ProjectApprovalHelper.updateBudgetRecordField(context, other, "audit");
        // Still B from the last submit step. The final query shows that neither ignored audit
        // attached the project.
        assertEquals("B", stored(rec).getString("billstatus"));
        assertEquals(0, BusinessDataServiceHelper.load(REC, "", new QFilter[]{new QFilter("project", "=", project.getPkValue())}).length);
    }
}
