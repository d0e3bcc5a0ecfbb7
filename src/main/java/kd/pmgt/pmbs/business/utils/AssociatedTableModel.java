/*
 * Holds a database route and a table name, both fixed at construction; AutoPushOperation passes
 * each one to AutoPushUtil.insertAssociation to record a pushed pair.
 */
package kd.pmgt.pmbs.business.utils;

/**
 * 关联关系表：下推时记录“源单 → 目标单”关系的数据库表及其路由.
 * 表的列：fid、fsentity（源单实体）、fsbillid（源单id）、ftentity（目标单实体）、ftbillid（目标单id）.
 */
public class AssociatedTableModel {

    private final String route;
    private final String table;

    /**
     * @param route 数据库路由
     * @param table 关联表名（代码中的常量）
     */
    public AssociatedTableModel(String route, String table) {
        this.route = route;
        this.table = table;
    }

    public String getRoute() {
        return route;
    }

    public String getTable() {
        return table;
    }
}
