/*
 * Contract payment direction, income or expense, each stored as text equal to its constant name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向（paydirection）.
 */
public enum PayDirectionEnum {
    // 收入
    IN("IN"),
    // 支出
    OUT("OUT");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
