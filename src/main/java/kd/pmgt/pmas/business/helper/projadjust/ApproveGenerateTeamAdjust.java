/*
 * Builds the inner-team rows of an adjustment document in which the new project leader joins the
 * team. updateChTeamentry adds one incoming leader row. updateChdTeamEntry forms the resulting
 * team from the current members followed by every change row, so it has to run after the change
 * rows are in place.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

public class ApproveGenerateTeamAdjust implements IGenerateTeamAdjust{

    /**
     * Adds a single row for the leader taken from GenerateParam, with the leader role, the note
     * text from descEnum and the charge flag set, marked IN. Rows already in the entry stay.
     */
    @Override
    public void updateChTeamentry(DynamicObject dbTeamAdjust, GenerateParam generateParam, TeamAdjustDescEnum descEnum) {
        // 更新变更团队
        DynamicObjectCollection chteamentryObjs = dbTeamAdjust.getDynamicObjectCollection("chteamentry");
        DynamicObject newChteamEntry = chteamentryObjs.addNew();
        newChteamEntry.set("chmember", generateParam.getProjLeaderObj());
        newChteamEntry.set("chrole", ProjectApprovalHelper.getProjLeaderRoleObj());
        newChteamEntry.set("chtelno", generateParam.getTelNo());
        newChteamEntry.set("chnote", descEnum.getDesc());
        newChteamEntry.set("ischargech", Boolean.TRUE);
        newChteamEntry.set("changetype", TeamAdjustTypeEnum.IN.getValue());
        dbTeamAdjust.set("chteamentry", chteamentryObjs);
    }

    @Override
    public void updateChdTeamEntry(DynamicObject teamAdjustObj) {
        // 更新变更后团队
        DynamicObjectCollection chdteamentryObjs = teamAdjustObj.getDynamicObjectCollection("chdteamentry");
        // 调整前成员
        DynamicObjectCollection nowMembers = teamAdjustObj.getDynamicObjectCollection("nowteamentry");
        // Current members come first, with their charge flag copied from ischargepre. Phone
        // numbers are read as strings.
        for (DynamicObject nowMember : nowMembers) {
            DynamicObject addNew = chdteamentryObjs.addNew();
            addNew.set("chdmember", nowMember.get("member"));
            addNew.set("chdrole", nowMember.get("role"));
            addNew.set("chdtelno", nowMember.getString("telno"));
            addNew.set("chdnote", nowMember.get("note"));
            addNew.set("ischargechd", nowMember.get("ischargepre"));
        }
        teamAdjustObj.set("chdteamentry", chdteamentryObjs);
        // 变更团队
        DynamicObjectCollection chteamentryObjs = teamAdjustObj.getDynamicObjectCollection("chteamentry");
        // 变更后成员
        for (DynamicObject chObj : chteamentryObjs) {
            // Every change row is appended whatever its changetype, unlike the leader-change
            // variant, which leaves out members marked OUT. For example, three current members
            // plus the one leader row give four rows.
            DynamicObject addNew = chdteamentryObjs.addNew();
            addNew.set("chdmember", chObj.get("chmember"));
            addNew.set("chdrole", chObj.get("chrole"));
            addNew.set("chdtelno", chObj.getString("chtelno"));
            addNew.set("chdnote", chObj.get("chnote"));
            addNew.set("ischargechd", chObj.get("ischargech"));
        }
        teamAdjustObj.set("chdteamentry", chdteamentryObjs);
    }
}
