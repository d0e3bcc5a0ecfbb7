// Stand-in for the host platform: workflow processes enabled per entity and operation.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.EnabledProcessInfo;

public class WorkflowServiceHelper {
    private static final Set<String> ENABLED = new LinkedHashSet<>();

    /** Setup: enables a process for the entity's operation. */
    public static synchronized void enableProcess(String entity, String operation) {
        ENABLED.add(entity + "\n" + operation);
    }

    /** Setup: removes every enabled process. */
    public static synchronized void clear() {
        ENABLED.clear();
    }

    public static synchronized List<EnabledProcessInfo> getEnabledProcesses(DynamicObject obj, String operation) {
        String entity = obj.getDataEntityType().getName();
        List<EnabledProcessInfo> result = new ArrayList<>();
        if (ENABLED.contains(entity + "\n" + operation)) {
            result.add(new EnabledProcessInfo());
        }
        return result;
    }
}
