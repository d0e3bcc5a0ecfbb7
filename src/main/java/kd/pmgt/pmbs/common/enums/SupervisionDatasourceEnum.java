/*
 * The one data source for a completed supervision, system generated, stored as the text SYSTEM.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 督导完成的数据来源（datasource）.
 */
public enum SupervisionDatasourceEnum {
    // 系统生成
    SYSTEM("SYSTEM");

    private final String value;

    SupervisionDatasourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
