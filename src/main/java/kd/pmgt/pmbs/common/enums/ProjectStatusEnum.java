/*
 * Codes of the approval-in-progress and approval-succeeded project statuses, which
 * StageStatusHelper looks up as bd_projectstatus numbers.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态，值为项目状态（bd_projectstatus）的编码.
 */
public enum ProjectStatusEnum {
    // 立项审批中
    APPROVAL_IN("APPROVAL_IN"),
    // 立项成功
    APPROVAL_SUCC("APPROVAL_SUCC");

    private final String value;

    ProjectStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
