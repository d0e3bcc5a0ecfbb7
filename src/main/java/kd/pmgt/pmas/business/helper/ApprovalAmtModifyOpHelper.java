/*
 * Propagates an approved or submitted project amount-change bill into related records, and
 * occupies or returns its budget. It writes a new audited fund-source bill from the change bill's
 * fund rows, then marks the previous one invalid. It writes the new amounts and any new code or
 * name back to the approval record and to the base project record. It builds or refreshes a budget
 * control record tied to the change bill, and occupies or returns budget through BudgetCtrlHelper.
 * saveBudgetRecord creates that record with isvalid false and sets relatebillid only once the bill
 * has a key, so the audit, unsubmit and return methods, which look the record up by relatebillid,
 * find it only afterwards. Until audit, getLatestBudgetRecord therefore still returns the
 * project's previously valid record.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class ApprovalAmtModifyOpHelper {
    private static final Log logger = LogFactory.getLog(ApprovalAmtModifyOpHelper.class);

    /**
     * Middle part of the fallback fund-source bill number: project number + this prefix + version
     * at one decimal, e.g. project "P001" with version 3 gives "P001_AMT_MODIFY_3.0".
     */
    private static final String NUMBER_PREFIX = "_AMT_MODIFY_";

    /**
     * 项目金额变更单，如果改变了金额，那么新生成一条资金来源中的“年度总金额变更单”
     *
     * @param dataEntity
     */
    public static void saveAdjustFundSource(DynamicObject dataEntity) {
        //1.判断金额变更是否为空，如果为空则不处理
        DynamicObjectCollection fundSourceEntries = dataEntity.getDynamicObjectCollection("fundsourceentry");
        // With no fund rows, nothing is created and the project's existing valid fund source stays
        // valid.
        if(fundSourceEntries.size() == 0){
            return;
        }

        //2.生成新单据
        //2.1取老的某项目下的来源
        DynamicObject project = dataEntity.getDynamicObject("project");
        // Only a still-valid fund source of the same project is looked up; it supplies the
        // previous version and totals and is invalidated at the end.
        QFilter projectFilter = new QFilter("project","=",project.getPkValue());
        projectFilter.and(new QFilter("isvalid","=",true));

        //查找当年的资金来源
        Date year = dataEntity.getDate("year");
        if (year != null) {
            // The year is taken in the system default time zone, so a date in 2024 adds the
            // condition YEAR(year) = 2024. Without a year, any valid fund source of the project
            // can match.
            int curYearInt = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            projectFilter.and("YEAR(year)", "=", curYearInt);
        }

        // A null result means this is the project's first fund source for that filter, which
        // selects the NEW branch below.
        DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{projectFilter});

        //2.2 新增一条 “项目资金来源” 单据
        DynamicObject source = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
        source.set("project", project);
        source.set("org", dataEntity.get("org"));
        // The generated bill is saved directly in the checked status and marked as a system bill,
        // with no separate approval step.
        source.set("billstatus", StatusEnum.CHECKED.getValue());
        source.set("projkind", dataEntity.get("kind"));
        //这些都是新增的单据的系统内置默认值
        source.set("issys", DefaultEnum.YES.getValue());
        source.set("isvalid", DefaultEnum.YES.getValue());

        //汇总下来源单中全部的资金金额和本次投资资金额
        BigDecimal amount = fundSourceEntries.stream()
                                .map(obj -> obj.getBigDecimal("fundsumamount"))
                                .reduce(BigDecimal::add)
                                .orElse(BigDecimal.ZERO);
        // curInvestamt sums fundamount while totalamount above sums fundsumamount, e.g. rows with
        // fundsumamount 100 and 50 give a total of 150. The orElse(ZERO) default is only reached
        // on an empty stream, which the early return already excludes.
        BigDecimal curInvestamt = fundSourceEntries.stream()
                                    .map(obj -> obj.getBigDecimal("fundamount"))
                                    .reduce(BigDecimal::add)
                                    .orElse(BigDecimal.ZERO);
        source.set("totalamount", amount);
        source.set("curinvestamt", curInvestamt);

        source.set("createorg", dataEntity.get("createorg"));
        source.set("currency", dataEntity.get("currency"));

        // The change bill's audit date is used as the creation time, so the new bill appears
        // created at the moment of audit.
        source.set("createtime", dataEntity.getDate("auditdate"));
        source.set("creator", dataEntity.get("creator"));
        source.set("auditor", dataEntity.get("auditor"));
        source.set("auditdate", dataEntity.getDate("auditdate"));
        source.set("modifier", dataEntity.get("modifier"));
        source.set("modifytime", dataEntity.getDate("modifytime"));

        if (fundSource != null) {
            // Versions increase by one per change, e.g. a previous version 2 gives 3, and the name
            // is built from the project number and that version.
            BigDecimal newVersion = fundSource.getBigDecimal("version").add(BigDecimal.ONE);
            source.set("billname", String.format(ResManager.loadKDString("%1$s_金额变更_%2$s", "ApprovalAmtModifyOpHelper_0",
                    "pmgt-pmas-business", new Object[0]), project.get("number"), newVersion));
            source.set("version", newVersion);
            source.set("type", BillTypeEnum.ADJUST.getValue());
            source.set("totaloldamount", fundSource.get("totalamount"));
            // Header difference equals the new total minus the previous total, e.g. 150 - 120 =
            // 30; the budget period and budget project fields are carried over unchanged.
            source.set("totaldiffamount", amount.subtract(fundSource.getBigDecimal("totalamount")));
            source.set("budgetperiod", fundSource.get("budgetperiod"));
            source.set("budgetproname", fundSource.get("budgetproname"));
            source.set("budgetpronumber", fundSource.get("budgetpronumber"));
        } else {
            // First fund source: version 1 and type NEW. Old amount, difference and budget fields
            // stay unset because there is nothing to compare with.
            BigDecimal newVersion = BigDecimal.ONE;
            source.set("billname", String.format(ResManager.loadKDString("%1$s_金额变更_%2$s", "ApprovalAmtModifyOpHelper_0",
                    "pmgt-pmas-business", new Object[0]), project.get("number"), newVersion));
            source.set("version", newVersion);
            source.set("type", BillTypeEnum.NEW.getValue());
        }

        if (year != null) {
            source.set("year", year);
        }

        //单据编号
        DynamicObject org = dataEntity.getDynamicObject("org");//使用“单据来源组织”
        if(org!=null){
            // The number comes from the code rule of the change bill's org. When the rule yields
            // an empty number, the project-number fallback is used. If org is null, billno is left
            // unset.
            String billNo = CodeRuleHelper.getBillNo("pmas_projfundsource",source,org.getPkValue().toString());
            if(StringUtils.isEmpty(billNo)) {
                billNo = project.get("number") + NUMBER_PREFIX
                        + source.getBigDecimal("version").setScale(1, RoundingMode.HALF_UP);
            }
            source.set("billno", billNo);
        }

        //金额变更单的资金行更新到新的来源单
        DynamicObjectCollection funSourceCollection = source.getDynamicObjectCollection("fundentry");
        for (DynamicObject funSource : fundSourceEntries) {
            // Each change-bill fund row becomes a new fundentry row; the new bill's rows are built
            // only from the change bill, not copied from the previous fund source.
            DynamicObject sourceEntry = new DynamicObject(funSourceCollection.getDynamicObjectType());
            sourceEntry.set("sourcetype", funSource.getDynamicObject("fundsourcetype"));
            sourceEntry.set("amount", funSource.getBigDecimal("fundsumamount"));
            sourceEntry.set("currententryamt", funSource.getBigDecimal("fundamount"));

            sourceEntry.set("oldamount", funSource.getBigDecimal("fundoldamount"));
            // Row difference is fundamount minus fundoldamount, e.g. 80 - 60 = 20. This uses
            // fundamount, while the header difference uses the fundsumamount total.
            sourceEntry.set("diffamount", funSource.getBigDecimal("fundamount").subtract(funSource.getBigDecimal("fundoldamount")));

            sourceEntry.set("note", funSource.getString("funddescription"));

            sourceEntry.set("formofinvest",funSource.getString("fundformofinvest"));
            sourceEntry.set("investcurrency",funSource.getDynamicObject("entrycurrency"));
            sourceEntry.set("scale",funSource.getBigDecimal("fundscale"));

            funSourceCollection.add(sourceEntry);
        }

        // The new bill is saved before the old one is marked invalid, so once both saves finish
        // only the new bill matches the project's isvalid filter.
        SaveServiceHelper.save(new DynamicObject[]{source});

        //老来源单置为无效
        if(fundSource != null){
            fundSource.set("isvalid", false);
            SaveServiceHelper.save(new DynamicObject[]{fundSource});
        }
    }

    /**
     *金额变更审核时，把变更单中的新预算金额反写到支持信息中去；如果修改了名称，也同步到支持信息；
     *
     * @param dataEntity
     * @param approval
     */
    public static void saveApprovalAndSysPro(DynamicObject dataEntity, DynamicObject approval) {
        // modifybillno and modifyname hold the requested new project code and name. Either one
        // differing from the approval marks a name change.
        String modifyBillNo = dataEntity.getString("modifybillno");
        String modifyName = dataEntity.getString("modifyname");
        boolean isNameModify = false;
        //支持信息中的项目名称和项目编码和变更单中的不一致，则需要修改并同步给基础资料
        if (StringUtils.isNotEmpty(modifyBillNo) && !approval.getString("billno").equalsIgnoreCase(modifyBillNo)){
            approval.set("billno",modifyBillNo);
            isNameModify = true;
        }
        // The name is only checked for null, so an empty name that differs from the current one is
        // still written.
        if (modifyName!=null && !approval.getString("billname").equalsIgnoreCase(modifyName)){
            approval.set("billname",modifyName);
            isNameModify = true;
        }

        // 判断是否为“当年”
        Date year = dataEntity.getDate("year");
        Date applyDate = approval.getDate("projectapplydate");
        boolean isSameYear = false;        //是否同一年
        // Amounts are written back only when the change bill's year equals the approval's apply
        // year. For example, 2024 against 2023, or either date missing, leaves the approval
        // amounts untouched.
        if (year != null && applyDate != null) {
            int curYearInt = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            int applyDateInt = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            if(curYearInt == applyDateInt)
                isSameYear = true;
        }

        boolean isAmountModify = false;
        BigDecimal afterProAmt = dataEntity.getBigDecimal("afterproamt");
        BigDecimal afterProYearAmt = dataEntity.getBigDecimal("afterproyearamt");
        // compareTo ignores scale, so 100.00 and 100 count as unchanged. The after-amount is
        // written to the approval only when it differs from the bill's current project budget.
        if (afterProAmt.compareTo(dataEntity.getBigDecimal("projectbugamt")) != 0 && isSameYear) {
            approval.set("projcetbugamt", afterProAmt);
            isAmountModify = true;
        }
        if (afterProYearAmt.compareTo(dataEntity.getBigDecimal("proyearbudgetamt")) != 0 && isSameYear) {
            approval.set("proyearbudgetamt", afterProYearAmt);
            isAmountModify = true;
        }

        // The approval is updated once, and only if at least one field actually changed.
        if (isAmountModify || isNameModify) {
            SaveServiceHelper.update(approval);
        }

        //项目名称和项目编码需要额外修改并同步给基础资料
        if(isNameModify)
            saveSysPro(dataEntity);
    }
    /**
     *项目金额变更审核时，如果修改了项目名称，同步到基础资料
     *
     * @param dataEntity
     */
    public static void saveSysPro(DynamicObject dataEntity) {
        // The new code and name are read from the change bill itself rather than from the approval
        // updated by the caller.
        DynamicObject project = dataEntity.getDynamicObject("project");
        if (project != null) {
            //1.先用新事务保存基础资料的名称
            DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            sysPro.set("number", dataEntity.get("modifybillno"));
            sysPro.set("name", dataEntity.get("modifyname"));
            // The update runs in its own new transaction, so it commits independently of the
            // caller's transaction. On failure it logs, marks that inner transaction for rollback
            // and rethrows so the caller's operation fails too.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{sysPro});
                } catch (Exception e) {
                    logger.error("同步新增项目异常", e);
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     *是否占用金额，根据实控单明细的“本次差额”
     * 返回值：
     * true：进行占用金额；false:不进行占用金额
     *
     * @param dataEntity
     */
    public static boolean validateIsOccupyAmount(DynamicObject dataEntity) {
        DynamicObjectCollection realBudgetEntries = dataEntity.getDynamicObjectCollection("realbudgetentry");
        // Returns true when any real-control row has a non-zero difference, e.g. rows 0 and -5
        // give true. An empty entry collection gives false, so no occupation happens.
        boolean isOccupy = realBudgetEntries.stream()
                .anyMatch(
                realBudget -> realBudget.getBigDecimal("realdifferenceamt").compareTo(BigDecimal.ZERO) != 0);
        return isOccupy;
    }

    /**
     * 保存控制记录
     *
     * @param dataEntity
     */
    public static void saveBudgetRecord(DynamicObject dataEntity) {
        //1.先取单据中可能已经存在的预算控制记录
        String billNo = dataEntity.getString("billno");
        // A key of 0 means the bill has not been saved yet and has no relatebillid link, so the
        // record is found by bill number instead.
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        if (pk == 0L) {
            qFilter = new QFilter("billno", "=", billNo);
        } else {
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        //2.如果已经存在且来源是金额变更单，则修改值，否则新增
        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            // An existing record is reused only if it was produced by an amount-change bill.
            // Otherwise a fresh record with a new id is built and the found one is left as it was.
            if (StringUtils.equals("pmas_approval_amtmodify", billSource)) {
                setBudgetRecordFieldValue(dataEntity,budgetRecord,true);
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                // The id is generated explicitly so the new record has its key before it is saved.
                budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
                setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            //3.新增一个对象
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
            setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }

        //保存预算控制记录
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     *立项投资项目金额变更单，提交时占用实控金额
     *
     * @param dataEntity
     * @param budgetRecord
     */
    public static void occupyAmount(DynamicObject dataEntity, DynamicObject budgetRecord) {
        // Without a control record there is nothing to occupy against.
        if (budgetRecord == null)
            return;
        //1.需要保存控制记录而且本次差额不为0的情况下调用占用
        if (validateIsOccupyAmount(dataEntity)) {
            try {
                // Budget held by the project's previously valid record is returned first, so the
                // new record's occupation replaces it rather than adding to it.
                DynamicObject lastBudgetRecord = getLatestBudgetRecord(dataEntity);
                if(lastBudgetRecord!=null){
                    String lastBillNo = lastBudgetRecord.getString("billno");
                    String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%4$s：",
                            "ApprovalAmtModifyOpHelper_1", "pmgt-pmas-business", new Object[0]),
                            dataEntity.getString("billno"), "submit", lastBillNo, "unsubmitoccupy");
                    BudgetCtrlHelper.returnBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg);
                }
                String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：",
                        "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-business", new Object[0]),
                        dataEntity.getString("billno"), "submit", "submitoccupy");
                // Occupies budget for this bill's control record under the submitoccupy operation.
                BudgetCtrlHelper.requestBudget(budgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            } catch (Exception e) {
                // On any failure, requestBudget is called again on the project's valid record,
                // which is looked up afresh. The error is then rethrown as a business exception
                // wrapping the original.
                logger.error(e);
                //如果哪一步分步报错了，需要回滚历史更改
                DynamicObject lastBudgetRecord = getLatestBudgetRecord(dataEntity);
                if(lastBudgetRecord!=null){
                    String lastBillNo = lastBudgetRecord.getString("billno");
                    String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口“BgControlService.returnBudget”，占用操作%4$s：",
                            "ApprovalAmtModifyOpHelper_3", "pmgt-pmas-business", new Object[0]),
                            dataEntity.getString("billno"), "submit", lastBillNo, "unsubmitoccupy");
                    BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", true, msg);
                }
                throw new KDBizException(String.format(ResManager.loadKDString("调用企业绩效云“预算返还扣减接口失败:%s”",
                        "ApprovalAmtModifyOpHelper_4", "pmgt-pmas-business", new Object[0]), e));
            }
        }
    }
    /**
     *立项投资项目金额变更单，提交时占用实控金额
     *
     * @param dataEntity
     * @param budgetRecord
     */
    public static void occupyChangeAmount(DynamicObject dataEntity, DynamicObject budgetRecord) {
        // Same gating as occupyAmount, but the previous record's budget is not returned first;
        // only this bill's record is occupied.
        if (budgetRecord == null)
            return;
        //1.需要保存控制记录而且本次差额不为0的情况下调用占用
        if (validateIsOccupyAmount(dataEntity)) {
            try {
                String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：",
                        "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-business", new Object[0]),
                        dataEntity.getString("billno"), "submit", "submitoccupy");
                BudgetCtrlHelper.requestBudget(budgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            } catch (Exception e) {
                logger.error(e);
                // Failures are logged and surfaced as a business exception carrying the original
                // exception text.
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     *保存实控控制记录的全部字段值
     *
     * @param dataEntity
     * @param budgetRecord
     */
    public static void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord, boolean isExistRecord) {
        // isExistRecord decides only whether createtime is stamped; every other header field is
        // overwritten on each call.
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        budgetRecord.set("billno", dataEntity.get("billno"));
        // The record starts unchecked and invalid (see isvalid below). updateBudgetRecordField
        // marks it checked and valid on audit.
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("billsource", "pmas_approval_amtmodify");
        Long pk = (Long) dataEntity.getPkValue();
        // The link to the bill is set only for a saved bill, which is why later lookups by
        // relatebillid only find records saved after the bill had a key.
        if(pk!=0)
            budgetRecord.set("relatebillid",  pk.toString());

        DynamicObject project = dataEntity.getDynamicObject("project");
        QFilter proQFilter = new QFilter("pro","=", project.getPkValue());
        // The approval is found through its pro field; if none exists, budget stage, apply date
        // and cost-control fields stay unset.
        DynamicObject approval =  BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});
        if(approval != null) {
            budgetRecord.set("budgetstage", approval.get("budgetstage"));
            budgetRecord.set("projectapplydate",approval.get("projectapplydate"));
            budgetRecord.set("projectcostcontrol",approval.get("projectcostcontrol"));
        }
        budgetRecord.set("project", dataEntity.get("project"));
        //note:金额变更单表头的金额字段是outamount（大），实控控制记录是totalamount（小）
        budgetRecord.set("totalamount", dataEntity.get("outamount"));

        budgetRecord.set("group", dataEntity.get("kind"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("budgetcontrolmode", dataEntity.get("budgetcontrolmode"));
        // Kept invalid so getLatestBudgetRecord keeps returning the previously valid record until
        // this bill is audited.
        budgetRecord.set("isvalid", Boolean.FALSE);
        //创建时间
        if(!isExistRecord)
            budgetRecord.set("createtime", new Date());
        //修改时间
        budgetRecord.set("modifytime", new Date());

        //控制记录实控明细
        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        // Existing rows are cleared first, so re-saving a reused record replaces its rows instead
        // of appending duplicates.
        outBudgetControlInfoEntry.clear();

        // Rows are copied only in CONTROLANDOCCUPY or CONTROLANDADJUST mode; in any other mode the
        // record is saved with no detail rows.
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
                || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
            int rowIndex = 0;
            for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
                DynamicObject outBudgetControlInfo = new DynamicObject(type);
                // seq is numbered from 0 in the bill's row order.
                outBudgetControlInfo.set("seq",rowIndex);
                outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
                outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
                outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
                outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));

                outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
                outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
                outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));

                outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
                outBudgetControlInfo.set("realdifferenceamt", realBudgetEntry.get("realdifferenceamt"));
                outBudgetControlInfo.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
                outBudgetControlInfoEntry.add(outBudgetControlInfo);
                rowIndex++;
            }
        }
    }

    /**
     *审核或反提交时，修改本单据预算控制记录的状态字段
     *
     * @param dataEntity
     * @param operate
     */
    public static void updateBudgetRecordField(DynamicObject dataEntity, String operate) {
        // 1、查询本单据的预算纪录
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        // No record for this bill, or the NOTCONTROL mode, means nothing is changed. Operations
        // other than audit and unsubmit change no fields.
        if(curBudgetRecord==null)
            return;
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        //2.根据不同的操作，修改纪录表
        if (StringUtils.equals(operate, "audit")) {
            //2.1 修改本单据预算纪录
            curBudgetRecord.set("isvalid", Boolean.TRUE);
            // On audit, the current record becomes the project's valid record; it is saved only at
            // the end of the method.
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());

            //实控控制的年度为取立项申请日期
            Date applyDate = dataEntity.getDate("projectapplydate");
            // The control year is January 1 of the apply date's year, e.g. an apply date in May
            // 2024 gives 2024-01-01 at local midnight. A parse failure is logged and leaves year
            // unchanged.
            if(applyDate != null){
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    curBudgetRecord.set("year", sdf.parse(localDate.getYear()+"-01-01"));
                } catch (ParseException e) {
                    logger.info("日期转换错误：{}",e);
                }
            }

            //2.2 对项目的老的预算纪录置为无效
            DynamicObject project = dataEntity.getDynamicObject("project");
            QFilter proQFilter = new QFilter("project","=", project.getPkValue());
            proQFilter.and(new QFilter("isvalid","=",Boolean.TRUE));
            // The current record was stored with isvalid false and its new true value is not saved
            // yet, so this query returns only the project's older valid records. Only id and
            // isvalid are loaded because only isvalid is changed.
            DynamicObject[] budgetRecords = BusinessDataServiceHelper.load("pmco_budgetrecord", "id,isvalid", new QFilter[]{proQFilter});
            if(budgetRecords.length > 0){
                for (DynamicObject budgetRecord : budgetRecords) {
                    budgetRecord.set("isvalid", Boolean.FALSE);
                }
                // Older records are invalidated before the final save of the current one, leaving
                // the current record as the project's only valid record.
                SaveServiceHelper.save(budgetRecords);
            }
        } else if (StringUtils.equals(operate, "unsubmit")) {
            //反提交，修改本单据预算纪录
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", Boolean.FALSE);
            curBudgetRecord.set("modifytime", new Date());
            // On unsubmit, the record goes back to temporary-save status and invalid, so the
            // previously valid record becomes the latest again.
            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
        }

        // 3、保存一下动态控制记录
        SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
    }

    /**
     *如果单据含有动态分配记录表，则返还（确认退回/反提交）
     *
     * @param dataEntity
     * @param curOperate
     */
    public static void returnOccupyAmount(DynamicObject dataEntity, String curOperate) {
        String billNo = dataEntity.getString("billno");
        // 查询本单据的预算控制纪录（当前纪录）
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        // The current record may be null; then only the previous record is re-occupied.
        DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        try {
            // 1、返还当前纪录占用的预算
            String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：",
                    "ApprovalAmtModifyOpHelper_5", "pmgt-pmas-business", new Object[0]),
                    billNo, curOperate, "unsubmitoccupy");
            if (newBudgetRecord != null) {
                // First returns the budget the current record occupied.
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg);
            }
            // 2、取项目上一条有效纪录，重新占用预算
            DynamicObject LatestBudgetRecord = getLatestBudgetRecord(dataEntity);
            // The project's valid record, which is the one in force before this bill, occupies
            // budget again under submitoccupy.
            if(LatestBudgetRecord!=null){
                String lastBillNo = LatestBudgetRecord.getString("billno");
                msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算占用接口“BgControlService.returnBudget”，预算占用操作%4$s：",
                        "ApprovalAmtModifyOpHelper_6", "pmgt-pmas-business", new Object[0]),
                        dataEntity.getString("billno"), curOperate, lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.requestBudget(LatestBudgetRecord, "pmco_budgetrecord", "submitoccupy",true,msg);
            }
        } catch (Exception e) {
            // On failure, the current record occupies its budget again before the error is
            // rethrown as a business exception.
            logger.error(e);
            // 3、失败时重新占用当前纪录
            if (newBudgetRecord != null) {
                String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：",
                        "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-business", new Object[0]),
                        dataEntity.getString("billno"), "submit", "submitoccupy");
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy",true,msg);
            }
            throw new KDBizException(e.toString());
        }
    }

    /**
     *如果单据含有动态分配记录表，则返还（确认退回/反提交）
     *
     * @param dataEntity
     * @param curOperate
     */
    public static void returnOccupyChangeAmount(DynamicObject dataEntity, String curOperate) {
        String billNo = dataEntity.getString("billno");
        try {
            // 1、返还当前纪录占用的预算
            String msg = String.format(ResManager.loadKDString("立项金额调整单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：",
                    "ApprovalAmtModifyOpHelper_5", "pmgt-pmas-business", new Object[0]),
                    billNo, curOperate, "unsubmitoccupy");
            // Unlike returnOccupyAmount, only this bill's own record is returned; no earlier
            // record is re-occupied, and nothing is restored on failure.
            QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
            // 查询本单据的预算控制纪录（当前纪录）
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
            if (newBudgetRecord != null) {
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy",msg);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }


    /**
     * 取单据的旧的可用预算纪录，根据项目
     *
     * @param dataEntity
     * @return
     */
    public static DynamicObject getLatestBudgetRecord(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("project");
        // Before this bill is audited its own record is invalid, so the valid record found is the
        // project's earlier one. Null means the project has none.
        QFilter proQFilter = new QFilter("project","=", project.getPkValue());
        proQFilter.and(new QFilter("isvalid","=",Boolean.TRUE));
        DynamicObject lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{proQFilter});
        return lastBudgetRecord;
    }

    /**
     *做可用预算扣减、返还（防止超预算）
     */
    public static void validateBudgetBalance(DynamicObject dataEntity) {
        // Delegates the available-budget check for the submit step to BudgetCtrlHelper.
        BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.SUBMIT);
    }

    /**
     * 投资支持单变更时，实控要同步整体预算和年度预算的预算金额
     *
     * @param approval
     */
    public static void updateProjectBudgetCtrl(DynamicObject approval) {
        // Nothing happens without an approval or its project.
        if(approval == null)
            return;
        DynamicObject project = approval.getDynamicObject("pro");
        if(project == null)
            return;

        // Syncing runs only for projects that pass the
        // ProBudgetControlHelper.checkIsNewProBudgetCtrl check.
        boolean isNewProBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
        if (!isNewProBudgetCtrl) {
            return;
        }
        // The project is reloaded as a bd_project record before being passed to the rate
        // recalculations.
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
        //整体预算控制 1. 按项目和预算类型取记录
        QFilter tFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        tFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tFilter});

        if (totalBudgetCtrl != null) {
            // Both approved amounts take the approval's total project budget (projcetbugamt).
            totalBudgetCtrl.set("proappamt", approval.get("projcetbugamt"));
            totalBudgetCtrl.set("proapporiamt", approval.get("projcetbugamt"));
            // The summed budget is overwritten with the annual budget only while the control
            // record has no detail rows.
            if (totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail").size() == 0) {
                totalBudgetCtrl.set("tsumbudamt", approval.get("proyearbudgetamt"));
            }
            SaveServiceHelper.update(totalBudgetCtrl);
            //整体预算控制 3. 计算控制比例
            ProBudgetControlHelper.updateTotalCtrlRate(project);
        }

        //年度预算控制 1. 通过年度作为条件取记录
        //年度预算控制（可能有几条，挑出当年的一条）
        QFilter yFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        yFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        Date projectApplyDate = approval.getDate("projectapplydate");
        // The annual record is chosen by the apply date's year, or by the current year when the
        // apply date is missing, e.g. an apply date in August 2023 selects the 2023 record.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        if (projectApplyDate == null) {
            projectApplyDate = new Date();
        }
        int year = Integer.parseInt(sdf.format(projectApplyDate));
        yFilter.and("YEAR(yyear)", "=", year);

        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{yFilter});
        if (yearBudgetCtrl != null) {
            // Both annual amounts take proyearbudgetamt. ybudgetamt is overwritten only while the
            // record has no detail rows.
            yearBudgetCtrl.set("yearproamt", approval.get("proyearbudgetamt"));
            yearBudgetCtrl.set("yearprooriamt", approval.get("proyearbudgetamt"));
            if (yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail").size() == 0) {
                yearBudgetCtrl.set("ybudgetamt", approval.get("proyearbudgetamt"));
            }
            SaveServiceHelper.update(yearBudgetCtrl);
            // The annual control rate is recalculated after the updated amounts are saved.
            ProBudgetControlHelper.updateYearCtrlRate(project);
        }
    }
}
