// Stand-in for the host platform: deep copy of an object with its entries.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObject obj) {
        return obj.copy(clearPrimaryKey);
    }
}
