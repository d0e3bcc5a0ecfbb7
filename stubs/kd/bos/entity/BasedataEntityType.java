// Stand-in for the host platform: the type of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String tableName, String appId, String displayName) {
        super(name, tableName, appId, displayName);
    }
}
