package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

/**
 * Project budget control bills. Each project approved under the project budget control has one total
 * control (pmas_totalbudgetctrl, type OUT) and one year control (pmas_ybudgetctrl) per budget type
 * and year. Their detail rows (tbudgetctrldetail / ybudgetctrldetail) copy the items of the latest
 * saved budget: project budget item (tdprobudget / ydprobudget), number, name and amount. The rates
 * (tremindrate / tcontrolrate, yremindrate / ycontrolrate) are percents of the approved amount
 * (proappamt / yearproamt); from them come the remind and control amounts (tremindamt / tcontrolamt,
 * yremindamt / ycontrolamt), and the used rate (tusedrate / yusedrate) is the budget
 * (tsumbudamt / ybudgetamt) as a percent of the approved amount.
 */
public class ProBudgetControlHelper {
    private static final String TOTAL_CTRL = "pmas_totalbudgetctrl";
    private static final String YEAR_CTRL = "pmas_ybudgetctrl";
    private static final String TOTAL_DETAIL = "tbudgetctrldetail";
    private static final String YEAR_DETAIL = "ybudgetctrldetail";
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 获取项目分类的预算控制设置（pmbs_prokindctrlsetting，含 totalremindrate、totalcontrolrate）
     *
     * @param project 项目（bd_project）
     * @return 控制设置，项目分类或设置不存在时为空
     */
    public static DynamicObject getBudgetControlRatio(DynamicObject project) {
        if (project == null) {
            return null;
        }
        // The kind is the project's group reference.
        Object kindId = BudgetControlHelper.getRefKey(project, "group");
        // A project handed in without its kind is read again from the store.
        if (kindId == null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle("bd_project", new QFilter[]{new QFilter("id", QCP.equals, project.getPkValue())});
            kindId = stored == null ? null : BudgetControlHelper.getRefKey(stored, "group");
        }
        if (kindId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", new QFilter[]{new QFilter("projectkind.id", QCP.equals, kindId)});
    }

    /**
     * 项目是否采用新的项目预算控制（立项时生成了项目预算控制单）
     *
     * @param projectId 项目
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        // Either a total or a year control is enough to count the project as under the new
        // control.
        return QueryServiceHelper.exists(TOTAL_CTRL, new QFilter[]{new QFilter("tproject", QCP.equals, projectId)})
                || QueryServiceHelper.exists(YEAR_CTRL, new QFilter[]{new QFilter("yproject", QCP.equals, projectId)});
    }

    /**
     * 按已保存的总体预算单更新项目的总体预算控制单及其明细
     *
     * @param totalBudget 总体预算单（pmas_totalbudget）
     */
    public static void updateTotalBudgetCtrlData(DynamicObject totalBudget) {
        // A budget without a project is ignored.
        if (totalBudget == null || totalBudget.getDynamicObject("project") == null) {
            return;
        }
        DynamicObject project = totalBudget.getDynamicObject("project");
        QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue());
        // Only the OUT total control is read or made here.
        filter.and("tbudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle(TOTAL_CTRL, new QFilter[]{filter});
        if (totalBudgetCtrl == null) {
            // A new control takes its approved and original amounts and its rates once, at
            // creation; an existing one keeps them, and only its budget amount and detail rows
            // change below.
            totalBudgetCtrl = new DynamicObject(EntityMetadataCache.getDataEntityType(TOTAL_CTRL));
            totalBudgetCtrl.set("tproject", project);
            totalBudgetCtrl.set("tcurrency", totalBudget.get("currency"));
            totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
            totalBudgetCtrl.set("proappamt", totalBudget.get("proapprovalamt"));
            totalBudgetCtrl.set("proapporiamt", totalBudget.get("proapprovalamt"));
            totalBudgetCtrl.set("tbudgetoriamt", totalBudget.get("totalamount"));
            // Set only when the control is made; later out year budgets refresh it in
            // updateYearBudgetCtrlData.
            totalBudgetCtrl.set("tsumbudamt", sumYearBudget(project.getPkValue()));
            setRates(totalBudgetCtrl, "tremindrate", "tcontrolrate", project);
        }
        totalBudgetCtrl.set("tbudgetamt", totalBudget.get("totalamount"));
        // Details are rebuilt from the saved budget each time, so items removed from the budget
        // disappear.
        fillDetail(totalBudget, totalBudgetCtrl.getDynamicObjectCollection(TOTAL_DETAIL), "td");
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
        // Runs after the save, because it loads the controls from the store.
        updateTotalCtrlRate(project);
    }

    /**
     * 按已保存的年度预算单（支出或收入）更新项目该年度、该类型的年度预算控制单及其明细；
     * 支出预算还更新总体预算控制单的年度预算合计
     *
     * @param budget 年度预算单（pmas_outbudget / pmas_budget）
     */
    public static void updateYearBudgetCtrlData(DynamicObject budget) {
        if (budget == null || budget.getDynamicObject("project") == null) {
            return;
        }
        DynamicObject project = budget.getDynamicObject("project");
        String budgetType = budget.getString("sourcetype");
        Date yearDate = budget.getDate("year");
        // A budget without a year counts for the current year, in the system time zone.
        int year = (yearDate == null ? LocalDate.now() : yearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()).getYear();

        QFilter filter = new QFilter("yproject", QCP.equals, project.getPkValue());
        filter.and("ybudgettype", QCP.equals, budgetType);
        // Controls are matched by year only, so any date in the year finds the control; new ones
        // store 1 January of the year.
        filter.and("YEAR(yyear)", QCP.equals, year);
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle(YEAR_CTRL, new QFilter[]{filter});
        if (yearBudgetCtrl == null) {
            yearBudgetCtrl = new DynamicObject(EntityMetadataCache.getDataEntityType(YEAR_CTRL));
            yearBudgetCtrl.set("yproject", project);
            yearBudgetCtrl.set("ybudgettype", budgetType);
            yearBudgetCtrl.set("ycurrency", budget.get("currency"));
            yearBudgetCtrl.set("yyear", Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            yearBudgetCtrl.set("yearproamt", budget.get("totalyearamt"));
            yearBudgetCtrl.set("yearprooriamt", budget.get("totalyearamt"));
            yearBudgetCtrl.set("ybudgetoriamt", budget.get("totalamount"));
            // Only out budgets are controlled, as in the controls made at approval.
            if (BudgetSourceTypeEnum.OUT.getValue().equals(budgetType)) {
                setRates(yearBudgetCtrl, "yremindrate", "ycontrolrate", project);
            }
        }
        yearBudgetCtrl.set("ybudgetamt", budget.get("totalamount"));
        fillDetail(budget, yearBudgetCtrl.getDynamicObjectCollection(YEAR_DETAIL), "yd");
        // The year control is saved before the total is summed, so the sum includes this budget's
        // amount.
        SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});

        // Income budgets leave the total control untouched.
        if (BudgetSourceTypeEnum.OUT.getValue().equals(budgetType)) {
            QFilter tFilter = new QFilter("tproject", QCP.equals, project.getPkValue());
            tFilter.and("tbudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle(TOTAL_CTRL, new QFilter[]{tFilter});
            // No total control is made here; if none exists the sum is not written.
            if (totalBudgetCtrl != null) {
                totalBudgetCtrl.set("tsumbudamt", sumYearBudget(project.getPkValue()));
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
        }
        // Year rates are counted before the total ones; each call loads its controls afresh.
        updateYearCtrlRate(project);
        updateTotalCtrlRate(project);
    }

    /**
     * 计算项目总体预算控制单的控制比例：比例取项目分类的控制设置（无设置时保留原值），
     * 提醒金额、控制金额 = 立项金额 × 比例 / 100，使用比例 = 年度预算合计 / 立项金额 × 100
     *
     * @param project 项目
     */
    public static void updateTotalCtrlRate(DynamicObject project) {
        updateCtrlRate(project, TOTAL_CTRL, "t", "proappamt", "tsumbudamt");
    }

    /**
     * 计算项目各年度预算控制单的控制比例：比例取项目分类的控制设置（仅支出，无设置时保留原值），
     * 提醒金额、控制金额 = 年度填报金额 × 比例 / 100，使用比例 = 年度预算 / 年度填报金额 × 100
     *
     * @param project 项目
     */
    public static void updateYearCtrlRate(DynamicObject project) {
        updateCtrlRate(project, YEAR_CTRL, "y", "yearproamt", "ybudgetamt");
    }

    /**
     * The project's controls of one entity, whose fields start with prefix: out controls take the
     * kind's rates, then every control's amounts are counted from baseField and usedField.
     */
    private static void updateCtrlRate(DynamicObject project, String entity, String prefix, String baseField, String usedField) {
        if (project == null) {
            return;
        }
        DynamicObject[] ctrls = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter(prefix + "project", QCP.equals, project.getPkValue())});
        // A project without controls of this entity is left as is, and the setting is not read.
        if (ctrls.length == 0) {
            return;
        }
        DynamicObject setting = getBudgetControlRatio(project);
        for (DynamicObject ctrl : ctrls) {
            // Only OUT controls take the kind's rates; other controls, and all controls when the
            // kind has no setting, keep their stored rates but still get their amounts counted
            // again.
            if (setting != null && BudgetSourceTypeEnum.OUT.getValue().equals(ctrl.getString(prefix + "budgettype"))) {
                ctrl.set(prefix + "remindrate", setting.getBigDecimal("totalremindrate"));
                ctrl.set(prefix + "controlrate", setting.getBigDecimal("totalcontrolrate"));
            }
            countCtrlAmount(ctrl, prefix, ctrl.getBigDecimal(baseField), ctrl.getBigDecimal(usedField), ctrl.getDynamicObject(prefix + "currency"));
        }
        SaveServiceHelper.save(ctrls);
    }

    /** Rates of a new control: the kind's setting, or 100 without one (as at approval). */
    private static void setRates(DynamicObject ctrl, String remindField, String controlField, DynamicObject project) {
        DynamicObject setting = getBudgetControlRatio(project);
        // Without a setting both rates are 100, so remind and control amounts equal the approved
        // amount.
        ctrl.set(remindField, setting != null ? setting.getBigDecimal("totalremindrate") : HUNDRED);
        ctrl.set(controlField, setting != null ? setting.getBigDecimal("totalcontrolrate") : HUNDRED);
    }

    /** prefix + remindamt / controlamt / usedrate from the approved amount, the budget and the rates. */
    private static void countCtrlAmount(DynamicObject ctrl, String prefix, BigDecimal approvedAmt, BigDecimal budgetAmt, DynamicObject currency) {
        // Precision defaults to 10 without a currency.
        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 10;
        BigDecimal remindRate = ctrl.getBigDecimal(prefix + "remindrate");
        BigDecimal controlRate = ctrl.getBigDecimal(prefix + "controlrate");
        // A missing approved amount counts as 0, which gives zero remind and control amounts.
        BigDecimal approved = approvedAmt == null ? BigDecimal.ZERO : approvedAmt;
        // Amounts are rounded half up to the currency precision: approved 300 at rate 80 with
        // precision 2 gives 240.00. A missing rate leaves its amount empty.
        ctrl.set(prefix + "remindamt", remindRate == null ? null
                : approved.multiply(remindRate).divide(HUNDRED, amtPrecision, RoundingMode.HALF_UP));
        ctrl.set(prefix + "controlamt", controlRate == null ? null
                : approved.multiply(controlRate).divide(HUNDRED, amtPrecision, RoundingMode.HALF_UP));
        BigDecimal usedRate = BigDecimal.ZERO;
        // A zero approved amount leaves the used rate at 0.
        if (approved.signum() != 0) {
            // Rounded to 2 places: a budget of 450 on an approved 300 gives 150.00, so the rate
            // can exceed 100.
            usedRate = (budgetAmt == null ? BigDecimal.ZERO : budgetAmt).multiply(HUNDRED).divide(approved, 2, RoundingMode.HALF_UP);
        }
        ctrl.set(prefix + "usedrate", usedRate);
    }

    /** Replaces the detail rows by the budget's item rows. */
    private static void fillDetail(DynamicObject budget, DynamicObjectCollection details, String prefix) {
        // Old rows are cleared first, so the detail holds exactly the budget's current rows; an
        // empty budget leaves it empty.
        details.clear();
        for (DynamicObject entry : budget.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject detail = details.addNew();
            // Only the referenced item's key is stored, not the item object.
            detail.set(prefix + "probudget", BudgetControlHelper.getRefKey(entry, "projectbudgetitem"));
            detail.set(prefix + "itemnumber", entry.get("budgetitemnum"));
            detail.set(prefix + "itemname", entry.get("budgetitemname"));
            detail.set(prefix + "budgetamt", entry.get("budgetamount"));
        }
    }

    /** The project's annual out budgets added up over the years. */
    private static BigDecimal sumYearBudget(Object projectId) {
        QFilter filter = new QFilter("yproject", QCP.equals, projectId);
        filter.and("ybudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
        BigDecimal sum = BigDecimal.ZERO;
        // Returns 0 when the project has no out year control.
        for (DynamicObject ctrl : BusinessDataServiceHelper.load(YEAR_CTRL, "id,ybudgetamt", new QFilter[]{filter})) {
            sum = sum.add(ctrl.getBigDecimal("ybudgetamt"));
        }
        return sum;
    }
}
