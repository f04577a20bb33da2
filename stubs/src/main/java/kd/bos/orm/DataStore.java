// Stand-in for the host platform's database: every entity's rows in memory, keyed by entity and id,
// seeded from a JSON data file ({"entity": [{"id": 1, "field": value, "entry": [{...}]}]}).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every entity's rows in static in-memory maps, which reset() or the end of the process
 * discards. The platform reads and writes a database through its ORM. New ids here come from a
 * simple counter, not from the platform's id generation.
 */
public class DataStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private static long nextId = 100000L;

    public static synchronized void reset() {
        tables = new HashMap<>();
        nextId = 100000L;
    }

    /** Adds the rows of a data file's JSON text, keeping their ids. */
    public static synchronized void seed(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> table : data.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(table.getKey());
            for (Object item : (JSONArray) table.getValue()) {
                DynamicObject row = new DynamicObject(type);
                for (Map.Entry<String, Object> field : ((JSONObject) item).entrySet()) {
                    row.set(field.getKey(), field.getValue());
                }
                Object id = row.getPkValue();
                if (id instanceof Long) {
                    nextId = Math.max(nextId, (Long) id + 1);
                }
                save(row);
            }
        }
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(key(entity, id));
        return row == null ? null : row.copy();
    }

    /** Copies of the rows that match every filter, in the order they were stored. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = row.copy();
            boolean match = true;
            for (QFilter filter : filters) {
                match = match && (filter == null || filter.test(copy));
            }
            if (match) {
                result.add(copy);
            }
        }
        return result;
    }

    /** Inserts or updates the object; a new row, entry row or multi-basedata row gets a new id first. */
    public static synchronized DynamicObject save(DynamicObject object) {
        assignIds(object);
        String entity = object.getDataEntityType().getName();
        table(entity).put(key(entity, object.getPkValue()), emptyTexts(object.copy()));
        return object;
    }

    /** A text column keeps "" for null, as a database does. */
    private static DynamicObject emptyTexts(DynamicObject row) {
        for (DynamicProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.getRawValue(property.getName());
            if (value == null && ("text".equals(property.getKind()) || property.getKind().endsWith("combo"))) {
                row.set(property.getName(), "");
            } else if (property.isCollection()) {
                ((DynamicObjectCollection) value).forEach(DataStore::emptyTexts);
            }
        }
        return row;
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(entity, id)) != null;
    }

    /** A copy of every table, for a transaction to restore. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.getValue().forEach((id, row) -> rows.put(id, row.copy()));
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static void assignIds(DynamicObject object) {
        String pkName = object.containsProperty("id") ? "id" : "pkid";
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            object.set(pkName, pk instanceof String ? String.valueOf(newId()) : newId());
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property.isCollection()) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, number -> new LinkedHashMap<>());
    }

    private static Object key(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (EntityMetadataCache.getDataEntityType(entity).getPrimaryKey() instanceof LongProp) {
            return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id).trim());
        }
        return String.valueOf(id);
    }
}
