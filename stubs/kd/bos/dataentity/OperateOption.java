// Stand-in for the host platform: options handed to an operation (none are read by the stand-in).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
