// Stand-in for the host platform: a plain form view holding registered controls and services; it records
// refreshed keys and cells made read-only so a caller can read them back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormView implements IFormView {
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Set<String> disabledCells = new HashSet<>();

    /** A view with a ClientViewProxy registered as its IClientViewProxy service. */
    public FormView() {
        services.put(IClientViewProxy.class, new ClientViewProxy());
    }

    /** Setup: registers the control (e.g. a BasedataEdit or TextEdit) under its key. */
    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(value)) {
                disabledCells.remove(key + "#" + row);
            } else {
                disabledCells.add(key + "#" + row);
            }
        }
    }

    /** The keys passed to updateView, in call order. */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /** False when the cell of the field at that row was made read-only by setEnable. */
    public boolean isEnable(String key, int row) {
        return !disabledCells.contains(key + "#" + row);
    }
}
