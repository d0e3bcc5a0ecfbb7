/*
 * Three budget control modes (no control, control and occupy, control and adjust), each stored as
 * the same text as its name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式（budgetcontrolmode）.
 */
public enum BudgetCtlModeEnum {
    // 不控制
    NOTCONTROL("NOTCONTROL"),
    // 控制并占用
    CONTROLANDOCCUPY("CONTROLANDOCCUPY"),
    // 控制并调整
    CONTROLANDADJUST("CONTROLANDADJUST");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
