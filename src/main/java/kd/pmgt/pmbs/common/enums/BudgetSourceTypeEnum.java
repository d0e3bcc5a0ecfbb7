/*
 * Budget kinds (expense, income and total), each saved as the upper-case text of its constant
 * name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算类型（sourcetype、tbudgettype、ybudgettype）.
 */
public enum BudgetSourceTypeEnum {
    // 支出预算
    OUT("OUT"),
    // 收入预算
    IN("IN"),
    // 总体预算
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
