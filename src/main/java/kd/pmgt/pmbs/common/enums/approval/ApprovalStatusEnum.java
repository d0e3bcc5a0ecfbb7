/*
 * The single approval status of a proposal bill, in progress, stored as the text ONGOING.
 */
package kd.pmgt.pmbs.common.enums.approval;

/**
 * 立项单的审批状态（approvalstatus）.
 */
public enum ApprovalStatusEnum {
    // 审批中
    ONGOING("ONGOING");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
