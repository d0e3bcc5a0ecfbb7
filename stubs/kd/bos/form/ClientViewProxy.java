// Stand-in for the host platform: a plain client proxy that records every control method call.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> calls = new ArrayList<>();

    public void invokeControlMethod(String key, String method, Object... args) {
        Object[] call = new Object[args.length + 2];
        call[0] = key;
        call[1] = method;
        System.arraycopy(args, 0, call, 2, args.length);
        calls.add(call);
    }

    /** Every recorded call as {key, method, args...}, in call order. */
    public List<Object[]> getCalls() {
        return calls;
    }
}
