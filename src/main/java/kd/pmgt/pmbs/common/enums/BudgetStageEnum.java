/*
 * One budget stage, the pre-arrangement stage, whose value is that stage's code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算阶段，值为预算阶段的编码.
 */
public enum BudgetStageEnum {
    // 预安排
    PREINSTALL_2("PREINSTALL_2");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
