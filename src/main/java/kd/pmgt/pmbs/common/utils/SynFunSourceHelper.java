/*
 * Builds and saves the first funding-source bill (pmas_projfundsource) of a project from a
 * proposal or another source bill. The project, org, currency and budget fields are copied from
 * the source bill, and its fundsourceentry rows become the new bill's fundentry rows. The header
 * totals are summed from those rows. The bill is marked audited, system made, valid, new and
 * version 1. It is numbered by the org's code rule or, failing that, by the project number plus a
 * suffix.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

/**
 * 资金来源同步帮助类.
 */
public class SynFunSourceHelper {

    private static final String FUNDSOURCE_ENTITY = "pmas_projfundsource";
    private static final String APPROVAL_ENTITY = "pmas_pro_approval";
    /**
     * 没有编码规则时的编号：项目编码 + 此后缀.
     */
    private static final String NUMBER_SUFFIX = "_FUNDSOURCE";

    /**
     * 生成项目的第一张资金来源单（版本 1、新增、系统生成、有效、已审核），资金行取单据的资金来源分录（fundsourceentry）.
     * 之后的金额变更由 ApprovalAmtModifyOpHelper.saveAdjustFundSource 在此基础上生成新版本.
     *
     * @param bill         来源单据（立项申请单的项目为 pro，其它单据为 project）
     * @param date         资金来源年度
     * @param sourceEntity 来源单据的实体标识
     * @return 保存后的资金来源单；单据没有项目时为 null
     */
    public static DynamicObject createFunSource(DynamicObject bill, Date date, String sourceEntity) {
        // The proposal entity keeps its project in pro and every other entity uses project. A bill
        // with no project in that field returns null and nothing is saved.
        DynamicObject project = StringUtils.equals(APPROVAL_ENTITY, sourceEntity)
                ? bill.getDynamicObject("pro") : bill.getDynamicObject("project");
        if (project == null) {
            return null;
        }
        DynamicObject source = new DynamicObject(EntityMetadataCache.getDataEntityType(FUNDSOURCE_ENTITY));
        source.set("project", project);
        source.set("org", bill.get("org"));
        source.set("createorg", bill.get("createorg"));
        source.set("projkind", bill.get("kind"));
        // 立项申请单的币种字段为 currencyfield
        source.set("currency", bill.get("currencyfield") != null ? bill.get("currencyfield") : bill.get("currency"));
        // Status C marks the bill as audited from the start, and issys and isvalid both get "1".
        source.set("billstatus", StatusEnum.CHECKED.getValue());
        source.set("issys", DefaultEnum.YES.getValue());
        source.set("isvalid", DefaultEnum.YES.getValue());
        source.set("type", BillTypeEnum.NEW.getValue());
        source.set("version", BigDecimal.ONE);
        source.set("year", date);
        // The project number and version 1 fill the two placeholders of the localized name
        // pattern; for project P001 the name starts with P001 and ends with 1.
        source.set("billname", String.format(ResManager.loadKDString("%1$s_资金来源_%2$s", "SynFunSourceHelper_0",
                "pmgt-pmbs-common", new Object[0]), project.get("number"), BigDecimal.ONE));
        // 预算期间、所属预算项目：后续金额变更生成的新版本从这里带过去
        source.set("budgetperiod", bill.get("budgetperiod"));
        source.set("budgetproname", bill.get("budgetproname"));
        source.set("budgetpronumber", bill.get("budgetpronumber"));
        // 来源单据
        source.set("billsource", sourceEntity);
        // The source key is stored as a string, so a long key 1001 becomes "1001".
        source.set("relatebillid", String.valueOf(bill.getPkValue()));

        Date now = new Date();
        source.set("creator", bill.get("creator"));
        source.set("createtime", now);
        source.set("auditor", bill.get("auditor"));
        source.set("auditdate", now);
        source.set("modifier", bill.get("modifier"));
        source.set("modifytime", now);

        // 资金行
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal curInvestAmt = BigDecimal.ZERO;
        DynamicObjectCollection fundEntries = source.getDynamicObjectCollection("fundentry");
        for (DynamicObject fundRow : bill.getDynamicObjectCollection("fundsourceentry")) {
            BigDecimal fundAmount = fundRow.getBigDecimal("fundamount");
            BigDecimal sumAmount = fundRow.getBigDecimal("fundsumamount");
            DynamicObject sourceEntry = fundEntries.addNew();
            sourceEntry.set("sourcetype", fundRow.getDynamicObject("fundsourcetype"));
            // amount takes the row's fundsumamount, while currententryamt and diffamount take its
            // fundamount.
            sourceEntry.set("amount", sumAmount);
            sourceEntry.set("currententryamt", fundAmount);
            // 第一版没有原金额，差额即本次金额
            sourceEntry.set("oldamount", BigDecimal.ZERO);
            sourceEntry.set("diffamount", fundAmount);
            sourceEntry.set("note", fundRow.getString("funddescription"));
            sourceEntry.set("formofinvest", fundRow.getString("fundformofinvest"));
            sourceEntry.set("investcurrency", fundRow.getDynamicObject("entrycurrency"));
            sourceEntry.set("scale", fundRow.getBigDecimal("fundscale"));
            totalAmount = totalAmount.add(sumAmount);
            curInvestAmt = curInvestAmt.add(fundAmount);
        }
        // For example, rows with fundsumamount 100 and 50 and fundamount 60 and 20 give
        // totalamount 150 and curinvestamt 80. With no rows, both stay zero.
        source.set("totalamount", totalAmount);
        source.set("curinvestamt", curInvestAmt);

        // 单据编号：编码规则，没有时取项目编码加后缀
        DynamicObject org = bill.getDynamicObject("org");
        // Without an org no code rule is requested; CodeRuleHelper also returns null when the
        // entity has no rule for that org.
        String billNo = org == null ? null : CodeRuleHelper.getBillNo(FUNDSOURCE_ENTITY, source, org.getPkValue().toString());
        if (StringUtils.isEmpty(billNo)) {
            // A missing or empty number falls back to the project number plus the suffix, e.g.
            // P001_FUNDSOURCE for project P001.
            billNo = project.get("number") + NUMBER_SUFFIX;
        }
        source.set("billno", billNo);

        // Header and rows are saved in one call, and the same object is returned to the caller.
        SaveServiceHelper.save(new DynamicObject[]{source});
        return source;
    }
}
