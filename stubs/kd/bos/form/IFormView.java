// Stand-in for the host platform: the form view handed to form plug-ins.
package kd.bos.form;

public interface IFormView {
    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    void updateView(String key);

    void setEnable(Boolean value, int row, String... keys);
}
