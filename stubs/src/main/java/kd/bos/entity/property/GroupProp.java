// Stand-in for the host platform: the field that places a row in a group tree.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String kind, String displayName, String refEntity) {
        super(name, kind, displayName, refEntity);
    }

    public int getDbType() {
        return Types.BIGINT;
    }

    public BasedataEntityType getEntityType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(getRefEntity());
    }
}
