/*
 * Builds the inner-team rows for a change of project leader. updateChTeamentry records the new
 * leader as an IN row and, when there was one, the former leader as an OUT row. updateChdTeamEntry
 * then derives the resulting team from the current members and those rows: a current member that
 * getAdjustObj matches to a non-IN row with the same person and role is left out, unmatched
 * members are copied, and every IN row is appended at the end. The result depends on the change
 * rows, so updateChTeamentry must run first.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ChLeaderGenerateTeamAdjust implements IGenerateTeamAdjust {
    /**
     * Both rows use the project-leader role and the change-leader note regardless of other input,
     * and both set the charge flag. With no former leader, only the IN row is added.
     */
    @Override
    public void updateChTeamentry(DynamicObject teamAdjustObj, GenerateParam generateParam, TeamAdjustDescEnum descEnum) {
        DynamicObjectCollection chteamentryObjs = teamAdjustObj.getDynamicObjectCollection("chteamentry");
        DynamicObject newChteamEntry = chteamentryObjs.addNew();
        newChteamEntry.set("chmember", generateParam.getProjLeaderObj());
        newChteamEntry.set("chrole", ProjectApprovalHelper.getProjLeaderRoleObj());
        newChteamEntry.set("chtelno", generateParam.getTelNo());
        newChteamEntry.set("chnote", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        newChteamEntry.set("ischargech", Boolean.TRUE);
        newChteamEntry.set("changetype", TeamAdjustTypeEnum.IN.getValue());
        // 原项目负责人不为空
        if(generateParam.getOriProjLeaderObj() != null) {
            DynamicObject delChteamEntry = chteamentryObjs.addNew();
            delChteamEntry.set("chmember", generateParam.getOriProjLeaderObj());
            delChteamEntry.set("chrole", ProjectApprovalHelper.getProjLeaderRoleObj());
            delChteamEntry.set("chtelno", generateParam.getOriTelNo());
            delChteamEntry.set("chnote", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
            delChteamEntry.set("ischargech", Boolean.TRUE);
            delChteamEntry.set("changetype", TeamAdjustTypeEnum.OUT.getValue());
            teamAdjustObj.set("chteamentry", chteamentryObjs);
        }
    }

    @Override
    public void updateChdTeamEntry(DynamicObject teamAdjustObj) {
        DynamicObjectCollection chdteamentryObjs = teamAdjustObj.getDynamicObjectCollection("chdteamentry");
        DynamicObjectCollection nowMembers = teamAdjustObj.getDynamicObjectCollection("nowteamentry");
        DynamicObjectCollection chteamentryObjs = teamAdjustObj.getDynamicObjectCollection("chteamentry");
        // 添加现有成员
        for(DynamicObject nowMember : nowMembers) {
            // For example, a current team of A (leader) and B with rows C IN and A OUT yields B
            // then C: A matches the OUT row and is dropped, and C comes from the second loop. A
            // matched row whose changetype is neither OUT nor IN also leaves the member out.
            DynamicObject adjustObj = getAdjustObj(chteamentryObjs, nowMember);
            // 不存在变更团队中
            if( adjustObj == null) {
                // Unmatched members are copied as they are, including ischargepre as the charge
                // flag. Each row is built with the entry's own type and then added to the
                // collection.
                DynamicObject addNewObj = new DynamicObject(chdteamentryObjs.getDynamicObjectType());
                addNewObj.set("chdmember", nowMember.get("member"));
                addNewObj.set("chdrole", nowMember.get("role"));
                addNewObj.set("chdtelno", nowMember.getString("telno"));
                addNewObj.set("chdnote", nowMember.get("note"));
                addNewObj.set("ischargechd", nowMember.get("ischargepre"));
                chdteamentryObjs.add(addNewObj);
            } else {
                // 存在变更团队中
                String changeType = adjustObj.getString("changetype");
                // 移除的成员 不再显示 在变更后团队中
                if(TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
                } else if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
                    // 变更团队中添加的成员 也加入变更后团队中
                    DynamicObject addNewObj = new DynamicObject(chdteamentryObjs.getDynamicObjectType());
                    addNewObj.set("chdmember", adjustObj.get("chmember"));
                    addNewObj.set("chdrole", adjustObj.get("chrole"));
                    addNewObj.set("chdtelno", adjustObj.getString("chtelno"));
                    addNewObj.set("chdnote", adjustObj.get("chnote"));
                    addNewObj.set("ischargechd", adjustObj.get("ischargech"));
                    chdteamentryObjs.add(addNewObj);
                }
            }
        }
        // 添加新加入的成员
        for(DynamicObject chObj : chteamentryObjs) {
            // Only IN rows are appended here, so the former leader's OUT row never reaches the
            // resulting team. The new leader always does, even when no current member matched
            // anything.
            String changeType = chObj.getString("changetype");
            if(TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
                DynamicObject addNewObj = new DynamicObject(chdteamentryObjs.getDynamicObjectType());
                addNewObj.set("chdmember",  chObj.get("chmember"));
                addNewObj.set("chdrole", chObj.get("chrole"));
                addNewObj.set("chdtelno", chObj.getString("chtelno"));
                addNewObj.set("chdnote", chObj.get("chnote"));
                addNewObj.set("ischargechd", chObj.get("ischargech"));
                chdteamentryObjs.add(addNewObj);
            }
        }
        teamAdjustObj.set("chdteamentry", chdteamentryObjs);
    }

    /**
     * 获取对应的变更信息对象
     * @param chteamentryObjs 变更团队成员集合
     * @param nowTeamMember 现有团队成员
     * @return 匹配的变更项，不存在时返回 null
     */
    private static DynamicObject getAdjustObj(DynamicObjectCollection chteamentryObjs,DynamicObject nowTeamMember) {

        // A null or empty change collection means no current member can match, so every current
        // member is kept.
        if(CollectionUtils.isEmpty(chteamentryObjs)) {
            return null;
        }
        // 过滤出存在的变更的项
        List<DynamicObject> adjustList = chteamentryObjs.stream().filter((chObj) -> {
            // A row matches only when both members and both roles are present, their primary keys
            // are equal and its changetype is not IN. The same person under another role does not
            // match.
            DynamicObject chMemberObj = chObj.getDynamicObject("chmember");
            DynamicObject nowMemberObj = nowTeamMember.getDynamicObject("member");
            DynamicObject chMemberRole = chObj.getDynamicObject("chrole");
            DynamicObject nowMemberRole = nowTeamMember.getDynamicObject("role");
            String changeType = chObj.getString("changetype");
            // 是同个人，角色相同的非加入调整
            return (chMemberObj != null && nowMemberObj != null
                    && chMemberObj.getPkValue().equals(nowMemberObj.getPkValue()))
                    && (chMemberRole != null && nowMemberRole != null
                    && chMemberRole.getPkValue().equals(nowMemberRole.getPkValue())
                    && !TeamAdjustTypeEnum.IN.getValue().equals(changeType));
        }).collect(Collectors.toList());
        // When several rows match, the first in entry order wins.
        if(CollectionUtils.isEmpty(adjustList)){
            return null;
        } else {
            return adjustList.get(0);
        }
    }
}
