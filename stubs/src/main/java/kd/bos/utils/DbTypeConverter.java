// Stand-in for the host platform: converts a text value to a column's type.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    public static Object safeConvert(int dbType, String value) {
        if (value == null) {
            return null;
        }
        return dbType == Types.BIGINT ? Long.parseLong(value) : value;
    }
}
