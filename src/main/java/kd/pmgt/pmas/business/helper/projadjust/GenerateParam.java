/*
 * Carries the inputs that the team adjustment generators read: the pending outer members for the
 * join-application case, and the new and former leaders with their phone numbers for the leader
 * cases. It is a plain mutable holder, normally filled through GenerateParamBuilder. Each getter
 * returns exactly what was last set, or null if nothing was.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class GenerateParam {

    /**
     * 项目团队原成员
     */
    private DynamicObject[] preNowTeamMenbers;
    /**
     * 项目外部团队原成员
     */
    private DynamicObject[] preOutNowTeamMenbers;
    /**
     * 待添加的外部成员
     */
    private DynamicObjectCollection outAddMembers;
    /**
     * 新项目经理
     */
    private DynamicObject projLeaderObj;
    /**
     * 原项目经理
     */
    private DynamicObject oriProjLeaderObj;
    /**
     * 项目
     */
    private DynamicObject projectObj;
    /**
     * 新项目经理联系电话
     */
    private String telNo;
    /**
     * 原项目经理联系电话
     */
    private String oriTelNo;

    public DynamicObject[] getPreNowTeamMenbers() {
        return preNowTeamMenbers;
    }

    /**
     * The array is stored by reference, not copied, so later changes to the caller's array show
     * through the getter. The same holds for the collection in setOutAddMembers.
     */
    public void setPreNowTeamMenbers(DynamicObject[] preNowTeamMenbers) {
        this.preNowTeamMenbers = preNowTeamMenbers;
    }

    public DynamicObject[] getPreOutNowTeamMenbers() {
        return preOutNowTeamMenbers;
    }

    public void setPreOutNowTeamMenbers(DynamicObject[] preOutNowTeamMenbers) {
        this.preOutNowTeamMenbers = preOutNowTeamMenbers;
    }

    public DynamicObject getProjLeaderObj() {
        return projLeaderObj;
    }

    public void setProjLeaderObj(DynamicObject projLeaderObj) {
        this.projLeaderObj = projLeaderObj;
    }

    /**
     * A null former leader makes the leader-change generator add only the incoming leader row.
     */
    public DynamicObject getOriProjLeaderObj() {
        return oriProjLeaderObj;
    }

    public void setOriProjLeaderObj(DynamicObject oriProjLeaderObj) {
        this.oriProjLeaderObj = oriProjLeaderObj;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public String getTelNo() {
        return telNo;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public String getOriTelNo() {
        return oriTelNo;
    }

    public void setOriTelNo(String oriTelNo) {
        this.oriTelNo = oriTelNo;
    }

    public DynamicObjectCollection getOutAddMembers() {
        return outAddMembers;
    }

    public void setOutAddMembers(DynamicObjectCollection outAddMembers) {
        this.outAddMembers = outAddMembers;
    }
}
