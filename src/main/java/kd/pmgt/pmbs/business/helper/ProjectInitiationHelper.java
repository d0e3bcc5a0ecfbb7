/*
 * Picks a project's latest approved amount for a year. An audited amount-modify bill wins, and it
 * is the one with the latest audit date; getLastAmtModify serves both public methods. Only
 * obtainLastApprovalAmt falls back to the audited approval itself, while getLastApprovalAmt falls
 * back to the amount its caller passes.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目立项金额帮助类：项目在某年度最新的批复金额.
 * <p>
 * 已审核的立项金额变更单（pmas_approval_amtmodify，变更后金额 afterproamt / afterproyearamt）优先，
 * 取该年度最后审核的一张；没有时取已审核的立项申请单（projcetbugamt / proyearbudgetamt）.
 */
public class ProjectInitiationHelper {

    private static final String AMT_MODIFY_ENTITY = "pmas_approval_amtmodify";
    private static final String APPROVAL_ENTITY = "pmas_pro_approval";

    /**
     * 项目在该年度最新的批复年度金额.
     *
     * @param year    年度（取其年份）
     * @param project 项目
     * @return 年度金额；都没有时为 0
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        if (project == null) {
            return BigDecimal.ZERO;
        }
        // A modify bill found for the year decides the result, even if its afterproyearamt is
        // null.
        DynamicObject amtModify = getLastAmtModify(year, project.getPkValue());
        if (amtModify != null) {
            return amtModify.getBigDecimal("afterproyearamt");
        }
        // The approval refers to its project through pro, while modify bills use project.
        QFilter filter = new QFilter("pro", QCP.equals, project.getPkValue());
        filter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(APPROVAL_ENTITY,
                "proyearbudgetamt,projectapplydate,createtime", new QFilter[]{filter});
        if (approval == null) {
            return BigDecimal.ZERO;
        }
        // 立项单的年度金额属于项目申请日期（没有时为创建时间）所在年度
        Date applyDate = approval.getDate("projectapplydate") != null ? approval.getDate("projectapplydate") : approval.getDate("createtime");
        // The year check is skipped when either date is missing; an approval applied in one year
        // returns 0 when asked for any other year.
        if (year != null && applyDate != null && getYear(applyDate) != getYear(year)) {
            return BigDecimal.ZERO;
        }
        return approval.getBigDecimal("proyearbudgetamt");
    }

    /**
     * 项目在该年度最新的批复总金额.
     *
     * @param year      年度（取其年份）
     * @param projectId 项目id
     * @param amount    已取得的金额（来自投资计划或立项单）
     * @return 该年度有已审核的金额变更单时取其变更后金额，否则为 amount
     */
    public BigDecimal getLastApprovalAmt(Date year, Long projectId, BigDecimal amount) {
        // Without a project id the caller's amount is returned unchanged, and no query runs.
        if (projectId == null) {
            return amount;
        }
        DynamicObject amtModify = getLastAmtModify(year, projectId);
        if (amtModify != null) {
            return amtModify.getBigDecimal("afterproamt");
        }
        return amount;
    }

    /**
     * 项目该年度最后审核的金额变更单；year 为空时不限年度.
     */
    private DynamicObject getLastAmtModify(Date year, Object projectId) {
        QFilter filter = new QFilter("project", QCP.equals, projectId);
        filter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        // With no year the filter covers every year, so the latest audited modify bill overall is
        // taken.
        if (year != null) {
            filter.and("YEAR(year)", QCP.equals, getYear(year));
        }
        // Sorted by audit date descending and limited to one row, so the first row is the last
        // audited bill.
        DynamicObject[] amtModifies = BusinessDataServiceHelper.load(AMT_MODIFY_ENTITY, "afterproamt,afterproyearamt,auditdate",
                new QFilter[]{filter}, "auditdate desc", 1);
        return amtModifies.length > 0 ? amtModifies[0] : null;
    }

    /**
     * The year is taken in the system default zone, as every year compared in this class is.
     */
    private static int getYear(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }
}
