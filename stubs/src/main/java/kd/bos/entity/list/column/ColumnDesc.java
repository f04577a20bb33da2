// Stand-in for the host platform: a list column: its key and, for a field column, the field.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ColumnDesc {
    private final String key;
    private final String fieldPath;
    private final IDataEntityProperty fieldProp;

    public ColumnDesc(String key, String fieldPath, IDataEntityProperty fieldProp) {
        this.key = key;
        this.fieldPath = fieldPath;
        this.fieldProp = fieldProp;
    }

    public String getKey() {
        return key;
    }

    /** The field path the column shows, e.g. "report.number". */
    public String getFieldPath() {
        return fieldPath;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
