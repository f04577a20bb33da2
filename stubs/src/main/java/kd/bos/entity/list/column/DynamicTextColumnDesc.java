// Stand-in for the host platform: a list column whose text plugins fill.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key, null, null);
    }

    public String getFieldKey() {
        return getKey();
    }
}
