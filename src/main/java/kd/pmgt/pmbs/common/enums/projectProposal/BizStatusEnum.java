/*
 * Business status of a project planning summary, approved or normal, each stored as text equal to
 * its name.
 */
package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * 项目策划汇总的业务状态（bizstatus）.
 */
public enum BizStatusEnum {
    // 已立项
    APPROVAL("APPROVAL"),
    // 正常
    NORMAL("NORMAL");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
