/*
 * Checks the project team helpers: ProjectApprovalHelper for a project's current team,
 * ProjTeamOpHelper for team bill audit, unaudit and the checks before submit and unaudit, and
 * ProjectTeamHelper for the partner and org pickers. Each test starts from a fresh seed and a
 * saved project P001 created by the host org. Team bills are built in memory and passed straight
 * to the operation helpers. col() and managers() read the stored results back: the current team
 * tables by project, and the manager list of the project's approval. cancel() runs a
 * before-operation check and returns its refusal message, or null when the operation may go on.
 */
package kd.pmgt.pmas.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjectTeamTest {
    HostData host;
    DynamicObject project;

    @BeforeEach
    void seed() {
        host = HostData.seed();
        project = HostData.save("bd_project", "number", "P001", "name", "园区", "pmascreateorg", host.org);
    }

    /** Values of a field of the project's rows of the entity (a reference gives its key). */
    List<Object> col(String entity, String field) {
        List<Object> values = new ArrayList<>();
        QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter("project", "=", project.getPkValue())})
                .forEach(r -> values.add(r.get(field)));
        return values;
    }

    /**
     * Reloads the approval and collects the fbasedataid key of each row of its multi-valued
     * promanager field.
     */
    static List<Object> managers(DynamicObject approval) {
        List<Object> ids = new ArrayList<>();
        BusinessDataServiceHelper.loadSingle(approval.getPkValue(), "pmas_pro_approval")
                .getDynamicObjectCollection("promanager").forEach(r -> ids.add(r.getDynamicObject("fbasedataid").getPkValue()));
        return ids;
    }

    static String cancel(boolean submit, DynamicObject bill) {
        // The operation name follows the flag: true runs the submit check, false the unaudit
        // check.
        BeforeOperationArgs args = new BeforeOperationArgs(submit ? "submit" : "unaudit", new DynamicObject[]{bill});
        if (submit) {
            ProjTeamOpHelper.beforeDoSubmitOp(args);
        } else {
            ProjTeamOpHelper.beforeDoUnaudit(args);
        }
        // A message is set exactly when the operation is cancelled, so null means allowed.
        assertEquals(args.isCancel(), args.getCancelMessage() != null);
        return args.getCancelMessage();
    }

    @Test
    void currentTeamIsSavedAndReadBack() {
        // true marks the leader as in charge; both calls report success.
        assertTrue(ProjectApprovalHelper.createnNowTeam(project, host.leader, "139", TeamAdjustDescEnum.PROJ_APPROVE, true));
        assertTrue(ProjectApprovalHelper.createnNowTeam(project, host.member, "138", TeamAdjustDescEnum.CHANGE_LEADER, false));
        DynamicObject lead = ProjectApprovalHelper.getNowTeamObj(host.leader, project);
        // The person in charge gets seqno −1 and the leader role, while other members get 0. The
        // description is the text of PROJ_APPROVE.
        assertEquals(-1, lead.getInt("seqno"));
        assertTrue(lead.getBoolean("ischarge"));
        assertEquals("139", lead.getString("telno"));
        assertEquals("项目立项", lead.getString("description"));
        assertEquals(HostData.LEADER_ROLE, lead.getDynamicObject("role").getPkValue());
        assertEquals(0, ProjectApprovalHelper.getNowTeamObj(host.member, project).getInt("seqno"));
        assertEquals(2, ProjectApprovalHelper.getNowTeamMenbers(project).length);
        // Only the member in charge counts as a manager.
        DynamicObject[] managers = ProjectApprovalHelper.getNowTeamManager(project.getPkValue());
        assertEquals(1, managers.length);
        assertEquals(host.leader.getPkValue(), managers[0].getDynamicObject("member").getPkValue());
        assertNotNull(ProjectApprovalHelper.getNowTeamObj(project.getPkValue()));
        assertTrue(ProjectApprovalHelper.existsProjLeader(host.leader, project));
        // An outside team row names the person as text and links a partner and a role.
        // existsOutMember matches on both, so the leader does not match.
        HostData.save("pmas_outnowteam", "project", project, "member", "王五", "outpartner", host.member, "roleobj", host.memberRole);
        assertEquals("王五", ProjectApprovalHelper.getOutNowTeamMenbers(project)[0].getString("member"));
        assertTrue(ProjectApprovalHelper.existsOutMember(host.member, host.memberRole, project));
        assertFalse(ProjectApprovalHelper.existsOutMember(host.leader, host.memberRole, project));
    }

    @Test
    void currentTeamReadersGiveNothingForOtherProjectNullProjectOrMissingRole() {
        ProjectApprovalHelper.createnNowTeam(project, host.leader, "139", TeamAdjustDescEnum.PROJ_APPROVE, true);
        // The readers give false or null for a project without team rows, and null for a null
        // project.
        DynamicObject other = HostData.save("bd_project", "number", "P002");
        assertFalse(ProjectApprovalHelper.existsProjLeader(host.leader, other));
        assertNull(ProjectApprovalHelper.getNowTeamObj(other.getPkValue()));
        assertNull(ProjectApprovalHelper.getNowTeamObj(null));
        assertNull(ProjectApprovalHelper.getNowTeamMenbers(null));
        assertNull(ProjectApprovalHelper.getOutNowTeamMenbers(null));
        // With the leader role deleted, each reader that needs that role returns null, even for
        // the project that has a leader.
        DeleteServiceHelper.delete("perm_role", new QFilter[]{new QFilter("id", "=", HostData.LEADER_ROLE)});
        assertNull(ProjectApprovalHelper.getProjLeaderRoleObj());
        assertNull(ProjectApprovalHelper.getNowTeamObj(project.getPkValue()));
        assertNull(ProjectApprovalHelper.getNowTeamObj(host.leader, project));
    }

    @Test
    void auditAndUnauditRewriteCurrentTeamAndManagers() {
        // An approval with the project's number and name, whose promanager list the audits below
        // rewrite.
        DynamicObject approval = host.approval("P001", "园区", "NOTCONTROL");
        DynamicObject newBill = HostData.obj("pmas_team", "billno", "T1", "type", "NEW", "project", project);
        DynamicObject row = newBill.getDynamicObjectCollection("teamentry").addNew();
        row.set("member", host.leader);
        row.set("role", host.leaderRole);
        row.set("ischarge", true);
        row = newBill.getDynamicObjectCollection("teamentry").addNew();
        row.set("member", host.member);
        row.set("role", host.memberRole);
        newBill.getDynamicObjectCollection("outerteamentry").addNew().set("outerteamuser", "王五");
        // Auditing a NEW team bill writes the inner and outer members to the current team tables
        // and sets the approval's managers to the member in charge.
        ProjTeamOpHelper.doBeginAudit(new DynamicObject[]{newBill});
        assertEquals(List.of(host.leader.getPkValue(), host.member.getPkValue()), col("pmas_nowteam", "member"));
        assertEquals(List.of("王五"), col("pmas_outnowteam", "member"));
        assertEquals(List.of(host.leader.getPkValue()), managers(approval));

        // nowteamentry holds the team before the change and chdteamentry the team after it; the
        // outer entries do the same for outside members.
        DynamicObject adjust = HostData.obj("pmas_teamadjust", "billno", "A1", "type", "ADJUST", "project", project);
        row = adjust.getDynamicObjectCollection("nowteamentry").addNew();
        row.set("member", host.leader);
        row.set("ischargepre", true);
        row = adjust.getDynamicObjectCollection("chdteamentry").addNew();
        row.set("chdmember", host.member);
        row.set("ischargechd", true);
        adjust.getDynamicObjectCollection("outnowteamentry").addNew().set("outmember", "王五");
        adjust.getDynamicObjectCollection("outchdteamentry").addNew().set("outchdmember", "赵六");
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        // Audit replaces the current team with the after state: the member alone, in charge and so
        // the only manager, and 赵六 outside.
        ProjTeamOpHelper.doBeginAudit(new DynamicObject[]{adjust});
        assertEquals(List.of(host.member.getPkValue()), col("pmas_nowteam", "member"));
        assertEquals(List.of("赵六"), col("pmas_outnowteam", "member"));
        assertEquals(List.of(host.member.getPkValue()), managers(approval));

        // Unauditing the adjust bill restores the before state: the leader in charge and 王五
        // outside.
        ProjTeamOpHelper.doBeginUnAudit(new DynamicObject[]{adjust});
        assertEquals(List.of(host.leader.getPkValue()), col("pmas_nowteam", "member"));
        assertEquals(List.of("王五"), col("pmas_outnowteam", "member"));
        assertEquals(List.of(host.leader.getPkValue()), managers(approval));

        // Unauditing the NEW bill empties both tables and the manager list.
        ProjTeamOpHelper.doBeginUnAudit(new DynamicObject[]{newBill});
        assertTrue(col("pmas_nowteam", "id").isEmpty());
        assertTrue(col("pmas_outnowteam", "id").isEmpty());
        assertTrue(managers(approval).isEmpty());
    }

    @Test
    void submitIsRefusedForEmptyTeams() {
        DynamicObject newBill = HostData.obj("pmas_team", "billno", "T1", "type", "NEW", "project", project);
        // Outer members alone do not count, so the submit is refused with a no-members message
        // naming the bill number.
        newBill.getDynamicObjectCollection("outerteamentry").addNew().set("outerteamuser", "王五");
        assertEquals("单据编号：T1。团队无成员，无法提交。", cancel(true, newBill));
        newBill.getDynamicObjectCollection("teamentry").addNew().set("member", host.leader);
        assertNull(cancel(true, newBill));

        // Changed rows alone are refused because the adjustment detail is empty. With a detail row
        // but no member left after the change, a different message is given. An outside member
        // after the change lets the submit pass.
        DynamicObject adjust = HostData.obj("pmas_teamadjust", "billno", "A1", "type", "ADJUST", "project", project);
        adjust.getDynamicObjectCollection("chdteamentry").addNew().set("chdmember", host.leader);
        assertEquals("单据编号：A1。“团队调整明细”为空，无法提交。", cancel(true, adjust));
        adjust.getDynamicObjectCollection("chteamouterentry").addNew().set("outchmember", "王五");
        adjust.getDynamicObjectCollection("chdteamentry").clear();
        assertEquals("单据编号：A1。团队调整后无成员，无法提交。", cancel(true, adjust));
        adjust.getDynamicObjectCollection("outchdteamentry").addNew().set("outchdmember", "王五");
        assertNull(cancel(true, adjust));
        // a saved bill is checked as stored, not as passed in
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        adjust.getDynamicObjectCollection("outchdteamentry").clear();
        assertNull(cancel(true, adjust));
    }

    @Test
    void unauditIsRefusedAfterLaterBills() {
        DynamicObject newBill = HostData.save("pmas_team", "billno", "T1", "type", "NEW", "project", project);
        // With no later bill, the NEW bill may be unaudited.
        assertNull(cancel(false, newBill));
        // Once an adjust bill exists for the project, the NEW bill can no longer be unaudited.
        DynamicObject adjust = HostData.save("pmas_teamadjust", "billno", "A1", "type", "ADJUST", "project", project,
                "createtime", HostData.date(2026, 3, 1), "auditdate", HostData.date(2026, 3, 2));
        assertEquals("单据编号：T1。调整单已存在，无法反审核。", cancel(false, newBill));
        assertNull(cancel(false, adjust));
        // A2, created after A1's audit date, blocks unauditing A1.
        HostData.save("pmas_teamadjust", "billno", "A2", "type", "ADJUST", "project", project,
                "createtime", HostData.date(2026, 3, 5));
        assertEquals("单据编号：A1。调整单已存在，无法反审核。", cancel(false, adjust));

        DynamicObject other = HostData.save("bd_project", "number", "P002");
        DynamicObject otherBill = HostData.save("pmas_team", "billno", "T2", "type", "NEW", "project", other);
        // An add-member bill blocks only when its audit status is AUDITED; status A does not
        // block.
        HostData.save("pmas_addtmemberbill", "project", other, "billstatus", "C", "auditstatus", "A");
        assertNull(cancel(false, otherBill));
        HostData.save("pmas_addtmemberbill", "project", other, "billstatus", "C", "auditstatus", "AUDITED");
        assertEquals("单据编号：T2。项目已存在审核同意的添加团队成员单，无法反审核。请直接调整团队。", cancel(false, otherBill));

        // an adjust bill with no audit date: nothing is later than it, it does not block itself
        DynamicObject third = HostData.save("bd_project", "number", "P003");
        assertNull(cancel(false, HostData.save("pmas_teamadjust", "billno", "A3", "type", "ADJUST", "project", third,
                "createtime", HostData.date(2026, 3, 1))));
    }

    @Test
    void pickersReadPartnersAndOrgs() {
        // With no partner users, the picker gets no filter but still shows external users only.
        ListShowParameter list = new ListShowParameter();
        ProjectTeamHelper.beforeF7OutPartner(list);
        assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
        assertEquals(true, list.getCustomParam("isOnlyShowExternalUser"));
        DynamicObject partner = HostData.save("bd_bizpartner", "number", "BP01");
        HostData.save("bos_bizpartneruser", "user", host.member, "bizpartner", partner, "enable", true);
        // One enabled partner user and one disabled user without a partner: the single filter
        // picked up keeps only the enabled one.
        HostData.save("bos_bizpartneruser", "user", host.leader, "enable", false);
        ProjectTeamHelper.beforeF7OutPartner(list);
        QFilter[] filters = list.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        assertEquals(1, filters.length);
        assertEquals(List.of(host.member.getPkValue()), QueryServiceHelper.query("bos_user", "id", filters).stream().map(r -> r.get("id")).toList());

        // The leader's admin org is the host org. A user saved with nothing else has neither an
        // admin org nor a partner.
        assertEquals(host.org.getPkValue(), ProjectTeamHelper.getUserAdminOrgId((Long) host.leader.getPkValue()).getPkValue());
        DynamicObject loner = HostData.save("bos_user", "number", "U003");
        assertNull(ProjectTeamHelper.getUserAdminOrgId((Long) loner.getPkValue()));
        assertEquals(partner.getPkValue(), ProjectTeamHelper.getBizPartner(host.member.getPkValue()).getPkValue());
        assertNull(ProjectTeamHelper.getBizPartner(loner.getPkValue()));
    }
}
