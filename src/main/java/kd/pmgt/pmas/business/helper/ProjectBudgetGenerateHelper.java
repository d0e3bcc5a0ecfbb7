/*
 * Turns the tree of budget rows on a budget bill into pmas_projectbudget records and fills the
 * caller's add and update lists; the two-argument overload also saves both lists. A row with no
 * linked record gets a new one. In the total case, such a row instead links to an existing record
 * with the same number. A linked row reloads its record and refreshes it. Tree position (level,
 * leaf, dotted full name) comes from buildTree and its recursive pid lookups over the same rows.
 * Annual bills keep one year row per calendar year and sum them into budgetamount, and each filled
 * record then gets control settings and remaining amount and rate.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

public class ProjectBudgetGenerateHelper {

    /**
     * Writes each row's link back into its projectbudgetitem field. Any source type other than IN,
     * TOTAL included, searches existing records of type OUT, which is also the type new TOTAL
     * records receive.
     */
    public static void generateProjectBudget(DynamicObject budgetObj, List<DynamicObject> updateProjectItems, List<DynamicObject> addProjectItems, String sourceType) {
        DynamicObjectCollection treeEntryEntity = budgetObj.getDynamicObjectCollection("treeentryentity");
        Set<String> itemNumberSet = treeEntryEntity.stream().map(dyn -> dyn.getString("budgetitemnum")).collect(Collectors.toSet());
        DynamicObject project = budgetObj.getDynamicObject("project");
        List<DynamicObject> projectBudgetList = new ArrayList<>();
        if (project != null) {
            String budgetType = sourceType;
            if (StringUtils.equals(sourceType, BudgetSourceTypeEnum.IN.getValue())) {
                budgetType = BudgetSourceTypeEnum.IN.getValue();
            } else {
                budgetType = BudgetSourceTypeEnum.OUT.getValue();
            }
            QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
            QFilter numberFilter = new QFilter("number", "in", itemNumberSet);
            QFilter budgetTypeFilter = new QFilter("sourcetype", "=", budgetType);
            // Only records of this project whose number is among the bill's row numbers and whose
            // type was chosen above are loaded; with no project the list stays empty and no number
            // matches.
            projectBudgetList = Arrays.stream(BusinessDataServiceHelper.load("pmas_projectbudget", "id,number",
                    new QFilter[]{projectFilter, numberFilter, budgetTypeFilter})).collect(Collectors.toList());
        }

        // toMap needs unique keys, so two loaded records sharing a number throw
        // IllegalStateException.
        Map<String, DynamicObject> numberMap = projectBudgetList.stream()
                .collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn));
        if (!treeEntryEntity.isEmpty()) {
            // buildTree returns one map per row, and the loop below finds a row's map by comparing
            // ids as strings; a row without a match leaves treeMap empty, so its level, leaf and
            // fullname are set to null.
            List<Map<String, Object>> treeMapList = buildTree(treeEntryEntity);
            for (DynamicObject budgetEntryObj : treeEntryEntity) {
                Map<String, Object> treeMap = new HashMap<>(16);
                for (Map<String, Object> map : treeMapList) {
                    if (budgetEntryObj.getString("id").equals(map.get("id").toString())) {
                        treeMap.putAll(map);
                        break;
                    }
                }
                DynamicObject projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                // 如果为空，则增加，否则更新
                if (projectBudgetItem == null) {
                    // The builder gets the row id, and the row is later linked to its own primary
                    // key. getProjectBudgetParentId falls back to that same row id for a parent
                    // not yet linked, so children can point at parents created in this run.
                    projectBudgetItem = new ProjectBudgetBuilder(budgetEntryObj.getLong("id"))
                            .sourceType(sourceType).project(budgetObj.getDynamicObject("project"))
                            .parent(getProjectBudgetParentId(budgetEntryObj, treeEntryEntity))
                            .currency(budgetObj.getDynamicObject("currency"))
                            .build();
                    // An unlinked total-budget row reuses an existing OUT record of the same
                    // number instead of adding a second one; only the link is set, and that
                    // existing record is not refreshed or added to either list.
                    if (BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                        // 目标预算
                        projectBudgetItem.set("sourcetype", BudgetSourceTypeEnum.OUT.getValue());
                        setProjectBudgetByBudgetEntry(projectBudgetItem, budgetEntryObj, null,treeMap);
                        String budgetItemNumber = projectBudgetItem.getString("number");
                        if (numberMap.containsKey(budgetItemNumber)) {
                            budgetEntryObj.set("projectbudgetitem", numberMap.get(budgetItemNumber).getPkValue());
                        } else {
                            addProjectItems.add(projectBudgetItem);
                            budgetEntryObj.set("projectbudgetitem", budgetEntryObj.getPkValue());
                        }

                        continue;
                    }
                    // 年度预算写到明细中
                    setProjectBudgetByBudgetEntry(projectBudgetItem, budgetEntryObj, budgetObj.getDate("year"),treeMap);
                    addProjectItems.add(projectBudgetItem);
                    budgetEntryObj.set("projectbudgetitem", budgetEntryObj.getPkValue());
                } else {
                    // A link to a record that no longer exists is skipped: the row is neither
                    // added nor updated and keeps its link.
                    if(QueryServiceHelper.exists("pmas_projectbudget", projectBudgetItem.getPkValue())){
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(projectBudgetItem.getPkValue(), "pmas_projectbudget");
                        // The parent is recomputed on every run, so moving a row in the tree moves
                        // its record too.
                        projectBudgetItem.set("parent", getProjectBudgetParentId(budgetEntryObj, treeEntryEntity));
                        if (BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                            setProjectBudgetByBudgetEntry(projectBudgetItem, budgetEntryObj, null,treeMap);
                        } else {
                            setProjectBudgetByBudgetEntry(projectBudgetItem, budgetEntryObj, budgetObj.getDate("year"),treeMap);
                        }
                        updateProjectItems.add(projectBudgetItem);
                    }

                }
            }
        }
        // Runs after every row is filled, because the control lookups read each record's id and
        // budgetitem and the remaining amount reads budgetamount.
        if (project != null) {
            Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
            updateProjectBudgetControlInfo(controlRateMap, updateProjectItems);
            updateProjectBudgetControlInfo(controlRateMap, addProjectItems);
        }
    }

    /**
     * 设置控制参数
     * @param controlRateMap
     * @param projectBudgetItems
     */
    public static void updateProjectBudgetControlInfo(Map<String, Map<String, DynamicObject>> controlRateMap, List<DynamicObject> projectBudgetItems) {
        // Looks up a control entry by the record id in proBudgetItemMap, then by its standard
        // budget item id in budgetItemMap. A hit applies the entry's parameters, a miss clears
        // control, and the remaining amount is recomputed either way. A null or empty list does
        // nothing.
        if (projectBudgetItems == null || projectBudgetItems.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> projectBudgetMap = controlRateMap.get("proBudgetItemMap");
        Map<String, DynamicObject> standardBudgetMap = controlRateMap.get("budgetItemMap");
        for (DynamicObject projectBudget : projectBudgetItems) {
            long standardBudgetId = projectBudget.getLong("budgetitem");
            DynamicObject controlEntry = projectBudgetMap == null ? null : projectBudgetMap.get(projectBudget.getString("id"));
            // The standard map is consulted only when no record-level entry exists and budgetitem
            // is nonzero, so a record-level entry always takes precedence.
            if (controlEntry == null && standardBudgetId != 0 && standardBudgetMap != null) {
                if ((standardBudgetMap.get(Long.toString(standardBudgetId)) != null)) {
                    controlEntry = standardBudgetMap.get(Long.toString(standardBudgetId));
                }
            }
            if (controlEntry != null) {
                BudgetControlHelper.updateProBudgetItemByParam(projectBudget, controlEntry);
            } else {
                BudgetControlHelper.cancelProBudgetItemControl(projectBudget);
            }
            countRemainAmountInfo(projectBudget);
        }
    }

    /**
     * 计算剩余金额等信息
     * @param projectBudget 项目预算单据体
     */
    protected static void countRemainAmountInfo(DynamicObject projectBudget) {
        // 占用金额
        BigDecimal occupyAmount = projectBudget.getBigDecimal("occupyamt") == null ? BigDecimal.ZERO : projectBudget.getBigDecimal("occupyamt");
        // 执行金额
        BigDecimal performAmount = projectBudget.getBigDecimal("performamt") == null ? BigDecimal.ZERO : projectBudget.getBigDecimal("performamt");
        // 预算金额
        BigDecimal budgetAmount = projectBudget.getBigDecimal("budgetamount") == null ? BigDecimal.ZERO : projectBudget.getBigDecimal("budgetamount");
        // 剩余金额 = 预算金额 - 占用金额 - 执行金额
        BigDecimal remainAmount = budgetAmount.subtract(occupyAmount).subtract(performAmount);
        // Missing amounts count as zero. Example: budget 100, occupied 30 and performed 20 give
        // remainamt 50.
        projectBudget.set("remainamt", remainAmount);
        // 剩余比例
        BigDecimal remainRate = BigDecimal.ZERO;
        // With the example above, remainrate is 50/100 = 0.5000000000 (10 decimal places, half
        // up); a zero budget yields rate 0 instead of dividing by zero.
        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            remainRate = remainAmount.divide(budgetAmount, 10, RoundingMode.HALF_UP);
        }
        projectBudget.set("remainrate", remainRate);
    }

    /**
     * Copies the row's fields and tree data onto the record, then sets budgetamount, and a row
     * without budgetitem stores 0. A null curBiiDate means a total budget and copies the row
     * amount directly. A date means an annual budget: the row amount goes into the year row for
     * that calendar year, and budgetamount becomes the sum of curyearamt over all year rows.
     */
    private static void setProjectBudgetByBudgetEntry(DynamicObject budgetItem, DynamicObject entry, Date curBiiDate,Map<String, Object> treeMap) {
        budgetItem.set("sequence", entry.getInt("seq"));
        budgetItem.set("budgetitem", entry.get("budgetitem") == null ? 0 : entry.getDynamicObject("budgetitem").getPkValue());
        budgetItem.set("description", entry.get("descriptionentry"));
        budgetItem.set("name", entry.get("budgetitemname"));
        budgetItem.set("number", entry.get("budgetitemnum"));
        budgetItem.set("siamount", entry.get("siamount"));
        budgetItem.set("viamount", entry.get("viamount"));
        budgetItem.set("vichangeamount", entry.get("vichangeamount"));
        budgetItem.set("number", entry.get("budgetitemnum"));
        budgetItem.set("level",treeMap.get("level"));
        budgetItem.set("leaf",treeMap.get("leaf"));
        budgetItem.set("fullname",treeMap.get("fullname"));
        if (curBiiDate == null) {

            // 总额预算
            budgetItem.set("budgetamount", entry.get("budgetamount"));
        } else {
            DynamicObjectCollection budgetRecord = budgetItem.getDynamicObjectCollection("yearbudgetrecord");
            // Only a record already in the database can hold a year row to update; an unsaved
            // record always gets a fresh year row.
            if (QueryServiceHelper.exists("pmas_projectbudget", budgetItem.getPkValue())) {
                DynamicObject item = null;
                for (DynamicObject record : budgetRecord) {
                    Date lastBudgetDate = record.getDate("year");
                    // Both dates are reduced to a year in the system default time zone, so only
                    // the calendar year has to match.
                    int lastBudgetYear = lastBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    int curBillYear = curBiiDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    if (lastBudgetYear == curBillYear) {
                        item = record;
                        break;
                    }
                }
                if (item == null) {
                    createProBudgetYearRecord(budgetItem, curBiiDate, entry);
                } else {
                    item.set("curyearamt", entry.get("budgetamount"));
                    // Overwriting curyearamt keeps that year's carried-over surplus and recomputes
                    // the year total from it.
                    item.set("sumbudgetamt", item.getBigDecimal("lastyearsurplusamt").add(item.getBigDecimal("curyearamt")));
                }
            } else {
                createProBudgetYearRecord(budgetItem, curBiiDate, entry);
            }

            // Example: year rows with curyearamt 100 and 50 give budgetamount 150. The sum runs
            // after the year row is updated or appended, so the new amount is included.
            BigDecimal proBudgetSumAmt = BigDecimal.ZERO;
            if (budgetRecord.size() > 0) {
                for (DynamicObject yearRecord : budgetRecord) {
                    proBudgetSumAmt = proBudgetSumAmt.add(yearRecord.getBigDecimal("curyearamt"));
                }
            }
            budgetItem.set("budgetamount", proBudgetSumAmt);
        }
    }
    
   /**
    * Appends a year row. For a record already saved, the carried-over surplus is its current
    * budgetamount minus occupyamt, read before the caller replaces budgetamount with the new sum;
    * for an unsaved record the surplus is 0. Example: budget 200, occupied 80 and a row amount of
    * 50 give surplus 120 and sumbudgetamt 170.
    */
   private static void createProBudgetYearRecord(DynamicObject budgetItem, Date curBiiDate, DynamicObject entry) {
        DynamicObjectCollection yearBudgetRecord = budgetItem.getDynamicObjectCollection("yearbudgetrecord");
        DynamicObject item = yearBudgetRecord.addNew();
        if(!QueryServiceHelper.exists("pmas_projectbudget",budgetItem.getPkValue())){
            item.set("lastyearsurplusamt", BigDecimal.ZERO);
        }else{
            item.set("lastyearsurplusamt", budgetItem.getBigDecimal("budgetamount").subtract(budgetItem.getBigDecimal("occupyamt")));
        }
        item.set("year", curBiiDate);
        item.set("curyearamt", entry.get("budgetamount"));
        item.set("sumbudgetamt", item.getBigDecimal("lastyearsurplusamt").add(item.getBigDecimal("curyearamt")));
    }

    /**
     * Finds the row whose id equals this row's pid and returns that row's linked record id, or the
     * row id itself when it has no link yet. Returns 0 for a row with pid 0 or when no row carries
     * the parent id.
     */
    private static Long getProjectBudgetParentId(DynamicObject entry, DynamicObjectCollection entrys) {
        long parentId = entry.getLong("pid");
        if (parentId != 0) {
            for (DynamicObject budgetEntryObj : entrys) {
                long entryId = budgetEntryObj.getLong("id");
                if (parentId == entryId) {
                    long id = budgetEntryObj.getLong("projectbudgetitem_id");
                    return id == 0 ? entryId : id;
                }
            }
        }
        return 0L;
    }

    /**
     * Runs the four-argument method, then saves updated and new records in two separate calls,
     * each typed by its list's first element. Afterwards it reads the project's control map again
     * and reapplies control info and remaining amounts to both lists.
     */
    public static void generateProjectBudget(DynamicObject budget, String sourceType) {
        ArrayList<DynamicObject> updateProjectItems = new ArrayList<>();
        ArrayList<DynamicObject> addProjectItems = new ArrayList<>();
        generateProjectBudget(budget,updateProjectItems, addProjectItems, sourceType);
        if (!updateProjectItems.isEmpty()) {
            SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[updateProjectItems.size()]));
        }
        if (!addProjectItems.isEmpty()) {
            SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[addProjectItems.size()]));
        }
        DynamicObject project = budget.getDynamicObject("project");
        if (project != null) {
            Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
            updateProjectBudgetControlInfo(controlRateMap, updateProjectItems);
            updateProjectBudgetControlInfo(controlRateMap, addProjectItems);
        }
    }

    /**
     * Returns one map per row, in row order. Each map holds the row id as a string and leaf (true
     * when no row names it as pid). It also holds level (1 for a root, plus one per ancestor
     * found) and fullname (the names of all ancestors and the row itself, root first, joined with
     * dots). Example: row C under B under A gives level 3 and fullname "A.B.C". Every row rescans
     * the whole collection, so cost grows at least quadratically with the row count.
     */
    public static List<Map<String,Object>> buildTree(DynamicObjectCollection entryEntity){
        List<Map<String, Object>> treeList = new ArrayList<>();
        for(DynamicObject entry : entryEntity){
            Map<String,Object> treeMap = new HashMap<>(16);
            String currentId = entry.getString("id");
            treeMap.put("id",currentId);
            List<DynamicObject> childrenList = new ArrayList<>();
            // getChildrenList gathers descendants at every depth, but only whether the list is
            // empty is used here.
            getChildrenList(childrenList,entryEntity,currentId);
            //是否是叶子节点
            treeMap.put("leaf",childrenList.isEmpty());
            //获取当前的父级id
            String parentId = entry.getString("pid");
            int level = 1;
            level = getLevel(entryEntity, parentId, level);
            treeMap.put("level",level);
            //获取父级名称
            String fullName = getFullName(entryEntity, currentId);
            treeMap.put("fullname", fullName);
            treeList.add(treeMap);
        }
        
        return treeList;
    }

    /**
     *  获取层级
     * @param allList
     * @param parentId
     * @return
     */
    public static int getLevel(DynamicObjectCollection allList,String parentId , int level) {
        // Walks up by pid, adding 1 per parent found, until a pid matches no row id; a cycle among
        // pid values would recurse without end.
        DynamicObject parent = getParent(allList, parentId);
        if(parent != null){
            level++;
            return getLevel(allList, parent.getString("pid"), level);
        }
        return level;
    }

    /**
     * 获取父级子项
     * @param allList
     * @param parentId
     * @return
     */
    public static DynamicObject getParent(DynamicObjectCollection allList, String parentId) {
        // Returns the first row whose id string equals parentId, or null when none does.
        for (DynamicObject entry : allList) {
            if (entry.getString("id").equals(parentId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 获取父级列表
     * @param parentList
     * @param allList
     * @param currentId
     */
    public static void getParentList(List<DynamicObject> parentList,DynamicObjectCollection allList,String currentId){
        // Recurses to the parent before adding the row itself, so the list ends up root first and
        // includes the starting row.
        for (DynamicObject entry : allList) {
            if(entry.get("id").toString().equals(currentId)){
                getParentList(parentList, allList, entry.getString("pid"));
                parentList.add(entry);
            }
        }
    }

    /**
     * 获取子级列表
     * @param childrenList
     * @param allList
     * @param currentId
     */
    public static void getChildrenList(List<DynamicObject> childrenList, DynamicObjectCollection allList, String currentId) {
        // Recurses into each child before adding it, so descendants at any depth are collected,
        // deepest first.
        for (DynamicObject entry : allList) {
            if (entry.getString("pid").equals(currentId)) {
                getChildrenList(childrenList, allList, entry.getString("id"));
                childrenList.add(entry);
            }
        }
    }

    /**
     * 获取全路径名称
     * @param allList
     * @param currentId
     * @return
     */
    public  static String getFullName(DynamicObjectCollection allList, String currentId) {
        // The starting row's own name ends the joined path; an id that matches no row yields an
        // empty string.
        List<DynamicObject> parentList = new ArrayList<>();
        //递归获取父级列表
        getParentList(parentList, allList, currentId);
        return parentList.stream().map(parent -> parent.get("budgetitemname").toString()).collect(Collectors.joining("."));
    }

}
