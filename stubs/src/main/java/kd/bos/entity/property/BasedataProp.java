// Stand-in for the host platform: a reference to a row of a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String kind, String displayName, String refEntity) {
        super(name, kind, displayName);
        setRefEntity(refEntity);
    }
}
