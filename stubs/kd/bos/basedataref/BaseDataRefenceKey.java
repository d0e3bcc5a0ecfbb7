// Stand-in for the host platform: one entity (and table) whose saved objects reference a base-data object.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refTable;

    public BaseDataRefenceKey(String refEntityKey, String refTable) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }
}
