package kd.pmgt.pmbs.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;

/**
 * Control settings of project budget items. They come from the item control rows (itemctrlentry) of
 * the project kind's control setting (pmbs_prokindctrlsetting): a row names either a project budget
 * item (ctrlprobudget, a pmas_projectbudget) or a standard budget item (ctrlbudgetitem), and holds
 * the remind rate (itemremindrate) and control rate (itemcontrolrate), both in percent like the
 * setting's totalremindrate / totalcontrolrate.
 */
public class BudgetControlHelper {
    private static final String PRO_BUDGET_ITEM_MAP = "proBudgetItemMap";
    private static final String BUDGET_ITEM_MAP = "budgetItemMap";
    private static final String ITEM_CTRL_ENTRY = "itemctrlentry";

    /**
     * 获取项目的预算项控制设置
     *
     * @param projectId 项目
     * @return proBudgetItemMap：项目预算项主键 → 控制行；budgetItemMap：标准预算项主键 → 控制行（主键均为字符串）
     */
    public static Map<String, Map<String, DynamicObject>> getControlRateMap(long projectId) {
        // Both maps are always in the result. They stay empty when the project has no control
        // setting.
        Map<String, DynamicObject> proBudgetItemMap = new HashMap<>(16);
        Map<String, DynamicObject> budgetItemMap = new HashMap<>(16);
        Map<String, Map<String, DynamicObject>> controlRateMap = new HashMap<>(2);
        controlRateMap.put(PRO_BUDGET_ITEM_MAP, proBudgetItemMap);
        controlRateMap.put(BUDGET_ITEM_MAP, budgetItemMap);

        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", new QFilter[]{new QFilter("id", QCP.equals, projectId)});
        DynamicObject setting = ProBudgetControlHelper.getBudgetControlRatio(project);
        if (setting == null) {
            return controlRateMap;
        }
        // Rows naming a project budget item count only for items of this project.
        Set<String> projectBudgetIds = new HashSet<>(16);
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", "id",
                new QFilter[]{new QFilter("project", QCP.equals, projectId)});
        for (DynamicObject projectBudget : projectBudgets) {
            projectBudgetIds.add(projectBudget.getPkValue().toString());
        }
        // The first row for an item wins.
        for (DynamicObject row : setting.getDynamicObjectCollection(ITEM_CTRL_ENTRY)) {
            // When a row names both references, it is treated only as a project budget item row.
            String proBudgetId = getKey(row, "ctrlprobudget");
            String budgetItemId = getKey(row, "ctrlbudgetitem");
            if (proBudgetId != null) {
                // Rows for items of other projects are dropped. They are not filed under their
                // standard item either.
                if (projectBudgetIds.contains(proBudgetId)) {
                    proBudgetItemMap.putIfAbsent(proBudgetId, row);
                }
            } else if (budgetItemId != null) {
                budgetItemMap.putIfAbsent(budgetItemId, row);
            }
        }
        return controlRateMap;
    }

    /**
     * 按控制行设置项目预算项的控制参数
     *
     * @param projectBudget 项目预算项（pmas_projectbudget）
     * @param controlRow    控制行
     */
    public static void updateProBudgetItemByParam(DynamicObject projectBudget, DynamicObject controlRow) {
        // Rates are copied as the row holds them, in percent, so 80 means 80%.
        projectBudget.set("iscontrol", Boolean.TRUE);
        projectBudget.set("remindrate", controlRow.getBigDecimal("itemremindrate"));
        projectBudget.set("controlrate", controlRow.getBigDecimal("itemcontrolrate"));
    }

    /**
     * 取消项目预算项的控制参数
     *
     * @param projectBudget 项目预算项（pmas_projectbudget）
     */
    public static void cancelProBudgetItemControl(DynamicObject projectBudget) {
        // Turning control off also empties both rates, rather than leaving the last values.
        projectBudget.set("iscontrol", Boolean.FALSE);
        projectBudget.set("remindrate", null);
        projectBudget.set("controlrate", null);
    }

    /** The key of a reference, set as an object or as a bare key; null when empty. */
    public static Object getRefKey(DynamicObject obj, String name) {
        // The _id field holds a key set as a bare id. The reference field itself is read only when
        // _id is missing or 0.
        Object key = obj.get(name + "_id");
        if (key == null || "0".equals(key.toString())) {
            Object value = obj.get(name);
            key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        // Null, 0 and empty text all mean no reference and return null. For example, a key of 0L
        // gives null.
        return key == null || "0".equals(key.toString()) || key.toString().isEmpty() ? null : key;
    }

    /**
     * The key is text so that it matches the ids built from getPkValue().toString().
     */
    private static String getKey(DynamicObject row, String name) {
        Object key = getRefKey(row, name);
        return key == null ? null : key.toString();
    }
}
