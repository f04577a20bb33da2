// Stand-in for the host platform: a field holding a plain value (text, number, flag, date, multi-language text).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {
    public FieldProp(String name, String kind, String displayName) {
        super(name, kind, displayName);
    }
}
