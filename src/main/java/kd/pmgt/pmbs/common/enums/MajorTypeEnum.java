/*
 * One task specialty, the feasibility study draft, whose value is the specialty type's code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 任务的专业类型，值为专业类型的编码.
 */
public enum MajorTypeEnum {
    // 可研初稿
    FEASIBILITYSTUDY_S("FEASIBILITYSTUDY_S");

    private final String value;

    MajorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
