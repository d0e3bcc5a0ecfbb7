/*
 * Builds one target bill from a source bill by a field map read from a properties resource.
 * pushAction loads the map, sets header fields at once, and groups entry fields by target entry
 * for pushEntry. It then applies fixed values, saves, records the source and target keys in each
 * given table, and returns the target read back. getValue turns each mapping expression into a
 * constant, a header value or a row value. The map and the source are read anew on each call.
 */
package kd.pmgt.pmbs.business.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自动下推：按字段映射（资源文件 pushmap.properties）由源单生成一张目标单并保存，
 * 再在各关联表中记录“源单 → 目标单”关系.
 * <p>
 * 映射文件每行一个目标字段：{@code 源单实体>目标单实体.目标字段=取值}，取值写法：
 * <ul>
 * <li>{@code 字段}：源单表头字段的值（基础资料为对象）；</li>
 * <li>{@code 分录.字段}：源单分录行的字段值，只用于目标分录字段 {@code 目标分录.目标字段}，
 * 源单该分录每行生成一行目标分录；</li>
 * <li>{@code 'text}：文本常量；{@code #1}：整数常量；{@code true} / {@code false}：布尔常量.</li>
 * </ul>
 */
public class AutoPushOperation {

    private static final Log logger = LogFactory.getLog(AutoPushOperation.class);

    /**
     * 字段映射资源文件.
     */
    private static final String PUSH_MAP = "/pushmap.properties";

    private final Object sourcePk;
    private final String sourceEntity;
    private final String targetEntity;
    private final String appId;
    private final Map<String, Object> fixedValues;
    private final List<AssociatedTableModel> tables;

    /**
     * @param sourcePk     源单id
     * @param sourceEntity 源单实体
     * @param targetEntity 目标单实体
     * @param appId        应用
     * @param fixedValues  映射之后再写到目标单上的固定值（字段 → 值），可为 null
     * @param tables       记录关联关系的表
     */
    public AutoPushOperation(Object sourcePk, String sourceEntity, String targetEntity, String appId,
                             Map<String, Object> fixedValues, List<AssociatedTableModel> tables) {
        this.sourcePk = sourcePk;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.appId = appId;
        this.fixedValues = fixedValues;
        this.tables = tables;
    }

    /**
     * 下推生成目标单.
     *
     * @return 保存后的目标单
     */
    public DynamicObject pushAction() {
        Map<String, String> fieldMap = loadFieldMap();
        // An empty map stops the push before anything is loaded or saved.
        if (fieldMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有“%1$s”下推到“%2$s”的字段映射。",
                    "AutoPushOperation_0", "pmgt-pmbs-business", new Object[0]), sourceEntity, targetEntity));
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourcePk, sourceEntity);
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);

        // 表头字段直接取值，分录字段按目标分录归组
        Map<String, Map<String, String>> entryMaps = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fieldMap.entrySet()) {
            String targetField = field.getKey();
            // A target field with a dot is an entry field, so entry.qty files qty under entry.
            // Header fields get no source row, so a row expression there yields null.
            int dot = targetField.indexOf('.');
            if (dot < 0) {
                target.set(targetField, getValue(field.getValue(), source, null));
            } else {
                // The TreeMap yields fields in sorted order and the LinkedHashMaps keep it, so
                // entries are filled in the order of their names.
                entryMaps.computeIfAbsent(targetField.substring(0, dot), key -> new LinkedHashMap<>())
                        .put(targetField.substring(dot + 1), field.getValue());
            }
        }
        for (Map.Entry<String, Map<String, String>> entryMap : entryMaps.entrySet()) {
            pushEntry(source, target, entryMap.getKey(), entryMap.getValue());
        }
        // Fixed values come after all mapping, so they replace any mapped value of the same field.
        if (fixedValues != null) {
            fixedValues.forEach(target::set);
        }
        SaveServiceHelper.save(new DynamicObject[]{target});

        // 记录关联关系
        Long sourceId = AutoPushUtil.toLong(source.getPkValue());
        Long targetId = AutoPushUtil.toLong(target.getPkValue());
        // With tables null the target is still saved, but no link is written.
        if (tables != null) {
            for (AssociatedTableModel table : tables) {
                AutoPushUtil.insertAssociation(table, sourceEntity, sourceId, targetEntity, targetId);
            }
        }
        logger.info(String.format("应用%1$s：%2$s(%3$s)下推生成%4$s(%5$s)", appId, sourceEntity, sourceId, targetEntity, targetId));
        // The target is loaded again by key, so the caller gets the stored bill.
        return BusinessDataServiceHelper.loadSingle(targetId, targetEntity);
    }

    /**
     * 源单分录每行生成一行目标分录.
     */
    private void pushEntry(DynamicObject source, DynamicObject target, String targetEntry, Map<String, String> fields) {
        // The source entry is the part before the dot of the first row expression in sorted target
        // field order, and every target row comes from its rows. getValue reads only the part
        // after the dot, so a.x and b.y both read from rows of that one entry.
        String sourceEntry = null;
        for (String expression : fields.values()) {
            if (expression.indexOf('.') > 0 && !isConstant(expression)) {
                sourceEntry = expression.substring(0, expression.indexOf('.'));
                break;
            }
        }
        // With no row expression the target entry gets no rows, even if it maps constants.
        if (sourceEntry == null) {
            return;
        }
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
            DynamicObject targetRow = targetRows.addNew();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                targetRow.set(field.getKey(), getValue(field.getValue(), source, sourceRow));
            }
        }
    }

    /**
     * 按映射取值.
     */
    private Object getValue(String part, DynamicObject source, DynamicObject sourceRow) {
        // The checks run in this order, so 'a.b is the text a.b and never a row value, and #12 is
        // the Integer 12; #x throws NumberFormatException.
        if (part.startsWith("'")) {
            return part.substring(1);
        }
        if (part.startsWith("#")) {
            return Integer.valueOf(part.substring(1));
        }
        if ("true".equals(part) || "false".equals(part)) {
            return Boolean.valueOf(part);
        }
        int dot = part.indexOf('.');
        if (dot > 0) {
            return sourceRow == null ? null : sourceRow.get(part.substring(dot + 1));
        }
        return source.get(part);
    }

    /**
     * true and false are not counted here; having no dot, they are never taken as row expressions
     * anyway.
     */
    private static boolean isConstant(String part) {
        return part.startsWith("'") || part.startsWith("#");
    }

    /**
     * 读取“源单实体>目标单实体”的字段映射：目标字段 → 取值.
     */
    private Map<String, String> loadFieldMap() {
        Properties properties = new Properties();
        // A missing resource leaves the properties empty, so pushAction reports that no mapping
        // exists; a read error is rethrown as KDBizException with its message.
        try (InputStream in = AutoPushOperation.class.getResourceAsStream(PUSH_MAP)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // For source a and target b, only keys starting with a>b. count, and the rest of the key
        // is the target field: a>b.name=billname maps name from billname. Values are trimmed, so
        // trailing spaces never end up in a text constant.
        String prefix = sourceEntity + ">" + targetEntity + ".";
        Map<String, String> fieldMap = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                fieldMap.put(key.substring(prefix.length()), properties.getProperty(key).trim());
            }
        }
        return fieldMap;
    }
}
