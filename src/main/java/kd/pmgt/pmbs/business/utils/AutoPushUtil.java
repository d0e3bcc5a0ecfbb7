/*
 * Deletes and inserts rows in association tables that link a source bill to a target bill, each
 * table reached through the database route held in its model. Both statements put the table name
 * into the SQL text only after checkTable accepts it, and pass every value as a bound parameter.
 * deleteAssociation removes every row whose fsbillid equals the source id. insertAssociation
 * writes one row with a new id generated for that table.
 */
package kd.pmgt.pmbs.business.utils;

import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * 自动下推的关联关系工具.
 */
public class AutoPushUtil {

    /**
     * 表名只能是字母、数字和下划线（表名来自代码常量，值一律作为参数传入）.
     */
    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * 删除源单在各关联表中的关联关系.
     *
     * @param sourceId 源单id
     * @param tables   关联表
     */
    public static void deleteAssociation(Object sourceId, List<AssociatedTableModel> tables) {
        // A null id or a null list deletes nothing and raises no error.
        if (sourceId == null || tables == null) {
            return;
        }
        // The id is converted once, so every table gets the same Long. A String such as "123"
        // becomes 123L, and a non-numeric string throws NumberFormatException before any row is
        // deleted.
        Long sourceBillId = toLong(sourceId);
        for (AssociatedTableModel table : tables) {
            // Each table gets its own statement, so a bad name in a later table throws after the
            // earlier deletes have already run.
            DB.execute(new DBRoute(table.getRoute()), "DELETE FROM " + checkTable(table.getTable()) + " WHERE fsbillid = ?",
                    new Object[]{sourceBillId});
        }
    }

    /**
     * 在关联表中记录一条“源单 → 目标单”关系.
     */
    static void insertAssociation(AssociatedTableModel table, String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        long fid = DB.genLongIds(table.getTable(), 1)[0];
        DB.execute(new DBRoute(table.getRoute()),
                "INSERT INTO " + checkTable(table.getTable()) + " (fid, fsentity, fsbillid, ftentity, ftbillid) VALUES (?, ?, ?, ?, ?)",
                new Object[]{fid, sourceEntity, sourceId, targetEntity, targetId});
    }

    private static String checkTable(String table) {
        // A null name is refused with a localized message, as is any name with another character,
        // such as a space or a dot.
        if (table == null || !TABLE_NAME.matcher(table).matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("非法的关联表名：%s", "AutoPushUtil_0",
                    "pmgt-pmbs-business", new Object[0]), table));
        }
        return table;
    }

    static Long toLong(Object id) {
        // Numbers are truncated by longValue, so 3.9 becomes 3. Any other type is parsed from its
        // string form.
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }
}
