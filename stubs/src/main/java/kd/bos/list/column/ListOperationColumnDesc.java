// Stand-in for the host platform: a list column of operation links.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {
    public ListOperationColumnDesc(String key) {
        super(key, null, null);
    }
}
