/*
 * Fluent builder for a new, unsaved pmas_projectbudget DynamicObject. The constructor fixes the
 * primary key, and each setter stores one value and returns this so calls can be chained. Build
 * copies all five fields onto a fresh object, so any field never set is written as null, and each
 * call returns a separate object.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class ProjectBudgetBuilder {
    private Long pkValue;
    private String sourceType;
    private DynamicObject project;
    private Long parentId;
    private DynamicObject currency;

    public ProjectBudgetBuilder(Long value) {
        this.pkValue = value;
    }

    public ProjectBudgetBuilder sourceType(String value) {
        this.sourceType = value;
        return this;
    }

    public ProjectBudgetBuilder project(DynamicObject value) {
        this.project = value;
        return this;
    }

    public ProjectBudgetBuilder parent(Long value) {
        this.parentId = value;
        return this;
    }

    public ProjectBudgetBuilder currency(DynamicObject value) {
        this.currency = value;
        return this;
    }

    public DynamicObject build() {
        DynamicObject projectBudget = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
        projectBudget.set("id",pkValue);
        projectBudget.set("sourcetype",sourceType);
        projectBudget.set("project",project);
        projectBudget.set("parent",parentId);
        projectBudget.set("currency",currency);
        return projectBudget;
    }
}
