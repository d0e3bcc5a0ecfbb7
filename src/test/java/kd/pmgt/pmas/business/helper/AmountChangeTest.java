/*
 * Tests the project amount-change helpers: the change form's control rows, the writes made when a
 * change is audited, and the budget record and occupation calls around submit, unsubmit and audit.
 * Before each test, setUp audits an approval whose real rows are 100 and 200 on the parent and
 * child items. It gives each item a free balance of 500 in period 2026 and submits a valid budget
 * record, old, which occupies 300 of that. Each test builds a change bill with bill(), calls the
 * statically imported ApprovalAmtModifyOpHelper methods in operation order, and reads occupations
 * and balances back from BgControlService. saveBudgetRecord must run before record() can find the
 * change's record.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.ApprovalAmtModifyOpHelper.*;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.bd;
import static kd.pmgt.pmas.business.helper.ApprovalAuditTest.same;
import static example.HostData.obj;
import static example.HostData.row;
import static example.HostData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import bgcontrol.BgControlService;
import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientViewProxy;
import kd.bos.form.FormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The project amount change: its form, its audit and its budget control, on an audited project. */
class AmountChangeTest {
    /**
     * REC is the budget record entity that the occupations are kept under, and P is the undertake
     * period that every balance and real row uses.
     */
    static final String REC = "pmco_budgetrecord", OCCUPY = "CONTROLANDOCCUPY", P = "2026";
    HostData host;
    /**
     * app is the audited approval, pro is its system project, and old is the approval's own budget
     * record, which is valid and occupies funds when each test starts.
     */
    DynamicObject app, pro, old;
    Object parent, child, org;

    @BeforeEach
    void setUp() {
        // Fresh seed data and a cleared budget service keep balances and occupations from carrying
        // over between tests.
        host = HostData.seed();
        BgControlService.clear();
        app = host.approval("PA-1", "园区", OCCUPY);
        row(app, "fundsourceentry", "fundsumamount", bd(300), "fundamount", bd(300));
        // The approval's real rows are 100 and 200, so its total of 300 matches the single fund
        // source row above.
        real(app, 100, 200);
        save(app);
        // The project comes from auditing the approval, so every change bill and record below
        // belongs to an approved project.
        pro = HostData.audit(app).getSysPro();
        parent = host.itemParent.getPkValue();
        child = host.itemChild.getPkValue();
        org = host.org.getPkValue();
        // Both items start at 500. After old occupies 100 and 200, the free balances are 400 and
        // 300, the values that refused calls are expected to leave untouched.
        BgControlService.setBalance(parent, org, P, bd(500));
        BgControlService.setBalance(child, org, P, bd(500));
        // Status C, isvalid true and relatebillid set to the approval's id make old the record
        // that a change bill replaces or adds to.
        old = obj(REC, "billno", "PA-1", "project", pro, "isvalid", true, "billstatus", "C",
                "billsource", "pmas_pro_approval", "relatebillid", app.getPkValue().toString());
        save(real(old, 100, 200));
        // The true flag occupies old's rows: 100 on the parent and 200 on the child, so occ(old)
        // is 300 until a test moves it.
        BudgetCtrlHelper.requestBudget(old, REC, "submitoccupy", true, "");
    }

    /**
     * Loads an object fresh by primary key, so the assertions see what the helpers stored rather
     * than the objects held in the test.
     */
    static DynamicObject load(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Loads every object of the entity whose field equals value, with no field list passed.
     */
    static DynamicObject[] load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(field, "=", value)});
    }

    /** Real control rows on the parent and the child item, before amounts 100 and 200. */
    DynamicObject real(DynamicObject o, int a, int b) {
        // The rows are cleared first, so calling real again on a saved bill replaces its rows
        // instead of appending two more.
        o.getDynamicObjectCollection("realbudgetentry").clear();
        // The difference is the new amount minus the fixed before-amount. For example, real(m,
        // 150, 250) gives differences of 50 on the parent (150 - 100) and 50 on the child (250 -
        // 200).
        row(o, "realbudgetentry", "realbudgetitem", host.itemParent, "realprobudgetname", "工程费",
                "realundertakeorg", host.org, "realundertakeperiod", P, "realundertakeamt", bd(a),
                "realbeforeamt", bd(100), "realdifferenceamt", bd(a - 100));
        row(o, "realbudgetentry", "realbudgetitem", host.itemChild, "realprobudgetname", "建安费",
                "realundertakeorg", host.org, "realundertakeperiod", P, "realundertakeamt", bd(b),
                "realbeforeamt", bd(200), "realdifferenceamt", bd(b - 200));
        return o;
    }

    /** A saved change bill of the project with real control rows a, b. */
    DynamicObject bill(String mode, int a, int b) {
        // outamount is set to a + b, so the bill's total always equals the sum of its real rows,
        // for example 400 for 150 and 250.
        DynamicObject m = obj("pmas_approval_amtmodify", "billno", "AM-1", "project", pro, "org", host.org,
                "createorg", host.org, "kind", host.kind, "currency", host.currency, "budgetcontrolmode", mode,
                "year", HostData.date(2026, 6, 1), "projectapplydate", HostData.date(2026, 3, 15),
                "outamount", bd(a + b));
        return save(real(m, a, b));
    }

    /**
     * Finds the budget record written for this bill by matching relatebillid against the bill's
     * primary key as a string.
     */
    static DynamicObject record(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(REC, new QFilter[]{new QFilter("relatebillid", "=",
                bill.getPkValue().toString())});
    }

    /**
     * Reads how much the service holds occupied under the given budget record.
     */
    static BigDecimal occ(DynamicObject rec) {
        return BgControlService.getOccupied(REC, rec.getPkValue());
    }

    /** Free balances of the parent and the child item. */
    void balances(int a, int b) {
        same(a, BgControlService.getBalance(parent, org, P));
        same(b, BgControlService.getBalance(child, org, P));
    }

    /**
     * Only these two controls are registered, because must() compares their must-input flags.
     */
    FormView view() {
        FormView v = new FormView();
        v.addControl("ctrloutitem", new BasedataEdit());
        v.addControl("ctrloutitemname", new TextEdit());
        return v;
    }

    /**
     * Fails unless the item control and its name control agree, then returns their shared
     * must-input flag.
     */
    static boolean must(FormView v) {
        boolean item = v.<BasedataEdit>getControl("ctrloutitem").isMustInput();
        assertEquals(item, v.<TextEdit>getControl("ctrloutitemname").isMustInput());
        return item;
    }

    @Test
    void changeFormGetsControlRowsOfValidRecordAndRealRowsOfApproval() {
        DynamicObject m = obj("pmas_approval_amtmodify", "project", pro);
        DataModel model = new DataModel(m);
        FormView v = view();
        // The approval is reloaded from storage, so the helper reads its saved control mode,
        // records and real rows.
        ApprovalAmtModifyHelper.setControlInfoEntry(load(app.getPkValue(), "pmas_pro_approval"), model, v);

        DynamicObjectCollection ctrl = m.getDynamicObjectCollection("controlinfoentry");
        // The two rows come from old, the valid record, and the second row is the child item with
        // its after-amount of 200.
        assertEquals(2, ctrl.size());
        assertEquals(child, ctrl.get(1).getDynamicObject("ctrloutitem").getPkValue());
        assertEquals("建安费", ctrl.get(1).getString("ctrloutitemname"));
        assertEquals(P, ctrl.get(1).get("undertakeperiod"));
        same(200, ctrl.get(1).getBigDecimal("afterundertakeamt"));
        // The ratios are each item's share of 300: 100/300 is stored as 33 and 200/300 as 67.
        // same() compares exactly, so the stored values must be these whole numbers.
        same(33, ctrl.get(0).getBigDecimal("undertakeratio"));
        same(67, ctrl.get(1).getBigDecimal("undertakeratio"));
        // The item, name, org, period and project-name cells are locked on both rows, while the
        // undertake amount of the first row stays editable.
        for (String key : new String[]{"ctrloutitem", "ctrloutitemname", "undertakeorg", "undertakeperiod", "entryproname"}) {
            assertFalse(v.isEnable(key, 0) || v.isEnable(key, 1), key);
        }
        assertTrue(v.isEnable("undertakeamt", 0));
        DynamicObjectCollection real = m.getDynamicObjectCollection("realbudgetentry");
        assertEquals(2, real.size());
        assertEquals(parent, real.get(0).getDynamicObject("realbudgetitem").getPkValue());
        same(200, real.get(1).getBigDecimal("realundertakeamt"));
        assertEquals(org, real.get(1).getDynamicObject("realundertakeorg").getPkValue());
        assertTrue(must(v));
        assertTrue(v.getUpdatedKeys().containsAll(java.util.List.of("controlinfoentry", "realbudgetentry")));

        // not controlled: the form is left as it is
        DynamicObject a = load(app.getPkValue(), "pmas_pro_approval");
        // Only the in-memory copy is switched to NOTCONTROL, so the helper decides from the object
        // it is given.
        a.set("budgetcontrolmode", "NOTCONTROL");
        FormView v2 = view();
        ApprovalAmtModifyHelper.setControlInfoEntry(a, model, v2);
        // ctrl and real still hold the rows from the first call, so unchanged sizes and no updated
        // keys show the helper left the model alone.
        assertEquals(2, ctrl.size());
        assertEquals(2, real.size());
        assertTrue(v2.getUpdatedKeys().isEmpty());
    }

    @Test
    void totalAmountSplitMakesItemOptionalAndMasksPeriodToYear() {
        FormView v = view();
        // Under TOTALAMTSPLIT both item fields become optional, and the client gets one call that
        // masks the period column of controlinfoentry to the year format YYYY.
        ApprovalAmtModifyHelper.setFieldMustInputAndDateMask("TOTALAMTSPLIT", v);
        assertFalse(must(v));
        Object[] call = ((ClientViewProxy) v.getService(IClientViewProxy.class)).getCalls().get(0);
        assertArrayEquals(new Object[]{"controlinfoentry", "setColEditorProp", "undertakeperiod", "mask", "YYYY"}, call);

        FormView v2 = view();
        // A null mode keeps the item fields required and sends nothing to the client.
        ApprovalAmtModifyHelper.setFieldMustInputAndDateMask(null, v2);
        assertTrue(must(v2));
        assertTrue(((ClientViewProxy) v2.getService(IClientViewProxy.class)).getCalls().isEmpty());
    }

    @Test
    void auditOfChangeWritesFundSourceApprovalProjectAndBudgetControls() {
        DynamicObject m = bill(OCCUPY, 150, 250);
        // fs0 is the fund source the approval audit made; it is expected to become invalid once
        // the adjusted version is written.
        DynamicObject fs0 = load("pmas_projfundsource", "project", pro.getPkValue())[0];
        // The fund row adds 100 to an old amount of 300, giving a sum of 400.
        row(m, "fundsourceentry", "fundsumamount", bd(400), "fundamount", bd(100), "fundoldamount", bd(300),
                "funddescription", "追加", "entrycurrency", host.currency);
        m.set("modifybillno", "PA-1");
        m.set("modifyname", "园区二期");
        for (String[] f : new String[][]{{"afterproamt", "500"}, {"projectbugamt", "300"},
                {"afterproyearamt", "400"}, {"proyearbudgetamt", "300"}}) {
            m.set(f[0], bd(f[1]));
        }
        save(m);
        // The order follows the audit: fund source first, then approval and project. The approval
        // is then reloaded for the control update, because saveApprovalAndSysPro has just changed
        // it in storage.
        saveAdjustFundSource(m);
        DynamicObject a = load(app.getPkValue(), "pmas_pro_approval");
        saveApprovalAndSysPro(m, a);
        updateProjectBudgetCtrl(load(app.getPkValue(), "pmas_pro_approval"));

        DynamicObject[] sources = load("pmas_projfundsource", "project", pro.getPkValue());
        assertEquals(2, sources.length);
        // Whichever of the two loaded sources is not fs0 is the new one, so the test does not
        // depend on load order.
        DynamicObject fs = sources[0].getPkValue().equals(fs0.getPkValue()) ? sources[1] : sources[0];
        assertFalse(load(fs0.getPkValue(), "pmas_projfundsource").getBoolean("isvalid"));
        assertTrue(fs.getBoolean("isvalid"));
        // The new version is 2 with type ADJUST, and its number joins the approval number with
        // _AMT_MODIFY_ and the version written as 2.0.
        same(2, fs.getBigDecimal("version"));
        assertEquals("ADJUST", fs.getString("type"));
        // The totals follow from the fund row: old 300 plus difference 100 gives 400.
        same(300, fs.getBigDecimal("totaloldamount"));
        same(100, fs.getBigDecimal("totaldiffamount"));
        same(400, fs.getBigDecimal("totalamount"));
        assertEquals("PA-1_AMT_MODIFY_2.0", fs.getString("billno"));
        DynamicObject fr = fs.getDynamicObjectCollection("fundentry").get(0);
        same(400, fr.getBigDecimal("amount"));
        same(300, fr.getBigDecimal("oldamount"));
        assertEquals("追加", fr.getString("note"));

        a = load(app.getPkValue(), "pmas_pro_approval");
        assertEquals("园区二期", a.getString("billname"));
        // The approval takes the change's after-amounts: afterproamt 500 becomes projcetbugamt,
        // and afterproyearamt 400 becomes proyearbudgetamt.
        same(500, a.getBigDecimal("projcetbugamt"));
        same(400, a.getBigDecimal("proyearbudgetamt"));
        DynamicObject p = load(pro.getPkValue(), "bd_project");
        assertEquals("园区二期", p.getString("name"));
        assertEquals("PA-1", p.getString("number"));

        DynamicObject t = load("pmas_totalbudgetctrl", "tproject", pro.getPkValue())[0];
        // The remind amounts are 80 percent of the budgets: 400 of 500 for the total control, and
        // 320 of 400 for the yearly OUT control.
        same(500, t.getBigDecimal("proappamt"));
        same(400, t.getBigDecimal("tremindamt"));
        DynamicObject y = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{
                new QFilter("yproject", "=", pro.getPkValue()).and("ybudgettype", "=", "OUT")});
        same(400, y.getBigDecimal("yearproamt"));
        same(320, y.getBigDecimal("yremindamt"));
    }

    @Test
    void fundSourceByCodeRuleFirstVersionWithoutOldAndNoneWithoutRows() {
        // With a code rule on the fund source entity, the new source is numbered from it, so
        // FS-0001 is the first number given.
        CodeRuleServiceHelper.addCodeRule("pmas_projfundsource", "FS-");
        DynamicObject m = bill(OCCUPY, 100, 200);
        // The bill has no fund source rows yet, so no source is written and only the approval's
        // own source exists.
        saveAdjustFundSource(m);
        assertEquals(1, load("pmas_projfundsource", "project", pro.getPkValue()).length);

        row(m, "fundsourceentry", "fundsumamount", bd(50), "fundamount", bd(50), "fundoldamount", bd(0));
        // A row with an old amount of 0 and a new year should produce a first version of type NEW,
        // with no total old amount and the bill's year.
        m.set("year", HostData.date(2027, 2, 1));
        saveAdjustFundSource(m);
        DynamicObject fs = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{
                new QFilter("billno", "=", "FS-0001")});
        same(1, fs.getBigDecimal("version"));
        assertEquals("NEW", fs.getString("type"));
        assertNull(fs.get("totaloldamount"));
        assertEquals(HostData.date(2027, 2, 1), fs.getDate("year"));
        // The source from the approval stays valid alongside the new one, because this source is
        // type NEW rather than an adjustment.
        assertEquals(2, load("pmas_projfundsource", "isvalid", true).length);
    }

    @Test
    void otherYearWritesNameButNoAmounts() {
        DynamicObject m = bill(OCCUPY, 100, 200);
        // With the bill in 2027, the number PA-9 reaches both approval and project, but the
        // after-amounts of 900 are not written: both approval amounts stay at 300.
        m.set("year", HostData.date(2027, 1, 1));
        m.set("modifybillno", "PA-9");
        m.set("modifyname", "园区");
        m.set("afterproamt", bd(900));
        m.set("projectbugamt", bd(300));
        m.set("afterproyearamt", bd(900));
        m.set("proyearbudgetamt", bd(300));
        saveApprovalAndSysPro(m, load(app.getPkValue(), "pmas_pro_approval"));
        DynamicObject a = load(app.getPkValue(), "pmas_pro_approval");
        assertEquals("PA-9", a.getString("billno"));
        same(300, a.getBigDecimal("projcetbugamt"));
        same(300, a.getBigDecimal("proyearbudgetamt"));
        assertEquals("PA-9", load(pro.getPkValue(), "bd_project").getString("number"));
    }

    @Test
    void submitOccupiesNewRecordInsteadOfPreviousAndAuditMakesItTheValidOne() {
        DynamicObject m = bill(OCCUPY, 150, 250);
        // Submit order: the record is written first, then found and occupied.
        saveBudgetRecord(m);
        DynamicObject rec = record(m);
        occupyAmount(m, rec);
        // occupyAmount releases old entirely and occupies the full new amounts on rec, so the free
        // balances become 500 - 150 = 350 and 500 - 250 = 250.
        same(0, occ(old));
        same(400, occ(rec));
        balances(350, 250);

        // The audit marks rec valid with status C and the year cut to 1 January, makes old
        // invalid, and getLatestBudgetRecord then returns rec.
        updateBudgetRecordField(m, "audit");
        DynamicObject r = load(rec.getPkValue(), REC);
        assertTrue(r.getBoolean("isvalid"));
        assertEquals("C", r.getString("billstatus"));
        assertEquals(HostData.date(2026, 1, 1), r.getDate("year"));
        assertFalse(load(old.getPkValue(), REC).getBoolean("isvalid"));
        assertEquals(rec.getPkValue(), getLatestBudgetRecord(m).getPkValue());
    }

    @Test
    void budgetRecordIsReusedForTheBillAndHoldsRowsOnlyWhenControlled() {
        DynamicObject m = bill(OCCUPY, 150, 250);
        saveBudgetRecord(m);
        DynamicObject r = record(m);
        // A new record is saved with status B and not yet valid. It carries the bill's total of
        // 400 and the approval's budget stage.
        assertEquals("pmas_approval_amtmodify", r.getString("billsource"));
        assertEquals("B", r.getString("billstatus"));
        assertFalse(r.getBoolean("isvalid"));
        same(400, r.getBigDecimal("totalamount"));
        assertEquals(app.get("budgetstage_id"), r.get("budgetstage_id"));
        DynamicObjectCollection rows = r.getDynamicObjectCollection("realbudgetentry");
        // The rows are copied in order: the second row has seq 1, the child's difference of 50,
        // and the org id.
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(1).getInt("seq"));
        same(50, rows.get(1).getBigDecimal("realdifferenceamt"));
        assertEquals(org, rows.get(1).get("realundertakeorg_id"));

        // Saving again for the same bill reuses its record: same key and create time, new total
        // 320, and still two records for the project. Under NOTCONTROL, the rows are dropped.
        for (String mode : new String[]{"CONTROLANDADJUST", "NOTCONTROL"}) {
            m.set("budgetcontrolmode", mode);
            m.set("outamount", bd(320));
            save(real(m, 120, 200));
            saveBudgetRecord(m);
            assertEquals(2, load(REC, "project", pro.getPkValue()).length, mode);
            DynamicObject r2 = record(m);
            assertEquals(r.getPkValue(), r2.getPkValue());
            assertEquals(r.getDate("createtime"), r2.getDate("createtime"));
            same(320, r2.getBigDecimal("totalamount"));
            assertEquals(mode.equals("NOTCONTROL") ? 0 : 2, r2.getDynamicObjectCollection("realbudgetentry").size());
        }
        // an unsaved bill is matched by number; the approval's record of that number is not overwritten
        saveBudgetRecord(real(obj("pmas_approval_amtmodify", "billno", "PA-1", "project", pro, "outamount", bd(9),
                "budgetcontrolmode", OCCUPY), 1, 2));
        assertEquals(2, load(REC, "billno", "PA-1").length);
        assertNull(load(old.getPkValue(), REC).get("totalamount"));
    }

    @Test
    void refusedOccupationRestoresPreviousRecordAndZeroDifferenceOccupiesNothing() {
        DynamicObject m = bill(OCCUPY, 100, 200);
        // A bill equal to the approval has no difference, so validateIsOccupyAmount is false and
        // neither occupation call moves anything.
        assertFalse(validateIsOccupyAmount(m));
        saveBudgetRecord(m);
        DynamicObject rec = record(m);
        occupyAmount(m, rec);
        occupyChangeAmount(m, rec);
        same(300, occ(old));
        same(0, occ(rec));

        // Raising the child to 800 makes a difference of 600 against a free balance of 300, so the
        // occupation is refused.
        save(real(m, 100, 800));
        assertTrue(validateIsOccupyAmount(m));
        saveBudgetRecord(m);
        DynamicObject rec2 = record(m);
        // On refusal, old's 300 is occupied again and rec holds nothing, so the balances end where
        // setUp left them: 400 and 300.
        assertThrows(KDBizException.class, () -> occupyAmount(m, rec2));
        same(300, occ(old));
        same(0, occ(rec2));
        balances(400, 300);
        assertThrows(KDBizException.class, () -> occupyChangeAmount(m, rec2));
        balances(400, 300);
    }

    @Test
    void changeOccupationAddsToPreviousAndIsReturnedAlone() {
        DynamicObject m = bill(OCCUPY, 150, 250);
        saveBudgetRecord(m);
        DynamicObject rec = record(m);
        // occupyChangeAmount leaves old's 300 in place and adds rec's 400, so the balances drop to
        // 400 - 150 = 250 and 300 - 250 = 50.
        occupyChangeAmount(m, rec);
        same(300, occ(old));
        same(400, occ(rec));
        balances(250, 50);
        // Returning the change occupation frees only rec, which restores 400 and 300.
        returnOccupyChangeAmount(m, "unsubmit");
        same(300, occ(old));
        same(0, occ(rec));
        balances(400, 300);
    }

    @Test
    void unsubmitReturnsNewAndReoccupiesPreviousOrRestoresNewWhenRefused() {
        DynamicObject m = bill(OCCUPY, 150, 250);
        saveBudgetRecord(m);
        DynamicObject rec = record(m);
        occupyAmount(m, rec);
        // Unsubmit frees rec and occupies old again. updateBudgetRecordField then sets rec to
        // status A and invalid, and makes old valid again.
        returnOccupyAmount(m, "unsubmit");
        same(300, occ(old));
        same(0, occ(rec));
        balances(400, 300);
        updateBudgetRecordField(m, "unsubmit");
        DynamicObject r = load(rec.getPkValue(), REC);
        assertEquals("A", r.getString("billstatus"));
        assertFalse(r.getBoolean("isvalid"));
        assertTrue(load(old.getPkValue(), REC).getBoolean("isvalid"));

        // The second round occupies rec at 50 + 250 = 300 and releases old.
        save(real(m, 50, 250));
        saveBudgetRecord(m);
        occupyAmount(m, record(m));
        // With the parent's balance at zero, old's 100 on the parent cannot be occupied again. The
        // return throws and rec keeps its 300, while old stays at 0.
        BgControlService.setBalance(parent, org, P, BigDecimal.ZERO);
        assertThrows(KDBizException.class, () -> returnOccupyAmount(m, "unsubmit"));
        same(0, occ(old));
        same(300, occ(rec));
    }

    @Test
    void notControlledBillLeavesRecordAndBalanceCheckRefusesOverBalance() {
        DynamicObject m = bill("NOTCONTROL", 150, 250);
        saveBudgetRecord(m);
        // Under NOTCONTROL the audit leaves the change record invalid and old still valid.
        updateBudgetRecordField(m, "audit");
        assertFalse(record(m).getBoolean("isvalid"));
        assertTrue(load(old.getPkValue(), REC).getBoolean("isvalid"));

        // When the differences fit, validateBudgetBalance applies them: 50 on each item takes the
        // balances from 400 and 300 to 350 and 250, and the bill's adjusted amount is 100.
        validateBudgetBalance(m);
        balances(350, 250);
        // Differences of 0 and 400 exceed the child's 250, so the check throws and leaves the
        // balances and the adjusted 100 unchanged.
        save(real(m, 100, 600));
        assertThrows(KDBizException.class, () -> validateBudgetBalance(m));
        balances(350, 250);
        same(100, BgControlService.getAdjusted("pmas_approval_amtmodify", m.getPkValue()));
    }
}
