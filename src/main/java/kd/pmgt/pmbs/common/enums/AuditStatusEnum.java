/*
 * Holds the single audit-result code AUDITED, whose stored value is the same text as its name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 审批结果（auditstatus）.
 */
public enum AuditStatusEnum {
    // 审核同意
    AUDITED("AUDITED");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
