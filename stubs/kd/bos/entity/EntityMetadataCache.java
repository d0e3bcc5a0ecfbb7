// Stand-in for the host platform: entity metadata, read from the module's entities.meta
// (app, entity, entry, ref, mulref and field lines). An entity the file does not name gets a plain type.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.EntryProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, AppInfo> APPS = new HashMap<>();

    static {
        read("entities.meta");
    }

    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, k -> new MainEntityType(k, "t_" + k, "", k));
    }

    public static AppInfo getAppInfo(String appId) {
        return APPS.get(appId);
    }

    private static void read(String resource) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            MainEntityType entity = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+", 6);
                switch (t[0]) {
                    case "app":
                        APPS.put(t[1], new AppInfo(t[2]));
                        break;
                    case "entity":
                        String name = t.length > 5 ? t[5] : t[1];
                        entity = "basedata".equals(t[4]) ? new BasedataEntityType(t[1], t[2], t[3], name)
                                : new MainEntityType(t[1], t[2], t[3], name);
                        TYPES.put(t[1], entity);
                        break;
                    default:
                        declare(entity, t);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("entities.meta: " + e.getMessage(), e);
        }
    }

    private static void declare(MainEntityType entity, String[] t) {
        String[] path = t[1].split("\\.");
        DynamicObjectType owner = entity;
        for (int i = 0; i < path.length - 1; i++) {
            owner = owner.getItemType(path[i]);
        }
        String prop = path[path.length - 1];
        switch (t[0]) {
            case "entry":
                owner.addProperty(new EntryProp(prop, new DynamicObjectType(prop, t.length > 2 ? t[2] : owner.getTableName())));
                break;
            case "ref":
                owner.addProperty(new BasedataProp(prop, t[2]));
                break;
            case "mulref":
                owner.addProperty(new MulBasedataProp(prop, t[2], owner.getTableName()));
                break;
            case "field":
                owner.addProperty(new DynamicProperty(prop));
                break;
            default:
                throw new IllegalStateException("unknown line " + String.join(" ", t));
        }
    }
}
