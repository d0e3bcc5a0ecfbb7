// Stand-in for the host platform: sends control method calls to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
}
