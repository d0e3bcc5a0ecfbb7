/*
 * Tests that each team-adjustment generator saves an audited adjustment bill for a seeded project
 * and fills its team entries as expected. seed runs before every test. It registers the TA
 * numbering rule for pmas_teamadjust and saves a project, a business partner, a current team led
 * by host.leader with phone 139, and one external member. Each test builds its input with param,
 * runs one generator, loads the bill by number through saved (which checks the header), and
 * compares entries flattened by rows. Within a test, numbers go TA0001 then TA0002, one per
 * generated bill.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import example.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TeamAdjustTest {
    HostData host;
    DynamicObject project;
    DynamicObject partner;

    @BeforeEach
    void seed() {
        host = HostData.seed();
        CodeRuleServiceHelper.addCodeRule("pmas_teamadjust", "TA");
        project = HostData.save("bd_project", "number", "P001", "pmascreateorg", host.org);
        partner = HostData.save("bd_bizpartner", "number", "BP01");
        // Seeds the current team with host.leader and phone 139 under the approval note; its
        // charge flag later reads as 1, while generated rows carry true.
        ProjectApprovalHelper.createnNowTeam(project, host.leader, "139", TeamAdjustDescEnum.PROJ_APPROVE, true);
        // This external member never gets a phone, which is why its telno later prints as null.
        HostData.save("pmas_outnowteam", "project", project, "member", "王五", "outpartner", host.member,
                "roleobj", host.memberRole, "outbizparter", partner);
    }

    /**
     * The team snapshots are taken when this is called, so call it after seed and before the
     * generator runs; the new leader always gets phone 138.
     */
    GenerateParamBuilder param(DynamicObject newLeader) {
        return GenerateParamBuilder.generateParam().withProjectObj(project).withProjLeaderObj(newLeader).withTelNo("138")
                .withPreNowTeamMenbers(ProjectApprovalHelper.getNowTeamMenbers(project))
                .withPreOutNowTeamMenbers(ProjectApprovalHelper.getOutNowTeamMenbers(project));
    }

    /** The saved adjustment with this number, checked as generated for the project by the current user. */
    DynamicObject saved(String billNo) {
        // If no bill has this number and the load gives null, the next line fails with a
        // NullPointerException rather than an assertion.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmas_teamadjust", new QFilter[]{new QFilter("billno", "=", billNo)});
        assertEquals(project.getPkValue(), bill.getDynamicObject("project").getPkValue());
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("ADJUST", bill.getString("type"));
        // Every test expects the seeded leader and phone here, even the one that names host.member
        // as the new leader.
        assertEquals(host.leader.getPkValue(), bill.getDynamicObject("proleader").getPkValue());
        assertEquals("139", bill.getString("leaderconttype"));
        assertEquals(host.org.getPkValue(), bill.getDynamicObject("org").getPkValue());
        assertEquals(host.org.getPkValue(), bill.getDynamicObject("createorg").getPkValue());
        for (String user : new String[]{"creator", "modifier", "auditor"}) {
            assertEquals(host.leader.getPkValue(), bill.getDynamicObject(user).getPkValue());
        }
        assertNotNull(bill.getDate("auditdate"));
        return bill;
    }

    /** Per row of the entry: the values of the fields joined by '/' (a reference gives its key). */
    static List<String> rows(DynamicObject bill, String entry, String... fields) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                // References print as their key and unset fields as null, and every field ends
                // with '/', e.g. a row with name N and no phone gives "N/null/".
                text.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('/');
            }
            out.add(text.toString());
        }
        return out;
    }

    @Test
    void changeLeaderSwapsTheLeader() {
        // Passing the former leader and phone is what makes the generator add an OUT row for them.
        GenerateParam p = param(host.member).withOriProjLeaderObj(host.leader).withOriTelNo("139").build();
        assertTrue(new ChLeaderGenerateTeamAdjust().generateTeamAdjust(p, TeamAdjustDescEnum.CHANGE_LEADER).isSuccess());
        DynamicObject bill = saved("TA0001");
        Object lead = host.leader.getPkValue(), mem = host.member.getPkValue(), role = HostData.LEADER_ROLE;
        assertEquals("变更项目负责人", bill.getString("description"));
        assertEquals(List.of(lead + "/" + role + "/139/项目立项/1/"),
                rows(bill, "nowteamentry", "member", "role", "telno", "note", "ischargepre"));
        // The new leader comes IN with 138 from withTelNo and the former one goes OUT with 139
        // from withOriTelNo, both under the change description.
        assertEquals(List.of(mem + "/" + role + "/138/变更项目负责人/true/IN/", lead + "/" + role + "/139/变更项目负责人/true/OUT/"),
                rows(bill, "chteamentry", "chmember", "chrole", "chtelno", "chnote", "ischargech", "changetype"));
        assertEquals(List.of(mem + "/" + role + "/138/true/"), rows(bill, "chdteamentry", "chdmember", "chdrole", "chdtelno", "ischargechd"));
        String out = "王五/" + mem + "/" + host.memberRole.getPkValue() + "/" + partner.getPkValue() + "/";
        // External members pass into the before and after entries unchanged, and no external
        // change row is made.
        assertEquals(List.of(out), rows(bill, "outnowteamentry", "outmember", "outpartner", "outroleobj", "outbizpartner"));
        assertEquals(List.of(out), rows(bill, "outchdteamentry", "outchdmember", "outchdpartner", "outchdroleobj", "outchdbizpartner"));
        assertTrue(bill.getDynamicObjectCollection("chteamouterentry").isEmpty());

        // without a former leader: no OUT row, the current team stays
        new ChLeaderGenerateTeamAdjust().generateTeamAdjust(param(host.member).build(), TeamAdjustDescEnum.CHANGE_LEADER);
        bill = saved("TA0002");
        assertEquals(List.of("IN/"), rows(bill, "chteamentry", "changetype"));
        // The seeded leader stays first and the new one is appended.
        assertEquals(List.of(lead + "/", mem + "/"), rows(bill, "chdteamentry", "chdmember"));
    }

    @Test
    void approveAddsTheLeaderToTheCurrentTeam() {
        assertTrue(new ApproveGenerateTeamAdjust().generateTeamAdjust(param(host.member).build(), TeamAdjustDescEnum.PROJ_APPROVE).isSuccess());
        DynamicObject bill = saved("TA0001");
        assertEquals(List.of(host.member.getPkValue() + "/项目立项/true/IN/"),
                rows(bill, "chteamentry", "chmember", "chnote", "ischargech", "changetype"));
        // The team after approval keeps the seeded leader row (flag 1) and appends the member with
        // flag true.
        assertEquals(List.of(host.leader.getPkValue() + "/项目立项/1/", host.member.getPkValue() + "/项目立项/true/"),
                rows(bill, "chdteamentry", "chdmember", "chdnote", "ischargechd"));
    }

    @Test
    void addMembersAppliesExternalMembersIn() {
        // A detached collection of the default row type, holding the one new external member.
        DynamicObjectCollection added = new DynamicObjectCollection();
        DynamicObject row = added.addNew();
        row.set("outmember", "赵六");
        row.set("outtelno", "137");
        row.set("outnote", "监理");
        // With no new leader and a null description enum, only the external addition takes effect.
        GenerateParam p = param(null).withOutAddMembers(added).build();
        assertTrue(new AddTmemberGenerateTeamAdjust().generateTeamAdjust(p, null).isSuccess());
        DynamicObject bill = saved("TA0001");
        assertEquals(List.of("赵六/137/监理/APPLY_IN/"), rows(bill, "chteamouterentry", "outchmember", "outchtelno", "outchnote", "outchangetype"));
        // The seeded member is kept with its unset phone, and the new one is appended with 137.
        assertEquals(List.of("王五/null/", "赵六/137/"), rows(bill, "outchdteamentry", "outchdmember", "outchdtelno"));
        assertTrue(bill.getDynamicObjectCollection("chteamentry").isEmpty());
        assertEquals(List.of(host.leader.getPkValue() + "/1/"), rows(bill, "chdteamentry", "chdmember", "ischargechd"));
        // With a null description enum, the bill's description stays unset.
        assertNull(bill.get("description"));
    }
}
