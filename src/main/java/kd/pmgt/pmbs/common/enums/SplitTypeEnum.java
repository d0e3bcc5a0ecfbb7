/*
 * The one budget split type, splitting by total amount, stored as text equal to its name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算分摊类型（splittype）.
 */
public enum SplitTypeEnum {
    // 按总金额分摊
    TOTALAMTSPLIT("TOTALAMTSPLIT");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
