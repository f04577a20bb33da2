// Stand-in for the host platform: the data model of a form: its data object, entries and their rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String key);

    void updateEntryCache(DynamicObjectCollection rows);

    int createNewEntryRow(String key);

    int[] batchCreateNewEntryRow(String key, int count);

    void deleteEntryData(String key);

    IDataEntityProperty getProperty(String key);
}
