/*
 * Builds a team adjustment bill (pmas_teamadjust) for one project and saves it through the "save"
 * operation. generateTeamAdjust runs a fixed sequence. createTeamAdjust fills the bill header.
 * Current team and external team members from GenerateParam are then copied into nowteamentry and
 * outnowteamentry. Two hook methods with empty default bodies run next, and implementers may
 * override them. Last, the changed-team entries are mirrored from the current-team entries. The
 * mirroring steps read the rows written in steps 2 and 3, so that order must be kept.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

/**
 * 生成团队调整单（pmas_teamadjust），写入现有团队、外部现有团队以及对应的变更后团队分录
 */
public interface IGenerateTeamAdjust {
    /**
     * 生成teamadjust
     * @param generateParam 生成团队调整单的参数
     * @param descEnum 生成调整单的来源
     * @return 生成的结果
     */
    default OperationResult generateTeamAdjust(GenerateParam generateParam, TeamAdjustDescEnum descEnum) {
        //1.创建一个新的teamAdjustObj
        DynamicObject teamAdjustObj = createTeamAdjust(generateParam.getProjectObj(), descEnum);
        //2.写入nowTeamentry
        updateNowTeamEntry(teamAdjustObj, generateParam.getPreNowTeamMenbers());
        //3.写入outnowteamentry
        updateOutNowEntry(teamAdjustObj, generateParam.getPreOutNowTeamMenbers());
        //4.写入chTeamentry
        updateChTeamentry(teamAdjustObj, generateParam, descEnum);
        //5.写入outchTeamentry
        updateOutChTeamentry(teamAdjustObj, generateParam, descEnum);
        //6.写入chdteamentry
        updateChdTeamEntry(teamAdjustObj);
        //7.写入outchdteamentry
        updateOutChdTeamEntry(teamAdjustObj);
        //8.保存调整单
        OperationResult generateResult = OperationServiceHelper.executeOperate("save", "pmas_teamadjust",
                new DynamicObject[] { teamAdjustObj }, OperateOption.create());
        // The save result is returned unchanged, so the caller learns whether the save succeeded
        // only through this result.
        return generateResult;
    }
    /**
     * 1.创建一个新的teamAdjustObj
     * @return 新建的团队调整单
     */
    default DynamicObject createTeamAdjust(DynamicObject projectObj, TeamAdjustDescEnum descEnum) {
        // The bill exists only in memory until the save in generateTeamAdjust. Its status is set
        // to the checked value and the auditor and audit time are filled here, so the bill is
        // saved already in the checked state.
        DynamicObject teamAdjustObj = BusinessDataServiceHelper.newDynamicObject("pmas_teamadjust");
        // 项目
        teamAdjustObj.set("project", projectObj);
        // 状态
        teamAdjustObj.set("billstatus", StatusEnum.CHECKED.getValue());
        // 类型
        teamAdjustObj.set("type", BillTypeEnum.ADJUST.getValue());
        // The project leader and contact come from the project's current team record. When that
        // lookup returns null, both fields stay unset.
        DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(projectObj.getPkValue());
        if (nowTeamObj != null) {
            // 项目经理
            teamAdjustObj.set("proleader", nowTeamObj.getDynamicObject("member"));
            // 项目经理的联系方式
            teamAdjustObj.set("leaderconttype", nowTeamObj.get("telno"));
        }
        // 从缓存重新加载项目对象
        projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectObj.getPkValue(), "bd_project");
        // 项目创建组织
        teamAdjustObj.set("org", projectObj.getDynamicObject("pmascreateorg"));
        //单据编号
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_teamadjust", teamAdjustObj,
                String.valueOf(RequestContext.get().getOrgId()));
        // The code rule for pmas_teamadjust is resolved against the current request org. It
        // receives the partly filled bill, so the project, status, type and org set above are
        // available to it when the number is generated.
        String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, teamAdjustObj);
        teamAdjustObj.set("billno", number);
        // 调整说明
        if (descEnum != null)
            teamAdjustObj.set("description", descEnum.getDesc());
        // 创建人
        teamAdjustObj.set("creator", RequestContext.get().getCurrUserId());
        // 创建时间
        teamAdjustObj.set("createtime", TimeServiceHelper.now());
        // 修改人
        teamAdjustObj.set("modifier", RequestContext.get().getCurrUserId());
        // 修改时间
        teamAdjustObj.set("modifytime", TimeServiceHelper.now());
        // 审核人
        teamAdjustObj.set("auditor", RequestContext.get().getCurrUserId());
        // 审核时间
        teamAdjustObj.set("auditdate", TimeServiceHelper.now());

        // A main org id of 0 is taken to mean the current user has no main org. In that case
        // createorg is left unset instead of being loaded.
        long createOrg = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
        if (createOrg != 0l) {
            DynamicObject userOrg = BusinessDataServiceHelper.loadSingle(createOrg, "bos_org");
            //创建人组织
            teamAdjustObj.set("createorg",userOrg);
        }
        return teamAdjustObj;
    }

    /**
     * 2.写入nowTeamentry
     * @param teamAdjustObj 团队调整单
     * @param preNowTeamMenbers 之前的现有团队成员
     */
    default void updateNowTeamEntry(DynamicObject teamAdjustObj, DynamicObject[] preNowTeamMenbers) {
        // Null or empty input returns without adding rows. nowteamentry then stays empty, and step
        // 6 later adds no chdteamentry rows.
        if (preNowTeamMenbers == null || preNowTeamMenbers.length == 0) {
            return;
        }
        DynamicObjectCollection nowTeamEntry = teamAdjustObj.getDynamicObjectCollection("nowteamentry");
        // Each source member becomes one new row, so three members give three rows. The source
        // field description is written to note, and ischarge is written to ischargepre.
        for (DynamicObject nowteam : preNowTeamMenbers) {
            DynamicObject addNewObj = nowTeamEntry.addNew();
            // 成员
            addNewObj.set("member", nowteam.get("member"));
            // 角色
            addNewObj.set("role", nowteam.get("role"));
            // 联系方式
            addNewObj.set("telno", nowteam.get("telno"));
            // 备注
            addNewObj.set("note", nowteam.get("description"));
            // 是否项目经理
            addNewObj.set("ischargepre", nowteam.get("ischarge"));
        }
        // The collection is set back on the bill after its rows are added.
        teamAdjustObj.set("nowteamentry",nowTeamEntry);
    }

    /**
     * 3.写入outnowteamentry
     * @param teamAdjustObj 团队调整单
     * @param preOutNowTeamMenbers 之前的外部人员
     */
    default void updateOutNowEntry(DynamicObject teamAdjustObj, DynamicObject[] preOutNowTeamMenbers) {
        // Null or empty input leaves outnowteamentry without new rows. Step 7 then adds no
        // outchdteamentry rows.
        if (preOutNowTeamMenbers == null || preOutNowTeamMenbers.length == 0)
            return;
        DynamicObjectCollection outNowTeamEntry = teamAdjustObj.getDynamicObjectCollection("outnowteamentry");
        // Source member, role, telno, description and roleobj are written to the outer-prefixed
        // fields. The partner values are read from the source fields outpartner and outbizparter.
        for (DynamicObject preOutNowMember : preOutNowTeamMenbers) {
            DynamicObject newNowteamEntry = outNowTeamEntry.addNew();
            // 外部成员
            newNowteamEntry.set("outmember", preOutNowMember.get("member"));
            // 外部角色
            newNowteamEntry.set("outrole", preOutNowMember.get("role"));
            // 外部联系方式
            newNowteamEntry.set("outtelno", preOutNowMember.get("telno"));
            // 外部备注
            newNowteamEntry.set("outnote", preOutNowMember.get("description"));
            // 外部外包商
            newNowteamEntry.set("outpartner", preOutNowMember.get("outpartner"));
            // 外部业务外包商
            newNowteamEntry.set("outbizpartner", preOutNowMember.get("outbizparter"));
            // 外部角色类型
            newNowteamEntry.set("outroleobj", preOutNowMember.get("roleobj"));
        }
        teamAdjustObj.set("outnowteamentry",outNowTeamEntry);
    }

    /**
     * 4.写入chTeamentry
     * @param dbTeamAdjust 单据
     * @param generateParam 生成参数
     * @param descEnum 调整说明
     */
    default void updateChTeamentry(DynamicObject dbTeamAdjust,
        GenerateParam generateParam,
        TeamAdjustDescEnum descEnum) {}

    /**
     * 5.写入outchTeamentry
     * @param teamAdjustObj 单据
     */
    default void updateOutChTeamentry(DynamicObject teamAdjustObj,
                                    GenerateParam generateParam,
                                    TeamAdjustDescEnum descEnum) {}

    /**
     * 6.写入chdteamentry
     * @param teamAdjustObj 团队调整单
     */
    default void updateChdTeamEntry(DynamicObject teamAdjustObj) {
        // Reads nowteamentry rows as written by updateNowTeamEntry, so this must run after step 2.
        // addNew appends, so calling this method twice would add every changed row twice.
        DynamicObjectCollection nowTeamEntrys = teamAdjustObj.getDynamicObjectCollection("nowteamentry");//获得单据体的集合
        DynamicObjectCollection chdTeamEntrys = teamAdjustObj.getDynamicObjectCollection("chdteamentry");//获得单据体的集合

        // 根据现有团队分录生成变更后团队分录
        for (DynamicObject nowteam : nowTeamEntrys) {
            // Adds one changed row per current row, copying member, role, telno, note and the
            // leader flag. For example, two current rows, one with ischargepre true, yield two
            // changed rows with ischargechd true only on that member's row.
            DynamicObject addChdNewObj = chdTeamEntrys.addNew();//在单据体中添加新行
            // 成员
            addChdNewObj.set("chdmember", nowteam.get("member"));
            // 角色
            addChdNewObj.set("chdrole", nowteam.get("role"));
            // 联系方式
            addChdNewObj.set("chdtelno", nowteam.get("telno"));
            // 备注
            addChdNewObj.set("chdnote", nowteam.get("note"));
            // 是否项目经理
            addChdNewObj.set("ischargechd", nowteam.get("ischargepre"));
        }
        // The filled collection is set back on the bill.
        teamAdjustObj.set("chdteamentry",chdTeamEntrys);
    }

    /**
     * 7.写入outchdteamentry
     * @param teamAdjustObj 团队调整单
     */
    default void updateOutChdTeamEntry(DynamicObject teamAdjustObj) {
        // Reads outnowteamentry rows as written by updateOutNowEntry, so this must run after step
        // 3. Repeated calls append the same rows again.
        DynamicObjectCollection outNowTeamEntrys = teamAdjustObj.getDynamicObjectCollection("outnowteamentry");//获得单据体的集合
        DynamicObjectCollection outChdTeamEntrys = teamAdjustObj.getDynamicObjectCollection("outchdteamentry");
        // 根据外部现有团队分录生成外部变更后团队分录
        for (DynamicObject outNowteam : outNowTeamEntrys) {
            // Adds one external changed row per external current row, copying member, role, telno,
            // note, both partner fields and the role object. Three external rows therefore give
            // three outchdteamentry rows.
            DynamicObject addOutChdNewObj = outChdTeamEntrys.addNew();
            // 成员
            addOutChdNewObj.set("outchdmember", outNowteam.get("outmember"));
            // 角色
            addOutChdNewObj.set("outchdrole", outNowteam.get("outrole"));
            // 联系方式
            addOutChdNewObj.set("outchdtelno", outNowteam.get("outtelno"));
            // 备注
            addOutChdNewObj.set("outchdnote", outNowteam.get("outnote"));
            // 变更子项目外部外包商
            addOutChdNewObj.set("outchdpartner", outNowteam.get("outpartner"));
            // 变更子项目外部业务外包商
            addOutChdNewObj.set("outchdbizpartner", outNowteam.get("outbizpartner"));
            // 变更子项目外部外部角色
            addOutChdNewObj.set("outchdroleobj", outNowteam.get("outroleobj"));
        }
        // The filled external collection is set back on the bill before the save.
        teamAdjustObj.set("outchdteamentry",outChdTeamEntrys);
    }
}
