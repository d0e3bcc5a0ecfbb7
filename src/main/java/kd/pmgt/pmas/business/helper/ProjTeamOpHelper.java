/*
 * Static helpers run around the submit, unaudit and audit operations of project team bills,
 * choosing a branch from each bill's "type" field: a new-team value or an adjustment value. The
 * two before-operation checks cancel the whole operation with a localized message naming the first
 * bill that fails, and stop checking there. Audit and unaudit rebuild the project's internal
 * (pmas_nowteam) and external (pmas_outnowteam) current-team records from the bill's entry rows.
 * They also collect the ids of members flagged as in charge and pass them to setProManagerField,
 * which overwrites promanager on the matching pmas_pro_approval record. Deletions run at once for
 * each bill, but new team rows and approvals are gathered across all bills and saved in batches
 * after the loop.
 */
package kd.pmgt.pmas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ProjTeamOpHelper {
    /**
     * 提交校验
     *
     * @param e
     */
    public static void beforeDoSubmitOp(BeforeOperationArgs e) {
        e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The loop breaks after the first failing bill, so there is only one cancel message and
        // later bills go unchecked. A bill whose type matches neither branch passes through.
        for (DynamicObject obj : dataEntities) {
            if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection("teamentry");
                // A new-team bill needs at least one internal teamentry row. External member rows
                // are not looked at here.
                if (entries.isEmpty()) {
                    //提示语：单据编号为{0}, 团队为空，无法提交
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。团队无成员，无法提交。", "ProjTeamOpHelper_0", "pmgt-pmas-business"),obj.getString("billno")));
                    break;
                }
            }else if(BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))){
                // A bill already saved with a nonzero id is reloaded from pmas_teamadjust, so its
                // entry collections are checked as stored. An unsaved bill is checked as passed
                // in.
                boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
                //已保存单据需要重新获取
                if(fromDatabase && (Long)obj.getPkValue() != 0){
                    obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"pmas_teamadjust");
                }
                DynamicObjectCollection chdEntries = obj.getDynamicObjectCollection("chdteamentry");//内部成员调整设置
                DynamicObjectCollection outChdEntries = obj.getDynamicObjectCollection("outchdteamentry");//外部成员调整设置
                DynamicObjectCollection chEntries = obj.getDynamicObjectCollection("chteamentry");//内部成员调整明细
                DynamicObjectCollection outChEntries = obj.getDynamicObjectCollection("chteamouterentry");//外部成员调整明细
                // The detail check runs first, so the message about no remaining members can only
                // appear when internal or external adjustment detail rows exist.
                if(chEntries.isEmpty() && outChEntries.isEmpty()){
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。“团队调整明细”为空，无法提交。", "ProjTeamOpHelper_1", "pmgt-pmas-business"),obj.getString("billno")));
                    break;
                }
                // The adjusted team is rejected only when both the internal and the external
                // settings collections are empty. One member on either side is enough to pass.
                if(chdEntries.isEmpty() && outChdEntries.isEmpty()){
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。团队调整后无成员，无法提交。", "ProjTeamOpHelper_2", "pmgt-pmas-business"),obj.getString("billno")));
                    break;
                }
            }
        }
    }

    /**
     * Three queries can block unaudit, and the first one that finds a row cancels the operation
     * and ends the loop. For a new-team bill, any adjustment bill for the project blocks it. For
     * an adjustment bill, any team bill created after its audit date blocks it. For every bill, an
     * audited pmas_addtmemberbill for the project blocks it.
     */
    public static void beforeDoUnaudit(BeforeOperationArgs e) {
        e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            // The project reference is dereferenced directly, so each bill must carry a project.
            // The id taken here is also used by the final check, even after obj is reloaded below.
            Object projectId = obj.getDynamicObject("project").getPkValue();
            if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                //查询相关项目是否已经存在调整单
                QFilter proFilter = new QFilter("project", QCP.equals, projectId);
                QFilter typeFilter = new QFilter("type", QCP.equals, BillTypeEnum.ADJUST.getValue());
                // Matches adjustment bills on project and type only, whatever their status, so
                // even an unsubmitted adjustment bill blocks the unaudit.
                DynamicObjectCollection query = QueryServiceHelper.query("pmas_teamadjust", "id,billname,billno,billstatus", new QFilter[]{proFilter, typeFilter});
                if (!query.isEmpty()) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。调整单已存在，无法反审核。", "ProjTeamOpHelper_3", "pmgt-pmas-business"), obj.getString("billno")));
                    break;
                }
            }else if(BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))){
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"pmas_teamadjust");
                DynamicObject proObj = obj.getDynamicObject("project");
                //查询相关项目是否已经存在调整单
                QFilter proFilter = new QFilter("project", QCP.equals,proObj.getPkValue());
                // There is no type filter, so any pmas_teamadjust record on the same project whose
                // createtime is later than this bill's auditdate counts.
                QFilter dateFilter = new QFilter("createtime", ">",obj.get("auditdate"));
                DynamicObjectCollection query = QueryServiceHelper.query("pmas_teamadjust", "id,billname,billno,billstatus", new QFilter[]{proFilter,dateFilter});
                if (!query.isEmpty()) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。调整单已存在，无法反审核。", "ProjTeamOpHelper_4", "pmgt-pmas-business"), obj.getString("billno")));
                    break;
                }
            }
            // 查询相关项目是否已经存在新增单据
            QFilter filter = new QFilter("project",QCP.equals, projectId);
            filter.and("billstatus",QCP.equals, StatusEnum.CHECKED.getValue());
            filter.and("auditstatus",QCP.equals, AuditStatusEnum.AUDITED.getValue());
            // An empty field list is passed because only whether the result is empty matters.
            DynamicObjectCollection query = QueryServiceHelper.query("pmas_addtmemberbill", "", new QFilter[]{filter});
            if (!query.isEmpty()) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。项目已存在审核同意的添加团队成员单，无法反审核。请直接调整团队。","ProjTeamOpHelper_5", "pmgt-pmas-business"),obj.getString("billno")));
                break;
            }
        }
    }

    /**
     * 反审核成功后回写数据至当前团队
     *
     * @param dataEntities
     */
    public static void doBeginUnAudit(DynamicObject[] dataEntities) {
        // These lists span all bills. Their rows are saved only after every bill's deletions have
        // run, so a later bill's delete for the same project cannot remove rows written for an
        // earlier one.
        List<DynamicObject> teamMembers = new ArrayList<>();
        List<DynamicObject> outTeamMembers = new ArrayList<>();
        List<DynamicObject> proApproveList = new ArrayList<>(10);
        for (DynamicObject obj : dataEntities) {
            // Manager ids are kept for each bill. For a new-team bill nothing is added, so
            // setProManagerField clears promanager on that project's approval.
            List managerIdList = new ArrayList<>();
            DynamicObject project = obj.getDynamicObject("project");
            Object projectId = project.getPkValue();
            // Unauditing a new-team bill only deletes the project's current internal and external
            // team. It writes nothing back.
            if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                //删除原有当前团队 内部成员 + 外部成员
                DeleteServiceHelper.delete("pmas_nowteam", new QFilter[]{new QFilter("project", QCP.equals, projectId)});
                DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[]{new QFilter("project", QCP.equals, projectId)});
            } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                // The adjustment bill is reloaded so that its nowteamentry and outnowteamentry
                // rows can be copied into fresh current-team records.
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"pmas_teamadjust");

                // 删除原有当前团队成员，写入调整后团队
                DeleteServiceHelper.delete("pmas_nowteam", new QFilter[]{new QFilter("project", QCP.equals, projectId)});
                // 内部成员
                DynamicObjectCollection members = obj.getDynamicObjectCollection("nowteamentry");
                for (DynamicObject member : members) {
                    DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowteam.set("project", projectId);
                    DynamicObject memberObj = member.getDynamicObject("member");
                    nowteam.set("member", memberObj);
                    nowteam.set("role", member.get("role"));
                    // The ischargepre flag becomes the record's ischarge. A flagged row needs a
                    // non-null member, because the member's primary key is added to the manager
                    // list.
                    boolean isChargePre = member.getBoolean("ischargepre");
                    nowteam.set("ischarge", isChargePre);
                    nowteam.set("telno", member.get("telno"));
                    nowteam.set("description", member.get("note"));
                    nowteam.set("org", member.get("entryorg"));
                    nowteam.set("company", member.get("entrycompany"));
                    if (isChargePre) {
                        managerIdList.add(memberObj.getPkValue());
                    }
                    teamMembers.add(nowteam);
                }
                // 删除原有外部成员数据
                DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[]{new QFilter("project", QCP.equals, projectId)});
                // 外部成员
                DynamicObjectCollection outMembers = obj.getDynamicObjectCollection("outnowteamentry");
                for (DynamicObject outMember : outMembers) {
                    DynamicObject outNowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outNowteam.set("project", projectId);
                    outNowteam.set("member", outMember.get("outmember"));
                    outNowteam.set("role", outMember.get("outrole"));
                    outNowteam.set("telno", outMember.get("outtelno"));
                    outNowteam.set("description", outMember.get("outnote"));
                    outNowteam.set("outpartner", outMember.get("outpartner"));
                    outNowteam.set("roleobj",outMember.get("outroleobj"));
                    outTeamMembers.add(outNowteam);
                }
            }

            // The approval is matched either by billno equal to the project's number or by pro
            // equal to the project id. Only the id and promanager fields are loaded.
            QFilter billFilter = new QFilter("billno", QCP.equals, project.get("number"));
            QFilter proFilter = new QFilter("pro", QCP.equals, project.getPkValue());
            billFilter.or(proFilter);
            DynamicObject proApprove = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id, promanager", new QFilter[]{billFilter});
            // When no approval matches, this bill's manager list is simply dropped.
            if (proApprove != null) {
                setProManagerField(proApprove, managerIdList);
                proApproveList.add(proApprove);
            }
        }
        SaveServiceHelper.save(proApproveList.toArray(new DynamicObject[proApproveList.size()]));
        // Team rows are saved only when some were built. A run made only of new-team bills leaves
        // both lists empty.
        if (!CollectionUtils.isEmpty(teamMembers)) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"), teamMembers.toArray(new DynamicObject[teamMembers.size()]));
        }


        if (!CollectionUtils.isEmpty(outTeamMembers)) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"), outTeamMembers.toArray(new DynamicObject[outTeamMembers.size()]));
        }
    }

    /**
     * Replaces the whole promanager multi-basedata collection on dataEntity with one row for each
     * id in managerList, kept in list order. Each basedata object is resolved through the cache
     * using the complex type behind the row's fbasedataid property. A null or empty list leaves
     * the field empty, and duplicate ids give duplicate rows. The entity type must be a
     * MainEntityType whose promanager is a MulBasedataProp, or the casts throw. Only the object in
     * memory changes, so callers must save it.
     */
    public static void setProManagerField(DynamicObject dataEntity, List managerList) {
        //1。获取属性
        MainEntityType mainType = (MainEntityType) dataEntity.getDataEntityType();
        MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty("promanager");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        //2.覆盖之前数据
        DynamicObjectCollection managerCols = (DynamicObjectCollection) mulBasedataProp.getValue(dataEntity);
        // Clearing first makes the new list the complete set of managers rather than an addition
        // to the old one.
        managerCols.clear();

        //3.新增人员数据
        if (managerList != null) {
            for (Object id : managerList) {
                DynamicObject newBasedataObj = BusinessDataServiceHelper
                        .loadSingleFromCache(id, basedataProp.getDynamicComplexPropertyType());
                DynamicObject newRow = new DynamicObject(subEntityType);
                // The row is attached to the collection before its basedata value is set on it.
                managerCols.add(newRow);
                basedataProp.setValue(newRow, newBasedataObj);
            }
        }

    }

    /**
     * 审核时写入当前团队成员并更新立项单项目负责人
     *
     * @param dataEntities
     */
    public static void doBeginAudit(DynamicObject[] dataEntities) {
        // Mirrors doBeginUnAudit, but builds the team from the bill being audited. Here all three
        // batch saves run even when their arrays are empty.
        List<DynamicObject> teamMembers = new ArrayList<>();
        List<DynamicObject> outTeamMembers = new ArrayList<>();
        List<DynamicObject> proApproveList = new ArrayList<>(10);
        for (DynamicObject obj : dataEntities) {
            List managerIdList = new ArrayList<>();
            DynamicObject project = obj.getDynamicObject("project");
            Object projectId = project.getPkValue();
            // A new-team bill only inserts rows from teamentry and outerteamentry. Unlike the
            // adjustment branch, it deletes no existing current-team rows for the project first.
            if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                //成员信息
                DynamicObjectCollection members = obj.getDynamicObjectCollection("teamentry");
                for (DynamicObject member : members) {
                    DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowteam.set("project", projectId);
                    DynamicObject memberObj = member.getDynamicObject("member");
                    nowteam.set("member", memberObj);
                    nowteam.set("role", member.get("role"));
                    nowteam.set("telno", member.get("telno"));
                    boolean isCharge = member.getBoolean("ischarge");
                    nowteam.set("ischarge", isCharge);
                    nowteam.set("description", member.get("note"));
                    // Members flagged ischarge become the project approval's managers. The member
                    // object must be non-null for such rows.
                    if (isCharge) {
                        managerIdList.add(memberObj.getPkValue());
                    }
                    teamMembers.add(nowteam);
                }
                // 外部成员信息
                DynamicObjectCollection outMembers = obj.getDynamicObjectCollection("outerteamentry");
                for (DynamicObject outMmember : outMembers) {
                    DynamicObject outNowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outNowteam.set("project", projectId);
                    outNowteam.set("member", outMmember.get("outerteamuser"));
                    outNowteam.set("role", outMmember.get("outteamrole"));
                    outNowteam.set("telno", outMmember.get("outerteamtelno"));
                    outNowteam.set("description", outMmember.get("outerteamdescription"));
                    outNowteam.set("outpartner", outMmember.get("outpartner"));
                    outNowteam.set("roleobj",outMmember.get("outroleobj"));
                    outNowteam.set("outbizparter",outMmember.get("outbizpartner"));
                    outTeamMembers.add(outNowteam);
                }
            } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                // The stored adjustment bill is reloaded. Its chdteamentry and outchdteamentry
                // rows then replace the project's current team after the deletes below.
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"pmas_teamadjust");
                // 删除原有当前团队成员，写入调整后团队
                DeleteServiceHelper.delete("pmas_nowteam",new QFilter[]{new QFilter("project",QCP.equals, projectId)});
                // 内部成员
                DynamicObjectCollection members = obj.getDynamicObjectCollection("chdteamentry");
                for (DynamicObject member : members){
                    DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowteam.set("project",projectId);
                    DynamicObject chdMemberObj = member.getDynamicObject("chdmember");
                    nowteam.set("member",member.get("chdmember"));
                    nowteam.set("role", member.get("chdrole"));
                    nowteam.set("telno", member.get("chdtelno"));
                    boolean ischargechd = member.getBoolean("ischargechd");
                    nowteam.set("ischarge", ischargechd);
                    nowteam.set("description", member.get("chdnote"));
                    // The manager id comes from the chdmember object read above, while the
                    // record's member field is set from the same property through get.
                    if (ischargechd) {
                        managerIdList.add(chdMemberObj.getPkValue());
                    }
                    teamMembers.add(nowteam);
                }
                // 删除原有外部成员数据
                DeleteServiceHelper.delete("pmas_outnowteam",new QFilter[]{new QFilter("project",QCP.equals, projectId)});
                // 外部成员
                DynamicObjectCollection outmembers = obj.getDynamicObjectCollection("outchdteamentry");
                for (DynamicObject outmember : outmembers){
                    DynamicObject outnowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outnowteam.set("project",projectId);
                    outnowteam.set("member",outmember.get("outchdmember"));
                    outnowteam.set("role",outmember.get("outchdrole"));
                    outnowteam.set("telno",outmember.get("outchdtelno"));
                    outnowteam.set("description",outmember.get("outchdnote"));
                    outnowteam.set("outpartner", outmember.get("outchdpartner"));
                    outnowteam.set("roleobj",outmember.get("outchdroleobj"));
                    outnowteam.set("outbizparter",outmember.get("outchdbizpartner"));
                    outTeamMembers.add(outnowteam);
                }
            }

            // Same approval lookup as in doBeginUnAudit: project number against billno, or project
            // id against pro.
            QFilter billFilter = new QFilter("billno", QCP.equals, project.get("number"));
            QFilter proFilter = new QFilter("pro", QCP.equals, project.getPkValue());
            billFilter.or(proFilter);
            DynamicObject proApprove = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id, promanager",new QFilter[]{billFilter});
            if (proApprove != null) {
                setProManagerField(proApprove, managerIdList);
                proApproveList.add(proApprove);
            }
        }
        SaveServiceHelper.save(proApproveList.toArray(new DynamicObject[proApproveList.size()]));
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"), teamMembers.toArray(new DynamicObject[teamMembers.size()]));
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"), outTeamMembers.toArray(new DynamicObject[outTeamMembers.size()]));
    }
}
