// Stand-in for the host platform: a workflow process enabled for an entity and operation.
package kd.bos.workflow.api;

public class EnabledProcessInfo {
    private final String entityNumber;
    private final String operation;

    public EnabledProcessInfo(String entityNumber, String operation) {
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }
}
