/*
 * Tests the bills and links ProjectApprovalHelper and ProjectAuditHelper derive from a project
 * approval. It covers the unsaved report bill and the saved or submitted approval-report bill,
 * status write-back onto bills named by key, project status rows, proposal and budget-base links,
 * and placement of the project leader in the team entry. Each test reseeds HostData and creates
 * approval P001 without budget control. The private helpers reload any object by its own entity
 * name, read basedata keys across entry rows in order, and query ids by a field.
 */
package kd.pmgt.pmas.business.helper;

import static example.HostData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/** Reports of an approval, their audit statuses, the approval's status rows, proposal links and leader. */
class ApprovalReportTest {
    private HostData host;
    private DynamicObject app;

    @BeforeEach
    void seed() {
        host = HostData.seed();
        app = host.approval("P001", "一号路", "NOTCONTROL");
    }

    private static DynamicObject load(DynamicObject obj) {
        // Uses the object's own entity name, so the same helper reloads approvals, audit bills,
        // projects and proposals.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    private static List<Object> keys(DynamicObject obj, String entry, String field) {
        // The field+"_id" property holds the stored basedata key. Rows keep their entry order, so
        // lists can be compared exactly.
        return obj.getDynamicObjectCollection(entry).stream().map(r -> r.get(field + "_id")).collect(Collectors.toList());
    }

    private static DynamicObject[] rows(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void proAppReportBuildsAnUnsavedAuditBill() {
        DynamicObject file = save("bd_attachment", "name", "可研报告");
        DynamicObject type = save("bd_attachment", "name", "类型");
        DynamicObject row = app.getDynamicObjectCollection("attachtypeentry").addNew();
        row.set("attachtype", type);
        // upfile is a multi-basedata collection; each element links one attachment through
        // fbasedataid.
        row.getDynamicObjectCollection("upfile").addNew().set("fbasedataid", file);
        SaveServiceHelper.save(new DynamicObject[]{app});

        DynamicObject audit = ProjectApprovalHelper.proAppReport(load(app));
        // Key 0 means the bill is built but not saved.
        assertEquals(0L, audit.getPkValue());
        // With no code rule, the number is the approval number followed by 14 digits.
        assertTrue(audit.getString("billno").matches("P001\\d{14}"), audit.getString("billno"));
        assertEquals("一号路的审批单", audit.getString("billname"));
        assertEquals(app.getPkValue(), audit.get("proapp_id"));
        SaveServiceHelper.save(new DynamicObject[]{audit});
        // After saving, the copied attachment row must carry the same type and file keys as the
        // approval's row.
        DynamicObject copy = load(audit).getDynamicObjectCollection("attachtypeentry").get(0);
        assertEquals(type.getPkValue(), copy.get("attachtype_id"));
        assertEquals(List.of(file.getPkValue()), keys(copy, "upfile", "fbasedataid"));

        // Once a code rule exists for the audit entity, the number comes from it instead: prefix
        // SP plus a four-digit sequence.
        CodeRuleServiceHelper.addCodeRule("pmas_proj_audit", "SP");
        assertEquals("SP0001", ProjectApprovalHelper.proAppReport(load(app)).getString("billno"));
    }

    @Test
    void proAppApprovalReportSavesAndSubmitsWhenAWorkflowIsEnabled() {
        ProjectApprovalHelper.proAppApprovalReport(load(app));
        DynamicObject[] audits = rows("pmas_pro_app_audit", "proapp", app.getPkValue());
        assertEquals(1, audits.length);
        // Without workflow the report bill is only saved, status A. Its number is the approval
        // number, a fixed tag and 10 digits.
        assertTrue(audits[0].getString("billno").matches("P001LXHZ\\d{10}"), audits[0].getString("billno"));
        assertEquals("A", audits[0].getString("billstatus"));
        assertEquals("ONGOING", load(app).getString("approvalstatus"));

        // Reseeds to get a clean approval before the run with a code rule and an enabled submit
        // workflow.
        host = HostData.seed();
        app = host.approval("P002", "二号路", "NOTCONTROL");
        CodeRuleServiceHelper.addCodeRule("pmas_pro_app_audit", "HZ");
        WorkflowServiceHelper.enableProcess("pmas_pro_app_audit", "submit");
        ProjectApprovalHelper.proAppApprovalReport(load(app));
        audits = rows("pmas_pro_app_audit", "proapp", app.getPkValue());
        assertEquals("HZ0001", audits[0].getString("billno"));
        // With a workflow enabled on submit, the bill is also submitted, so its status is B.
        assertEquals("B", audits[0].getString("billstatus"));
        assertEquals("ONGOING", load(app).getString("approvalstatus"));
    }

    @Test
    void auditStatusesAreWrittenOntoTheNamedBills() {
        DynamicObject audit = ProjectApprovalHelper.proAppReport(load(app));
        SaveServiceHelper.save(new DynamicObject[]{audit});
        // A later audit bill that names the first one through lastproauditid, stored as a string
        // key.
        DynamicObject next = save("pmas_proj_audit", "lastproauditid", audit.getPkValue().toString());
        ProjectApprovalHelper.proAppApprovalReport(load(app));
        DynamicObject appAudit = rows("pmas_pro_app_audit", "proapp", app.getPkValue())[0];
        // A later approval-report bill whose lastauditid points at the first one.
        DynamicObject nextAppAudit = save("pmas_pro_app_audit", "proapp", app, "lastauditid", appAudit.getPkValue());

        // Each setter follows a different link: the approval of the bill, the bill named by
        // lastproauditid, the approval via proapp, and the bill named by lastauditid. The asserts
        // below check each target.
        ProjectAuditHelper.setProAppReportStatus(load(audit), "B");
        ProjectAuditHelper.setLastProAuditReportStatus(load(next), "C");
        ProjectAuditHelper.setProAppApprovalStatus(load(nextAppAudit), "DONE");
        ProjectAuditHelper.setLastProAppReportStatus(load(nextAppAudit), "C");
        assertEquals("B", load(app).getString("repaudstatus"));
        assertEquals("DONE", load(app).getString("approvalstatus"));
        assertEquals("C", load(audit).getString("reportstatus"));
        assertEquals("C", load(appAudit).getString("reportstatus"));
    }

    @Test
    void auditStatusesSkipEmptyOrMissingLinks() {
        // Empty link values make every setter skip its write.
        DynamicObject bare = save("pmas_pro_app_audit", "billno", "X", "project", "", "lastproauditid", "");
        ProjectAuditHelper.setProAppReportStatus(bare, "B");
        ProjectAuditHelper.setLastProAuditReportStatus(bare, "B");
        ProjectAuditHelper.setProAppApprovalStatus(bare, "B");
        ProjectAuditHelper.setLastProAppReportStatus(bare, "B");
        // A key with no bill behind it is also skipped by this setter.
        bare.set("lastauditid", 4242L);
        ProjectAuditHelper.setLastProAppReportStatus(bare, "B");
        assertNull(load(app).getString("repaudstatus"));
        assertNull(load(app).getString("approvalstatus"));
        bare.set("project", "4242");
        // For this setter a non-empty project key with no record behind it is not skipped; the
        // call throws.
        assertThrows(RuntimeException.class, () -> ProjectAuditHelper.setProAppReportStatus(bare, "B"));
    }

    private DynamicObject withProject(Object status, boolean report, boolean needApproval) {
        // The number includes both flags, so each call in the loop below saves a distinct project.
        DynamicObject pro = save("bd_project", "number", "PRO" + report + needApproval, "prostatus", status);
        DynamicObject a = load(app);
        a.set("pro", pro);
        a.set("isreport", report);
        a.set("needapproval", needApproval);
        SaveServiceHelper.save(new DynamicObject[]{a});
        return load(a);
    }

    private static Object status(String number) {
        // Looks up the project status key by its number, such as APPROVAL_IN.
        return BusinessDataServiceHelper.loadSingle("bd_projectstatus", "id",
                new QFilter[]{new QFilter("number", "=", number)}).getPkValue();
    }

    @Test
    void setProStatusReplacesTheRowsAndSetsAnEmptyProjectStatus() {
        DynamicObject a = withProject(0L, false, false);
        // A stale row for the approval, which setProStatus is expected to replace.
        save("pmas_prostatus", "proapproval", a.getPkValue(), "projectstatus", status("APPROVAL_SUCC"));
        ProjectApprovalHelper.setProStatus(a);
        // The project had an empty status (key 0), so setProStatus fills it with APPROVAL_IN.
        assertEquals(status("APPROVAL_IN"), load(a.getDynamicObject("pro")).get("prostatus_id"));
        DynamicObject[] all = rows("pmas_prostatus", "proapproval", a.getPkValue());
        assertEquals(1, all.length);
        DynamicObject start = ProjectApprovalHelper.getProStatus(a.getPkValue(), "PROPOSALSTAGE_S", "APPROVAL_IN");
        assertEquals(all[0].getPkValue(), start.getPkValue());
        // The stale APPROVAL_SUCC row is gone; only the new stage row remains.
        assertNull(ProjectApprovalHelper.getProStatus(a.getPkValue(), "PROPOSALSTAGE_S", "APPROVAL_SUCC"));
    }

    @Test
    void setProStatusKeepsTheProjectStatusOtherwise() {
        Object succ = status("APPROVAL_SUCC");
        // Case 1: the project already has a status, so it keeps it. Case 2: the status is empty
        // but isreport is true, so it stays 0. Both cases still get the APPROVAL_IN row.
        Object[][] cases = {{succ, false, false}, {0L, true, false}};
        for (Object[] c : cases) {
            DynamicObject a = withProject(c[0], (Boolean) c[1], (Boolean) c[2]);
            ProjectApprovalHelper.setProStatus(a);
            Object expected = c[0].equals(0L) ? 0L : succ;
            assertEquals(expected, load(a.getDynamicObject("pro")).get("prostatus_id"));
            assertNotNull(ProjectApprovalHelper.getProStatus(a.getPkValue(), "PROPOSALSTAGE_S", "APPROVAL_IN"));
        }
    }

    @Test
    void deleteProStatusClearsStatusesAndRows() {
        DynamicObject a = withProject(0L, false, false);
        ProjectApprovalHelper.setProStatus(a);
        Object proId = a.getDynamicObject("pro").getPkValue();
        // A status row linked only by project, which deleteProStatus must remove as well.
        save("pmas_prostatus", "project", proId);
        // Confirms setProStatus also wrote a status onto the approval itself.
        assertNotEquals(0L, load(a).get("prostatus_id"));
        ProjectApprovalHelper.deleteProStatus(load(a));
        assertEquals(0L, load(a).get("prostatus_id"));
        assertEquals(0L, load(a.getDynamicObject("pro")).get("prostatus_id"));
        assertEquals(0, rows("pmas_prostatus", "proapproval", a.getPkValue()).length);
        assertEquals(0, rows("pmas_prostatus", "project", proId).length);
    }

    @Test
    void proposalAndBudgetBaseLinksAreAddedAndRemoved() {
        DynamicObject proposal = save("pmim_projectproposal", "billno", "PP1", "bizstatus", "NORMAL");
        DynamicObject base = save("pmim_budgetbase", "number", "BB1", "proproposal", proposal);
        DynamicObject other = host.approval("P009", "九号路", "NOTCONTROL");
        // Both approvals point at one proposal, whose budget base links back to it. Each sync
        // appends that approval's key.
        for (DynamicObject a : new DynamicObject[]{app, other}) {
            a.set("proproposal", proposal);
            SaveServiceHelper.save(new DynamicObject[]{a});
            ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(load(a));
        }
        List<Object> both = List.of(app.getPkValue(), other.getPkValue());
        assertEquals(both, keys(load(proposal), "project", "fbasedataid"));
        assertEquals(both, keys(load(proposal), "projectname", "fbasedataid"));
        assertEquals("APPROVAL", load(proposal).getString("bizstatus"));
        assertEquals(both, keys(load(base), "projectname", "fbasedataid"));

        ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(app);
        List<Object> rest = List.of(other.getPkValue());
        assertEquals(rest, keys(load(proposal), "projectname", "fbasedataid"));
        // The proposal stays in APPROVAL status while another approval is still linked.
        assertEquals("APPROVAL", load(proposal).getString("bizstatus"));
        assertEquals(rest, keys(load(base), "projectname", "fbasedataid"));
        ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(other);
        assertEquals(List.of(), keys(load(proposal), "project", "fbasedataid"));
        // Removing the last linked approval turns the proposal back to NORMAL.
        assertEquals("NORMAL", load(proposal).getString("bizstatus"));
        assertEquals(List.of(), keys(load(base), "projectname", "fbasedataid"));

        DynamicObject own = save("pmim_budgetbase", "number", "BB2");
        other.set("proproposal", null);
        // With no proposal, the budget base named in bugproname is linked directly.
        other.set("bugproname", own);
        SaveServiceHelper.save(new DynamicObject[]{other});
        ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(load(other));
        assertEquals(rest, keys(load(own), "projectname", "fbasedataid"));
        ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(other);
        assertEquals(List.of(), keys(load(own), "projectname", "fbasedataid"));
    }

    private List<Object> team(DynamicObject a, String field) {
        return keys(load(a), "proappteamentity", field);
    }

    @Test
    void synProjLeaderPutsTheLeaderFirst() {
        DynamicObject none = load(app);
        // With one team row removed, the call must not add a row to this approval.
        none.getDynamicObjectCollection("proappteamentity").remove(0);
        ProjectApprovalHelper.synProjLeader(none);
        assertEquals(1, none.getDynamicObjectCollection("proappteamentity").size());
        DynamicObject a = withProject(0L, false, false);
        // The leader contact number should be copied onto the leader's row as teamtelno.
        a.set("leaderconttype", "13900000000");
        List<Object> rowIds = keys(a, "proappteamentity", "id");
        Object leader = host.leader.getPkValue(), member = host.member.getPkValue();
        // leader absent: the one row left holds the leader user with the member role
        a.getDynamicObjectCollection("proappteamentity").remove(0);
        // The remaining row holds the leader user but still has the member role, so it does not
        // count as the leader row.
        a.getDynamicObjectCollection("proappteamentity").get(0).set("teamuser", leader);
        ProjectApprovalHelper.synProjLeader(a);
        SaveServiceHelper.save(new DynamicObject[]{a});
        assertEquals(List.of(leader, leader), team(a, "teamuser"));
        assertEquals(List.of(HostData.LEADER_ROLE, "ROLE_MEMBER"), team(a, "teamrole"));
        // A leader row is inserted first, and the existing row keeps its key in second place.
        assertEquals(rowIds.get(1), team(a, "id").get(1));
        assertEquals("13900000000", load(a).getDynamicObjectCollection("proappteamentity").get(0).getString("teamtelno"));
        assertTrue(load(a).getDynamicObjectCollection("proappteamentity").get(0).getBoolean("ischarge"));

        // leader present second: moved up, the others kept in order with their keys
        a = load(a);
        a.getDynamicObjectCollection("proappteamentity").get(1).set("teamuser", member);
        // Moves the leader row to the end and makes the other row the member, so the leader is no
        // longer first.
        a.getDynamicObjectCollection("proappteamentity").add(a.getDynamicObjectCollection("proappteamentity").remove(0));
        SaveServiceHelper.save(new DynamicObject[]{a});
        rowIds = team(a, "id");
        a = load(a);
        ProjectApprovalHelper.synProjLeader(a);
        SaveServiceHelper.save(new DynamicObject[]{a});
        assertEquals(List.of(leader, member), team(a, "teamuser"));
        // The member row, first before the call, moves to second with its key unchanged.
        assertEquals(rowIds.get(0), team(a, "id").get(1));
    }
}
