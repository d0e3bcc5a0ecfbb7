// Stand-in for the host platform: runs a bill operation (save, submit) by setting the status and saving.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objs, OperateOption option) {
        String status;
        if ("save".equals(operation)) {
            status = null;
        } else if ("submit".equals(operation)) {
            status = "B";
        } else {
            // Only save and submit run; other keys like audit fail here, while the platform runs
            // them.
            return new OperationResult(false);
        }
        try {
            if (status != null) {
                for (DynamicObject obj : objs) {
                    obj.set("billstatus", status);
                }
            }
            SaveServiceHelper.save(objs);
            return new OperationResult(true);
        } catch (RuntimeException e) {
            return new OperationResult(false);
        }
    }
}
