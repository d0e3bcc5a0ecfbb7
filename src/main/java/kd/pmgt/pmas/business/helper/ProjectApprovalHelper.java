/*
 * Carries a project approval through its lifecycle. On audit it creates or updates the bd_project
 * record and backs up the old values. It then generates downstream bills through an ApproveContext
 * that holds the approval and the system project: goal, team, current team, budgets, budget
 * controls, fund source, purchase plan and status records. On reversal it checks the project for
 * later business, deletes the generated bills, and deletes the project or restores it from its
 * backup. Budget occupy and return calls depend on the approval's budget control mode and act on
 * the budget record whose relatebillid is the approval's id. saveSysProAuto fills both context
 * values, so it must run before updateDownFlowBill.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.utils.AssociatedTableModel;
import kd.pmgt.pmbs.business.utils.AutoPushOperation;
import kd.pmgt.pmbs.business.utils.AutoPushUtil;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionDatasourceEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.common.utils.SynFunSourceHelper;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Every member is static. The only fields are the logger and constant keys, so calls share no
 * in-memory state apart from the DynamicObjects and the ApproveContext that callers pass in.
 */
public class ProjectApprovalHelper {
    private static final Log logger = LogFactory.getLog(ProjectApprovalHelper.class);
    /**
     * Entity key of the approval form. It is used as the push source, as the key for reloading
     * approvals, and as the billsource filter when occupyAmount falls back to matching a budget
     * record by bill number.
     */
    private final static String  push_source_approval = "pmas_pro_approval";//立项单元数据
    /**
     * Entity key of the project base data. Pushes create this record on approval, and rollbacks
     * either delete it or restore it from pmas_projectbackups.
     */
    private final static String  push_target_project = "bd_project";//项目基础资料
    private final static String  appId = "pmas";//应用id
    /**
     * Operation key that updateDownFlowBill passes on. Under control-and-occupy,
     * returnOccupyAmtAndClearRecord returns nothing for it; updateBudgetRecordField marks the
     * record checked, valid and bound to the project for it.
     */
    private final static String action_audit="audit";// 立项单审批操作
    /**
     * Entity holding project status values. setProStatus looks up the in-approval status here by
     * its number.
     */
    private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";

    /**
     * Field key shared by the approval, the out budget and the budget record. Its value selects
     * the budget branch (not controlled, control and occupy, or control and adjust) in every
     * budget method below.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";//预算控制方式
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";//项目成本控制
    /**
     * The four BUDGET* keys are copied onto the out budget only under control-and-adjust. The name
     * and number keys are also written onto the project by saveSysProAuto and restored or cleared
     * by deleteBDPro.
     */
    private static final String BUDGETPERIOD = "budgetperiod";//预算期间
    private static final String BUDGETPRONAME = "budgetproname";//所属预算项目名称
    private static final String BUDGETPRONUMBER = "budgetpronumber";//所属预算项目编号
    private static final String BUDGETPRO = "budgetpro";//所属预算项目

    public static final String REALBUDGETENTRY = "realbudgetentry";
    /**
     * Together with action_audit, one of the two operations for which a control-and-occupy return
     * is skipped.
     */
    private static final String OPERATION_APPROVAL_CONFIRM = "approvalconfirm";     //     操作标识-审批确认
    /**
     * Pattern for the audit bill number suffix when no code rule exists: fourteen digits running
     * from year down to second.
     */
    private static final String AUDIT_BILLNO_SDF = "yyyyMMddHHmmss";       //审批单编号日期格式
    /**
     * Pattern, without the year, for the timestamp in the fallback summary bill number.
     */
    private static final String APP_AUDIT_BILLNO_SDF = "MMddHHmmss";
    /**
     * Month and day pattern appended to the summary bill name.
     */
    private static final String APP_AUDIT_BILLNAME_SDF = "MMdd";

    /**
     * 将立项单中的项目名称（投资项目金额单）同步到项目基础资料中.
     *
     * @param proAppObj
     */
    public static void syncToBudgetDataBase(DynamicObject proAppObj) {
        // A linked proposal takes precedence. Every budget base tied to that proposal gets the
        // approval added. The bugproname link is used only when no proposal is set, and with
        // neither set nothing happens.
        DynamicObject proproposalBillF7 = proAppObj.getDynamicObject("proproposal");
        DynamicObject budgetDataBaseF7 = proAppObj.getDynamicObject("bugproname");

        if (proproposalBillF7 != null) {//立项时需要给项目名称多分录赋值
            // Only the projectname field is loaded, since that is the only field addProjectName
            // edits before saving.
            DynamicObject[] budgetDataBaseArr = BusinessDataServiceHelper.load("pmim_budgetbase", "projectname", new QFilter[]{new QFilter("proproposal.id", "=", proproposalBillF7.getPkValue())});
            for (DynamicObject budgetDataBase : budgetDataBaseArr) {
                //给项目名称赋值
                addProjectName(budgetDataBase, proAppObj);
            }
        } else if (proproposalBillF7 == null && budgetDataBaseF7 != null) {//立项为空，则看项目名称是否存在为空值
            // The bugproname reference on the approval is replaced by the full record loaded from
            // the store, which is then edited and saved.
            budgetDataBaseF7 = BusinessDataServiceHelper.loadSingle(budgetDataBaseF7.getPkValue(), "pmim_budgetbase");
            addProjectName(budgetDataBaseF7, proAppObj);
        }

    }

    /**
     * 新增项目多分录.
     *
     * @param budgetDataBase
     * @param proAppObj
     */
    private static void addProjectName(DynamicObject budgetDataBase, DynamicObject proAppObj) {
        // Appends one row pointing at the approval's primary key and saves at once. Existing rows
        // are not checked, so calling this twice for one approval leaves two rows;
        // deleteProjectName later removes every matching row.
        DynamicObjectCollection projectNames = budgetDataBase.getDynamicObjectCollection("projectname");
        DynamicObject projectName = new DynamicObject(projectNames.getDynamicObjectType());
        projectName.set("fbasedataid_id", proAppObj.getPkValue());
        projectNames.add(projectName);
        // 更新数据库
        SaveServiceHelper.save(new DynamicObject[]{budgetDataBase});
    }

    /**
     * 将立项单中的项目立项单号同步到项目策划汇总表中.
     *
     * @param proApp
     */
    public static void syncToProjectproposal(DynamicObject proApp) {
        // Adds the approval to both the project and the projectname collections of the proposal,
        // one row each, so the two rows sit at the same position. deleteFromProjectproposal relies
        // on that when it walks both collections in step. A null proposal link does nothing.
        DynamicObject proproposalf7 = proApp.getDynamicObject("proproposal");
        if (proproposalf7 != null) {
            DynamicObject proproposal = BusinessDataServiceHelper.loadSingle(proproposalf7.getPkValue(), "pmim_projectproposal");

            // 写到项目多分录
            DynamicObjectCollection projectCollection = proproposal.getDynamicObjectCollection("project");
            DynamicObject project = new DynamicObject(projectCollection.getDynamicObjectType());
            project.set("fbasedataid_id", proApp.getPkValue());
            projectCollection.add(project);

            // 写到项目名称多分录
            DynamicObjectCollection projectNameCollection = proproposal.getDynamicObjectCollection("projectname");
            DynamicObject projectname = new DynamicObject(projectNameCollection.getDynamicObjectType());
            projectname.set("fbasedataid_id", proApp.getPkValue());
            projectNameCollection.add(projectname);

            // 将单据状态置为 已立项
            proproposal.set("bizstatus", BizStatusEnum.APPROVAL.getValue());
            // 更新数据库
            SaveServiceHelper.save(new DynamicObject[]{proproposal});
        }
    }

    /**
     * 从项目策划汇总表中删除项目立项单号.
     *
     * @param proApp
     */
    public static void deleteFromProjectproposal(DynamicObject proApp) {
        // Reverses syncToProjectproposal: removes the approval from both collections of its
        // proposal, resets the status when no project rows remain, and saves. With no proposal
        // link nothing happens.
        DynamicObject proproposalf7 = proApp.getDynamicObject("proproposal");
        if (proproposalf7 != null) {
            DynamicObject proproposal = BusinessDataServiceHelper.loadSingle(proproposalf7.getPkValue(), "pmim_projectproposal");
            DynamicObjectCollection projectCollection = proproposal.getDynamicObjectCollection("project");
            DynamicObjectCollection projectNameCollection = proproposal.getDynamicObjectCollection("projectname");

            // The two iterators move together, so removing a project row also removes the
            // projectname row at the same position. Both collections must hold the same number of
            // rows in the same order, which syncToProjectproposal keeps by adding one row to each.
            Iterator<DynamicObject> projectIt = projectCollection.iterator();
            Iterator<DynamicObject> projectNameIt = projectNameCollection.iterator();
            while (projectIt.hasNext()) {
                DynamicObject project = projectIt.next();
                projectNameIt.next();
                // Matches on the primary key of the referenced approval. Every matching row is
                // removed, so duplicate rows for the same approval go as well.
                if (project.getDynamicObject("fbasedataid").getPkValue().equals(proApp.getPkValue())) {
                    projectIt.remove();
                    projectNameIt.remove();
                }
            }

            // 如果项目多分录为空，则将单据状态置为 正常
            if (projectCollection.isEmpty()) {
                proproposal.set("bizstatus", BizStatusEnum.NORMAL.getValue());
            }
            // 更新数据库
            SaveServiceHelper.save(new DynamicObject[]{proproposal});
        }
    }

    /**
     * 从项目基础列表中删除项目名称（投资项目金额单）.
     *
     * @param proAppObj
     */
    public static void deleteFromBudgetDataBase(DynamicObject proAppObj, List<DynamicObject> budgetDataBaseList) {
        // Picks its targets the same way as syncToBudgetDataBase, but it only edits them and
        // collects them into budgetDataBaseList without saving. The caller must save that list, as
        // deleteProjectProposalAndBudgetDataBase does.
        DynamicObject proproposalBillF7 = proAppObj.getDynamicObject("proproposal");
        DynamicObject budgetDataBaseF7 = proAppObj.getDynamicObject("bugproname");

        if (proproposalBillF7 != null) {//立项时需要给项目名称多分录赋值
            DynamicObject[] budgetDataBaseArr = BusinessDataServiceHelper.load("pmim_budgetbase", "projectname", new QFilter[]{new QFilter("proproposal.id", "=", proproposalBillF7.getPkValue())});
            for (DynamicObject budgetDataBase : budgetDataBaseArr) {
                //给项目名称赋值
                deleteProjectName(budgetDataBase, proAppObj, budgetDataBaseList);
            }
        } else if (proproposalBillF7 == null && budgetDataBaseF7 != null) {//立项为空，则看项目名称是否存在为空值
            budgetDataBaseF7 = BusinessDataServiceHelper.loadSingle(budgetDataBaseF7.getPkValue(), "pmim_budgetbase");
            deleteProjectName(budgetDataBaseF7, proAppObj, budgetDataBaseList);
        }
    }

    /**
     * 删除项目多分录.
     *
     * @param budgetDataBase
     * @param proAppObj
     */
    private static void deleteProjectName(DynamicObject budgetDataBase, DynamicObject proAppObj, List<DynamicObject> budgetDataBaseList) {
        // Removes every row that references the approval. The record is then added to the list
        // even when nothing matched, so the caller's single save covers it either way.
        DynamicObjectCollection projectNames = budgetDataBase.getDynamicObjectCollection("projectname");
        Iterator<DynamicObject> projectNamesIt = projectNames.iterator();
        while (projectNamesIt.hasNext()) {
            DynamicObject projectName = projectNamesIt.next();
            if (projectName.getDynamicObject("fbasedataid").getPkValue().equals(proAppObj.getPkValue())) {
                projectNamesIt.remove();
            }
        }
        budgetDataBaseList.add(budgetDataBase);
    }


    /**
     * 是否存在项目负责人.
     */
    public static boolean existsProjLeader(DynamicObject proleaderDymObj, DynamicObject proDymObj) {
        // Looks in the current team for a row with this member, this project and the leader role
        // returned by getProjLeaderRoleObj. All three filters must match.
        QFilter proLeaderQF = new QFilter("member", QCP.equals, proleaderDymObj.getLong("id"));
        QFilter projQF = new QFilter("project", QCP.equals, proDymObj.getLong("id"));
        QFilter pmRoleQF = new QFilter("role", QCP.equals, getProjLeaderRoleObj().getPkValue());

        return QueryServiceHelper.exists("pmas_nowteam", new QFilter[]{proLeaderQF, projQF, pmRoleQF});
    }

    /**
     * 外部现行团队是否存在指定角色的成员.
     */
    public static boolean existsOutMember(DynamicObject member, DynamicObject role, DynamicObject proDymObj) {
        // External team rows are matched on the partner and role object fields, not on member and
        // role as in the internal team.
        QFilter memberQF = new QFilter("outpartner", QCP.equals, member.getPkValue());
        QFilter projQF = new QFilter("project", QCP.equals, proDymObj.getLong("id"));
        QFilter roleQF = new QFilter("roleobj", QCP.equals, role.getPkValue());

        return QueryServiceHelper.exists("pmas_outnowteam", new QFilter[]{memberQF, projQF, roleQF});
    }

    /**
     * Pk 相等比较.
     *
     * @param source 来源单据体对象
     * @param target 比较的目标对象
     * @return true / false
     */
    protected static boolean objEquals(DynamicObject source, DynamicObject target) {
        // Returns false when either side is null, so two nulls do not count as equal. Otherwise it
        // compares primary keys with equals, so both keys must be of the same type.
        return source != null && target != null && source.getPkValue().equals(target.getPkValue());
    }


    /**
     * 从项目团队获取项目负责人对象.
     * @param proleaderDymObj
     * @param projectDymObj
     * @return
     */
    public static DynamicObject getNowTeamObj(DynamicObject proleaderDymObj, DynamicObject projectDymObj) {
        // Returns null before any query when the leader role record cannot be loaded. Otherwise it
        // loads, through the cache, the current-team row matching member, project and leader role.
        QFilter proLeaderQF = new QFilter("member", QCP.equals, proleaderDymObj.getLong("id"));
        QFilter projQF = new QFilter("project", QCP.equals, projectDymObj.getLong("id"));
        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        if (projLeaderRoleObj == null) {
            return null;
        }
        QFilter pmRoleQF = new QFilter("role", QCP.equals, getProjLeaderRoleObj().getPkValue());

        return BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam", new QFilter[]{proLeaderQF, projQF, pmRoleQF});
    }

    /**
     * 获取指定项目现行团队中项目负责人角色的成员.
     */
    public static DynamicObject getNowTeamObj(Object projectDymObjID) {
        // Uses the same leader role lookup but has no member filter, so it finds the project's
        // leader row whoever holds it.
        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        if (projLeaderRoleObj == null) {
            return null;
        }
        QFilter pmRoleQF = new QFilter("role", QCP.equals, projLeaderRoleObj.getPkValue());
        // A null id becomes a filter on null. Any other id must print as a whole number, or
        // Long.valueOf throws NumberFormatException.
        QFilter projQF = new QFilter("project", QCP.equals, projectDymObjID != null ? Long.valueOf(projectDymObjID.toString()) : null);

        return BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam", new QFilter[]{pmRoleQF, projQF});
    }

    /**
     * 获取项目项目经理.
     */
    public static DynamicObject[] getNowTeamManager(Object projectDymObjID) {
        // Selects rows by the ischarge flag, not by role, so every member marked in charge is
        // returned whatever role they hold. Only id and member are loaded.
        QFilter isChargeQF = new QFilter("ischarge", QCP.equals, true);
        QFilter projQF = new QFilter("project", QCP.equals, projectDymObjID);
        return BusinessDataServiceHelper.load("pmas_nowteam", "id,member", new QFilter[]{isChargeQF, projQF});
    }

    /**
     * 根据项目单据获取现行团队列表.
     */
    public static DynamicObject[] getNowTeamMenbers(DynamicObject projectObj) {
        // A null project gives null rather than an empty array, so callers must handle both
        // results.
        if (projectObj == null) {
            return null;
        }
        DynamicObject[] nowTeamArr = BusinessDataServiceHelper.load("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[]{new QFilter("project", "=", projectObj.getPkValue())});

        return nowTeamArr;
    }


    /**
     * 根据项目单据获取外部现行团队列表.
     */
    public static DynamicObject[] getOutNowTeamMenbers(DynamicObject projectObj) {
        if (projectObj == null) {
            return null;
        }
        DynamicObject[] nowTeamArr = BusinessDataServiceHelper.load("pmas_outnowteam", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter", new QFilter[]{new QFilter("project", "=", projectObj.getPkValue())});

        return nowTeamArr;
    }


    /**
     * 从角色表获取项目负责人的角色对象.
     */
    public static DynamicObject getProjLeaderRoleObj() {
        // Loads one perm_role record through the cache by a fixed primary key. Every leader check
        // in this class compares against this record's primary key.
        return BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2", "perm_role");
    }


    /**
     * 创建项目团队成员信息.
     */
    public static Boolean createnNowTeam(DynamicObject projectObj, DynamicObject projleaderObj, String telNo, TeamAdjustDescEnum descEnum, boolean isCharge) {
        // Builds one current-team row whose role is always the leader role from
        // getProjLeaderRoleObj, whatever isCharge says. It runs the save operation rather than a
        // plain save, so the operation's rules apply, and reports whether that operation
        // succeeded.
        DynamicObject nowTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_nowteam");

        nowTeamObj.set("project", projectObj);//项目
        nowTeamObj.set("member", projleaderObj);//成员
        nowTeamObj.set("role", getProjLeaderRoleObj());//角色
        nowTeamObj.set("telno", telNo);//联系方式
        if (isCharge) {
            nowTeamObj.set("ischarge", 1);//1-是，0-否
            // Only the in-charge row gets seqno -1, which puts it ahead of the others when rows
            // are ordered by seqno. Other rows leave seqno unset.
            nowTeamObj.set("seqno", -1);//负责人排在最前
        } else {
            nowTeamObj.set("ischarge", 0);//1-是，0-否
        }
        nowTeamObj.set("description", descEnum.getDesc());//说明

        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmas_nowteam", new DynamicObject[]{nowTeamObj}, OperateOption.create());

        return saveResult.isSuccess();
    }

    /**
     * 获取预算支出顶层数据.
     *
     * @param budgetOutEntrys
     * @return
     */
    public static Map<String, BigDecimal> getBudgetOutRoot(DynamicObjectCollection budgetOutEntrys) {
        // Keeps only top-level rows, meaning pid is the string 0, that also have a non-blank item
        // name, and maps each name to its bdoutamount. Example: rows (0, Equipment, 100) and (5,
        // Parts, 40) give {Equipment=100}. A later root row with the same name overwrites the
        // earlier amount.
        Map<String, BigDecimal> rootMap = new HashMap<String, BigDecimal>(16);
        for (DynamicObject entry : budgetOutEntrys) {
            String parentId = entry.getString("pid");
            String outItemName = entry.getString("outitemname");
            if (StringUtils.equals("0", parentId) && outItemName != null && !outItemName.trim().isEmpty()) {
                BigDecimal bdOutAmount = entry.getBigDecimal("bdoutamount");
                rootMap.put(outItemName, bdOutAmount);
            }
        }
        return rootMap;
    }

    /**
     * 获取预算支出顶层数据(根据项目预算名称).
     *
     * @param budgetOutEntrys
     * @return
     */
    public static Map<String, Object> getBudgetOutRootByName(DynamicObjectCollection budgetOutEntrys) {
        // Applies the same root filter as getBudgetOutRoot and also requires an item reference. It
        // maps each item name to that item's primary key instead of an amount.
        Map<String, Object> map = new HashMap<String, Object>(16);
        for (DynamicObject entry : budgetOutEntrys) {
            String parentId = entry.getString("pid");
            String outItemName = entry.getString("outitemname");
            DynamicObject outItem = entry.getDynamicObject("outitem");
            if (StringUtils.equals("0", parentId) && outItemName != null && !outItemName.trim().isEmpty() && outItem != null) {
                map.put(outItemName, outItem.getPkValue());
            }
        }
        return map;
    }

    /**
     * 根据项目预算名称汇总金额.
     *
     * @param controlinfoEntrys
     * @return
     */
    public static Map<String, BigDecimal> getControlinfoEntryByName(DynamicObjectCollection controlinfoEntrys) {
        // Sums undertakeamt for each control item name. Example: rows (A, 100), (A, 50) and (B,
        // 30) give {A=150, B=30}. HashMap accepts a null key, so rows without a name are summed
        // together under null.
        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>(16);
        for (DynamicObject entry : controlinfoEntrys) {
            String name = entry.getString("ctrloutitemname");
            BigDecimal newAmount;
            if (map.containsKey(name)) {
                newAmount = map.get(name);
                newAmount = newAmount.add(entry.getBigDecimal("undertakeamt"));
            } else {
                newAmount = entry.getBigDecimal("undertakeamt");
            }
            map.put(name, newAmount);
        }
        return map;
    }

    /**
     * 将项目立项单信息同步到系统项目信息列表中.
     *
     * @param appPro
     */
    public static void saveSysProAuto(DynamicObject appPro, ApproveContext context) {
        // With an existing project, backs it up first and then overwrites it with the approval's
        // dates, address, organizations, kind and budget project name and number. Without one,
        // pushes a new bd_project from the approval. Either way the context ends up holding both
        // the system project and the approval.
        DynamicObject pro = appPro.getDynamicObject("pro");
        DynamicObject parentProject = null;
        DynamicObject project;
        if (pro != null) {
            project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), push_target_project);
            //备份系统信息
            backupsProInfo(project);

            //计划开始日期
            project.set("planbegindate", appPro.get("planbegindate"));
            //计划结束日期
            project.set("planenddate", appPro.get("planenddate"));
            //项目地址
            project.set("proaddress", appPro.get("proaddress"));
            //创建部门
            project.set("department", appPro.get("createorg"));
            //创建组织
            project.set("pmascreateorg", appPro.get("org"));
            //项目分类
            project.set("group", appPro.get("kind"));
            //所属预算项目名称
            project.set("budgetproname", appPro.get(BUDGETPRONAME));
            //所属预算项目编号
            project.set("budgetpronumber", appPro.get(BUDGETPRONUMBER));

            // The context gets the project before the save, because every generator run by
            // updateDownFlowBill reads the system project from the context.
            context.setSysPro(project);
            // Saved in a new transaction that is independent of the caller's, so this update
            // commits or rolls back on its own. On failure it logs, marks the transaction for
            // rollback and rethrows.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{context.getSysPro()});
                } catch (Exception e1) {
                    logger.error("同步新增项目异常。", e1);
                    h.markRollback();
                    throw e1;
                }
            }
        } else {//添加系统项目
            // The push writes link rows into these two tables. deleteAssociation clears the same
            // two tables when a rollback or reversal happens.
            List<AssociatedTableModel> tableModels = Arrays.asList(new AssociatedTableModel("sys", "t_bd_project_tc"), new AssociatedTableModel("sys", "t_bd_project_lk"));
            AutoPushOperation ato = new AutoPushOperation(appPro.getPkValue(), push_source_approval
                    , push_target_project, appId, null, tableModels);
            // The pushed project is stored in the approval's pro field, so later steps, and the
            // approval once saved, refer to the new project.
            pro = ato.pushAction();
            appPro.set("pro", pro);
            context.setSysPro(pro);
        }
        //上级项目
        Object parentPro = appPro.get("parentpro");
        if (parentPro != null) {
            // The parent is marked as non-leaf because it now has a child. deleteSysProject sets
            // it back to leaf when its last child is removed.
            parentProject = BusinessDataServiceHelper.loadSingle(((DynamicObject) parentPro).getPkValue(), push_target_project);
            parentProject.set("isleaf", 0);
        }
        // Set after the push branch has written pro onto appPro, so the approval in the context
        // already carries the new project.
        context.setApprovePro(appPro);
        if (parentProject != null) {
            // The parent is also saved in its own transaction. If this save fails, the project
            // save above stays committed.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{parentProject});
                } catch (Exception e1) {
                    logger.error("更新上级项目信息异常。", e1);
                    h.markRollback();
                    throw e1;
                }
            }
        }
    }

    /**
     * 备份项目信息.
     *
     * @param project
     */
    public static void backupsProInfo(DynamicObject project) {

        // Writes a pmas_projectbackups row that reuses the project's id, so deleteBDPro can find
        // the backup by the project's primary key. A null project does nothing.
        if (project != null) {
            MainEntityType proBackDt = EntityMetadataCache.getDataEntityType("pmas_projectbackups");
            DynamicObject proBackups = new DynamicObject(proBackDt);

            //id
            proBackups.set("id", Long.parseLong(project.getPkValue().toString()));
            // 基础资料主键
            if (project.get("masterid") != null) {
                proBackups.set("masterid", project.getLong("masterid"));
            }
            // 数据来源
            proBackups.set("sourcedata", project.get("sourcedata"));
            // 源单内码
            proBackups.set("bitindex", project.get("bitindex"));
            //源单分录内码
            proBackups.set("srcindex", project.get("srcindex"));
            // 管理组织
            proBackups.set("org", project.getDynamicObject("org"));
            // 立项部门
            proBackups.set("createorg", project.get("createorg"));
            // 建设组织
            proBackups.set("department", project.get("department"));
            // 项目立项组织
            proBackups.set("pmascreateorg", project.get("pmascreateorg"));
            // 使用组织
            proBackups.set("useorg",project.get("useorg"));
            // 修改人
            proBackups.set("modifier",project.get("modifier"));
            // 创建人
            proBackups.set("creator",project.get("creator"));
            // 创建时间
            proBackups.set("createtime",project.get("createtime"));
            // 修改时间
            proBackups.set("modifytime",project.get("modifytime"));
            // 计划开始日期
            proBackups.set("planbegindate",project.get("planbegindate"));
            // 计划结束日期
            proBackups.set("planenddate",project.get("planenddate"));
            // 有引用检查
            proBackups.set("refcheck",project.get("refcheck"));
            // 项目编码
            proBackups.set("number",project.get("number"));
            // 项目名称
            proBackups.set("name",project.get("name"));
            // 状态
            proBackups.set("status",project.get("status"));
            // 是否启用
            proBackups.set("enable",project.get("enable"));
            //成本控制策略
            proBackups.set("ctrlstrategy",project.get("ctrlstrategy"));
            //上级项目
            proBackups.set("parent",project.get("parent"));
            //项目分类
            proBackups.set("group",project.get("group"));
            //项目级次
            proBackups.set("level",project.get("level"));
            //项目编码全路径
            proBackups.set("longnumber",project.get("longnumber"));
            //全称
            proBackups.set("fullname",project.get("fullname"));
            //是否子项目
            proBackups.set("isleaf",project.get("isleaf"));
            //项目地址
            proBackups.set("proaddress",project.get("proaddress"));
            //系统创建
            proBackups.set("issys",project.get("issys"));
            //系统事务类型
            proBackups.set("systemtype",project.get("systemtype"));
            //所属预算项目名称
            proBackups.set("budgetproname",project.get("budgetproname"));
            //所属预算项目编号
            proBackups.set("budgetpronumber",project.get("budgetpronumber"));
            SaveServiceHelper.save(new DynamicObject[]{proBackups});
        }
    }

    /**
     * 同步项目负责人.
     *
     * @param proApproveObj 立项单
     */
    public static void synProjLeader(DynamicObject proApproveObj) {
        // Needs both a project and a leader on the approval; otherwise the team is left untouched.
        // If the leader already sits in the team with the leader role, moveProjLeadertoTop
        // rebuilds the list with the leader first. Otherwise insertProLeader adds a new leader row
        // at the front. Either way the approval's team rows change only in memory, and the caller
        // has to save them.
        DynamicObject projectObj = proApproveObj.getDynamicObject("pro");
        DynamicObject projLeaderObj = proApproveObj.getDynamicObject("proleader");

        if (projLeaderObj == null || projectObj == null) {
            return;
        }

        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        //立项单中项目团队
        DynamicObjectCollection teamEntitys = proApproveObj.getDynamicObjectCollection("proappteamentity");
        //立项单中项目团队成员是否存在负责人
        DynamicObject existsTeamMemberObj = exsitsTeamMember(projLeaderObj, teamEntitys);

        if (existsTeamMemberObj != null) {
            moveProjLeadertoTop(projLeaderObj, projLeaderRoleObj, proApproveObj, teamEntitys);
        } else {
            insertProLeader(projLeaderObj, projLeaderRoleObj, proApproveObj, teamEntitys);
        }
    }

    /**
     * 插入项目负责人.
     *
     * @param projLeaderObj
     * @param projLeaderRoleObj
     * @param proApproveObj
     * @param teamEntitys
     */
    protected static void insertProLeader(DynamicObject projLeaderObj, DynamicObject projLeaderRoleObj, DynamicObject proApproveObj, DynamicObjectCollection teamEntitys) {
        // 原始的项目成员
        List<DynamicObject> oriList = new ArrayList<>(teamEntitys);
        //删除原立项单项目成员中所有
        teamEntitys.clear();

        //加入项目成员
        DynamicObject addNewObj = teamEntitys.addNew();
        // The collection was cleared just before this, so the new leader row comes first. It gets
        // the leader role, the approval's leaderconttype as phone number, the approval description
        // text and ischarge 1. The original rows are re-added after it in their old order.
        addNewObj.set("teamuser", projLeaderObj);
        addNewObj.set("teamrole", projLeaderRoleObj);
        //联系方式
        String telNo = proApproveObj.getString("leaderconttype");

        addNewObj.set("teamtelno", telNo);
        addNewObj.set("teamdescription", TeamAdjustDescEnum.PROJ_APPROVE.getDesc());
        addNewObj.set("ischarge", 1);
        // 原始成员塞进去
        oriList.forEach(oriItemMember -> {
            DynamicObject needAddNewObj = teamEntitys.addNew();
            Object pkValue = oriItemMember.getPkValue();
            // 获取pk 然后判断该pk是否为空，不为空则设置到需要操作的对象里面，不然去插入会报错
            // 分录主键的空值为0
            if (pkValue != null && Long.parseLong(oriItemMember.getPkValue().toString())!=0) {
                needAddNewObj.set("id", pkValue);
            }
            needAddNewObj.set("teamuser", oriItemMember.get("teamuser"));
            needAddNewObj.set("teamrole", oriItemMember.get("teamrole"));
            needAddNewObj.set("teamtelno", oriItemMember.get("teamtelno"));
            needAddNewObj.set("teamdescription", oriItemMember.get("teamdescription"));
            needAddNewObj.set("ischarge", oriItemMember.get("ischarge"));
        });
        // The collection set here is the same one the approval already holds. The approval is not
        // saved at this point.
        proApproveObj.set("proappteamentity", teamEntitys);
    }

    /**
     * 移动项目负责人在第一位.
     *
     * @param projLeaderObj
     * @param projLeaderRoleObj
     * @param proApproveObj
     * @param teamEntitys
     */
    protected static void moveProjLeadertoTop(DynamicObject projLeaderObj, DynamicObject projLeaderRoleObj, DynamicObject proApproveObj, DynamicObjectCollection teamEntitys) {
        // An empty team returns without adding the leader. synProjLeader calls this only after
        // finding the leader in the team, so the team is never empty on that path.
        if (CollectionUtils.isEmpty(teamEntitys)) {
            return;
        }

        // 原始数据
        List<DynamicObject> oriList = new ArrayList<>(teamEntitys);
        // 角色不是项目负责人角色的团队成员集合
        List<DynamicObject> notProjLeaderMembers = oriList.stream().filter(itemMemberObj -> {
            // Every row holding the leader with the leader role is dropped, including the existing
            // one, and a single fresh leader row without an id replaces them. A row holding the
            // leader under another role is kept.
            DynamicObject itemMemberUserObj = itemMemberObj.getDynamicObject("teamuser");
            DynamicObject itemTeamRoleObj = itemMemberObj.getDynamicObject("teamrole");
            boolean isProjLeader = memberIsProjLeader(projLeaderObj, projLeaderRoleObj, itemMemberUserObj, itemTeamRoleObj);
            return !isProjLeader;
        }).collect(Collectors.toList());

        // 清空
        teamEntitys.clear();

        //加入项目成员
        DynamicObject addNewObj = teamEntitys.addNew();
        addNewObj.set("teamuser", projLeaderObj);
        addNewObj.set("teamrole", projLeaderRoleObj);
        //联系方式
        String telNo = proApproveObj.getString("leaderconttype");

        addNewObj.set("teamtelno", telNo);
        addNewObj.set("teamdescription", TeamAdjustDescEnum.PROJ_APPROVE.getDesc());
        addNewObj.set("ischarge", 1);
        // 非项目负责人的团队成员排在负责人之后
        notProjLeaderMembers.forEach(oriItemMember -> {
            DynamicObject needAddNewObj = teamEntitys.addNew();
            Object pkValue = oriItemMember.getPkValue();
            // 获取pk 然后判断该pk是否为空，不为空则设置到需要操作的对象里面，不然去插入会报错
            // 分录主键的空值为0
            if (pkValue != null && Long.parseLong(oriItemMember.getPkValue().toString())!=0) {
                needAddNewObj.set("id", pkValue);
            }
            needAddNewObj.set("teamuser", oriItemMember.get("teamuser"));
            needAddNewObj.set("teamrole", oriItemMember.get("teamrole"));
            needAddNewObj.set("teamtelno", oriItemMember.get("teamtelno"));
            needAddNewObj.set("teamdescription", oriItemMember.get("teamdescription"));
            needAddNewObj.set("ischarge", oriItemMember.get("ischarge"));
        });
        proApproveObj.set("proappteamentity", teamEntitys);
    }

    /**
     * 检查项目负责人在团队中是否存在.
     *
     * @param projLeaderObj
     * @param teamEntitys
     */
    public static DynamicObject exsitsTeamMember(DynamicObject projLeaderObj, DynamicObjectCollection teamEntitys) {
        // Returns the first row that matches both the leader user and the leader role, or null
        // when the team is empty or nothing matches. synProjLeader uses the result only as a yes
        // or no.
        if (CollectionUtils.isEmpty(teamEntitys)) {
            return null;
        }

        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        Optional<DynamicObject> first = teamEntitys.stream().filter(itemMember -> {
            DynamicObject itemMemberUserObj = itemMember.getDynamicObject("teamuser");
            DynamicObject itemTeamRoleObj = itemMember.getDynamicObject("teamrole");

            return memberIsProjLeader(projLeaderObj, projLeaderRoleObj, itemMemberUserObj, itemTeamRoleObj);
        }).findFirst();

        return first.orElse(null);
    }


    /**
     * 判断是否为项目负责人.
     *
     * @param projLeaderObj
     * @param projLeaderRoleObj
     * @param memberUserObj
     * @param memberRoleObj
     * @return
     */
    public static boolean memberIsProjLeader(DynamicObject projLeaderObj, DynamicObject projLeaderRoleObj, DynamicObject memberUserObj, DynamicObject memberRoleObj) {
        // Both primary keys must match. The leader under another role, or another user under the
        // leader role, gives false, and so does a null member user or member role. projLeaderObj
        // and projLeaderRoleObj must not be null.
        return memberUserObj != null && memberUserObj.getPkValue().equals(projLeaderObj.getPkValue())
                && memberRoleObj != null && memberRoleObj.getPkValue().equals(projLeaderRoleObj.getPkValue());
    }

    /**
     * 根据项目分类的工作项设置初始化立项单的工作项分录.
     */
    @SuppressWarnings("Duplicates")
    public static void backupsSupervision(DynamicObject dataEntity) {
        // Does nothing when the approval has no primary key. Otherwise it reads the work-item
        // settings of the approval's project kind and appends one workentity row per setting row,
        // in memory only; saveSupervisionAuto then saves them. The approval must have a kind, and
        // a setting must exist for that kind.
        Object id = dataEntity.getPkValue();
        if (id != null) {
            DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
            DynamicObject kind = dataEntity.getDynamicObject("kind");
            // 根据 关联的项目进行分类 获取 工作项设置
            DynamicObject projectKind = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id", new QFilter[]{new QFilter("projectkind.id", QCP.equals, kind.getPkValue())});
            // 关联工作项设置根据分录进行初始化工作项列表
            projectKind = BusinessDataServiceHelper.loadSingle(projectKind.getPkValue(), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObjectCollection supervisionEntry = projectKind.getDynamicObjectCollection("spventryentity");
            if (supervisionEntry != null && !supervisionEntry.isEmpty()) {
                MainEntityType SDT = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
                DynamicObjectType DT = workEntry.getDynamicObjectType();
                ORM orm = ORM.create();
                // One id per setting row is generated up front from the work execution type. Each
                // work row can then carry, in supervisionid, the id its work execution record will
                // use.
                long[] sids = orm.genLongIds(SDT, supervisionEntry.size());
                int i = 0;

                for (DynamicObject supervision : supervisionEntry) {
                    DynamicObject workObject = new DynamicObject(DT);
                    workObject.set("projectstage", supervision.getDynamicObject("spvprojectstage"));
                    workObject.set("workitem", supervision.getString("workitem"));
                    workObject.set("keyitem", supervision.getBoolean("keyitem"));
                    workObject.set("sysbill", supervision.getDynamicObject("sysbill"));
                    workObject.set("keypropertyid", supervision.getString("keypropconfigid"));//工作项设置ID
                    // 关键项设置隐藏域解决工作执行与工作项和里程碑关联增加问题
                    workObject.set("hiddendata", Boolean.TRUE);
                    //预先生成工作执行主键
                    workObject.set("supervisionid", sids[i]);
                    // 加入实体类
                    workEntry.add(workObject);
                    i++;
                }
            }
        }
    }

    /**
     * 生成下游单据.
     *
     * @param context
     */
    @SuppressWarnings("unchecked")
    public static void updateDownFlowBill(ApproveContext context) {
        // 项目立项申请
        DynamicObject appPro = context.getApprovePro();
        // The order of steps matters. Work rows are built before saveSupervisionAuto saves and
        // pushes them, the team bill is built before the current team is filled, and the out
        // budget is saved before the total budget looks up project budgets. Any failure deletes or
        // restores the project through deleteBDPro, clears the push links, and ends with a fixed
        // message; the cause is only logged.
        try {

            // 备份里程碑信息
            backupsSupervision(appPro);
            // 将里程碑信息写到项目信息列表
            saveSupervisionAuto(appPro);
            // 日常编辑区生成项目目标
            saveProGoal(context);
            // 日常编辑区生成项目团队
            saveProTeamBill(context);
            // 日常编辑区生成项目预算控制单
            saveProBudgetCtrl(context);
            //是否生成支出预算和总体预算
            DynamicObjectCollection appBudgetOutCol = appPro.getDynamicObjectCollection("budgetout");
            // Out and total budgets are attempted only when the approval has budgetout rows. Each
            // of those methods also skips itself when its own total amount is zero.
            if (appBudgetOutCol.size() > 0) {
                // 项目支出预算
                saveOutBudget(context, BudgetSourceTypeEnum.OUT);
                // 项目总体预算表
                saveTotalBudget(context, BudgetSourceTypeEnum.TOTAL);
            }
            //是否生成收入预算
            DynamicObjectCollection appBudgetInCol = appPro.getDynamicObjectCollection("budgetin");
            if (appBudgetInCol.size() > 0) {
                // 项目收入预算
                saveInBudget(context, BudgetSourceTypeEnum.IN);
            }
            // 日常编辑区生成资金来源
            saveFundSource(context);
            // 日常编辑区生成采购需求计划
            savePurchasePlan(context);
            // 生成状态流转记录，回写项目信息列表状态
            saveProStatus(context);

            // Marks the budget record for this approval as checked, valid and bound to the new
            // project. It does nothing when there is no record or the mode is not controlled.
            updateBudgetRecordField(context, appPro, action_audit);

        } catch (Exception e) {
            logger.error("Sync_create_biz_bill_error", e);
            // 删除系统项目，已有项目按备份还原
            deleteBDPro(appPro, context.getSysPro());
            // 删除关联信息
            deleteAssociation(Long.valueOf(appPro.getPkValue().toString()));

            throw new KDBizException(ResManager.loadKDString("系统错误，生成下游单据报错，请联系管理员。", "ProjectApprovalHelper_34", "pmgt-pmas-business", new Object[0]));
        }
        // The budget calls run only after every bill exists. A failure here goes through the same
        // rollback, but the cause's message reaches the user.
        try {
            //审核预算返还和占用记录的更改
            returnOccupyAmtAndClearRecord(appPro, action_audit, "unsubmitoccupy");
            String budgetControlMode = appPro.getString(BUDGET_CONTROL_MODE);

            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {

                BudgetCtrlHelper.invokeAdjustInterface(appPro, BudgetCtrlEnum.AUDIT);
            }
        } catch (Exception e) {
            logger.error("Sync_create_biz_bill_error", e);
            // 删除系统项目，已有项目按备份还原
            deleteBDPro(appPro, context.getSysPro());
            // 删除关联信息
            deleteAssociation(Long.valueOf(appPro.getPkValue().toString()));
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 删除项目策划汇总单  同时删除项目基础资料信息
     *
     * @param proApproval
     */
    public static void deleteProjectProposalAndBudgetDataBase(DynamicObject proApproval) {
        // Reloads the approval in full and detaches it from its proposal, which
        // deleteFromProjectproposal saves itself. It then detaches it from the budget bases, whose
        // edited records are saved here in one call.
        List<DynamicObject> budgetDataBaseList = new ArrayList<>();
        // 项目立项申请
        DynamicObject proApp = BusinessDataServiceHelper.loadSingle(proApproval.getPkValue(), push_source_approval);
        // 从项目策划汇总表中删除项目立项单号
        deleteFromProjectproposal(proApp);
        // 从项目基础列表中删除项目名称（投资项目金额单）
        deleteFromBudgetDataBase(proApp, budgetDataBaseList);
        //  保存到项目基础列表单据
        SaveServiceHelper.save(budgetDataBaseList.toArray(new DynamicObject[budgetDataBaseList.size()]));
    }

    /**
     * 同步项目策划汇总单的项目多分录和项目投资金额单的项目名称多分录.
     *
     * @param appPro
     */
    public static void syncProjectProposalAndBudgetDataBase(DynamicObject appPro) {
        // 将立项单中的项目立项单号同步到项目策划汇总表中
        syncToProjectproposal(appPro);
        // 将立项单中的项目名称（投资项目金额单）同步到项目基础资料中
        syncToBudgetDataBase(appPro);
    }

    /**
     * 将项目立项申请里程碑写到项目信息列表.
     *
     * @param dataEntity
     */
    public static void saveSupervisionAuto(DynamicObject dataEntity) {
        // Runs only when the approval has work rows, such as those backupsSupervision adds.
        // Without rows there is no save and no push.
        DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
        if (workEntry != null && !workEntry.isEmpty()) {
            // The push reads the approval from the store: store the work rows made in memory first.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            // The push writes link rows into these three tables. deleteAssociation clears the same
            // three tables.
            List<AssociatedTableModel> tableModels = Arrays.asList(
                    new AssociatedTableModel("cr", "t_pmas_prosupervision_tc"),
                    new AssociatedTableModel("cr", "t_pmas_prosupervision_lk"),
                    new AssociatedTableModel("cr", "t_pmas_supervision_lk"));
            AutoPushOperation ato = new AutoPushOperation(dataEntity.getPkValue(), push_source_approval
                    , "pmas_projectsupervision", appId, null, tableModels);
            ato.pushAction();
        }
    }


    /**
     * 日常编辑区生成采购计划.
     *
     * @param context
     */
    public static void savePurchasePlan(ApproveContext context) {
        // The plan object is created even when no plan is needed, but it is filled and saved only
        // under isneedpurchaseplan. Its number is the approval number followed by _PURCHASE, and
        // it is saved already checked with today's create and audit time.
        DynamicObject approvePro = context.getApprovePro();
        DynamicObject purchaseObj = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_purchaseplan"));

        Boolean isneedpurchaseplan = approvePro.getBoolean("isneedpurchaseplan");
        if (isneedpurchaseplan) {
            DynamicObject sysPro = context.getSysPro();

            purchaseObj.set("project", sysPro);
            purchaseObj.set("org", approvePro.get("org"));
            purchaseObj.set("createorg", approvePro.get("createorg"));
            purchaseObj.set("billno", approvePro.getString("billno") + "_PURCHASE");
            purchaseObj.set("billname", String.format(ResManager.loadKDString("%s采购需求计划", "ProjectApprovalHelper_63", "pmgt-pmas-business", new Object[0]), approvePro.getString("billname")));
            purchaseObj.set("applydate", approvePro.get("projectapplydate"));
            purchaseObj.set("currency", approvePro.get("currencyfield"));
            purchaseObj.set("projectbugamt", approvePro.get("projcetbugamt"));
            purchaseObj.set("proyearbudgetamt", approvePro.get("proyearbudgetamt"));
            purchaseObj.set("purchasescale", approvePro.get("purchasescale"));
            purchaseObj.set("creator", approvePro.get("creator"));
            purchaseObj.set("auditor", approvePro.get("auditor"));
            purchaseObj.set("createtime", new Date());
            purchaseObj.set("auditdate", new Date());
            purchaseObj.set("billstatus", StatusEnum.CHECKED.getValue());

            DynamicObjectCollection purchaseEntries = purchaseObj.getDynamicObjectCollection("purchaseplanentry");
            DynamicObjectCollection approPurchaseEntry = approvePro.getDynamicObjectCollection("purchaseplanentry");

            BigDecimal totalAmount = BigDecimal.ZERO;
            for (DynamicObject entry : approPurchaseEntry) {
                DynamicObject purchaseEntry = new DynamicObject(purchaseEntries.getDynamicObjectType());
                purchaseEntry.set("entryamount", entry.get("purchaseamount"));
                purchaseEntry.set("entrybaseunit", entry.get("purchasebaseunit"));
                purchaseEntry.set("entrydescription", entry.get("purchasedescription"));
                purchaseEntry.set("entrygroup", entry.get("purchasegroup"));
                purchaseEntry.set("entrymaterial", entry.get("purchasematerial"));
                purchaseEntry.set("entryprice", entry.get("purchaseprice"));
                purchaseEntry.set("entryqty", entry.get("purchaseqty"));

                // totalamount is the running sum of the copied rows' purchase amounts. Example:
                // rows of 200 and 300.50 give 500.50, and with no rows it stays zero.
                totalAmount = totalAmount.add(entry.getBigDecimal("purchaseamount"));
                purchaseEntries.add(purchaseEntry);
            }

            purchaseObj.set("totalamount", totalAmount);
            SaveServiceHelper.save(new DynamicObject[]{purchaseObj});
        }
    }

    /**
     * 日常编辑区生成项目目标.
     *
     * @param context
     */
    public static void saveProGoal(ApproveContext context) {
        // A blank purpose means no goal bill. Otherwise the goal is numbered by the objective code
        // rule for the approval's org, falling back to the project number plus _GOAL. It is saved
        // checked, valid, system-made and at version 1.
        DynamicObject approvePro = context.getApprovePro();
        String purpose = approvePro.getString("purpose");
        if (StringUtils.isBlank(purpose)) {
            return;
        }
        DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectobjective"));
        DynamicObject sysPro = context.getSysPro();

        goal.set("project", sysPro);
        goal.set("billname", String.format(ResManager.loadKDString("%s_项目目标", "ProjectApprovalHelper_17", "pmgt-pmas-business", new Object[0]), sysPro.get("name")));
        DynamicObject org = approvePro.getDynamicObject("org");
        String billNo = CodeRuleHelper.getBillNo("pmas_projectobjective", goal, org.getPkValue().toString());

        if (StringUtils.isEmpty(billNo)) {
            // Example: with no code rule and project number P01, the bill number becomes P01_GOAL.
            billNo = sysPro.get("number") + "_GOAL";
        }

        goal.set("billno", billNo);
        goal.set("org", org);
        // 系统生成
        goal.set("issys", DefaultEnum.YES.getValue());
        goal.set("projkind", approvePro.get("kind"));
        goal.set("objstatus", ProjValidEnum.VALID.getValue());
        goal.set("billstatus", StatusEnum.CHECKED.getValue());
        goal.set("creator", approvePro.get("creator"));
        Date now = new Date();
        goal.set("createtime", now);
        goal.set("auditor", approvePro.get("auditor"));
        goal.set("auditdate", now);
        goal.set("modifier", approvePro.get("modifier"));
        goal.set("modifytime", now);
        goal.set("version", BigDecimal.ONE);
        goal.set("objective", purpose);
        goal.set("createorg", approvePro.get("createorg"));
        SaveServiceHelper.save(new DynamicObject[]{goal});
    }

    /**
     * 日常编辑区生成项目团队.
     *
     * @param context
     */
    public static void saveProTeamBill(ApproveContext context) {
        DynamicObject proTeam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_team"));

        // The id is set before numbering and saving, so the bill already has its key when the code
        // rule sees it.
        proTeam.set("id", ORM.create().genLongId("pmas_team"));
        DynamicObject sysPro = context.getSysPro();
        DynamicObject approvePro = context.getApprovePro();

        proTeam.set("project", sysPro);
        proTeam.set("billname", String.format(ResManager.loadKDString("%s_项目团队", "ProjectApprovalHelper_18", "pmgt-pmas-business", new Object[0]), sysPro.get("name")));
        DynamicObject org = approvePro.getDynamicObject("org");
        String billNo = CodeRuleHelper.getBillNo("pmas_team", proTeam, org.getPkValue().toString());

        // Same fallback as the goal: the project number plus _TEAM when the code rule yields
        // nothing.
        if (StringUtils.isEmpty(billNo)) {
            billNo = sysPro.get("number") + "_TEAM";
        }

        proTeam.set("billno", billNo);
        proTeam.set("proleader", approvePro.getDynamicObject("proleader"));
        proTeam.set("leaderconttype", approvePro.getString("leaderconttype"));
        proTeam.set("org", org);
        proTeam.set("billstatus", StatusEnum.CHECKED.getValue());
        proTeam.set("projkind", approvePro.get("kind"));
        // 系统生成
        proTeam.set("issys", DefaultEnum.YES.getValue());
        // 新增
        proTeam.set("type", BillTypeEnum.NEW.getValue());
        proTeam.set("creator", approvePro.get("creator"));
        Date now = new Date();
        proTeam.set("createtime", now);
        proTeam.set("auditor", approvePro.get("auditor"));
        proTeam.set("auditdate", now);
        proTeam.set("modifier", approvePro.get("modifier"));
        proTeam.set("modifytime", now);
        proTeam.set("createorg", approvePro.get("createorg"));

        DynamicObjectCollection teamCollection = proTeam.getDynamicObjectCollection("teamentry");
        DynamicObjectCollection appTeamCollection = approvePro.getDynamicObjectCollection("proappteamentity");
        // Each internal team row of the approval becomes a teamentry row in the same order, with
        // the field names mapped from team* to the team bill's names.
        for (DynamicObject appTeam : appTeamCollection) {
            DynamicObject teamEntry = new DynamicObject(teamCollection.getDynamicObjectType());
            teamEntry.set("member", appTeam.get("teamuser"));
            teamEntry.set("role", appTeam.get("teamrole"));
            teamEntry.set("ischarge", appTeam.get("ischarge"));
            teamEntry.set("telno", appTeam.get("teamtelno"));
            teamEntry.set("note", appTeam.get("teamdescription"));
            teamCollection.add(teamEntry);
        }

        // 外部团队
        DynamicObjectCollection outTeamCollection = proTeam.getDynamicObjectCollection("outerteamentry");
        DynamicObjectCollection outAppTeamCollection = approvePro.getDynamicObjectCollection("teamouterstaffentity");
        for (DynamicObject appTeam : outAppTeamCollection) {
            DynamicObject outTeamEntry = new DynamicObject(outTeamCollection.getDynamicObjectType());
            outTeamEntry.set("outerteamuser", appTeam.get("outerteamuser"));
            outTeamEntry.set("outteamrole", appTeam.get("outteamrole"));
            outTeamEntry.set("outerteamtelno", appTeam.get("outerteamtelno"));
            outTeamEntry.set("outerteamdescription", appTeam.get("outerteamdescription"));
            outTeamEntry.set("outpartner", appTeam.get("outteampartner"));
            outTeamEntry.set("outroleobj", appTeam.get("outroleobj"));
            outTeamEntry.set("outbizpartner", appTeam.get("outbizpartner"));
            outTeamCollection.add(outTeamEntry);
        }

        // The bill is put in the context even when it is not saved, and the current-team copy
        // below reads its rows from the context.
        context.setProTeam(proTeam);
        // 判断是否生成项目团队:项目立项申请表中存在项目团队分录 或者 项目外部团队分录
        if (!appTeamCollection.isEmpty() || !outAppTeamCollection.isEmpty()) {
            // 标记生成项目团队
            context.setGenerateTeam(true);
            // 保存
            SaveServiceHelper.save(new DynamicObject[]{proTeam});
        }

        // 如果项目立项生成了项目团队
        if (context.isGenerateTeam()) {
            // 将项目团队中 的项目成员添加到项目现行团队
            ArrayList<DynamicObject> teamMembers = new ArrayList<>();
            // Only the rows of the team bill just built are copied. If the approval has only
            // external members, no internal current-team rows are made, and the reverse holds too.
            DynamicObjectCollection members = context.getProTeam().getDynamicObjectCollection("teamentry");
            if (!CollectionUtils.isEmpty(members)) {
                for (DynamicObject member : members) {
                    DynamicObject nowTeam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    // Each current-team row points at the system project, not at the team bill,
                    // which is how existsProjLeader and getNowTeamObj find them by project.
                    nowTeam.set("project", context.getSysPro());
                    nowTeam.set("member", member.get("member"));
                    nowTeam.set("role", member.get("role"));
                    nowTeam.set("telno", member.get("telno"));
                    nowTeam.set("ischarge", member.get("ischarge"));
                    nowTeam.set("description", member.get("note"));
                    teamMembers.add(nowTeam);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"), teamMembers.toArray(new DynamicObject[teamMembers.size()]));
            }
            // 将项目团队中 的项目外部团队成员添加到项目现行团队
            ArrayList<DynamicObject> outteamMembers = new ArrayList<>();
            DynamicObjectCollection outMembers = context.getProTeam().getDynamicObjectCollection("outerteamentry");
            if (!CollectionUtils.isEmpty(outMembers)) {
                for (DynamicObject member : outMembers) {
                    // External rows map outerteamuser to member and outroleobj to roleobj.
                    // existsOutMember later queries on outpartner and roleobj.
                    DynamicObject outNowTeam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outNowTeam.set("project", context.getSysPro());
                    outNowTeam.set("member", member.get("outerteamuser"));
                    outNowTeam.set("role", member.get("outteamrole"));
                    outNowTeam.set("telno", member.get("outerteamtelno"));
                    outNowTeam.set("description", member.get("outerteamdescription"));
                    outNowTeam.set("outpartner", member.get("outpartner"));
                    outNowTeam.set("roleobj", member.get("outroleobj"));
                    outNowTeam.set("outbizparter", member.get("outbizpartner"));
                    outteamMembers.add(outNowTeam);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"), outteamMembers.toArray(new DynamicObject[outteamMembers.size()]));
            }
        }
    }


    /**
     * 日常编辑区生成资金来源.
     */
    public static void saveFundSource(ApproveContext context) {
        // Writes the system project into the approval's pro field before the fund source is
        // created. The apply date is used when present; when it is empty, the creation time is
        // used instead.
        DynamicObject approvePro = context.getApprovePro();
        DynamicObject sysPro = context.getSysPro();
        approvePro.set("pro", sysPro);
        Date applyDate = approvePro.getDate("projectapplydate");
        if (applyDate == null) {
            applyDate = approvePro.getDate("createtime");
        }

        // 引用收支管理组件里的生成资金来源方法
        SynFunSourceHelper.createFunSource(approvePro, applyDate, "pmas_pro_approval");
    }

    /**
     * 生成总体预算单.
     *
     * @param context
     */
    @SuppressWarnings("unchecked")
    public static void saveTotalBudget(ApproveContext context, BudgetSourceTypeEnum budgetSourceTypeEnum) {
        // Skipped when the total out budget is zero. Otherwise the bill gets an id, common fields
        // and entries, then project budgets. It is saved and reloaded from the store before the
        // total control data is updated, so that update works on the stored record.
        DynamicObject approvePro = context.getApprovePro();
        //总体预算
        DynamicObjectCollection appBudgetCol = approvePro.getDynamicObjectCollection("budgetout");
        // compareTo compares by value regardless of scale, so 0.00 also counts as zero.
        if (approvePro.getBigDecimal("prooutbudgetsumamt").compareTo(BigDecimal.ZERO)==0) {//如果支出总预算为0的话，就不生成。
            return;
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudget");
        DynamicObject totalBudget = new DynamicObject(dt);

        totalBudget.set("id", ORM.create().genLongId("pmas_totalbudget"));
        setBudgetCommonField(budgetSourceTypeEnum, context, appBudgetCol, totalBudget);

        // 生成项目预算
        ProjectBudgetGenerateHelper.generateProjectBudget(totalBudget, budgetSourceTypeEnum.getValue());

        SaveServiceHelper.save(new DynamicObject[]{totalBudget});

        // 更新项目预算控制单（总体预算）
        ProBudgetControlHelper.updateTotalBudgetCtrlData(BusinessDataServiceHelper.loadSingle(totalBudget.getPkValue(), "pmas_totalbudget"));
    }

    /**
     * 生成支出预算单.
     *
     * @param context
     */
    @SuppressWarnings("unchecked")
    public static void saveOutBudget(ApproveContext context, BudgetSourceTypeEnum budgetSourceTypeEnum) {
        // Skipped when outamount is zero. Otherwise the out budget takes the control mode, cost
        // control, split type and apply date from the approval. It then gets the common fields,
        // the control info rows and the real budget rows, and only after that are project budgets
        // generated and the bill saved.
        DynamicObject approvePro = context.getApprovePro();
        //年度预算
        DynamicObjectCollection appBudgetCol = approvePro.getDynamicObjectCollection("budgetout");
        // 为0的不进行保存。
        if (approvePro.getBigDecimal("outamount").compareTo(BigDecimal.ZERO)==0) {
            return;
        }

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmas_outbudget");
        DynamicObject outBudget = new DynamicObject(dt);

        outBudget.set("id", ORM.create().genLongId("pmas_outbudget"));
        //预算控制方式,项目成本控制
        String budgetControlMode = approvePro.getString(BUDGET_CONTROL_MODE);

        outBudget.set(BUDGET_CONTROL_MODE, budgetControlMode);
        outBudget.set(PROJECT_COST_CONTROL, approvePro.get(PROJECT_COST_CONTROL));


        // 如果是  控制加调整  则需要新增  预算期间  预算项目名称  预算项目编号  所属预算项目
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            outBudget.set(BUDGETPERIOD,approvePro.get(BUDGETPERIOD));
            outBudget.set(BUDGETPRONAME,approvePro.get(BUDGETPRONAME));
            outBudget.set(BUDGETPRONUMBER,approvePro.get(BUDGETPRONUMBER));
            outBudget.set(BUDGETPRO,approvePro.get(BUDGETPRO));
        }

        // 预算分摊类型	splittype
        outBudget.set("splittype", approvePro.get("splittype"));
        // 项目申请日期	projectapplydate
        outBudget.set("projectapplydate", approvePro.get("projectapplydate"));

        setBudgetCommonField(budgetSourceTypeEnum, context, appBudgetCol, outBudget);

        //新增控制信息分录
        setControlInfoEntry(approvePro, outBudget);
        //新增真实项目预算分录
        setRealBudgetEntry(approvePro, outBudget);

        String probudgetctrl = approvePro.getString("probudgetctrl");
        ProjectBudgetGenerateHelper.generateProjectBudget(outBudget, budgetSourceTypeEnum.getValue());

        SaveServiceHelper.save(new DynamicObject[]{outBudget});
        // 更新项目预算控制单（年度预算）
        ProBudgetControlHelper.updateYearBudgetCtrlData(outBudget);

    }

    @SuppressWarnings("unchecked")
    public static void setBudgetCommonField(BudgetSourceTypeEnum budgetSourceTypeEnum, ApproveContext context, DynamicObjectCollection appBudgetCol, DynamicObject budget) {
        // Fills numbering, naming, amounts, status and audit fields according to the budget type.
        // It then copies the approval's budget rows as tree entries with fresh ids and relinks
        // each pid to the new id of its parent.
        DynamicObject sysPro = context.getSysPro();
        DynamicObject approvePro = context.getApprovePro();
        budget.set("project", sysPro);

        DynamicObject org = approvePro.getDynamicObject("org");
        Object proName = sysPro.get("name");
        // When the project name has a locale value, that value is used in the bill name instead of
        // the raw field.
        ILocaleString proNameLocal = sysPro.getLocaleString("name");
        if (proNameLocal!=null && proNameLocal.getLocaleValue()!=null) {
            proName = proNameLocal.getLocaleValue();
        }
        String billNo;
        // Each type uses its own code rule entity. When a rule yields nothing, the bill number is
        // simply the project number.
        if (BudgetSourceTypeEnum.OUT == budgetSourceTypeEnum) {
            //支出预算单
            billNo = CodeRuleHelper.getBillNo("pmas_outbudget", budget, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                billNo = sysPro.getString("number");
            }
            budget.set("name", String.format(ResManager.loadKDString("%s_预算支出", "ProjectApprovalHelper_20", "pmgt-pmas-business", new Object[0]), proName));

            // 预算支出总金额
            budget.set("totalamount", approvePro.get("outamount"));
            // 年度预算填报金额
            budget.set("totalyearamt", approvePro.getBigDecimal("proyearbudgetamt"));

        } else if (BudgetSourceTypeEnum.IN == budgetSourceTypeEnum) {
            //收入预算单
            billNo = CodeRuleHelper.getBillNo("pmas_inbudget", budget, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                billNo = sysPro.getString("number");
            }
            budget.set("name", String.format(ResManager.loadKDString("%s_预算收入", "ProjectApprovalHelper_21", "pmgt-pmas-business", new Object[0]), proName));
            // 预算收入总金额
            budget.set("totalamount", approvePro.get("inamount"));
            // 年度预算填报金额
            budget.set("totalyearamt", approvePro.getBigDecimal("proyearbudgetamt"));
        } else {
            //总体预算单
            billNo = CodeRuleHelper.getBillNo("pmas_totalbudget", budget, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                billNo = sysPro.getString("number");
            }
            budget.set("name", String.format(ResManager.loadKDString("%s_总体预算", "ProjectApprovalHelper_35", "pmgt-pmas-business", new Object[0]), proName));
            // 预算支出总金额
            budget.set("totalamount", approvePro.get("prooutbudgetsumamt"));
            // 预算申报金额
            budget.set("proapprovalamt", approvePro.getBigDecimal("projcetbugamt"));
            // 项目申请日期
            budget.set("projectapplydate", approvePro.getDate("projectapplydate"));
            // 计划开始日期
            budget.set("planbegindate",approvePro.getDate("planbegindate"));
            // 计划完成日期
            budget.set("planenddate",approvePro.getDate("planenddate"));
        }
        budget.set("billno", billNo);
        budget.set("org", org);
        //当前单据状态
        budget.set("billstatus", StatusEnum.CHECKED.getValue());
        //预算阶段
        budget.set("budgetstage",approvePro.get("budgetstage"));
        // 系统生成
        budget.set("issys", DefaultEnum.YES.getValue());
        // 是否生效
        budget.set("isvalid", DefaultEnum.YES.getValue());
        // 新增
        budget.set("type", BillTypeEnum.NEW.getValue());
        // sourcetype records which of OUT, IN or TOTAL built this bill.
        budget.set("sourcetype", budgetSourceTypeEnum.getValue());
        budget.set("creator", approvePro.get("creator"));
        budget.set("createorg", approvePro.get("createorg"));
        Date now = new Date();
        budget.set("createtime", now);
        budget.set("auditor", approvePro.get("auditor"));
        budget.set("auditdate", now);
        budget.set("modifier", approvePro.get("modifier"));
        budget.set("modifytime", now);
        // 币种
        budget.set("currency", approvePro.get("currencyfield"));
        // 版本 1
        budget.set("version", 1.0);
        // 项目分类
        budget.set("group", approvePro.get("kind"));

        DynamicObjectCollection budgetCollection = budget.getDynamicObjectCollection("treeentryentity");

        //预算年份.根据项目申请日期来扣减，如果是总体预算的话，这里不需要设置
        if (BudgetSourceTypeEnum.TOTAL != budgetSourceTypeEnum) {
            Date applyDate = approvePro.getDate("projectapplydate");
            // 空值验证
            if(applyDate != null){
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // 替换月份为1月1日
                    budget.set("year", sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("日期转换错误：{}",e);
                }
            }
        }





        // idMaps links each approval row's primary key to the id its copy receives. It is used to
        // rewrite pid once all rows exist.
        HashMap<Long, Long> idMaps = new HashMap<>();
        // One id per source row, used in row order, so ids[i] pairs with the i-th row in each
        // branch.
        long[] ids = DB.genLongIds("t_pmas_budgetentry", appBudgetCol.size());
        int i = 0;
        if (BudgetSourceTypeEnum.OUT == budgetSourceTypeEnum) {
            for (DynamicObject appBudget : appBudgetCol) {
                DynamicObject budgetEntry = new DynamicObject(budgetCollection.getDynamicObjectType());
                // The cast requires the approval row's key to be a Long.
                Long pkValue = (Long) appBudget.getPkValue();
                idMaps.put(pkValue, ids[i]);
                budget.getDataEntityType().getPrimaryKey().setValueFast(budgetEntry, ids[i]);
                i++;
                budgetEntry.set("seq", appBudget.get("seq"));
                budgetEntry.set("pid", appBudget.get("pid"));
                budgetEntry.set("budgetitemnum", appBudget.get("outitemnumber"));
                budgetEntry.set("budgetitemname", appBudget.get("outitemname"));
                budgetEntry.set("budgetitem", appBudget.get("outitem"));
                budgetEntry.set("descriptionentry", appBudget.get("outdescription"));
                // OUT entries take bdoutamount as the budget amount, while TOTAL entries fill the
                // same field from outbudsumamount.
                budgetEntry.set("budgetamount", appBudget.get("bdoutamount"));
                budgetEntry.set("itemtotalamount", appBudget.get("outbudsumamount"));
                budgetCollection.add(budgetEntry);
            }
        }else if (BudgetSourceTypeEnum.IN == budgetSourceTypeEnum) {
            for (DynamicObject appBudget : appBudgetCol) {
                DynamicObject budgetEntry = new DynamicObject(budgetCollection.getDynamicObjectType());
                Long pkValue = (Long) appBudget.getPkValue();
                idMaps.put(pkValue, ids[i]);
                budget.getDataEntityType().getPrimaryKey().setValueFast(budgetEntry, ids[i]);
                i++;
                budgetEntry.set("seq", appBudget.get("seq"));
                budgetEntry.set("pid", appBudget.get("pid"));
                budgetEntry.set("budgetitemnum", appBudget.get("initemnumber"));
                budgetEntry.set("budgetitemname", appBudget.get("initemname"));
                budgetEntry.set("budgetitem", appBudget.get("initem"));
                budgetEntry.set("descriptionentry", appBudget.get("indescription"));
                budgetEntry.set("budgetamount", appBudget.get("bdinamount"));
                budgetCollection.add(budgetEntry);
            }
        }else {
            // 项目预算取明细数据
            QFilter projectFilter = new QFilter("project", QCP.equals, sysPro.getPkValue());
            String projectField = String.join(",", "number","budgetitem");
            // Reads the project budgets already stored for the system project, so only those saved
            // before this call can be matched by number.
            DynamicObject[] projectBudgetItemList = BusinessDataServiceHelper.load("pmas_projectbudget", projectField,
                    new QFilter[]{projectFilter});
            for (DynamicObject appBudget : appBudgetCol) {
                DynamicObject budgetEntry = new DynamicObject(budgetCollection.getDynamicObjectType());
                Long pkValue = (Long) appBudget.getPkValue();
                idMaps.put(pkValue, ids[i]);
                budget.getDataEntityType().getPrimaryKey().setValueFast(budgetEntry, ids[i]);
                i++;
                budgetEntry.set("seq", appBudget.get("seq"));
                budgetEntry.set("pid", appBudget.get("pid"));
                budgetEntry.set("budgetitemnum", appBudget.get("outitemnumber"));
                budgetEntry.set("budgetitemname", appBudget.get("outitemname"));
                budgetEntry.set("budgetitem", appBudget.get("outitem"));
                budgetEntry.set("descriptionentry", appBudget.get("outdescription"));
                budgetEntry.set("budgetamount", appBudget.get("outbudsumamount"));

                //开始赋值项目预算所属预算项,基于projectbudget的值而定
                Optional<DynamicObject> optional = Arrays.stream(projectBudgetItemList).
                        filter(dyn -> appBudget.get("outitemnumber").
                                equals(dyn.getString("number"))).findFirst();
                // Matches on item number. With no match, projectbudgetitem stays empty; with
                // several matches, the first one in load order wins.
                if(optional.isPresent()){
                    budgetEntry.set("projectbudgetitem",optional.get());
                }

                budgetCollection.add(budgetEntry);
            }
        }
        // fix budget tree entry pid
        for (DynamicObject budgetItem : budgetCollection) {
            Long newPid = idMaps.get(budgetItem.get("pid"));
            budgetItem.set("pid", newPid == null ? 0L : newPid);
        }
    }

    @SuppressWarnings("Duplicates")
    public static void setControlInfoEntry(DynamicObject approve, DynamicObject outBudget) {
        //立项申请中的控制信息分录
        DynamicObjectCollection appControlInfoEntry = approve.getDynamicObjectCollection("controlinfoentry");


        //预算单中的控制信息分录
        DynamicObjectCollection outBudgetControlInfoEntry = outBudget.getDynamicObjectCollection("controlinfoentry");

        // Copies every control row of the approval. ctrloutitem becomes ctrlbudgetitem, and the
        // undertake ratio and amount become the current ratio and amount.
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        for (DynamicObject appControlInfo : appControlInfoEntry) {
            DynamicObject outBudgetControlInfo = new DynamicObject(type);
            outBudgetControlInfo.set("seq", appControlInfo.get("seq"));
            outBudgetControlInfo.set("ctrlbudgetitem", appControlInfo.get("ctrloutitem"));
            outBudgetControlInfo.set("ctrlbudgetitemname", appControlInfo.get("ctrloutitemname"));
            outBudgetControlInfo.set("undertakeorg", appControlInfo.get("undertakeorg"));
            outBudgetControlInfo.set("undertakeperiod", appControlInfo.get("undertakeperiod"));
            outBudgetControlInfo.set("currentratio", appControlInfo.get("undertakeratio"));
            outBudgetControlInfo.set("currentamt", appControlInfo.get("undertakeamt"));
            outBudgetControlInfo.set("entryproname", appControlInfo.get("entryproname"));//关联库项目名称
            outBudgetControlInfo.set("entrypronumber", appControlInfo.get("entrypronumber"));//关联库项目编号
            outBudgetControlInfo.set("entryproid", appControlInfo.get("entryproid"));//关联项目id
            outBudgetControlInfo.set("entryproid", appControlInfo.get("entryproid"));
            //差异金额、设置和当前金额一样
            outBudgetControlInfo.set("differenceamt",appControlInfo.get("undertakeamt"));
            //标记为新增
            outBudgetControlInfo.set("thisnew", "1");
            outBudgetControlInfoEntry.add(outBudgetControlInfo);
        }
    }

    @SuppressWarnings("Duplicates")
    public static void setRealBudgetEntry(DynamicObject approve, DynamicObject outBudget) {

        //立项申请中的真实项目预算分录
        DynamicObjectCollection realBudgetEntryCol = approve.getDynamicObjectCollection("realbudgetentry");


        //预算单中的真实项目预算分录
        DynamicObjectCollection outRealBudgetEntryCol = outBudget.getDynamicObjectCollection("realbudgetentry");

        // Copies each real budget row field by field under the same names, so the out budget holds
        // the same real budget split as the approval.
        DynamicObjectType type = outRealBudgetEntryCol.getDynamicObjectType();
        for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
            DynamicObject outRealBudgetEntry = new DynamicObject(type);
            outRealBudgetEntry.set("seq", realBudgetEntry.get("seq"));
            outRealBudgetEntry.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
            outRealBudgetEntry.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
            outRealBudgetEntry.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
            outRealBudgetEntry.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
            outRealBudgetEntry.set("realproname", realBudgetEntry.get("realproname"));//关联库项目名称
            outRealBudgetEntry.set("realpronumber", realBudgetEntry.get("realpronumber"));//关联库项目编号
            outRealBudgetEntry.set("realproid", realBudgetEntry.get("realproid"));//关联项目id
            outRealBudgetEntry.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
            outRealBudgetEntryCol.add(outRealBudgetEntry);
        }
    }

    /**
     * 生成收入预算单.
     *
     * @param context
     */
    @SuppressWarnings("unchecked")
    public static void saveInBudget(ApproveContext context, BudgetSourceTypeEnum budgetSourceTypeEnum) {
        // Skipped when inamount is zero. Otherwise it reads the budgetin rows, which
        // setBudgetCommonField maps through its IN branch to item and amount fields.
        DynamicObject approvePro = context.getApprovePro();
        //收入预算
        DynamicObjectCollection appBudgetCol = approvePro.getDynamicObjectCollection("budgetin");
        //收入预算金额字段合计等于0，则不生成收入预算单
        if (approvePro.getBigDecimal("inamount").compareTo(BigDecimal.ZERO)==0) {
            return;
        }
        DynamicObject budget = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budget"));

        budget.set("id", ORM.create().genLongId("pmas_budget"));
        setBudgetCommonField(budgetSourceTypeEnum, context, appBudgetCol, budget);

        // 生成项目预算
        ProjectBudgetGenerateHelper.generateProjectBudget(budget, budgetSourceTypeEnum.getValue());
        SaveServiceHelper.save(new DynamicObject[]{budget});
        // 更新项目预算控制单（年度预算）
        ProBudgetControlHelper.updateYearBudgetCtrlData(budget);

    }

    /**
     * 日常编辑区生成项目信息列表状态流转记录.
     *
     * @param context
     */
    public static void saveProStatus(ApproveContext context) {
        // First ties the approval to the project's status flow, then records the proposal stage
        // with approval success for the system project.
        DynamicObject sysPro = context.getSysPro();
        // 立项申请关联系统生成项目
        // 这里更新系统项目关联的状态流转引用关系表的立项单字段
        StageStatusHelper.relateProject(context.getApprovePro());
        // 生成状态流转单据，更新项目列表状态字段
        StageStatusHelper.changeStatus(sysPro, ProjectStageEnum.PROPOSALSTAGE_S, ProjectStatusEnum.APPROVAL_SUCC);
    }

    /**
     * 删除项目.
     *
     * @param project
     */
    public static void deleteSysProject(DynamicObject project) {
        // Null does nothing. The delete runs in its own transaction and is rethrown on failure, so
        // the parent update below runs only after a successful delete.
        if (project == null) {
            return;
        }

        try (TXHandle h = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(push_target_project), new Object[]{project.getPkValue()});
            } catch (Exception e1) {
                h.markRollback();
                throw e1;
            }
        }

        // 更新上级项目的叶级属性
        DynamicObject parent = project.getDynamicObject("parent");
        if (parent != null) {
            QFilter parentFilter = new QFilter("parent", QCP.equals, parent.getPkValue());
            // The parent is set back to leaf only when no child project remains. Example: with two
            // children, removing one keeps isleaf 0, and removing the last one sets it to 1.
            DynamicObject[] sonPros = BusinessDataServiceHelper.load(push_target_project, "", new QFilter[]{parentFilter});
            if (sonPros.length == 0) {
                parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), push_target_project);
                parent.set("isleaf", 1);
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{parent});
                    } catch (Exception e1) {
                        h.markRollback();
                        throw e1;
                    }
                }
            }
        }
    }

    /**
     * 删除对应关联表信息.
     *
     * @param approvalId 立项申请单id
     */
    public static void deleteAssociation(Long approvalId) {
        // Clears the link rows of both pushes made during approval: the project push in
        // saveSysProAuto and the milestone push in saveSupervisionAuto, using the same table
        // lists.
        List<AssociatedTableModel> tableModels = new ArrayList<>(Arrays.asList(new AssociatedTableModel("sys", "t_bd_project_tc"), new AssociatedTableModel("sys", "t_bd_project_lk")));
        AutoPushUtil.deleteAssociation(approvalId, tableModels);
        tableModels = Arrays.asList(
                new AssociatedTableModel("cr", "t_pmas_prosupervision_tc"),
                new AssociatedTableModel("cr", "t_pmas_prosupervision_lk"),
                new AssociatedTableModel("cr", "t_pmas_supervision_lk"));
        AutoPushUtil.deleteAssociation(approvalId, tableModels);
    }

    /**
     * 检查当前项目是否发生了非系统项目或者基础收支单据.
     *
     * @param project
     */
    @SuppressWarnings("unchecked")
    public static void checkOccurUnSysBiz(DynamicObject project) {
        // Throws KDBizException to block reversal when the project is used by business other than
        // what approval generated. A null project passes.
        if (project == null) {
            return;
        }
        // 项目模块，相关需要剔除校验项
        // 项目立项申请
        List<String> refTables = new ArrayList<>(10);
        // Refs held in these tables come from the approval itself or from bills it generates, so
        // they never block.
        refTables.add("t_pmas_pro_approval");
        // 项目预算主表数据表
        refTables.add("t_pmas_projectbudget");
        // 现行团队成员
        refTables.add("t_pmas_nowteam");
        // 项目团队
        refTables.add("t_pmas_projteam");
        // 项目状态流转记录
        refTables.add("t_pmas_prostatusentry");
        // 项目资金来源
        refTables.add("t_pmas_fundsource");
        // 项目目标
        refTables.add("t_pmas_projectobjective");
        // 收支预算管理表
        refTables.add("t_pmas_budget");
        // 外部现行团队
        refTables.add("t_pmas_outnowteam");
        // 预算占用或返还记录表
        refTables.add("t_pmco_budgetrecord");

        //工作执行
        refTables.add("t_pmfs_supervisperform");
        refTables.add("t_pmbs_workexecution");
        //项目项目里程碑
        refTables.add("t_pmas_prosupervision");
        //项目信息列表里程碑
        refTables.add("t_pmas_supervision");
        // 采购需求计划
        refTables.add("t_pmas_purchaseplan");

        //忽略校验的引用实体
        List<String> ingoreRefEntityList = new ArrayList<>(10);
        // Refs from these entities are skipped, whatever table they are stored in.
        ingoreRefEntityList.add("pmct_contracttpl");
        ingoreRefEntityList.add("pmct_revisiontpl");
        ingoreRefEntityList.add("pmct_addagreementtpl");
        ingoreRefEntityList.add("pmct_claimbilltpl");
        ingoreRefEntityList.add("pmct_clarificbilltpl");
        ingoreRefEntityList.add("pmct_contract_settle_tpl");
        ingoreRefEntityList.add("pmct_finalsettletpl");
        ingoreRefEntityList.add("pmas_addtmemberbatch");
        // 预算控制
        ingoreRefEntityList.add("pmas_totalbudgetctrl");
        ingoreRefEntityList.add("pmas_ybudgetctrl");
        ingoreRefEntityList.add("pmas_ybudgetctrldetail");
        ingoreRefEntityList.add("pmas_tbudgetctrldetail");
        // 预算执行记录
        ingoreRefEntityList.add("pmas_budgetexerecord");

        // 需要根据情况判断的ref，保留list
        List<String> refEntityList = new ArrayList<>(10);
        // Contract-type entities block only when the project has one of their bills with the
        // matching pay direction.
        refEntityList.add("pmct_incontract");
        refEntityList.add("pmct_outcontract");
        refEntityList.add("pmct_incontractrevision");
        refEntityList.add("pmct_outcontractrevision");
        refEntityList.add("pmct_inclaimbill");
        refEntityList.add("pmct_outclaimbill");
        refEntityList.add("pmct_inclarificbill");
        refEntityList.add("pmct_outclarificbill");
        refEntityList.add("pmct_incontract_settle");
        refEntityList.add("pmct_outcontract_settle");
        refEntityList.add("pmct_infinalsettle");
        refEntityList.add("pmct_outfinalsettle");

        BaseDataCheckRefrence checkRef = new BaseDataCheckRefrence();
        //查询所有引用信息
        List<BaseDataRefenceKey> refList = checkRef.getAllRefs((BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_project"), project.getPkValue());
        String systemType = project.getString("systemtype");//系统事务类型
        for (BaseDataRefenceKey key : refList) {
            String refEntityKey = key.getRefEntityKey();
            if (refTables.contains(key.getRefTable())) {
                continue;
            }
            if (ingoreRefEntityList.contains(refEntityKey)) {
                continue;
            }
            //合同类单据需存在对应收支方向的单据才抛错。
            if (refEntityList.contains(refEntityKey)) {
                //找对应收支方向的单据是否存在
                DynamicObject[] contObjs = BusinessDataServiceHelper.load(refEntityKey, "", new QFilter[]{new QFilter("project", QCP.equals, project.getPkValue()), new QFilter("paydirection", QCP.equals, refEntityKey.startsWith("pmct_in") ? PayDirectionEnum.IN.getValue():PayDirectionEnum.OUT.getValue())});
                if (contObjs.length == 0) {
                    continue;
                }
            }
            boolean checkResult = true;
            MainEntityType dt = EntityMetadataCache.getDataEntityType(refEntityKey);
            AppInfo appInfo = EntityMetadataCache.getAppInfo(dt.getAppId());
            String name = dt.getDisplayName().getLocaleValue();
            // For a project whose system type is PMGT, any remaining ref blocks. For other
            // projects, only refs from entities of an app whose cloud number is PMGT block.
            if (StringUtil.equals(systemType, "PMGT")) {//工程项目，所有业务都不允许校验通过。
                checkResult = false;
            } else {//其他项目：仅工程云下的业务单据不允许校验通过。
                if (StringUtil.equals(appInfo.getCloudNum(), "PMGT")) {
                    checkResult = false;
                }
            }
            if (!checkResult) {
                // The message names the project number and the ref entity's display name, or an
                // empty name when the entity has none.
                throw new KDBizException(String.format(ResManager.loadKDString("项目“%1$s”已关联业务单据“%2$s”，无法反审核。请先删除关联的业务单据。", "ProjectApprovalHelper_53", "pmgt-pmas-business", new Object[0]), project.get("number"), StringUtils.isNotEmpty(name) ? name : ""));
            }
        }
        // 校验项目是否存在关联...（属性：上级项目）的立项申请单
        DynamicObject[] refProApps = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{new QFilter("parentpro", "=", project.getPkValue())});

        // Another approval that names this project as its parent also blocks reversal, whatever
        // that approval's status.
        if (refProApps.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”被后续项目立项单据的“上级项目”字段引用。", "ProjectApprovalHelper_54", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }
        // 校验项目是否存在关联...（属性：项目）的项目团队
        DynamicObject[] teams = BusinessDataServiceHelper.load("pmas_team", "id", new QFilter[]{
                new QFilter("issys", QCP.equals, "0")
                        .and(new QFilter("project", QCP.equals, project.getPkValue()))
                        .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue())
        });
        // The team, goal, fund source and budget checks all look for checked bills with issys 0.
        // The system-made bills from approval therefore never block, since doDeleteRelateBiz
        // removes those.
        if (teams.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”已发生“项目团队”业务。", "ProjectApprovalHelper_55", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }
        // 校验项目是否存在关联...（属性：项目）的项目目标
        DynamicObject[] goals = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{
                new QFilter("issys", QCP.equals, "0")
                        .and(new QFilter("project", QCP.equals, project.getPkValue()))
                        .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue())
        });
        if (goals.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”已发生后续“项目目标”业务。", "ProjectApprovalHelper_56", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }
        // 项目资金来源
        DynamicObject[] sources = BusinessDataServiceHelper.load("pmas_projfundsource", "id", new QFilter[]{
                new QFilter("issys", QCP.equals, "0")
                        .and(new QFilter("project", QCP.equals, project.getPkValue()))
                        .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue())
        });
        if (sources.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”已发生后续“资金来源”业务。", "ProjectApprovalHelper_57", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }
        // 项目预算
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[]{
                new QFilter("issys", QCP.equals, "0")
                        .and(new QFilter("project", QCP.equals, project.getPkValue()))
                        .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue())
        });
        if (budgets.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”已发生后续“项目预算”业务。", "ProjectApprovalHelper_58", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }

        // 项目信息列表里程碑
        DynamicObject[] superAdjust = BusinessDataServiceHelper.load("pmas_projectsupervision", "id", new QFilter[]{
                new QFilter("project", QCP.equals, project.getPkValue())
                        .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue())
                        .and("syscreation", QCP.equals, Boolean.FALSE)
        });
        // Milestone bills count only when they are checked and were not created by the system.
        if (superAdjust.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”已发生后续“督导完成”业务。", "ProjectApprovalHelper_59", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }
        //督导 如果存在督导单据，应该阻止反审核
        DynamicObject[] superVisionFinishes = BusinessDataServiceHelper.load("pmfs_supervisionfinish", "id", new QFilter[]{
                new QFilter("project", QCP.equals, project.getPkValue())
                        .and("datasource", QCP.not_equals, SupervisionDatasourceEnum.SYSTEM.getValue())
                        .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue())
        });
        // Supervision finish bills count when they are checked and come from a non-system data
        // source. This check and the milestone check share one message.
        if (superVisionFinishes.length > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("反审核失败。项目“%s”已发生后续“督导完成”业务。", "ProjectApprovalHelper_59", "pmgt-pmas-business", new Object[0]), project.get("name")));
        }


    }

    /**
     * 删除立项生成的项目信息：工程项目直接删除，其他项目按备份还原。
     *
     * @param appPro 项目立项申请
     * @param pro    项目基础资料
     */
    public static void deleteBDPro(DynamicObject appPro, DynamicObject pro) {
        //系统事务类型，PMCS-地产 PMGT-工程
        String systemType = pro.getString("systemtype");//系统事务类型
        // pro must not be null. A PMGT project is deleted together with its link rows. Any other
        // project is restored from the backup written by backupsProInfo, or partly cleared when no
        // backup exists, and then saved.
        if (StringUtils.equals(systemType, "PMGT")) {//工程的直接删除项目，清理关联表的引用。
            deleteSysProject(pro);
            deleteAssociation(Long.valueOf(String.valueOf(appPro.getPkValue())));
        } else {//其他项目应先还原项目备份的信息
            // Restores every field saveSysProAuto overwrote and then deletes the backup row, so no
            // backup is left for this project afterwards.
            if (QueryServiceHelper.exists("pmas_projectbackups", pro.getPkValue())) {
                DynamicObject backupsPro = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "pmas_projectbackups");
                pro.set("department", backupsPro.get("department"));//部门（建设组织）
                pro.set("pmascreateorg", backupsPro.get("pmascreateorg"));//立项组织
                pro.set("group", backupsPro.get("group"));//项目分类
                pro.set("planbegindate", backupsPro.get("planbegindate"));//计划开始日期
                pro.set("planenddate", backupsPro.get("planenddate"));//计划完工日期
                pro.set("proaddress", backupsPro.get("proaddress"));//项目地址
                pro.set("prostatus", 0L);//项目状态-置为空
                pro.set(BUDGETPRONAME,backupsPro.get(BUDGETPRONAME));//预算项目名称
                pro.set(BUDGETPRONUMBER,backupsPro.get(BUDGETPRONUMBER));//预算项目编号

                DeleteServiceHelper.delete("pmas_projectbackups", new QFilter("id", QCP.equals, pro.getPkValue()).toArray());
            } else {
                // Without a backup, only the status and the budget project name and number are
                // cleared; the other fields keep the approval's values.
                pro.set("prostatus", 0L);//项目状态-置为空
                //清空预算项目名称和预算项目编号
                pro.set(BUDGETPRONAME,"");
                pro.set(BUDGETPRONUMBER,"");
            }
            // Saved in its own transaction, as in saveSysProAuto, and rethrown on failure.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{pro});
                } catch (Exception e1) {
                    h.markRollback();
                    throw e1;
                }
            }
        }
    }

    /**
     * 删除引用必要的信息.
     *
     * @param appPro
     * @param pro
     */
    public static void deleteRelateBiz(DynamicObject appPro, DynamicObject pro) {
        // Full rollback: besides removing the bills, it also deletes or restores the system
        // project through deleteBDPro.
        doDeleteRelateBiz(appPro, pro, true);
    }

    /**
     * 删除引用必要的信息，不删除系统项目信息（修改项目基础资料后使用）.
     *
     * @param appPro
     * @param pro
     */
    public static void deleteRelateBizExclude(DynamicObject appPro, DynamicObject pro) {
        // Keeps the project as it is and removes only the related bills and records.
        doDeleteRelateBiz(appPro, pro, false);
    }

    /**
     * 删除引用必要的信息.
     *
     * @param appPro
     * @param pro
     */
    private static void doDeleteRelateBiz(DynamicObject appPro, DynamicObject pro, boolean needDeleteSysPro) {
        // The approval's status is cleared and saved before anything else. Bill kinds that users
        // can also create (goal, team, fund source, budget) are deleted only when system-made; the
        // other kinds are deleted for the project outright.
        appPro.set("prostatus", 0L);
        SaveServiceHelper.save(new DynamicObject[]{appPro});
        if (needDeleteSysPro) {
            // 删除或还原项目信息列表中的项目
            deleteBDPro(appPro, pro);
        }
        // 项目目标
        DeleteServiceHelper.delete("pmas_projectobjective", new QFilter[]{
                new QFilter("issys", QCP.equals, DefaultEnum.YES.getValue())
                        .and(new QFilter("project", QCP.equals, pro.getPkValue()))
        });
        // 项目团队
        DeleteServiceHelper.delete("pmas_team", new QFilter[]{
                new QFilter("issys", QCP.equals, DefaultEnum.YES.getValue())
                        .and(new QFilter("project", QCP.equals, pro.getPkValue()))
        });
        // 资金来源
        DeleteServiceHelper.delete("pmas_projfundsource", new QFilter[]{
                new QFilter("issys", QCP.equals, DefaultEnum.YES.getValue())
                        .and(new QFilter("project", QCP.equals, pro.getPkValue()))
        });
        // 预算管理
        DeleteServiceHelper.delete("pmas_budget", new QFilter[]{
                new QFilter("issys", QCP.equals, DefaultEnum.YES.getValue())
                        .and(new QFilter("project", QCP.equals, pro.getPkValue()))
        });
        // 预算执行记录
        DeleteServiceHelper.delete("pmas_budgetexerecord", new QFilter[]{
                new QFilter("project", QCP.equals, pro.getPkValue())});

        // 项目预算主表
        DeleteServiceHelper.delete("pmas_projectbudget", new QFilter[]{new QFilter("project", QCP.equals, pro.getPkValue())});
        // 总体预算控制单
        DeleteServiceHelper.delete("pmas_totalbudgetctrl", new QFilter[]{new QFilter("tproject", QCP.equals, pro.getPkValue())});
        // 年度预算控制单
        DeleteServiceHelper.delete("pmas_ybudgetctrl", new QFilter[]{new QFilter("yproject", QCP.equals, pro.getPkValue())});
        // 项目状态流转记录
        DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("project", QCP.equals, pro.getPkValue())});

        // 项目现行团队
        DeleteServiceHelper.delete("pmas_nowteam", new QFilter[]{new QFilter("project", QCP.equals, pro.getPkValue())});
        // 项目里程碑
        DeleteServiceHelper.delete("pmas_projectsupervision", new QFilter[]{new QFilter("project", QCP.equals, pro.getPkValue())});
        //工作执行
        DeleteServiceHelper.delete("pmfs_supervisperform", new QFilter[]{new QFilter("billproject.id", QCP.equals, pro.getPkValue())});
        //采购需求计划
        DeleteServiceHelper.delete("pmas_purchaseplan", new QFilter[]{new QFilter("project", QCP.equals, pro.getPkValue())});
    }

    /**
     * 获取指定项目阶段和状态的项目状态流转记录
     *
     * @param proAppPk       立项申请单PK
     * @param projectStage   项目阶段编码
     * @param projectStatus  项目状态编码
     * @return DynamicObject
     */
    public static DynamicObject getProStatus(Object proAppPk, String projectStage, String projectStatus) {
        // 立项申请
        QFilter proAppFilter = new QFilter("proapproval", QCP.equals, proAppPk);
        // All three filters must hold: this approval, the stage number and the status number. Only
        // the listed fields are loaded.
        QFilter projectStageFilter = new QFilter("projectstage.number", QCP.equals, projectStage);
        QFilter projectStatusFilter = new QFilter("projectstatus.number", QCP.equals, projectStatus);
        // 获取指定项目阶段和状态的状态流转单据
        return BusinessDataServiceHelper.loadSingle("pmas_prostatus",
                "project, projectstage, projectstatus, remarks, stagename, proapproval",
                new QFilter[]{proAppFilter, projectStageFilter, projectStatusFilter});
    }

    /**
     * 检查修改单状态和系统项目，以决定是否重新生成项目信息列表状态流转记录（修改项目后使用）
     *
     * @param proApp
     */
    public static void setProStatus(DynamicObject proApp) {
        // 系统项目
        Object pro = proApp.get("pro");
        // 是否报告
        boolean isReport = proApp.getBoolean("isreport");
        // 是否审批
        boolean needApproval = proApp.getBoolean("needapproval");

        // 立项申请单提交时修改的状态
        DynamicObject proStatus = null;
        // 不为报告单 且 不进行审批，直接置为 审批中
        if (!isReport && !needApproval) {
            // The in-approval status is looked up only when the approval is neither a report nor
            // needs approval. Otherwise proStatus stays null and the project status is left as it
            // is.
            proStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS_FORM_KEY, "id",
                    new QFilter[]{new QFilter("number", QCP.equals, ProjectStatusEnum.APPROVAL_IN.getValue())});
        }

        // 修改项目立项申请单时，更新项目列表
        if (pro != null) {
            // The project is loaded in full by the id of the approval's pro reference before it is
            // edited.
            Object proId = ((DynamicObject) pro).get("id");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, push_target_project);
            if (project != null && project.getPkValue() != null) {
                Object oldStatus = project.get("prostatus");
                // 如果项目原状态为空，且需要修改的状态不为空，则更新项目状态
                // PS: 如果原状态不为空，则不会进行修改
                if (oldStatus == null && proStatus != null) {
                    project.set("prostatus", proStatus.getPkValue());
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{project});
                        } catch (Exception e1) {
                            h.markRollback();
                            throw e1;
                        }
                    }
                }
            }
        }

        // 删除原状态流转记录
        DeleteServiceHelper.delete("pmas_prostatus",
                new QFilter[]{new QFilter("proapproval", QCP.equals, proApp.getPkValue())});

        // 立项申请单始点
        StageStatusHelper.initProStatus(proApp);
    }

    /**
     * 删除修改单状态流转单据.
     *
     * @param proApp
     */
    public static void deleteProStatus(DynamicObject proApp) {
        // Clears the status on both the project and the approval, and removes status records both
        // by project and by approval, so records tied to either one go.
        Object pro = proApp.get("pro");
        if (pro != null) {
            // 修改单撤销，将项目信息列表状态字段置为空
            Object proId = ((DynamicObject) pro).get("id");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");


            if (project != null && project.getPkValue() != null) {
                project.set("prostatus", 0);
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{project});
                    } catch (Exception e1) {
                        h.markRollback();
                        throw e1;
                    }
                }
                // 删除原状态流转记录
                DeleteServiceHelper.delete("pmas_prostatus",
                        new QFilter[]{new QFilter("project", QCP.equals, project.getPkValue())});
            }
        }
        //审批中撤销时，要把立项表的状态清空
        DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
        // The approval was reloaded in full just before, so the save writes the stored record with
        // only prostatus changed.
        projectApproval.set("prostatus", 0);
        SaveServiceHelper.save(new DynamicObject[]{projectApproval});
        // 删除原状态流转记录
        DeleteServiceHelper.delete("pmas_prostatus",
                new QFilter[]{new QFilter("proapproval", QCP.equals, proApp.getPkValue())});
    }


    /**
     * 审批单撤销、暂存、删除时 返回占用金额 清除预算记录表
     *
     * @param proApp
     * @param curOperate
     */
    public static void returnOccupyAmtAndClearRecord(DynamicObject proApp, String curOperate, String registerOp) {

        // Only the two controlling modes do anything. Under control-and-occupy, audit and approval
        // confirm return nothing, and other operations return the amount of the record tied to
        // this approval. Under control-and-adjust every operation except unaudit returns it, and
        // only when a record exists. Any failure becomes a KDBizException built from the cause's
        // toString.
        String budgetControlMode = proApp.getString(BUDGET_CONTROL_MODE);
        String billNo = proApp.getString("billno");

        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            // 审核、审批确认操作不进行处理
            if (StringUtils.equals(curOperate, action_audit) || StringUtils.equals(curOperate, OPERATION_APPROVAL_CONFIRM)) {
                return;
            }
            try {
                String msg = String.format(ResManager.loadKDString("项目立项（立项审批）单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：", "ProjectApprovalHelper_61", "pmgt-pmas-business", new Object[0]), billNo, curOperate, registerOp);

                //                立项时，预算记录表的关联单id= 立项审批单id
                QFilter qFilter = new QFilter("relatebillid", QCP.equals, proApp.getPkValue().toString());
                // Under this mode a budget record tied to the approval is expected to exist.
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                        "pmco_budgetrecord", String.join(",", "id", "billno"), new QFilter[]{qFilter});

                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord",
                        registerOp, msg);
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
        } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            //反审核预算不需要操作预算记录表
            if (StringUtils.equals(curOperate, "unaudit")) {
                return;
            }
            try {
                String msg = String.format(ResManager.loadKDString("项目立项（立项审批）单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：", "ProjectApprovalHelper_61", "pmgt-pmas-business", new Object[0]), billNo, curOperate, registerOp);

                //                立项时，预算记录表的关联单id= 立项审批单id
                QFilter qFilter = new QFilter("relatebillid", QCP.equals, proApp.getPkValue().toString());
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                        "pmco_budgetrecord", String.join(",", "id", "billno"), new QFilter[]{qFilter});
                // Here a missing record is allowed and simply skips the return.
                if (newBudgetRecord != null) {
                    BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord",
                            registerOp, msg);
                }
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * 在业务操作后同步更新预算表记录单，因为预算记录表的生成方式 可能需要操作前后的做比较
     *
     * @param curOperate
     */
    public static void updateBudgetRecordField(ApproveContext context, DynamicObject dataEntity, String curOperate) {


        //            立项时，预算记录表的关联单id= 立项审批单id
        QFilter qFilter = new QFilter("relatebillid", QCP.equals, dataEntity.getPkValue().toString());

        // Loads the record tied to the approval with the fields the branches below edit. Without a
        // record, or under not-controlled mode, nothing changes.
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, " +
                        "billsource, budgetstage, totalamount, group, currency, projectapplydate, " +
                        "budgetcontrolmode, projectcostcontrol, isvalid, description,year", new QFilter[]{qFilter});

        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (curBudgetRecord == null) {
            return;
        }
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }

        // Audit makes the record checked, valid and bound to the system project from the context,
        // with year set to January 1 of the apply date's year.
        if (StringUtils.equals(curOperate, action_audit)) {
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            curBudgetRecord.set("isvalid", true);
            curBudgetRecord.set("project", context.getSysPro());
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            //年度预算项目申请日期
            Date applyDate = dataEntity.getDate("projectapplydate");
            // 空值验证
            if(applyDate != null){
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // 替换月份为1月1日
                    curBudgetRecord.set("year", sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("日期转换错误：{}",e);
                }
            }
        } else if (StringUtils.equals(curOperate, "auditrefuse")) {
            // A refusal keeps the record checked and valid, but unbinds the project and adds a
            // refusal note.
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            curBudgetRecord.set("isvalid", true);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            curBudgetRecord.set("description",
                    ResManager.loadKDString("审核不通过。", "ProjectApprovalHelper_52", "pmgt-pmas-business", new Object[0]));
        } else if (StringUtils.equals(curOperate, "unaudit")) {
            // Unaudit and unsubmit set the record back to saved and invalid, and submit marks it
            // unchecked. All three unbind the project.
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", false);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", null);
        } else if (StringUtils.equals(curOperate, "unsubmit")) {
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", false);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
        } else if (StringUtils.equals(curOperate,"submit")) {
            curBudgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
            curBudgetRecord.set("isvalid", false);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", null);
        }

        // An operation key not matched above still saves the record unchanged.
        SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
    }


    /**
     * 提交时候将金额进行占用
     *
     * @param proApp
     */
    public static void occupyAmount(DynamicObject proApp, String operate) {

        // Both controlling modes occupy budget here; not-controlled mode does nothing.
        String budgetControlMode = proApp.getString(BUDGET_CONTROL_MODE);
        String billNo = proApp.getString("billno");

        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
                || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            DynamicObject newBudgetRecord;
            try {
                //                操作标识
                String registerOp = "submitoccupy";
                String msg = String.format(ResManager.loadKDString("项目立项（立项审批）单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：", "ProjectApprovalHelper_29", "pmgt-pmas-business", new Object[0]),
                        billNo, operate, registerOp);

                //                立项时，预算记录表的关联单id= 立项审批单id
                QFilter qFilter = new QFilter("relatebillid", QCP.equals, proApp.getPkValue().toString());

                newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                        "pmco_budgetrecord", String.join(",", "id", "billno", "relatebillid"), new QFilter[]{qFilter});

                if (newBudgetRecord == null) {//若为空表示从临时数据更新为提交,根据单号找出预算记录
                    qFilter = new QFilter("billno", QCP.equals, billNo);
                    QFilter billSourceFilter = new QFilter("billsource", QCP.equals, push_source_approval);

                    newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                            "pmco_budgetrecord", String.join(",", "id", "billno", "relatebillid"), new QFilter[]{qFilter, billSourceFilter});
                }
                // This exception is caught by the catch below and rethrown as a new KDBizException
                // built from its toString.
                if (newBudgetRecord == null) {
                    throw new KDBizException(ResManager.loadKDString("找不到预算记录数据，无法占用。", "ProjectApprovalHelper_60", "pmgt-pmas-business", new Object[0]));
                }
                // Ties the record to this approval's id, so later lookups by relatebillid in
                // returnOccupyAmtAndClearRecord and updateBudgetRecordField find it.
                newBudgetRecord.set("relatebillid", proApp.getPkValue().toString());

                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord",
                        registerOp, true, msg);

            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
            // Saved only after requestBudget has succeeded, which stores the relatebillid link.
            SaveServiceHelper.save(new DynamicObject[]{newBudgetRecord});
        }
    }

    /**
     * 立项申请单上报时，生成关联立项审批单.
     *
     * @param proApp
     */
    public static DynamicObject proAppReport(DynamicObject proApp) {
        // 立项单对象
        DynamicObject proAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_proj_audit"));
        // Builds an unsaved audit bill for the reported approval and returns it for the caller to
        // save. The code rule is looked up for the org of the current request.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_proj_audit", proAudit, String.valueOf(RequestContext.get().getOrgId()));

        Date now = new Date();
        //有编码规则取编码规则，否则取立项申请单编号加时间
        if (null != codeRuleInfo) {
            proAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, proAudit));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(AUDIT_BILLNO_SDF);
            // Fallback number: the approval number followed by fourteen timestamp digits to the
            // second.
            proAudit.set("billno", String.join("", proApp.getString("billno"), sdf.format(now)));
        }
        //项目立项申请
        proAudit.set("prono", proApp);
        //项目名称
        proAudit.set("proname", proApp.getString("billname"));
        //项目分类
        proAudit.set("kind", proApp.getDynamicObject("kind"));
        //我的单据，项目字段
        proAudit.set("project", proApp.getPkValue());
        //立项申请单
        proAudit.set("proapp", proApp);
        // 名称按照立项申请单名称生成
        proAudit.set("billname", String.format(ResManager.loadKDString("%s的审批单","ProjectApprovalHelper_31","pmgt-pmas-business",new Object[0]),proApp.getString("billname")));
        //运营组织
        proAudit.set("org", proApp.getDynamicObject("reportorg"));
        //项目组织
        proAudit.set("proorg", proApp.getDynamicObject("org"));
        // Creator and modifier are the current user from the request context.
        proAudit.set("creator", RequestContext.get().getUserId());
        proAudit.set("modifier", RequestContext.get().getUserId());
        proAudit.set("createtime", now);
        proAudit.set("modifytime", now);
        //创建组织
        proAudit.set("createorg", proApp.get("createorg"));
        //单据新建
        proAudit.set("billstatus", "A");

        // Attachment types are copied with their files. Each file row refers to the same stored
        // file by primary key, so no file content is duplicated.
        DynamicObjectCollection proApprovalAttachTypeEntry = proApp.getDynamicObjectCollection("attachtypeentry");
        DynamicObjectCollection proAuditAttachTypeEntry = proAudit.getDynamicObjectCollection("attachtypeentry");
        //动态对象类型
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_proj_audit")).getDynamicObjectCollection("attachtypeentry").getDynamicObjectType();
        for (DynamicObject proApprovalAttachType : proApprovalAttachTypeEntry) {
            DynamicObject proAuditAttachtypeObject = new DynamicObject(dt);
            proAuditAttachtypeObject.set("attachtype", proApprovalAttachType.getDynamicObject("attachtype"));
            DynamicObjectCollection proApprovalfileEntry = proApprovalAttachType.getDynamicObjectCollection("upfile");
            DynamicObjectCollection proAuditfileEntry = proAuditAttachtypeObject.getDynamicObjectCollection("upfile");
            DynamicObjectType fileDt = proApprovalAttachType.getDynamicObjectCollection("upfile").getDynamicObjectType();
            for (DynamicObject proApprovalFile : proApprovalfileEntry) {
                DynamicObject proAuditFile = new DynamicObject(fileDt);
                proAuditFile.set("fbasedataid_id", proApprovalFile.getDynamicObject("fbasedataid").getPkValue());
                proAuditfileEntry.add(proAuditFile);
            }
            proAuditAttachTypeEntry.add(proAuditAttachtypeObject);
        }
        return proAudit;
    }

    /**
     * 初始化立项申请单-立项审批汇总表.
     *
     * @param proApp
     */
    public static void proAppApprovalReport(DynamicObject proApp) {
        // Creates and saves the summary, reloads it, and submits it only when a workflow process
        // is enabled for its submit. The approval's approval status is then set to ongoing and
        // saved in either case.
        DynamicObject proAppAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_pro_app_audit"));
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_pro_app_audit", proAppAudit, String.valueOf(RequestContext.get().getOrgId()));

        Date now = new Date();
        if (null != codeRuleInfo) {
            proAppAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, proAppAudit));
        } else {
            SimpleDateFormat billNoSdf = new SimpleDateFormat(APP_AUDIT_BILLNO_SDF);
            // String.join uses LXHZ as the separator, giving the approval number, then LXHZ, then
            // the ten MMddHHmmss digits.
            proAppAudit.set("billno", String.join("LXHZ", proApp.getString("billno"), billNoSdf.format(now)));
        }

        SimpleDateFormat billNameSdf = new SimpleDateFormat(APP_AUDIT_BILLNAME_SDF);
        // The name is the approval's localized name followed by the month and day.
        proAppAudit.set("billname", String.format(ResManager.loadKDString("%1$s的核准审批%2$s", "ProjectApprovalHelper_36", "pmgt-pmas-business", new Object[0]), proApp.getLocaleString("billname").getLocaleValue(), billNameSdf.format(now)));

        proAppAudit.set("org", proApp.getDynamicObject("reportorg"));
        proAppAudit.set("lastreportorg", proApp.getDynamicObject("createorg"));
        proAppAudit.set("proapp", proApp);
        proAppAudit.set("creator", RequestContext.get().getCurrUserId());
        proAppAudit.set("modifier", RequestContext.get().getCurrUserId());
        proAppAudit.set("createtime", now);
        proAppAudit.set("modifytime", now);

        proAppAudit.set("billstatus", "A");
        proAppAudit.set("createorg", proApp.getDynamicObject("createorg"));

        SaveServiceHelper.save(new DynamicObject[]{proAppAudit});

        // Reloaded from the store, so the workflow lookup and submit work on the saved bill.
        proAppAudit = BusinessDataServiceHelper.loadSingle(proAppAudit.getPkValue(), "pmas_pro_app_audit");

        List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(proAppAudit, "submit");

        if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
            OperationServiceHelper.executeOperate("submit", "pmas_pro_app_audit",
                    new DynamicObject[]{proAppAudit}, OperateOption.create());
        }
        proApp.set("approvalstatus", ApprovalStatusEnum.ONGOING.getValue());
        SaveServiceHelper.save(new DynamicObject[]{proApp});

    }

    /**
     * 生成项目预算控制单.
     *
     * @param context
     */
    public static void saveProBudgetCtrl(ApproveContext context) {
        // Creates one total control bill and two yearly control bills, one out and one in, for the
        // system project. The approval's amounts fill both the current and the original fields, so
        // each pair starts out equal.
        MainEntityType totalBudgetCtrlDt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        DynamicObject totalBudgetCtrl = new DynamicObject(totalBudgetCtrlDt);

        DynamicObject sysPro = context.getSysPro();
        DynamicObject budgetControl = ProBudgetControlHelper.getBudgetControlRatio(context.getSysPro());

        DynamicObject approvePro = context.getApprovePro();
        totalBudgetCtrl.set("tproject", sysPro);
        totalBudgetCtrl.set("tcurrency", approvePro.getDynamicObject("currencyfield"));
        // 金额取自项目立项申请
        totalBudgetCtrl.set("proappamt", approvePro.getBigDecimal("projcetbugamt"));
        totalBudgetCtrl.set("tbudgetamt",approvePro.getBigDecimal("prooutbudgetsumamt"));
        // tsumbudamt takes the OUT amount: outamount when it is positive, otherwise the yearly
        // filled amount.
        totalBudgetCtrl.set("tsumbudamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));

        // 项目申报金额
        totalBudgetCtrl.set("proapporiamt",approvePro.getBigDecimal("projcetbugamt"));
        // 原申报总预算
        totalBudgetCtrl.set("tbudgetoriamt",approvePro.getBigDecimal("prooutbudgetsumamt"));
        // 原申请年度预算，取支出预算类型的预算金额
        totalBudgetCtrl.set("tsumbudoriamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));

        // 预算类型
        totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());

        DynamicObject currency = totalBudgetCtrl.getDynamicObject("tcurrency");
        int amtPrecision = 10;
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }

        // Without a control ratio setting, both rates default to 100.
        BigDecimal totalRemindRate  = budgetControl != null ? budgetControl.getBigDecimal("totalremindrate"):new BigDecimal("100");
        BigDecimal totalControlRate = budgetControl != null ? budgetControl.getBigDecimal("totalcontrolrate"):new BigDecimal("100");
        totalBudgetCtrl.set("tremindrate", totalRemindRate);
        totalBudgetCtrl.set("tcontrolrate", totalControlRate);

        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});

        MainEntityType yearBudgetCtrlDt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
        //支出年度预算数据
        DynamicObject yearOutBudgetCtrl = new DynamicObject(yearBudgetCtrlDt);
        //收入年度预算数据
        DynamicObject yearInBudgetCtrl = new DynamicObject(yearBudgetCtrlDt);

        yearOutBudgetCtrl.set("ybudgettype", BudgetSourceTypeEnum.OUT.getValue());
        yearInBudgetCtrl.set("ybudgettype",  BudgetSourceTypeEnum.IN.getValue());

        yearOutBudgetCtrl.set("yproject", sysPro);
        yearInBudgetCtrl.set("yproject",  sysPro);

        yearOutBudgetCtrl.set("ycurrency", approvePro.getDynamicObject("currencyfield"));
        yearInBudgetCtrl.set("ycurrency",  approvePro.getDynamicObject("currencyfield"));

        // 年度预算取业务信息中的【填报金额】
        yearOutBudgetCtrl.set("yearproamt",approvePro.getBigDecimal("proyearbudgetamt"));
        yearInBudgetCtrl.set("yearproamt",approvePro.getBigDecimal("proyearbudgetamt"));

        // 按预算类型取预算金额
        yearOutBudgetCtrl.set("ybudgetamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));
        // Example: inamount 0 and proyearbudgetamt 80 give the in control 80, while outamount 120
        // gives the out control 120.
        yearInBudgetCtrl.set("ybudgetamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.IN));

        // 原申请年度预算
        yearOutBudgetCtrl.set("ybudgetoriamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));
        yearInBudgetCtrl.set("ybudgetoriamt",  getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.IN));

        //年度,截取项目申请日期的年
        Date applyDate = approvePro.getDate("projectapplydate");
        // yyear is January 1 of the apply date's year. Without an apply date it stays unset.
        if(applyDate != null) {
            LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                yearOutBudgetCtrl.set("yyear", sdf.parse(localDate.getYear() + "-01-01"));
                yearInBudgetCtrl.set("yyear", sdf.parse(localDate.getYear() + "-01-01"));
            } catch (ParseException e) {
                logger.info("日期转换错误：{}",e);
            }
        }
        // 填报金额作为申请的项目预算值，
        yearOutBudgetCtrl.set("yearprooriamt",approvePro.getBigDecimal("proyearbudgetamt"));
        yearInBudgetCtrl.set("yearprooriamt",approvePro.getBigDecimal("proyearbudgetamt"));

        DynamicObject yearCurrency = yearOutBudgetCtrl.getDynamicObject("ycurrency");
        if (yearCurrency != null) {
            amtPrecision = yearCurrency.getInt("amtprecision");
        }
        // Remind and control rates are set on the out yearly control only.
        yearOutBudgetCtrl.set("yremindrate", totalRemindRate);
        yearOutBudgetCtrl.set("ycontrolrate", totalControlRate);

        SaveServiceHelper.save(new DynamicObject[]{yearOutBudgetCtrl, yearInBudgetCtrl});
    }

    /**
     * 计算总体预算（年度收支预算）字段取值.
     * @param approvePro
     * @param sourceType
     * @return
     */
    public static BigDecimal getBudgetAmountBysourceType(DynamicObject approvePro,BudgetSourceTypeEnum sourceType) {

        approvePro.getString("probudgetctrl");
        // Uses the type's own amount when it is above zero, otherwise a fallback. TOTAL uses
        // prooutbudgetsumamt or projcetbugamt, OUT uses outamount or proyearbudgetamt, and IN uses
        // inamount or proyearbudgetamt. Example: outamount 0 with proyearbudgetamt 80 gives 80,
        // and outamount 120 gives 120. Any other type gives zero.
        BigDecimal budgetAmt = new BigDecimal(BigInteger.ZERO);

        if(BudgetSourceTypeEnum.TOTAL.equals(sourceType)){
            // 支出总金额大于0取支出总金额，否则取申报预算金额
            BigDecimal proOutBudgetSumAmt = approvePro.getBigDecimal("prooutbudgetsumamt");
            // A negative amount also takes the fallback, since only values strictly above zero are
            // kept.
            if (proOutBudgetSumAmt.compareTo(BigDecimal.ZERO)>0) {
                budgetAmt = proOutBudgetSumAmt;
            }else {
                budgetAmt = approvePro.getBigDecimal("projcetbugamt");
            }
        }else if(BudgetSourceTypeEnum.OUT.equals(sourceType)){
            // 支出金额大于0取支出金额，否则取填报金额
            BigDecimal outAmount = approvePro.getBigDecimal("outamount");
            if (outAmount.compareTo(BigDecimal.ZERO)>0) {
                budgetAmt = outAmount;
            }else {
                budgetAmt = approvePro.getBigDecimal("proyearbudgetamt");
            }
        }else if(BudgetSourceTypeEnum.IN.equals(sourceType)){
            // 收入金额大于0取收入金额，否则取填报金额
            BigDecimal inAmount = approvePro.getBigDecimal("inamount");
            if (inAmount.compareTo(BigDecimal.ZERO)>0) {
                budgetAmt = inAmount;
            }else {
                budgetAmt = approvePro.getBigDecimal("proyearbudgetamt");
            }
        }
        return budgetAmt;
    }

}
