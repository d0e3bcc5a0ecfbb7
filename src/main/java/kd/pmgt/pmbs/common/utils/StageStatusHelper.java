/*
 * Records each move of a proposal bill or a project to a stage and status as a pmas_prostatus row,
 * which is either new or reused. It also keeps the proposal bill and the project pointing at their
 * current stage and status. initProStatus opens the trail for a saved proposal, and relateProject
 * later stamps the linked project onto all of that proposal's rows. changeStatus then adds rows
 * for the project and finds the proposal through those stamped rows or through the proposal's pro
 * field. Stage and status records are fetched by number from the enums' values, and
 * fillStageStatus sets each row's names and time.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * 项目阶段、状态流转帮助类.
 * <p>
 * 每次流转写一条项目状态流转记录（pmas_prostatus）：立项申请单 proapproval、项目 project、
 * 项目阶段 projectstage（pmbs_projectstage）、项目状态 projectstatus（bd_projectstatus）、
 * 阶段名称 stagename、说明 remarks、流转时间 changetime。阶段和状态按编码（枚举的值）取。
 */
public class StageStatusHelper {

    private static final String PROSTATUS_ENTITY = "pmas_prostatus";
    private static final String STAGE_ENTITY = "pmbs_projectstage";
    private static final String STATUS_ENTITY = "bd_projectstatus";
    private static final String PROJECT_ENTITY = "bd_project";
    private static final String APPROVAL_ENTITY = "pmas_pro_approval";

    /**
     * 立项申请单的始点：写入“立项阶段 / 立项审批中”的流转记录，立项单的状态置为立项审批中.
     *
     * @param approval 立项申请单（已保存）
     */
    public static void initProStatus(DynamicObject approval) {
        // 未保存的立项单没有主键，无法关联流转记录
        if (approval == null || isEmptyPk(approval.getPkValue())) {
            return;
        }
        // Either lookup yields null when no record has that number, and the row is then saved with
        // an empty stage or status.
        DynamicObject stage = getStage(ProjectStageEnum.PROPOSALSTAGE_S);
        DynamicObject status = getStatus(ProjectStatusEnum.APPROVAL_IN);

        // 同一立项单已有该阶段、状态的记录时沿用，不重复生成
        DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS_ENTITY, "id", new QFilter[]{
                new QFilter("proapproval", QCP.equals, approval.getPkValue()),
                new QFilter("projectstage.number", QCP.equals, ProjectStageEnum.PROPOSALSTAGE_S.getValue()),
                new QFilter("projectstatus.number", QCP.equals, ProjectStatusEnum.APPROVAL_IN.getValue())});
        // A reused row is overwritten below, so its changetime moves to now instead of a second
        // row being added.
        if (proStatus == null) {
            proStatus = BusinessDataServiceHelper.newDynamicObject(PROSTATUS_ENTITY);
        }
        proStatus.set("proapproval", approval.getPkValue());
        // The project is copied from pro as it stands and is null when no project is linked yet;
        // relateProject fills it in later.
        proStatus.set("project", approval.getDynamicObject("pro"));
        fillStageStatus(proStatus, stage, status);
        SaveServiceHelper.save(new DynamicObject[]{proStatus});

        // 立项单的状态：审批中（撤销时 ProjectApprovalHelper.deleteProStatus 清空）
        if (status != null) {
            // The caller's object is updated as well, but what gets saved is a copy reloaded with
            // just id and prostatus rather than the caller's object.
            approval.set("prostatus", status);
            DynamicObject storedApproval = BusinessDataServiceHelper.loadSingle(APPROVAL_ENTITY, "id,prostatus",
                    new QFilter[]{new QFilter("id", QCP.equals, approval.getPkValue())});
            if (storedApproval != null) {
                storedApproval.set("prostatus", status);
                SaveServiceHelper.save(new DynamicObject[]{storedApproval});
            }
        }
    }

    /**
     * 立项申请单关联了系统项目后，把项目写到该立项单的流转记录上.
     *
     * @param approval 立项申请单（pro 为系统项目）
     */
    public static void relateProject(DynamicObject approval) {
        // With no saved bill or no linked project there is nothing to stamp.
        if (approval == null || isEmptyPk(approval.getPkValue())) {
            return;
        }
        DynamicObject project = approval.getDynamicObject("pro");
        if (project == null) {
            return;
        }
        DynamicObject[] proStatuses = BusinessDataServiceHelper.load(PROSTATUS_ENTITY, "id,project",
                new QFilter[]{new QFilter("proapproval", QCP.equals, approval.getPkValue())});
        // Skips the save call when the proposal has no trail rows yet.
        if (proStatuses.length == 0) {
            return;
        }
        for (DynamicObject proStatus : proStatuses) {
            // Every row of this proposal, whatever its stage, now points to the project, which
            // lets getApprovalId find the proposal from the project.
            proStatus.set("project", project.getPkValue());
        }
        SaveServiceHelper.save(proStatuses);
    }

    /**
     * 项目流转到指定阶段、状态：写一条流转记录，并更新项目的阶段（projectstage）和状态（prostatus）.
     *
     * @param project 项目（bd_project）
     * @param stage   流转到的阶段
     * @param status  流转到的状态；为 null 时项目状态不变，记录上写项目的当前状态
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        // A null stage makes this a no-op, while a null status is allowed and handled below.
        if (project == null || isEmptyPk(project.getPkValue()) || stage == null) {
            return;
        }
        // The project is reloaded whole and that copy is saved. The caller's object receives the
        // same stage and status but is not saved here.
        DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(project.getPkValue(), PROJECT_ENTITY);
        DynamicObject stageObj = getStage(stage);
        // With status null, the row repeats the current status. For example, a project at
        // APPROVAL_SUCC records APPROVAL_SUCC and keeps its own prostatus.
        DynamicObject statusObj = status == null ? sysPro.getDynamicObject("prostatus") : getStatus(status);

        DynamicObject proStatus = BusinessDataServiceHelper.newDynamicObject(PROSTATUS_ENTITY);
        proStatus.set("project", sysPro.getPkValue());
        // 项目由立项申请单生成时，记录上同时写立项单
        Object approvalId = getApprovalId(sysPro.getPkValue());
        // A project not created from a proposal gets a row without a proposal.
        if (approvalId != null) {
            proStatus.set("proapproval", approvalId);
        }
        fillStageStatus(proStatus, stageObj, statusObj);
        SaveServiceHelper.save(new DynamicObject[]{proStatus});

        // 回写项目信息列表的阶段、状态（调用方手里的项目对象一并更新）
        sysPro.set("projectstage", stageObj);
        project.set("projectstage", stageObj);
        // The status fields are written only when a target status was given, so a null status
        // never clears them.
        if (status != null) {
            sysPro.set("prostatus", statusObj);
            project.set("prostatus", statusObj);
        }
        SaveServiceHelper.save(new DynamicObject[]{sysPro});
    }

    /**
     * 项目的立项申请单：先取项目已有流转记录上的立项单（relateProject 写入），再按立项单的项目查.
     */
    private static Object getApprovalId(Object projectId) {
        // Rows with proapproval 0 are excluded, so rows written without a proposal are skipped.
        // When several rows match, the first one returned is used.
        DynamicObject[] proStatuses = BusinessDataServiceHelper.load(PROSTATUS_ENTITY, "id,proapproval", new QFilter[]{
                new QFilter("project", QCP.equals, projectId), new QFilter("proapproval", QCP.not_equals, 0L)});
        if (proStatuses.length > 0) {
            return proStatuses[0].get("proapproval_id");
        }
        // Falls back to the proposal whose pro is this project, for a proposal with no stamped
        // rows yet, and returns null when there is none.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(APPROVAL_ENTITY, "id",
                new QFilter[]{new QFilter("pro", QCP.equals, projectId)});
        return approval == null ? null : approval.getPkValue();
    }

    private static void fillStageStatus(DynamicObject proStatus, DynamicObject stage, DynamicObject status) {
        proStatus.set("projectstage", stage);
        proStatus.set("projectstatus", status);
        // The names stay null when the stage or status record was not found, so a missing record
        // does not throw here.
        proStatus.set("stagename", stage == null ? null : stage.getString("name"));
        proStatus.set("remarks", status == null ? null : status.getString("name"));
        proStatus.set("changetime", new Date());
    }

    private static DynamicObject getStage(ProjectStageEnum stage) {
        return BusinessDataServiceHelper.loadSingle(STAGE_ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, stage.getValue())});
    }

    private static DynamicObject getStatus(ProjectStatusEnum status) {
        return BusinessDataServiceHelper.loadSingle(STATUS_ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, status.getValue())});
    }

    private static boolean isEmptyPk(Object pk) {
        // Both null and a key whose text is "0", such as 0L, count as unsaved.
        return pk == null || "0".equals(pk.toString());
    }
}
