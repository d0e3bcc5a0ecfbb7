/*
 * The single valid status for a project objective, stored as the text VALID.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目目标状态（objstatus）.
 */
public enum ProjValidEnum {
    // 有效
    VALID("VALID");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
