// Stand-in for the HR base layer: reads and writes one entity's rows in the in-memory data store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        List<DynamicObject> rows = DataStore.query(entityName, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Each stored row of the given pks once, like a load by "id in". */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : new LinkedHashSet<>(Arrays.asList(pks))) {
            DynamicObject row = DataStore.load(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter filter) {
        return !DataStore.query(entityName, filter).isEmpty();
    }

    /** The matching rows with only the selected fields (and the id) filled. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityName, filters);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            DynamicObject row = rows.get(i);
            result[i] = generateEmptyDynamicObject();
            result[i].set("id", row.getPkValue());
            for (String field : selectFields.split(",")) {
                String name = field.trim().split("\\.")[0];
                result[i].set(name, row.get(name));
            }
        }
        return result;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
    }

    public DynamicObject saveOne(DynamicObject object) {
        return DataStore.save(object);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : DataStore.query(entityName, filters)) {
            DataStore.delete(entityName, row.getPkValue());
        }
    }
}
