/*
 * Fluent builder for GenerateParam: generateParam() starts an empty builder, each with-method
 * stores one value and returns the same builder for chaining, and build() copies every stored
 * value into a new GenerateParam through its setters. Fields never given stay null in the result.
 * The builder makes no checks, so a call chain may set any subset.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class GenerateParamBuilder {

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


    /**
     * The private constructor leaves generateParam() as the only way to obtain a builder.
     */
    private GenerateParamBuilder() {}

    public static GenerateParamBuilder generateParam() {
        return new GenerateParamBuilder();
    }

    /**
     * Stores the reference as given. Calling a with-method again replaces the earlier value.
     */
    public GenerateParamBuilder withPreNowTeamMenbers(DynamicObject[] preNowTeamMenbers) {
        this.preNowTeamMenbers = preNowTeamMenbers;
        return this;
    }

    public GenerateParamBuilder withPreOutNowTeamMenbers(DynamicObject[] preOutNowTeamMenbers) {
        this.preOutNowTeamMenbers = preOutNowTeamMenbers;
        return this;
    }

    public GenerateParamBuilder withOutAddMembers(DynamicObjectCollection outAddMembers) {
        this.outAddMembers = outAddMembers;
        return this;
    }

    public GenerateParamBuilder withProjLeaderObj(DynamicObject projLeaderObj) {
        this.projLeaderObj = projLeaderObj;
        return this;
    }

    public GenerateParamBuilder withOriProjLeaderObj(DynamicObject oriProjLeaderObj) {
        this.oriProjLeaderObj = oriProjLeaderObj;
        return this;
    }

    public GenerateParamBuilder withProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
        return this;
    }

    public GenerateParamBuilder withTelNo(String telNo) {
        this.telNo = telNo;
        return this;
    }

    public GenerateParamBuilder withOriTelNo(String oriTelNo) {
        this.oriTelNo = oriTelNo;
        return this;
    }

    /**
     * Each call creates a fresh GenerateParam, so one builder can produce several. They share the
     * same arrays, collections and objects, since only references are copied.
     */
    public GenerateParam build() {
        GenerateParam generateParam = new GenerateParam();
        generateParam.setPreNowTeamMenbers(this.preNowTeamMenbers);
        generateParam.setPreOutNowTeamMenbers(this.preOutNowTeamMenbers);
        generateParam.setOutAddMembers(this.outAddMembers);
        generateParam.setProjLeaderObj(this.projLeaderObj);
        generateParam.setOriProjLeaderObj(this.oriProjLeaderObj);
        generateParam.setProjectObj(this.projectObj);
        generateParam.setTelNo(this.telNo);
        generateParam.setOriTelNo(this.oriTelNo);
        return generateParam;
    }

}
