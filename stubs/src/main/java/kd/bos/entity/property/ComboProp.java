// Stand-in for the host platform: a combo (or multi-combo) field with its items, value to caption.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items;

    public ComboProp(String name, String kind, String displayName, Map<String, String> items) {
        super(name, kind, displayName);
        this.items = items;
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }

    public Map<String, String> getItems() {
        return items;
    }
}
