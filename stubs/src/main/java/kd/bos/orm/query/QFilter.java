// Stand-in for the host platform: a query condition (property, compare operator, value) with AND/OR
// nested conditions, evaluated for real on data objects. Dotted paths follow references and entries;
// a path through rows matches when any row does.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    /** Only constant conditions such as "1 = 1" and "1 != 1" are read. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+");
        boolean equal = parts[0].equals(parts[2]);
        return new QFilter(null, "const", "=".equals(parts[1]) == equal);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** True when the row meets this condition and its nested ones, read left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private Map<String, Object> toMap() {
        JSONObject map = new JSONObject();
        map.put("p", property);
        map.put("cp", cp);
        map.put("v", value instanceof Date ? ((Date) value).getTime() : value);
        map.put("date", value instanceof Date);
        List<Object> nestMaps = new ArrayList<>();
        for (Object[] nest : nests) {
            nestMaps.add(List.of(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("nests", nestMaps);
        return map;
    }

    private static QFilter fromMap(JSONObject map) {
        Object value = map.getBooleanValue("date") ? new Date(map.getLongValue("v")) : map.get("v");
        QFilter filter = new QFilter(map.getString("p"), map.getString("cp"), value);
        for (Object nest : map.getJSONArray("nests")) {
            List<?> pair = (List<?>) nest;
            filter.nests.add(new Object[]{pair.get(0), fromMap((JSONObject) pair.get(1))});
        }
        return filter;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null) {
            return Boolean.TRUE.equals(value);
        }
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object item : found) {
            if (matches(item)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof Collection) {
            for (Object item : (Collection<?>) current) {
                collect(item, path, index, found);
            }
            return;
        }
        if (index == path.length || current == null) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        boolean reference = index == path.length - 1 && row.getDataEntityType().getProperty(path[index]) != null
                && row.getDataEntityType().getProperty(path[index]).isReference();
        collect(reference ? row.getRawValue(path[index]) : row.get(path[index]), path, index + 1, found);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return actual != null && String.valueOf(actual).matches(regex);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : List.of(value);
        for (Object candidate : values) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return truth(actual) == truth(expected);
        }
        return compare(actual, expected) == 0;
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
    }

    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        if (actual instanceof Date || expected instanceof Date) {
            return Long.compare(time(actual), time(expected));
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if (left != null && right != null && !(actual instanceof String && expected instanceof String)) {
            return left.compareTo(right);
        }
        return text(actual).compareTo(text(expected));
    }

    private static long time(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(text(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
    }
}
