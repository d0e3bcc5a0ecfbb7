// Stand-in for the host platform: the type of a bill or base-data entity.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final String appId;
    private final String displayName;

    public MainEntityType(String name, String tableName, String appId, String displayName) {
        super(name, tableName);
        this.appId = appId;
        this.displayName = displayName;
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public DynamicProperty findProperty(String name) {
        return getProperties().get(name);
    }
}
