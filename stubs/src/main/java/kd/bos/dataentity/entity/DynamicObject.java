// Stand-in for the host platform: a data object whose properties come from its type. A reference
// holds the referenced row's id until it is read; reading it loads that row from the data store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (DynamicProperty property : type.getProperties()) {
            values[property.getIndex()] = defaultValue(property);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        // In this stub the key is found by the property name id, then pkid; the platform's object
        // reads whichever property its type marks as primary key.
        DynamicProperty pk = type.getProperty("id");
        if (pk == null) {
            pk = type.getProperty("pkid");
        }
        return pk == null ? null : values[pk.getIndex()];
    }

    public Object get(int index) {
        return read(type.getProperties().get(index));
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        return read(property(name));
    }

    /** A reference's id without loading the row; other values as they are. */
    public Object getRawValue(String name) {
        Object value = values[property(name).getIndex()];
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        values[property.getIndex()] = convert(property, value);
        DynamicProperty idProperty = type.getProperty(name + "_id");
        if (property.isReference() && idProperty != null) {
            Object raw = values[property.getIndex()];
            values[idProperty.getIndex()] = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /**
     * A deep copy whose references are reduced to ids, as the data store keeps rows.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            Object value = values[property.getIndex()];
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = newCollection(property);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.values[property.getIndex()] = value;
        }
        return copy;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return property;
    }

    private Object read(DynamicProperty property) {
        Object value = values[property.getIndex()];
        if (property.isReference() && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.load(property.getRefEntity(), value);
            values[property.getIndex()] = value;
        }
        return value;
    }

    private static Object defaultValue(DynamicProperty property) {
        if (property.getDefaultValue() != null) {
            return property.getDefaultValue();
        }
        switch (property.getKind()) {
            case "text":
            case "combo":
            case "mulcombo":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return property.isCollection() ? newCollection(property) : null;
        }
    }

    private static DynamicObjectCollection newCollection(DynamicProperty property) {
        return "mulbasedata".equals(property.getKind())
                ? new MulBasedataDynamicObjectCollection(property.getItemType())
                : new DynamicObjectCollection(property.getItemType());
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (property.isCollection()) {
            return toCollection(property, value);
        }
        if (property.isReference()) {
            return toReference(property.getRefEntity(), value);
        }
        switch (property.getKind()) {
            case "text":
            case "combo":
            case "mulcombo":
                return value == null ? null : value.toString();
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "boolean":
                return toBoolean(value);
            case "decimal":
                return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "date":
                return toDate(value);
            case "localetext":
                return value == null ? null : new OrmLocaleValue(value.toString());
            default:
                return value;
        }
    }

    private static Object toReference(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        MainEntityType refType = EntityMetadataCache.getDataEntityType(refEntity);
        return refType.getPrimaryKey() instanceof LongProp ? toLong(value) : value.toString();
    }

    private static DynamicObjectCollection toCollection(DynamicProperty property, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = newCollection(property);
        Collection<?> items = value instanceof Object[] ? List.of((Object[]) value) : (Collection<?>) value;
        if (items == null) {
            return rows;
        }
        for (Object item : items) {
            DynamicObject row = rows.addNew();
            if (item instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                    row.set(entry.getKey().toString(), entry.getValue());
                }
            } else {
                row.set("fbasedataid", item);
            }
        }
        return rows;
    }

    static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return Long.parseLong(value.toString().trim());
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
