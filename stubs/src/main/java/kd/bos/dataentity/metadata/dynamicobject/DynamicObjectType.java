// Stand-in for the host platform: the type of a dynamic object (an entity, an entry row, a multi-basedata row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final PropertyCollection properties = new PropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.index = properties.size();
        properties.add(property);
        properties.byName.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.byName.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The properties of a type, in order, and by name. */
    public static class PropertyCollection extends ArrayList<DynamicProperty> {
        private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

        public IDataEntityProperty get(String name) {
            return byName.get(name);
        }
    }
}
