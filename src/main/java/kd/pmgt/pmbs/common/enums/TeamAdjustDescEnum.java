/*
 * Lists the two sources of a team adjustment, each with a stored code equal to its name and a
 * localized description for the member record.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 团队调整的来源（写入团队成员的说明）.
 */
public enum TeamAdjustDescEnum {
    // 变更项目负责人
    CHANGE_LEADER("CHANGE_LEADER"),
    // 项目立项
    PROJ_APPROVE("PROJ_APPROVE");

    private final String value;

    TeamAdjustDescEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 说明文字.
     */
    public String getDesc() {
        if (this == CHANGE_LEADER) {
            return ResManager.loadKDString("变更项目负责人", "TeamAdjustDescEnum_0", "pmgt-pmbs-common");
        }
        // Any constant other than CHANGE_LEADER gets the project approval text, which leaves only
        // PROJ_APPROVE on this path.
        return ResManager.loadKDString("项目立项", "TeamAdjustDescEnum_1", "pmgt-pmbs-common");
    }
}
