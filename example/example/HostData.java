/*
 * Prepares everything an approval audit reads. seed clears the in-memory store and saves the org,
 * two users, currency, project kind, two roles, project stages and statuses, a budget stage and
 * two budget items. It also points the request context at the leader and org, and saves the kind's
 * control setting. approval builds and saves a project approval from the instance fields seed
 * fills, so seed must run first, and audit then runs the approval helpers on that bill. The static
 * save, obj, row and set helpers build objects from alternating field and value arguments.
 */
package example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryDataStore;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

/**
 * The host's part of a run: an empty store, the request context and the host data that a project
 * approval needs (org, users, currency, project kind with its control setting, roles, project stages
 * and statuses, budget stage and items), and a saved project approval.
 */
public class HostData {
    /**
     * The leader role is saved with this value as its id and loaded back by it.
     */
    public static final String LEADER_ROLE = "117VXH+9X6P2";

    /**
     * Filled only by seed; on an instance made any other way they stay null, and approval then
     * sets null references.
     */
    public DynamicObject org;
    public DynamicObject leader;
    public DynamicObject member;
    public DynamicObject currency;
    public DynamicObject kind;
    public DynamicObject kindSetting;
    public DynamicObject leaderRole;
    public DynamicObject memberRole;
    public DynamicObject budgetStage;
    public DynamicObject itemParent;
    public DynamicObject itemChild;

    public static HostData seed() {
        // Clearing first means each run starts empty, so objects saved by an earlier run no longer
        // load.
        MemoryDataStore.clear();
        HostData host = new HostData();
        host.org = save("bos_org", "number", "ORG01", "name", "工程公司");
        host.leader = user("U001", "张三", host.org);
        host.member = user("U002", "李四", host.org);
        // Both casts need the saved user and org keys to be Long; any other key type fails here
        // with a ClassCastException.
        RequestContext.get().setUserId((Long) host.leader.getPkValue());
        RequestContext.get().setOrgId((Long) host.org.getPkValue());
        host.currency = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        host.kind = save("bd_projectkind", "number", "K01", "name", "基建项目");
        host.leaderRole = role(LEADER_ROLE, "PM", "项目负责人");
        host.memberRole = role("ROLE_MEMBER", "MEMBER", "项目成员");
        // Only the proposal stage is kept in a local, for the work item row below; the other stage
        // and the two statuses exist only in the store.
        DynamicObject proposal = save("pmbs_projectstage", "number", "PROPOSALSTAGE_S", "name", "立项阶段");
        save("pmbs_projectstage", "number", "FEASIBILITYSTUDYSTAGE_S", "name", "可研阶段");
        save("bd_projectstatus", "number", "APPROVAL_IN", "name", "立项审批中");
        save("bd_projectstatus", "number", "APPROVAL_SUCC", "name", "立项成功");
        host.budgetStage = save("pmbs_budgetstage", "number", "PREINSTALL_2", "name", "预置阶段", "seqno", 1);
        host.itemParent = save("pmbs_budgetitem", "number", "01", "name", "工程费");
        host.itemChild = save("pmbs_budgetitem", "number", "0101", "name", "建安费");

        // Built by hand rather than through save because it needs an entry row before it is
        // stored. ProBudgetControlHelper finds it through projectkind.id and treats the two rates
        // as percents, so a control on an approved 300 reminds at 240 and controls at 300.
        host.kindSetting = BusinessDataServiceHelper.newDynamicObject("pmbs_prokindctrlsetting");
        host.kindSetting.set("projectkind", host.kind);
        host.kindSetting.set("totalremindrate", new BigDecimal("80"));
        host.kindSetting.set("totalcontrolrate", new BigDecimal("100"));
        DynamicObject work = host.kindSetting.getDynamicObjectCollection("spventryentity").addNew();
        work.set("spvprojectstage", proposal);
        work.set("workitem", "可行性研究");
        work.set("keyitem", true);
        work.set("keypropconfigid", "KP01");
        // Saved after the row is added, so the row is stored with the setting.
        SaveServiceHelper.save(new DynamicObject[]{host.kindSetting});
        return host;
    }

    /**
     * A saved approval: two team rows (the leader in charge, a member), a purpose, out-budget rows (a
     * parent and a child), amounts of 300 and an application date of 15 March 2026.
     */
    public DynamicObject approval(String billNo, String name, String controlMode) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("pmas_pro_approval");
        app.set("billno", billNo);
        app.set("billname", name);
        app.set("billstatus", "B");
        app.set("org", org);
        app.set("createorg", org);
        app.set("kind", kind);
        app.set("proleader", leader);
        app.set("currencyfield", currency);
        app.set("budgetstage", budgetStage);
        app.set("creator", leader);
        app.set("auditor", leader);
        app.set("modifier", leader);
        app.set("purpose", "建成并投用");
        app.set("proaddress", "园区一号路");
        app.set("budgetcontrolmode", controlMode);
        app.set("projectapplydate", date(2026, 3, 15));
        app.set("planbegindate", date(2026, 4, 1));
        app.set("planenddate", date(2027, 3, 31));
        BigDecimal amount = new BigDecimal("300");
        // The same 300 goes to all four amount fields, while inamount is zero.
        for (String field : new String[]{"projcetbugamt", "outamount", "prooutbudgetsumamt", "proyearbudgetamt"}) {
            app.set(field, amount);
        }
        app.set("inamount", BigDecimal.ZERO);
        DynamicObjectCollection team = app.getDynamicObjectCollection("proappteamentity");
        teamRow(team.addNew(), leader, leaderRole, true);
        teamRow(team.addNew(), member, memberRole, false);
        DynamicObjectCollection out = app.getDynamicObjectCollection("budgetout");
        // The parent row gets its id here so the child's pid can hold that key before anything is
        // saved; the parent's own pid is 0. Setting the id must come before the child row reads
        // it.
        DynamicObject parent = outRow(out.addNew(), 1, 0L, itemParent, amount);
        parent.set("id", ORM.create().genLongId("pmas_pro_approval"));
        outRow(out.addNew(), 2, (Long) parent.getPkValue(), itemChild, amount);
        SaveServiceHelper.save(new DynamicObject[]{app});
        // Returns the stored copy, loaded again by key, instead of the object built here.
        return BusinessDataServiceHelper.loadSingle(app.getPkValue(), "pmas_pro_approval");
    }

    /** Audits a saved approval as the host's audit operation does; the context holds the new project. */
    public static ApproveContext audit(DynamicObject approval) {
        ApproveContext context = new ApproveContext();
        // saveSysProAuto fills the context that updateDownFlowBill is then given, so the two calls
        // keep this order.
        ProjectApprovalHelper.saveSysProAuto(approval, context);
        ProjectApprovalHelper.updateDownFlowBill(context);
        // The approval is marked C and saved only after both helpers return; if either throws, the
        // stored bill keeps its earlier status.
        approval.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{approval});
        return context;
    }

    private static void teamRow(DynamicObject row, DynamicObject user, DynamicObject role, boolean inCharge) {
        row.set("teamuser", user);
        row.set("teamrole", role);
        row.set("ischarge", inCharge);
        // The phone number is the fixed prefix plus the user number, e.g. 1380000U001 for U001.
        row.set("teamtelno", "1380000" + user.getString("number"));
    }

    /**
     * Copies the item's number and name as text beside the reference, and puts the same amount in
     * both amount fields.
     */
    private DynamicObject outRow(DynamicObject row, int seq, Long pid, DynamicObject item, BigDecimal amount) {
        row.set("seq", seq);
        row.set("pid", pid);
        row.set("outitem", item);
        row.set("outitemnumber", item.getString("number"));
        row.set("outitemname", item.getString("name"));
        row.set("bdoutamount", amount);
        row.set("outbudsumamount", amount);
        return row;
    }

    private static DynamicObject user(String number, String name, DynamicObject org) {
        // Each user gets one entry row tying it to the org as its department, not part time.
        DynamicObject user = obj("bos_user", "number", number, "name", name);
        row(user, "entryentity", "dpt", org, "ispartjob", false);
        return save(user);
    }

    private static DynamicObject role(String key, String number, String name) {
        // The key goes in as the id so the role is stored under it; the return is that record read
        // back.
        save("perm_role", "number", number, "name", name, "id", key);
        return BusinessDataServiceHelper.loadSingle(key, "perm_role");
    }

    /** Saves an object of the entity with the given field, value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(obj(entity, fieldValues));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new, unsaved object of the entity with the given field, value pairs. */
    public static DynamicObject obj(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /** A new row of the object's entry with the given field, value pairs. */
    public static DynamicObject row(DynamicObject obj, String entry, Object... fieldValues) {
        return set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    /**
     * Arguments alternate field name and value: an odd count throws ArrayIndexOutOfBoundsException
     * on the last name, and a name that is not a String throws ClassCastException.
     */
    public static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    public static Date date(int year, int month, int day) {
        // Gives midnight of that day in the system default zone, so the same arguments give
        // different instants in different zones.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
