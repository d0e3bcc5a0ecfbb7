/*
 * Codes of the feasibility study and proposal stages; StageStatusHelper looks up the
 * pmbs_projectstage record whose number equals the value.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段，值为项目阶段（pmbs_projectstage）的编码.
 */
public enum ProjectStageEnum {
    // 可研阶段
    FEASIBILITYSTUDYSTAGE_S("FEASIBILITYSTUDYSTAGE_S"),
    // 立项阶段
    PROPOSALSTAGE_S("PROPOSALSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
