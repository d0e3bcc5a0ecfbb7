/*
 * Operation keys, lower-case submit and audit, passed as the control type when a budget adjustment
 * is requested.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 调用预算调整接口时所处的操作（操作标识）.
 */
public enum BudgetCtrlEnum {
    // 提交
    SUBMIT("submit"),
    // 审核
    AUDIT("audit");

    private final String value;

    BudgetCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
