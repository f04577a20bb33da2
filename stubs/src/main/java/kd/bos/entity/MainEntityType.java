// Stand-in for the host platform: the type of a stored entity or a form's model, built from the metadata file.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class MainEntityType extends EntityType {
    private final LocaleString displayName;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperty("id");
    }
}
