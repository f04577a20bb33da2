// Stand-in for the host platform: a property of a dynamic object type, built from the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final LocaleString displayName;
    private String refEntity;
    private DynamicObjectType itemType;
    private Object defaultValue;
    int index;

    public DynamicProperty(String name, String kind, String displayName) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata kind: text, long, int, boolean, date, decimal, localetext, combo, mulcombo, basedata, mulbasedata, entry ... */
    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The entity a reference property points at, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** The row type of an entry or multi-basedata property, or null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The value of a new object, when the metadata gives one. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getIndex() {
        return index;
    }

    public boolean isReference() {
        return refEntity != null && itemType == null;
    }

    public boolean isCollection() {
        return itemType != null;
    }
}
