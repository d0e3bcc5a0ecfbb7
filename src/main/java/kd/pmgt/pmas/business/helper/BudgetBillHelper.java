/*
 * Reads budget and investment data for a project. The two getPreBudgetStage variants find the
 * budget stage of the closest earlier audited, valid budget bill. getAllAssertBudgetSumAmt totals
 * the valid budget bills of one source type, and checkIsExistBudgetBill tests whether any exist.
 * getProInvestBudgetAmt resolves a project amount and a yearly amount from investment plan
 * adjustments; for new budgets it falls back to the annual investment plan and then to the project
 * approval. Every method is a query that keeps no state between calls.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class BudgetBillHelper {

    private static final Log logger = LogFactory.getLog(BudgetBillHelper.class);

    /**
     * 获取上一预算期间，同预算类型
     *
     * @param budgetStage
     * @return
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage, String budgetSourceType) {
        // Returns null when the stage is null, when the project is null, or when no earlier bill
        // matches.
        DynamicObject preBudgetStage = null;
        if (budgetStage == null) {
            return null;
        }
        if (project != null) {
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype", "=", budgetSourceType);
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            // Only stages with a lower seqno qualify. If the current stage has seqno 3 and bills
            // exist for stages 1 and 2, sorting by seqno descending and taking one row picks stage
            // 2.
            QFilter seqNoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            DynamicObject[] query = BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[]{proFilter, typeFilter, statusFilter, seqNoFilter, validFilter}, "budgetstage.seqno desc", 1);
            if (query != null && query.length > 0) {
                // The first query loads only the id, so the full bill is reloaded to read its
                // budgetstage.
                DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(query[0].getPkValue(), "pmas_budget");
                preBudgetStage = (DynamicObject) preBudget.get("budgetstage");
            }
        }

        return preBudgetStage;
    }

    /**
     * 获取上一预算期间
     *
     * @param budgetStage
     * @return
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage) {
        DynamicObject preBudgetStage = null;
        if (budgetStage == null) {
            return null;
        }
        if (project != null) {
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            // Same lookup as the overload above, but the source type is fixed to OUT.
            QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            QFilter seqNoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            // Year descending breaks ties, so among bills on the same earlier stage the latest
            // year wins.
            DynamicObject[] query = BusinessDataServiceHelper.load("pmas_budget", "id,year", new QFilter[]{proFilter, typeFilter, statusFilter, seqNoFilter, validFilter}, "budgetstage.seqno desc,year desc", 1);
            if (query != null && query.length > 0) {
                DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(query[0].getPkValue(), "pmas_budget");
                preBudgetStage = (DynamicObject) preBudget.get("budgetstage");
            }
        }

        return preBudgetStage;
    }

    /**
     * 获取项目审批信息
     * @param projectId
     * @return
     */
    public DynamicObject getProApprovalInfo(Long projectId) {
        QFilter qFilter = new QFilter("pro", "=", projectId);
        // Matches the approval by its pro field, which holds the project id.
        DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
        return proApproval;
    }

    /**
     * 获取项目已生效预算总金额（指定预算类型）
     * @param projectId
     * @param budgetType
     * @return
     */
    public BigDecimal getAllAssertBudgetSumAmt(Long projectId, String budgetType) {
        // Starts at zero, so a project with no matching bills yields 0.
        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", budgetType);
        // Only totalamount is loaded, since it is the one field summed.
        DynamicObject[] budgetBills = BusinessDataServiceHelper.load("pmas_budget",
                String.join(",", "totalamount"), new QFilter[]{qFilter});

        if (budgetBills.length > 0) {
            for (DynamicObject budgetBill : budgetBills) {
                // Adds every valid bill of the type, whatever its budget stage.
                sumBudgetAmt = sumBudgetAmt.add(budgetBill.getBigDecimal("totalamount"));
            }
        }
        return sumBudgetAmt;
    }
    /**
     * 是否存在项目预算
     * @param projectId
     * @param budgetType
     * @return
     */
    public boolean checkIsExistBudgetBill(Long projectId, String budgetType) {
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", budgetType);
        // Uses an existence query, so no bill data is loaded.
        return QueryServiceHelper.exists("pmas_budget", new QFilter[]{qFilter});
    }

    /**
     * 获取项目年度投资计划中项目申请与项目申请年度预算金额
     * @param budgetYear
     * @param projectId
     * @param budgetType
     * @return Map<proBudgetAppAmt,yearBudgetAppAmt>
     */
    public Map<String, BigDecimal> getProInvestBudgetAmt(Date budgetYear, Long projectId, String budgetType) {
        // Holds the project and, when found, the proposal it was approved from; an investment
        // entry may match either id.
        List<Long> projectIds = new ArrayList<Long>(10);
        projectIds.add(projectId);
        //查询源项目立项审批单信息
        QFilter qFilter = new QFilter("pro", "=", projectId);
        qFilter.and("proproposal", "!=", 0L);
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "proproposal", new QFilter[]{qFilter});
        if (approval != null && approval.getDynamicObject("proproposal") != null) {
            //若存在源项目ID，查找投资计划中源项目ID对应的年度预算金额
            Long proposalId = Long.parseLong(approval.getDynamicObject("proproposal").getPkValue().toString());
            projectIds.add(proposalId);
        }
        Map<String, BigDecimal> proInvestBudgetAmtMap = new HashMap<String, BigDecimal>(16);
        BigDecimal proInvestBudgetAmt = BigDecimal.ZERO;
        BigDecimal yearInvestBudgetAmt = BigDecimal.ZERO;
        //项目申请与项目调整掉年度投资计划
        int organizationYear = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        qFilter = new QFilter("YEAR(year)", "=", organizationYear);
        qFilter.and("effectivestatus", "=", "1");
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Matches bills that have an entry for either id with a pass approval result; the latest
        // audited, effective bill for that year is taken.
        qFilter.and("investentry.projectno", "in", projectIds);
        qFilter.and("investentry.approvalcon", "=", "pass");
        DynamicObject[] investBills = BusinessDataServiceHelper.load("pmim_investplanadjustment", String.join(",", "investentry", "projectno",
                "probudappamtafadjust", "yearappamtafadjust"), new QFilter[]{qFilter}, " auditdate desc", 1);
        //获取预算金额
        if (investBills.length > 0) {
            DynamicObject investBill = investBills[0];
            DynamicObjectCollection invEntry = investBill.getDynamicObjectCollection("investentry");
            if (invEntry.size() > 0) {
                // Within that bill, the first entry whose project is in projectIds supplies both
                // adjusted amounts; with no match, both stay zero.
                Optional<DynamicObject> first = invEntry.stream()
                        .filter(o -> o.getDynamicObject("projectno") != null)
                        .filter(o -> projectIds.contains(Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString())))
                        .findFirst();
                if (first.isPresent()) {
                    DynamicObject investEntry = first.get();
                    proInvestBudgetAmt = investEntry.getBigDecimal("probudappamtafadjust");
                    yearInvestBudgetAmt = investEntry.getBigDecimal("yearappamtafadjust");
                }
            }
        }

        // Further fallbacks apply only to the NEW budget type; other types return the adjustment
        // amounts or zero.
        if ("NEW".equals(budgetType)) {
            //若项目调整单内无法获取，则查投资计划编制
            if (investBills.length == 0) {
                qFilter = new QFilter("YEAR(year)", "=", organizationYear);
                qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                // Unlike the adjustment lookup, this matches only the project id itself, not the
                // proposal id.
                qFilter.and("inventry.projectno", "=", projectId);
                qFilter.and("inventry.inventry_approvalcon", "=", "pass");
                investBills = BusinessDataServiceHelper.load("pmim_aunualinvestplan", String.join(",", "inventry", "projectno",
                                "projcetbugappamt", "inventry_approveamt"),
                        new QFilter[]{qFilter}, " auditdate desc", 1);
                if (investBills.length > 0) {
                    DynamicObject investBill = investBills[0];
                    DynamicObjectCollection invEntry = investBill.getDynamicObjectCollection("inventry");
                    if (invEntry.size() > 0) {
                        Optional<DynamicObject> first = invEntry.stream()
                                .filter(o -> o.getDynamicObject("projectno") != null)
                                .filter(o -> Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString()) == projectId)
                                .findFirst();
                        if (first.isPresent()) {
                            DynamicObject investEntry = first.get();
                            proInvestBudgetAmt = investEntry.getBigDecimal("projcetbugappamt");
                            yearInvestBudgetAmt = investEntry.getBigDecimal("inventry_approveamt");
                        }
                    }
                }
            }


            // investBills now holds the plan query result, so this approval fallback runs only
            // when neither query found a bill.
            if (investBills.length == 0) {
                qFilter = new QFilter("pro", "=", projectId);
                qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", String.join(",", "proyearbudgetamt", "projcetbugamt"
                        , "pro", "projectapplydate", "createtime"), new QFilter[]{qFilter});
                if (approval != null) {
                    proInvestBudgetAmt = approval.getBigDecimal("projcetbugamt");
                    // The project amount comes from the audited approval; the yearly amount is
                    // delegated to ProjectInitiationHelper for the budget year.
                    yearInvestBudgetAmt = new ProjectInitiationHelper().obtainLastApprovalAmt(budgetYear, approval.getDynamicObject("pro"));
                }
            }
            // Whatever source set the project amount, it is passed through getLastApprovalAmt,
            // whose result is the final value for NEW budgets.
            proInvestBudgetAmt =  new ProjectInitiationHelper().getLastApprovalAmt(budgetYear, projectId, proInvestBudgetAmt);
        }

        // Callers read the two results by these keys.
        proInvestBudgetAmtMap.put("proBudgetAppAmt", proInvestBudgetAmt);
        proInvestBudgetAmtMap.put("yearBudgetAppAmt", yearInvestBudgetAmt);
        return proInvestBudgetAmtMap;
    }
}
