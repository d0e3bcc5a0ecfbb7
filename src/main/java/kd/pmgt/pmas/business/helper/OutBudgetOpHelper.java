/*
 * Keeps a budget ledger record ("pmco_budgetrecord") in step with an outgoing budget bill
 * ("pmas_outbudget") and issues budget return, occupation and adjustment calls for that bill.
 * setBudgetRecordFieldValue copies the bill's header fields and its realbudgetentry rows onto a
 * ledger record. doUnsubmit picks a return path for each bill by control mode and accounting year,
 * calls updateBudgetRecordField to reset the ledger, and may send the project back to the
 * feasibility-study stage. Every ledger lookup goes through relatebillid, which holds the bill's
 * primary key as a string, so that field is the link all the methods share. generateAdjustForm
 * works on a clone of the bill: it drops child rows, chooses the amount field, merges rows per
 * budget item, then calls the adjust interface.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class OutBudgetOpHelper {

    /**
     * Field key found on both the bill and the ledger record; its value picks the branch in
     * setBudgetRecordFieldValue, doUnsubmit and updateBudgetRecordField.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";
    /**
     * Entry collection key used on both sides; setBudgetRecordFieldValue rebuilds the ledger's
     * collection from the bill's collection of the same name.
     */
    public static final String REALBUDGETENTRY = "realbudgetentry";
    /**
     * Bill entity name, written to the ledger as billsource and queried when looking for the
     * latest valid or audited bill of a project.
     */
    public static final String OUTBUDGET_FORMID = "pmas_outbudget";
    private static final Log logger = LogFactory.getLog(OutBudgetOpHelper.class);

    /**
     * 设置单据的字段值到预算台账
     *
     * @param dataEntity
     * @param budgetRecord
     */
    public static void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord, boolean isExistRecord) {

        // The mode is read once and used twice: it is copied to the ledger header, and it decides
        // how each entry's amounts are copied in the loop below.
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        budgetRecord.set("billno", dataEntity.get("billno"));
        // An existing record is also reset to unchecked here; only updateBudgetRecordField moves
        // it on to checked or tempsave.
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("year", dataEntity.getDate("year"));
        budgetRecord.set("billsource", OUTBUDGET_FORMID);
        // A primary key of 0 means the bill has no id yet, so relatebillid keeps whatever it held;
        // every later lookup of this record depends on relatebillid.
        Long pk = (Long) dataEntity.getPkValue();
        if (pk != 0) {
            budgetRecord.set("relatebillid", pk.toString());
        }
        budgetRecord.set("budgetstage", dataEntity.get("budgetstage"));
        budgetRecord.set("totalamount", dataEntity.get("totalamount"));
        budgetRecord.set("group", dataEntity.get("group"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));
        budgetRecord.set("project", dataEntity.get("project"));
        budgetRecord.set(BUDGET_CONTROL_MODE, budgetControlMode);
        budgetRecord.set(PROJECT_COST_CONTROL, dataEntity.get("projectcostcontrol"));
        // createtime is set only when the caller says the record is new, so saving an existing
        // record again keeps its creation time; modifytime is refreshed on every call.
        if (!isExistRecord) {
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("modifytime", new Date());

        // 设置预算台账的预算控制信息分录
        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        // Clearing before copying makes the ledger entries an exact copy of the bill's current
        // rows, instead of letting rows pile up over repeated saves.
        outBudgetControlInfoEntry.clear();
        for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
            DynamicObject outBudgetControlInfo = new DynamicObject(type);
            outBudgetControlInfo.set("seq", realBudgetEntry.get("seq"));
            outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
            outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
            outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
            outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
            outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
            outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
            outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
            // In occupy mode, the before, undertake and difference amounts are all copied, and a
            // zero difference is recomputed as undertake minus before. For example, before 80,
            // undertake 100 and difference 0 store a difference of 20.
            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                outBudgetControlInfo.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
                outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
                BigDecimal realdifferenceamt = realBudgetEntry.getBigDecimal("realdifferenceamt");
                if (realdifferenceamt.compareTo(BigDecimal.ZERO) == 0){
                    realdifferenceamt = realBudgetEntry.getBigDecimal("realundertakeamt").subtract(realBudgetEntry.getBigDecimal("realbeforeamt"));
                }
                outBudgetControlInfo.set("realdifferenceamt", realdifferenceamt);
            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
                BigDecimal realdifferenceamt = realBudgetEntry.getBigDecimal("realdifferenceamt").compareTo(BigDecimal.ZERO) > 0 ? realBudgetEntry.getBigDecimal("realdifferenceamt"): BigDecimal.ZERO;
                if (realdifferenceamt.compareTo(BigDecimal.ZERO) == 0){
                    realdifferenceamt = realBudgetEntry.getBigDecimal("realundertakeamt").subtract(realBudgetEntry.getBigDecimal("realbeforeamt"));
                }
                outBudgetControlInfo.set("realundertakeamt", realdifferenceamt);
            }
            outBudgetControlInfoEntry.add(outBudgetControlInfo);
        }
    }

    /**
     * 反提交-回写预算台账字段
     *
     * @param dataEntities
     */
    public static void doUnsubmit(DynamicObject[] dataEntities) {
        // Each bill is handled on its own: its return call, ledger update and stage check all
        // finish before the next bill starts.
        for (DynamicObject obj : dataEntities) {
            String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
            String splitType = obj.getString("splittype");
            // Bills split by total amount skip the budget return and the ledger update, but they
            // still go through the project-stage check further down.
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                    DynamicObject project = obj.getDynamicObject("project");
                    QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                    QFilter validFilter = new QFilter("isvalid", "=", "1");
                    QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    // Fetches at most one valid OUT-source bill of the project, the one with the
                    // latest year. If none is found, occupy mode makes no return call and no
                    // ledger update for this bill.
                    DynamicObject[] lastBillObjs = BusinessDataServiceHelper.load(OUTBUDGET_FORMID,
                            "id,year", new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);
                    // 当前预算单的账期与上一张有效预算单据的账期不一致时，只返还当前单，不对上一张单重新占用
                    if (lastBillObjs.length > 0) {
                        DynamicObject lastBillObj = lastBillObjs[0];
                        Date preBudgetDate = lastBillObj.getDate("year");
                        Date budgetDate = obj.getDate("year");
                        // 时间转换
                        int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        // 账期不相同，上一次不需要占用
                        if (preYear != curYear) {
                            // Different years: only the current bill's occupation is returned, and
                            // the ledger is reset with no previous bill passed in.
                            returnOccupyChangeAmount(obj, "unsubmit");
                            updateBudgetRecordField(obj, null, "unsubmit");
                        } else {
                            // Same year: the previous bill is looked up again through
                            // getLastBillObj, which may return the project approval bill instead.
                            // The current occupation is returned and the previous bill occupies
                            // again.
                            lastBillObj = getLastBillObj(project, "unsubmit");
                            returnOccupyAmount(obj, lastBillObj, "unsubmit");
                            updateBudgetRecordField(obj, lastBillObj, "unsubmit");
                        }
                    }
                } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                    // Adjust mode never looks up earlier bills; it only returns the current bill's
                    // change and resets its ledger.
                    returnOccupyChangeAmount(obj, "unsubmit");
                    updateBudgetRecordField(obj, null, "unsubmit");
                }
            }

            BigDecimal version = obj.getBigDecimal("version");
            DynamicObject budgetstage = obj.getDynamicObject("budgetstage");
            DynamicObject project = obj.getDynamicObject("project");
            // The stage rollback applies only to version 1 of a bill whose budget stage number is
            // PREINSTALL_2; compareTo ignores scale, so a version of 1.00 also matches.
            if (budgetstage != null && BigDecimal.valueOf(1).compareTo(version) == 0
                    && StringUtils.equals(budgetstage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                boolean exist = false;
                // 判断项目是否有存在的初稿（已提交及已审核），1.是，项目阶段不调整，2.否，项目退回到项目可研初稿阶段
                QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                // Loads every task of the project, which the loop then scans for feasibility-study
                // tasks.
                DynamicObject[] proTask = BusinessDataServiceHelper.load(
                        "pmpm_task",
                        "assigner,projectstatus,number,name,status,creator,modifier,enable,createtime,modifytime,"
                                + "masterid,longnumber,level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical,"
                                + " relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson,"
                                + " responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, version, realtimedeviation,"
                                + " belongplantype, sourcetask, completionstatus, percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost,"
                                + " associatepost, templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription," +
                                "taskresultdocentry,billstatus,meettask",
                        new QFilter[]{projectFilter});
                if (proTask != null && proTask.length > 0) {
                    for (DynamicObject task : proTask) {
                        DynamicObject majortype = task.getDynamicObject("majortype");
                        // 查询项目是否有数据回报，可研初稿
                        if (StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                            statusFilter.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
                            QFilter taskFilter = new QFilter("task", "=", task.getPkValue());
                            DynamicObject[] taskReport = BusinessDataServiceHelper.load("pmpm_taskreport",
                                    "id,billno,billstatus,persontype,creator,modifier,auditor,auditdate,"
                                            + "modifytime,createtime,chengguoentity.id,chengguoentity.attachmentfield,"
                                            + "chengguoentity.resultname,chengguoentity.desc,chengguoentity.force,"
                                            + "chengguoentity.resultid,chengguoentity.frequency,iscomplete,completetime,"
                                            + "tips,reportdesc,huibaojlentity.id,huibaojlentity.completeprocess,"
                                            + "huibaojlentity.resultdate,huibaojlentity.reportperson,"
                                            + "huibaojlentity.completedesc,huibaojlentity.taskreport,"
                                            + "huibaojlentity.historytask,huibaojlentity.resultstatus,task,percent,huibaoperson",
                                    new QFilter[]{statusFilter, taskFilter});
                            if (taskReport != null && taskReport.length > 0) {
                                exist = true;
                                // One matching report is enough; break stops the scan over the
                                // remaining tasks.
                                break;
                            }
                        }
                    }
                }
                // With no such report on any feasibility task, the project status is set back to
                // the feasibility-study stage.
                if (!exist) {
                    StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
                }
            }
        }
    }

    /**
     * 对当前单进行返还预算操作
     *
     * @param curObj
     * @param curOperate
     */
    public static void returnOccupyChangeAmount(DynamicObject curObj, String curOperate) {
        String billNo = curObj.getString("billno");
        try {
            // The message is filled with the bill number, the caller's operation key and the fixed
            // key "unsubmitoccupy", and is handed to the return call as its log text.
            String msg1 = String.format(ResManager.loadKDString(
                    "支出预算单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：",
                    "OutBudgetOpHelper_0", "pmgt-pmas-business"), billNo, curOperate, "unsubmitoccupy");
            // The ledger record is found by relatebillid. If there is none, no return is issued
            // and no error is raised.
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            if (newBudgetRecord != null) {
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);
            }
        } catch (Exception e) {
            // Any failure, including one in the lookup, is logged and rethrown as KDBizException
            // carrying only e.toString(), which aborts the caller's operation.
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }

    /**
     * 根据操作更新预算台账的状态和有效性
     *
     * @param dataEntity
     * @param operate
     */
    public static void updateBudgetRecordField(DynamicObject dataEntity, DynamicObject lastBillObj, String operate) {
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        // The field list loaded here includes every field that the branches below set, because the
        // same object is saved back.
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year", new QFilter[]{qFilter});
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        // With no ledger record, or in NOTCONTROL mode, nothing is changed or saved.
        if (curBudgetRecord == null) {
            return;
        } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            // In occupy mode an audit changes the ledger only when a previous bill is given; with
            // a null lastBillObj an audit does nothing here.
            if (StringUtils.equals(operate, "audit") && lastBillObj != null) {
                curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
                curBudgetRecord.set("isvalid", Boolean.TRUE);
                curBudgetRecord.set("modifytime", new Date());
                curBudgetRecord.set("auditdate", new Date());

                // The previous bill's ledger record is found the same way as the current one,
                // through the bill id stored in relatebillid.
                qFilter = new QFilter("relatebillid", "=", lastBillObj.getPkValue().toString());
                DynamicObject lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year", new QFilter[]{qFilter});

                // 当前预算单的账期与上一张有效预算单据的账期一致时，将设置上一张单据的isvalid为false
                // 时间转换
                int curRecordYear = curBudgetRecord.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                int lastRecordYear = lastBudgetRecord.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();

                if (curRecordYear == lastRecordYear) {
                    lastBudgetRecord.set("isvalid", Boolean.FALSE);
                }
                // Both records go to the database in a single save call.
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord, lastBudgetRecord});
            } else if (StringUtils.equals(operate, "unsubmit")) {
                curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
                curBudgetRecord.set("isvalid", Boolean.FALSE);
                curBudgetRecord.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
            }
        } else {
            if (StringUtils.equals(operate, "audit")) {
                curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
                curBudgetRecord.set("isvalid", Boolean.TRUE);
                curBudgetRecord.set("modifytime", new Date());
                curBudgetRecord.set("auditdate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
            } else if (StringUtils.equals(operate, "unsubmit")) {
                curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
                curBudgetRecord.set("isvalid", Boolean.FALSE);
                curBudgetRecord.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
            }
        }
    }

    /**
     * 项目已审核的预算单多于一张时，取项目最后一张有效的预算单，否则取项目立项单
     *
     * @param project
     * @return
     */
    public static DynamicObject getLastBillObj(DynamicObject project, String operationKey) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // On submit, any unchecked OUT bill of the same project blocks the submit, and the error
        // names the first such bill's number.
        if (StringUtils.equals("submit", operationKey)) {
            DynamicObject[] proBudgets = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id, billno", new QFilter[]{proFilter, statusFilter, sourceTypeFilter});
            if (proBudgets.length > 0) {
                DynamicObject proBudget = proBudgets[0];
                throw new KDBizException(String.format(ResManager.loadKDString("请先审核通过已提交状态的支出预算单据“%s”，再提交。",
                        "OutBudgetOpHelper_1", "pmgt-pmas-business"),
                        proBudget.getString("billno")));
            }
        }
        // Counts the project's OUT bills whose billstatus is "C". More than one such bill selects
        // the latest-year valid bill; otherwise the project approval bill is used.
        statusFilter =  new QFilter("billstatus", "=", "C");
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id", new QFilter[]{proFilter, statusFilter, sourceTypeFilter});
        if (proBudgets.length > 1) {
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            DynamicObject[] lastBillObj = BusinessDataServiceHelper.load(OUTBUDGET_FORMID,
                    "id,year", new QFilter[]{proFilter, validFilter, sourceTypeFilter}, "year desc", 1);
            if (lastBillObj.length > 0) {
                return lastBillObj[0];
            }
            // Returns null when several bills match the status but none of them is valid.
            return null;
        } else {
            // The approval entity links to the project through the field pro rather than project;
            // only its id and projectapplydate are loaded.
            proFilter = new QFilter("pro", "=", project.getPkValue());
            return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id,projectapplydate", new QFilter[]{proFilter});
        }
    }

    /**
     * 先对当前单进行返还预算操作，再对前一张预算单执行占用操作
     *
     * @param curObj
     * @param lastObj
     * @param curOperate
     */
    public static void returnOccupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
        String billNo = curObj.getString("billno");
        // Declared outside the try so the catch block can tell whether the failure happened after
        // the previous bill's ledger had been loaded.
        DynamicObject lastBudgetRecord = null;
        try {
            String msg1 = String.format(ResManager.loadKDString(
                    "支出预算单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：" ,
                    "OutBudgetOpHelper_0", "pmgt-pmas-business"),  billNo, curOperate, "unsubmitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            // The current bill is returned before the previous bill is requested, so if this call
            // throws, the previous bill is never occupied again.
            BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);

            // A null lastObj, or a previous bill with no ledger record, means only the return
            // takes place.
            if (lastObj != null) {
                qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
                lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                        "id, billno", new QFilter[]{qFilter});
                if (lastBudgetRecord != null) {
                    String lastBillNo = lastBudgetRecord.getString("billno");
                    String msg2 = String.format(ResManager.loadKDString(
                            "支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%4$s：",
                            "OutBudgetOpHelper_2", "pmgt-pmas-business"), billNo, curOperate, lastBillNo, "submitoccupy");
                    // The previous bill's ledger record occupies again under the "submitoccupy"
                    // key, with its own message naming both bill numbers.
                    BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
                }
            }
        } catch (Exception e) {
            // The extra message naming the previous bill is logged only when that bill's ledger
            // was already loaded before the failure.
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg3 = String.format(ResManager.loadKDString(
                        "支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%4$s：发生异常。",
                        "OutBudgetOpHelper_3", "pmgt-pmas-business"), billNo, curOperate, lastBillNo, "submitoccupy");
                logger.error(msg3);
            }
            logger.error(e);
            // Any failure is rethrown as KDBizException, so the caller's operation stops even
            // though the return call above may already have finished.
            throw new KDBizException(e.toString());
        }
    }

    /**
     * 过滤并合并预算明细后，调用预算调整接口
     *
     * @param dataEntity
     * @param type
     */
    public static void generateAdjustForm(DynamicObject dataEntity, BudgetCtrlEnum type) {
        // Works on a clone, so the row removal and merging below happen on obj and not on
        // dataEntity.
        CloneUtils cloneUtils = new CloneUtils(false, false);
        DynamicObject obj = (DynamicObject) cloneUtils.clone(dataEntity);
        // Child rows are removed before the amount field is chosen and rows are merged, so only
        // top-level rows are summed per budget item.
        filterOutBudgetEntry(obj);
        String changeAmountProp = getAdjustMoneyProp(obj);

        mergeBudgetItem(obj, changeAmountProp);
        BudgetCtrlHelper.invokeAdjustInterface(obj, type);
    }

    /**
     * 处理同一预算项目，合并行，去除金额为零的行
     *
     * @param dataEntity
     */
    @Deprecated
    public static void mergeBudgetItem(DynamicObject dataEntity, String changeAmountProp) {

        DynamicObjectCollection outBudgetEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
        Map<Object, DynamicObject> budgetItemMap = new HashMap<>(outBudgetEntries.size());
        // The map is keyed by the budget item's key. When a later row hits an item already seen,
        // it takes the running sum and replaces the earlier row in the map, so only the last row
        // per item survives. For example, rows of 100 and 50 for one item leave a single row
        // holding 150.
        for (DynamicObject item : outBudgetEntries) {
            // Rows are grouped by the budget item's id read as a long.
            Object budgetItemKey = item.getLong("budgetitem_id");
            DynamicObject budgetItem = budgetItemMap.get(budgetItemKey);
            if (budgetItem != null) {
                BigDecimal amount = budgetItem.getBigDecimal(changeAmountProp).add(item.getBigDecimal(changeAmountProp));
                item.set(changeAmountProp, amount);
            }
            budgetItemMap.put(budgetItemKey, item);
        }
        // An empty row list leaves the collection as it is.
        if (!budgetItemMap.isEmpty()) {
            outBudgetEntries.clear();
            for (Map.Entry<Object, DynamicObject> entry : budgetItemMap.entrySet()) {
                DynamicObject budgetItem = entry.getValue();
                BigDecimal changeAmount = budgetItem.getBigDecimal(changeAmountProp);
                // Rows whose amount is null or zero are dropped.
                // The HashMap does not keep the original row order.
                if (changeAmount != null && changeAmount.signum() != 0) {
                    outBudgetEntries.add(budgetItem);
                }
            }
        }
    }

    /**
     * 有变更取变更调整金额，无变更取预算金额
     *
     * @param dataEntity
     */
    @Deprecated
    public static String getAdjustMoneyProp(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("project");
        String type = dataEntity.getString("type");
        // 调整单类型 有变更取变更调整金额，无变更取预算金额
        String changeAmountProp;
        // An ADJUST-type bill uses vichangeamount. Other types use sichangeamount when the project
        // already has a valid OUT budget, and budgetamount when it has none yet.
        if (StringUtils.equals(type, "ADJUST")) {
            changeAmountProp = "vichangeamount";
        } else {
            boolean isExistedProBudgets = isExistBudgetCurProject(project);
            if (!isExistedProBudgets) {
                changeAmountProp = "budgetamount";
            } else {
                changeAmountProp = "sichangeamount";
            }
        }
        return changeAmountProp;
    }

    /**
     * The balance check is done by running generateAdjustForm with BudgetCtrlEnum.SUBMIT on a
     * clone of the bill.
     */
    public static void validateBudgetBalance(DynamicObject dataEntity, String queryBalance) {
        generateAdjustForm(dataEntity, BudgetCtrlEnum.SUBMIT);
    }

    /**
     * 是否存在项目对应的预算
     *
     * @param project 项目
     */
    public static boolean isExistBudgetCurProject(DynamicObject project) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter validFilter = new QFilter("isvalid", "=", "1");
        // Queries pmas_budget for valid OUT-source records of the project, limited to one row
        // ordered by stage seqno; only whether a row exists is used.
        DynamicObject[] existedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[]{proFilter, typeFilter, validFilter}, "budgetstage.seqno", 1);
        if (existedProBudgets != null && existedProBudgets.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 去除下级预算项目行，只保留顶层行
     *
     * @param outBudgetEntryCol 预算明细
     */
    public static void filterOutBudgetEntry(DynamicObjectCollection outBudgetEntryCol) {
        // A row with a non-zero pid is a child row. Such rows are collected first and removed
        // after the loop, so the collection is not changed while it is being iterated.
        DynamicObjectCollection removeEntries = new DynamicObjectCollection();
        for (DynamicObject item : outBudgetEntryCol) {
            if (item.getLong("pid") != 0) {
                removeEntries.add(item);
            }
        }
        if (!removeEntries.isEmpty()) {
            outBudgetEntryCol.removeAll(removeEntries);
        }
    }

    /**
     * 去除下级预算项目行，只保留顶层行
     *
     * @param dataEntity 支出预算单
     */
    @Deprecated
    public static void filterOutBudgetEntry(DynamicObject dataEntity) {
        // Same filter as the overload above, applied to the bill's treeentryentity collection;
        // generateAdjustForm calls this version.
        DynamicObjectCollection outBudgetEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection removeEntries = new DynamicObjectCollection();
        for (DynamicObject item : outBudgetEntries) {
            if (item.getLong("pid") != 0) {
                removeEntries.add(item);
            }
        }
        if (!removeEntries.isEmpty()) {
            outBudgetEntries.removeAll(removeEntries);
        }
    }
}
