// Stand-in for the host platform: numbering rules set up per entity; numbers are prefix + a 4-digit running number.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new HashMap<>();
    private static final Map<String, Integer> LAST_NUMBERS = new HashMap<>();

    /** Setup: gives the entity a rule numbering its bills prefix0001, prefix0002, ... */
    public static synchronized void addCodeRule(String entity, String prefix) {
        RULES.put(entity, new CodeRuleInfo(entity, prefix));
        LAST_NUMBERS.remove(entity);
    }

    /** Setup: removes every rule and running number. */
    public static synchronized void clear() {
        RULES.clear();
        LAST_NUMBERS.clear();
    }

    /** The entity's rule (the same for every org), or null when none is set up. */
    public static synchronized CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        return RULES.get(entity);
    }

    /** The next number of the rule; null when there is no rule. */
    public static synchronized String getNumber(CodeRuleInfo info, DynamicObject obj) {
        if (info == null) {
            return null;
        }
        int next = LAST_NUMBERS.getOrDefault(info.getEntity(), 0) + 1;
        LAST_NUMBERS.put(info.getEntity(), next);
        return info.getPrefix() + String.format("%04d", next);
    }
}
