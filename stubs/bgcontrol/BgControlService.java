// Stand-in for the outside budget service (BgControlService): a ledger of the
// free balance of each budget item key, of what each record occupies and of what each bill has adjusted.
package bgcontrol;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A budget item key is "item|org|period" made of the keys the rows give (a missing part is "0").
 * The balance of a key is what is still free. An occupation (requestBudget) or an adjustment takes
 * from the balance and a return gives it back. A record (entity + record key) holds one occupation:
 * a new request of the same record replaces it, so only the change counts. A bill (entity + bill
 * key) holds one adjustment in the same way, so a bill adjusted at submit and again at audit with
 * the same amounts changes the balance once. A refused call changes nothing.
 */
public class BgControlService {
    private static final Map<String, BigDecimal> BALANCES = new HashMap<>();
    private static final Map<String, Map<String, BigDecimal>> OCCUPATIONS = new HashMap<>();
    private static final Map<String, Map<String, BigDecimal>> ADJUSTMENTS = new HashMap<>();

    /** The answer of the service: success, or a refusal with its reason. */
    public static class Result {
        private final boolean success;
        private final String message;

        public Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static String itemKey(Object item, Object org, Object period) {
        return part(item) + "|" + part(org) + "|" + part(period);
    }

    private static String part(Object key) {
        return key == null ? "0" : String.valueOf(key);
    }

    private static String holderKey(String entity, Object key) {
        return entity + "#" + part(key);
    }

    // ---- setup and readers (tests) ----

    public static synchronized void setBalance(Object item, Object org, Object period, BigDecimal amount) {
        setBalance(itemKey(item, org, period), amount);
    }

    public static synchronized void setBalance(String itemKey, BigDecimal amount) {
        BALANCES.put(itemKey, amount == null ? BigDecimal.ZERO : amount);
    }

    public static synchronized BigDecimal getBalance(Object item, Object org, Object period) {
        return getBalance(itemKey(item, org, period));
    }

    public static synchronized BigDecimal getBalance(String itemKey) {
        return BALANCES.getOrDefault(itemKey, BigDecimal.ZERO);
    }

    /** What one record occupies over all budget item keys. */
    public static synchronized BigDecimal getOccupied(String entity, Object recordKey) {
        return total(OCCUPATIONS.get(holderKey(entity, recordKey)));
    }

    /** What one bill has adjusted over all budget item keys. */
    public static synchronized BigDecimal getAdjusted(String entity, Object billKey) {
        return total(ADJUSTMENTS.get(holderKey(entity, billKey)));
    }

    public static synchronized void clear() {
        BALANCES.clear();
        OCCUPATIONS.clear();
        ADJUSTMENTS.clear();
    }

    // ---- the service ----

    /**
     * Occupies the amounts (budget item key -> amount) for the record. With control on, a request
     * that needs more than the free balance of a key is refused.
     */
    public static synchronized Result requestBudget(String entity, Object recordKey, String registerOp,
                                                    boolean control, Map<String, BigDecimal> amounts) {
        String holder = holderKey(entity, recordKey);
        String refusal = change(OCCUPATIONS, holder, amounts, control);
        if (refusal != null) {
            return new Result(false, String.format("预算占用被拒绝（%s）：%s", registerOp, refusal));
        }
        return new Result(true, null);
    }

    /** Gives back all the record occupies; a record that occupies nothing is a success. */
    public static synchronized Result returnBudget(String entity, Object recordKey, String registerOp) {
        Map<String, BigDecimal> held = OCCUPATIONS.remove(holderKey(entity, recordKey));
        if (held != null) {
            for (Map.Entry<String, BigDecimal> entry : held.entrySet()) {
                BALANCES.put(entry.getKey(), getBalance(entry.getKey()).add(entry.getValue()));
            }
        }
        return new Result(true, null);
    }

    /**
     * Sets the bill's adjustment to the differences (budget item key -> amount; a positive amount
     * takes from the balance, a negative one gives back). Refused when a key has too little balance.
     */
    public static synchronized Result adjust(String entity, Object billKey, String ctrlType,
                                             Map<String, BigDecimal> differences) {
        String refusal = change(ADJUSTMENTS, holderKey(entity, billKey), differences, true);
        if (refusal != null) {
            return new Result(false, String.format("预算调整被拒绝（%s）：%s", ctrlType, refusal));
        }
        return new Result(true, null);
    }

    /** Replaces what the holder has in the ledger by the new amounts; returns the refusal or null. */
    private static String change(Map<String, Map<String, BigDecimal>> ledger, String holder,
                                 Map<String, BigDecimal> amounts, boolean control) {
        Map<String, BigDecimal> old = ledger.getOrDefault(holder, new HashMap<>());
        Map<String, BigDecimal> now = new HashMap<>();
        if (amounts != null) {
            for (Map.Entry<String, BigDecimal> entry : amounts.entrySet()) {
                if (entry.getValue() != null && entry.getValue().signum() != 0) {
                    now.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
                }
            }
        }
        Set<String> keys = new HashSet<>(old.keySet());
        keys.addAll(now.keySet());
        Map<String, BigDecimal> needs = new HashMap<>();
        for (String key : keys) {
            BigDecimal need = now.getOrDefault(key, BigDecimal.ZERO).subtract(old.getOrDefault(key, BigDecimal.ZERO));
            if (control && need.signum() > 0 && need.compareTo(getBalance(key)) > 0) {
                return String.format("预算项 %s 可用余额 %s，本次需要 %s。", key,
                        getBalance(key).toPlainString(), need.toPlainString());
            }
            if (need.signum() != 0) {
                needs.put(key, need);
            }
        }
        for (Map.Entry<String, BigDecimal> entry : needs.entrySet()) {
            BALANCES.put(entry.getKey(), getBalance(entry.getKey()).subtract(entry.getValue()));
        }
        if (now.isEmpty()) {
            ledger.remove(holder);
        } else {
            ledger.put(holder, now);
        }
        return null;
    }

    private static BigDecimal total(Map<String, BigDecimal> held) {
        BigDecimal sum = BigDecimal.ZERO;
        if (held != null) {
            for (BigDecimal amount : held.values()) {
                sum = sum.add(amount);
            }
        }
        return sum;
    }
}
