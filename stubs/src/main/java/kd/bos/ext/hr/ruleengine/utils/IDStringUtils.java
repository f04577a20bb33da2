// Stand-in for the host platform: id checks.
package kd.bos.ext.hr.ruleengine.utils;

public class IDStringUtils {
    /** True for an id that is neither null, empty nor 0. */
    public static boolean idNotEmpty(Object id) {
        return id != null && !"".equals(id.toString()) && !"0".equals(id.toString());
    }
}
