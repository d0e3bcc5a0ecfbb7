/*
 * Prepares a form for changing an approval's requested amounts. setControlInfoEntry is the entry
 * point. Unless budget control is off, it sets field rules through setFieldMustInputAndDateMask
 * and clears both entry grids. It then refills the control-info grid from the project's valid
 * budget record, giving each row its share of the total. Last, it copies the approval's
 * realbudgetentry rows into the form's execution grid. Both methods act directly on the view and
 * model they are given.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;

/**
 * @Description 申请金额变更帮助类
 */
public class ApprovalAmtModifyHelper {
    /**
     * 根据拆分方式，设置构建主体是否必填,设置年度构建周期日期掩码
     *
     * @param splitType
     */
    public static void setFieldMustInputAndDateMask(String splitType, IFormView view) {
        // For total-amount splitting, the build subject and its name become optional; every other
        // split type makes both required.
        boolean isTotalSplit = SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType);
        //构建主体
        BasedataEdit ctrloutitem = view.getControl("ctrloutitem");
        ctrloutitem.setMustInput(!isTotalSplit);
        TextEdit ctrloutitemname = view.getControl("ctrloutitemname");
        ctrloutitemname.setMustInput(!isTotalSplit);

        // Only total-amount splitting switches the undertake period column to a year-only mask;
        // other types leave the mask unchanged.
        if (StringUtils.equals(splitType, SplitTypeEnum.TOTALAMTSPLIT.getValue())) {
            //构建周期 设为 YYYY
            IClientViewProxy viewProxy = view.getService(IClientViewProxy.class);
            viewProxy.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[]{"undertakeperiod", "mask", "YYYY"});
            // Refreshes the grid so the client picks up the new column editor property.
            view.updateView("controlinfoentry");
        }
    }

    /**
     * 根据项目最新预算记录，设置控制信息分录、费用项目执行分录值
     *
     * @param approval  原申请单
     * @param model     IDataModel
     * @param view      IFormView
     */
    public static void setControlInfoEntry(DynamicObject approval, IDataModel model, IFormView view) {
        String budgetControlMode = approval.getString("budgetcontrolmode");
        //预算控制方式：不控制，不设置控制信息分录、费用项目执行分录值
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            // Returning here leaves both grids and the field settings untouched.
            return;
        }
        String splitType = approval.getString("splittype");
        setFieldMustInputAndDateMask(splitType, view);
        //删掉原数据
        model.deleteEntryData("controlinfoentry");
        model.deleteEntryData("realbudgetentry");
        DynamicObject project = (DynamicObject) model.getValue("project");
        //获取项目最新预算记录
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        qFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
        // The project's budget record flagged valid supplies the current control rows.
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        DynamicObjectCollection realInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        if (realInfoEntry != null && realInfoEntry.size() > 0) {
            DynamicObjectCollection modifyControlInfoEntry = model.getEntryEntity("controlinfoentry");
            int rowIndex = 0;
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (DynamicObject controlInfo : realInfoEntry) {
                DynamicObject modifyControlInfo = new DynamicObject(modifyControlInfoEntry.getDynamicObjectType());
                modifyControlInfo.set("ctrloutitem", controlInfo.get("realbudgetitem"));
                modifyControlInfo.set("ctrloutitemname", controlInfo.get("realprobudgetname"));
                modifyControlInfo.set("undertakeorg", controlInfo.get("realundertakeorg"));
                modifyControlInfo.set("undertakeperiod", controlInfo.get("realundertakeperiod"));
                modifyControlInfo.set("entryproname", controlInfo.get("realproname"));
                BigDecimal underTakeAmt = controlInfo.getBigDecimal("realundertakeamt");
                //累加申请金额
                sumAmount = sumAmount.add(underTakeAmt);
                // The before and after amounts start equal, so the change begins from the recorded
                // budget.
                modifyControlInfo.set("undertakeamt", underTakeAmt);
                modifyControlInfo.set("afterundertakeamt", underTakeAmt);
                modifyControlInfo.set("entrypronumber", controlInfo.get("realpronumber"));
                modifyControlInfo.set("entryproid", controlInfo.get("realproid"));
                // Marks the row as carried over rather than added on the form.
                modifyControlInfo.set("isentryadd", false);
                modifyControlInfoEntry.add(modifyControlInfo);
                // Locks the identifying columns of this copied row, leaving its amounts editable.
                view.setEnable(false, rowIndex, new String[]{"ctrloutitem", "ctrloutitemname", "undertakeorg", "undertakeperiod", "entryproname"});
                rowIndex++;
            }
            //设置承接比例
            for (DynamicObject modifyControlInfo : modifyControlInfoEntry) {
                BigDecimal underTakeAmt = modifyControlInfo.getBigDecimal("afterundertakeamt");
                // Ratios are set only when the total is positive, which avoids dividing by zero;
                // otherwise the field is left unset.
                if (sumAmount.compareTo(BigDecimal.ZERO) > 0) {
                    // The division keeps two decimals before scaling to percent. With 100 and 200
                    // (sum 300), 100/300 rounds to 0.33, giving 33.00, and 200/300 rounds to 0.67,
                    // giving 67.00.
                    modifyControlInfo.set("undertakeratio",
                            underTakeAmt.divide((sumAmount), 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)));
                }
            }
            // Pushes rows added directly to the collection into the model cache before the view
            // refresh.
            model.updateEntryCache(modifyControlInfoEntry);
            view.updateView("controlinfoentry");
        }
        // These rows come from the approval itself, not from the budget record used above.
        DynamicObjectCollection realBudgetEntry = approval.getDynamicObjectCollection("realbudgetentry");
        if (realBudgetEntry != null && realBudgetEntry.size() > 0) {
            // Creates all rows up front so the loop can fill each one by index i.
            model.batchCreateNewEntryRow("realbudgetentry", realBudgetEntry.size());
            // Values are set between beginInit and endInit so they load as initial data rather
            // than as edits.
            model.beginInit();
            for (int i = 0; i < realBudgetEntry.size(); i++) {
                DynamicObject realBudget = realBudgetEntry.get(i);
                model.setValue("realbudgetitem", realBudget.get("realbudgetitem"), i);
                model.setValue("realprobudgetname", realBudget.get("realprobudgetname"), i);
                model.setValue("realproid", realBudget.get("realproid"), i);
                model.setValue("realproname", realBudget.get("realproname"), i);
                model.setValue("realpronumber", realBudget.get("realpronumber"), i);
                model.setValue("realundertakeamt", realBudget.get("realundertakeamt"), i);
                model.setValue("realundertakeorg", realBudget.get("realundertakeorg"), i);
                model.setValue("realundertakeperiod", realBudget.get("realundertakeperiod"), i);
                model.setValue("usedamt", realBudget.get("usedamt"), i);
            }
            model.endInit();
            view.updateView("realbudgetentry");

        }
    }
}
