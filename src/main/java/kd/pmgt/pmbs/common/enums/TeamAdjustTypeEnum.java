/*
 * Team change kinds (transfer in, transfer out, and application to transfer in), each stored as
 * its constant name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 团队调整的变更类型（changetype、outchangetype）.
 */
public enum TeamAdjustTypeEnum {
    // 调入
    IN("IN"),
    // 调出
    OUT("OUT"),
    // 申请调入
    APPLY_IN("APPLY_IN");

    private final String value;

    TeamAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
