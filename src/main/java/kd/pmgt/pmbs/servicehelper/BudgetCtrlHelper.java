package kd.pmgt.pmbs.servicehelper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

/**
 * Calls of the outside budget service (BgControlService). The amounts
 * come from the real control rows (realbudgetentry) of a budget record or a bill; each row names a
 * budget item (realbudgetitem), an undertaking org (realundertakeorg) and a period
 * (realundertakeperiod), which together make the service's budget item key. A refusal of the
 * service becomes a KDBizException carrying the caller's message and the service's reason.
 */
public class BudgetCtrlHelper {
    private static final String REALBUDGETENTRY = "realbudgetentry";

    /**
     * 预算占用：占用预算记录实控明细的承担金额（realundertakeamt）
     *
     * @param budgetRecord 预算记录（pmco_budgetrecord）
     * @param entity       预算记录的实体
     * @param registerOp   占用操作标识
     * @param isControl    true：超出可用余额时拒绝占用
     * @param msg          拒绝时异常信息的前缀
     */
    public static void requestBudget(DynamicObject budgetRecord, String entity, String registerOp, boolean isControl, String msg) {
        if (budgetRecord == null) {
            return;
        }
        // Rows with the same item, org and period are summed under one key, kept in row order. For
        // example, rows of 30 and 20 on one key send 50.
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : getRealBudgetRows(budgetRecord, entity)) {
            amounts.merge(getItemKey(row), row.getBigDecimal("realundertakeamt"), BigDecimal::add);
        }
        BgControlService.Result result = BgControlService.requestBudget(entity, budgetRecord.getPkValue(), registerOp, isControl, amounts);
        if (!result.isSuccess()) {
            // A null msg leaves the service's reason as the whole message.
            throw new KDBizException((msg == null ? "" : msg) + result.getMessage());
        }
    }

    /**
     * 预算返还：返还预算记录占用的全部预算；记录为空时不做处理
     *
     * @param budgetRecord 预算记录，可为空
     * @param entity       预算记录的实体
     * @param registerOp   返还操作标识
     * @param msg          拒绝时异常信息的前缀
     */
    public static void returnBudget(DynamicObject budgetRecord, String entity, String registerOp, String msg) {
        if (budgetRecord == null) {
            return;
        }
        // No amounts are sent. The service releases what was occupied under this entity and
        // primary key.
        BgControlService.Result result = BgControlService.returnBudget(entity, budgetRecord.getPkValue(), registerOp);
        if (!result.isSuccess()) {
            throw new KDBizException((msg == null ? "" : msg) + result.getMessage());
        }
    }

    /**
     * 预算调整：按单据实控明细的本次差额调整可用预算。差额取 realdifferenceamt，为空或为零时取
     * realundertakeamt - realbeforeamt（空值按零）。同一张单据再次调整时按新的差额替换上次的调整。
     *
     * @param bill 单据（立项、立项金额变更、支出预算等）
     * @param type 提交或审核
     */
    public static void invokeAdjustInterface(DynamicObject bill, BudgetCtrlEnum type) {
        if (bill == null) {
            return;
        }
        Map<String, BigDecimal> differences = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(REALBUDGETENTRY)) {
            BigDecimal difference = row.getBigDecimal("realdifferenceamt");
            // A zero difference falls back to undertaken minus before. For example, 120 undertaken
            // and 100 before gives 20.
            if (difference.signum() == 0) {
                difference = row.getBigDecimal("realundertakeamt").subtract(row.getBigDecimal("realbeforeamt"));
            }
            differences.merge(getItemKey(row), difference, BigDecimal::add);
        }
        String entity = bill.getDataEntityType().getName();
        // A null type passes a null operation to the service and into the message.
        String ctrlType = type == null ? null : type.getValue();
        BgControlService.Result result = BgControlService.adjust(entity, bill.getPkValue(), ctrlType, differences);
        if (!result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("单据“%1$s”%2$s操作，调用企业绩效云“预算调整接口“BgControlService.adjust”失败：",
                    "BudgetCtrlHelper_0", "pmgt-pmbs-servicehelper", new Object[0]), bill.getString("billno"), ctrlType);
            throw new KDBizException(msg + result.getMessage());
        }
    }

    /**
     * The record's rows; a record handed in without its rows (loaded with a few fields only) is read
     * again from the store.
     */
    private static DynamicObjectCollection getRealBudgetRows(DynamicObject budgetRecord, String entity) {
        DynamicObjectCollection rows = budgetRecord.getDynamicObjectCollection(REALBUDGETENTRY);
        Object pk = budgetRecord.getPkValue();
        // The record is reloaded only when its rows are empty, its key is real and a stored record
        // exists. Otherwise the empty rows stand and an empty map is sent.
        if (rows.isEmpty() && pk != null && !"0".equals(pk.toString()) && QueryServiceHelper.exists(entity, pk)) {
            rows = BusinessDataServiceHelper.loadSingle(pk, entity).getDynamicObjectCollection(REALBUDGETENTRY);
        }
        return rows;
    }

    /**
     * The key combines item, org and period. Any part is null when its reference is empty.
     */
    private static String getItemKey(DynamicObject row) {
        return BgControlService.itemKey(BudgetControlHelper.getRefKey(row, "realbudgetitem"),
                BudgetControlHelper.getRefKey(row, "realundertakeorg"), BudgetControlHelper.getRefKey(row, "realundertakeperiod"));
    }
}
