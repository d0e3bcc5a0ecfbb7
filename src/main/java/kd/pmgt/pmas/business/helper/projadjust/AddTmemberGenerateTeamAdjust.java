/*
 * Builds the outer-team rows of a team adjustment document for members who apply to join.
 * updateOutChTeamentry turns each pending outer member from the GenerateParam into a change row
 * marked APPLY_IN. updateOutChdTeamEntry then builds the resulting outer team by appending the
 * current outer members, followed by those change rows. The second method reads what the first
 * wrote, so it must run afterwards for the applicants to appear in the resulting team.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class AddTmemberGenerateTeamAdjust implements IGenerateTeamAdjust{
    /**
     * Appends one chteamouterentry row per pending member, copying member, role, phone and note
     * field by field. Rows already in the entry are kept, so a repeated call adds the same
     * applicants again.
     */
    @Override
    public void updateOutChTeamentry(DynamicObject teamAdjustObj, GenerateParam generateParam, TeamAdjustDescEnum descEnum) {
        DynamicObjectCollection outAddMembers = generateParam.getOutAddMembers();
        DynamicObjectCollection chteamentryObjs = teamAdjustObj.getDynamicObjectCollection("chteamouterentry");
        for (DynamicObject entryItem : outAddMembers) {
            DynamicObject newChteamEntry = chteamentryObjs.addNew();
            newChteamEntry.set("outchmember", entryItem.get("outmember"));
            newChteamEntry.set("outchrole", entryItem.get("outrole"));
            newChteamEntry.set("outchtelno", entryItem.get("outtelno"));
            newChteamEntry.set("outchnote", entryItem.get("outnote"));
            newChteamEntry.set("outchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
        }
        teamAdjustObj.set("chteamouterentry", chteamentryObjs);
    }

    @Override
    public void updateOutChdTeamEntry(DynamicObject teamAdjustObj) {
        // 变更后成员
        DynamicObjectCollection outChdMembers = teamAdjustObj.getDynamicObjectCollection("outchdteamentry");
        // 审批前成员
        DynamicObjectCollection outNowMembers = teamAdjustObj.getDynamicObjectCollection("outnowteamentry");
        // An empty current team skips straight to the change rows. For example, two current
        // members and one applicant give three result rows, with the current ones first.
        if(!CollectionUtils.isEmpty(outNowMembers)){
            for(DynamicObject outNowMember : outNowMembers){
                DynamicObject newOutChdMember = outChdMembers.addNew();
                newOutChdMember.set("outchdmember",outNowMember.get("outmember"));
                newOutChdMember.set("outchdtelno",outNowMember.get("outtelno"));
                newOutChdMember.set("outchdrole",outNowMember.get("outrole"));
                newOutChdMember.set("outchdnote",outNowMember.get("outnote"));
            }
        }
        DynamicObjectCollection outChMembers = teamAdjustObj.getDynamicObjectCollection("chteamouterentry");
        if(!CollectionUtils.isEmpty(outChMembers)){
            for(DynamicObject outChMember : outChMembers){
                DynamicObject newOutChdMember = outChdMembers.addNew();
                newOutChdMember.set("outchdmember",outChMember.get("outchmember"));
                newOutChdMember.set("outchdtelno",outChMember.get("outchtelno"));
                newOutChdMember.set("outchdrole",outChMember.get("outchrole"));
                newOutChdMember.set("outchdnote",outChMember.get("outchnote"));
            }
        }
        teamAdjustObj.set("outchdteamentry", outChdMembers);
    }
}
