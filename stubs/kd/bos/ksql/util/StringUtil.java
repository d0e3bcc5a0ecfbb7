// Stand-in for the host platform: string comparison.
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
