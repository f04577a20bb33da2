// Stand-in for the HR base layer: copies data objects.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class HRDynamicObjectUtils {
    /**
     * Copies every property but the pk into the target; entry rows are copied into new rows of the
     * target whose ids stay unset, so saving the target stores a new row.
     */
    public static void copy(DynamicObject src, DynamicObject target) {
        for (DynamicProperty property : src.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "pkid".equals(name)) {
                continue;
            }
            if (property.isCollection()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(name, src.get(name));
            }
        }
    }
}
