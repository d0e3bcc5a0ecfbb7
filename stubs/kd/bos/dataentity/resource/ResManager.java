// Stand-in for the host platform: localized text lookup; the stand-in has one language and returns the text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
