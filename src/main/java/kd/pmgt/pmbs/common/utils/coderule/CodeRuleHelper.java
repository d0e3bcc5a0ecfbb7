package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则帮助类.
 */
public class CodeRuleHelper {

    /**
     * 按实体在该组织下的编码规则取单据编号.
     *
     * @param entity 实体标识
     * @param bill   单据（编码规则可能取其字段）
     * @param orgId  组织id
     * @return 单据编号；没有编码规则时返回 null，调用方自行生成编号
     */
    public static String getBillNo(String entity, DynamicObject bill, String orgId) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity, bill, orgId);
        // When the entity and org have no rule, this returns null, and the caller builds its own
        // number.
        if (codeRule == null) {
            return null;
        }
        return CodeRuleServiceHelper.getNumber(codeRule, bill);
    }
}
