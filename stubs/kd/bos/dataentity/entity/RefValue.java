// Stand-in for the host platform: a reference kept as the key of an object of an entity; it is
// read as the object as stored now.
package kd.bos.dataentity.entity;

public class RefValue {
    private final String entity;
    private final Object key;

    public RefValue(String entity, Object key) {
        this.entity = entity;
        this.key = key;
    }

    public String getEntity() {
        return entity;
    }

    public Object getKey() {
        return key;
    }
}
