// Stand-in for the host platform: the data model of an open form. A value set through it is shown and tells the form's
// plugins (propertyChanged); an entry field is read and set on the entry's row.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final FormView view;
    /** Field key -> the key of the entry holding it; entry key -> its parent entry's key. */
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, DynamicProperty> properties = new HashMap<>();
    private final Map<String, Integer> focusRows = new HashMap<>();
    private boolean dataChanged;

    public DataModel(DynamicObject dataEntity, FormView view) {
        this.dataEntity = dataEntity;
        this.view = view;
        index(dataEntity.getDataEntityType(), null);
    }

    private void index(DynamicObjectType type, String entryKey) {
        for (DynamicProperty property : type.getProperties()) {
            if (entryKey == null || !"id".equals(property.getName())) {
                properties.putIfAbsent(property.getName(), property);
                if (entryKey != null) {
                    entryOf.putIfAbsent(property.getName(), entryKey);
                }
            }
            if (property.isCollection() && !"mulbasedata".equals(property.getKind())) {
                index(property.getItemType(), property.getName());
            }
        }
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, focusRow(entryOf.get(key)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, focusRow(entryOf.get(key)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        holder.set(key, value);
        Object newValue = holder.get(key);
        dataChanged = true;
        FormView.print("value " + key + " " + FormView.text(newValue) + (entryOf.containsKey(key) ? " row " + row : ""));
        view.firePropertyChanged(new PropertyChangedArgs(properties.get(key), new ChangeData(newValue)));
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        String parent = entryOf.get(key);
        DynamicObject holder = parent == null ? dataEntity : getEntryEntity(parent).get(focusRow(parent));
        return holder.getDynamicObjectCollection(key);
    }

    /** The rows are the entry's own list, so there is no cache to update. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        // Only appends the row; the host platform also tells the form's plugins that a row was
        // added, and no plugin gets that event in this stub.
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        focusRows.remove(key);
        if (view.getControl(key) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(key)).setSelectRows(new int[0]);
        }
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return properties.get(key);
    }

    /** The row the entry's field values are read from when no row is given. */
    public void setFocusRow(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    private int focusRow(String entryKey) {
        return entryKey == null ? 0 : focusRows.getOrDefault(entryKey, 0);
    }

    private DynamicObject holder(String key, int row) {
        if (!properties.containsKey(key)) {
            throw new IllegalArgumentException("Form " + dataEntity.getDataEntityType().getName() + " has no field " + key);
        }
        String entryKey = entryOf.get(key);
        if (entryKey == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < rows.size() ? rows.get(row) : null;
    }
}
