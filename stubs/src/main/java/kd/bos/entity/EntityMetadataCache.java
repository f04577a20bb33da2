// Stand-in for the host platform: entity and form metadata, read from the plain metadata file
// (metadata.json on the class path: "entities" and "forms").
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityMetadataCache {
    private static final JSONObject METADATA = read();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = METADATA.getJSONObject("entities").getJSONObject(number);
            if (meta == null) {
                meta = getFormMeta(number);
            }
            if (meta == null || !meta.containsKey("fields")) {
                throw new IllegalArgumentException("No metadata for entity " + number);
            }
            type = buildType(number, meta);
            TYPES.put(number, type);
        }
        return type;
    }

    /** A type named so, with the "fields" (and "caption", "basedata", "pk") of the JSON given. */
    public static MainEntityType buildType(String name, JSONObject meta) {
        String caption = meta.getString("caption");
        MainEntityType type = meta.getBooleanValue("basedata") ? new BasedataEntityType(name, caption) : new MainEntityType(name, caption);
        type.addProperty("text".equals(meta.getString("pk")) ? new FieldProp("id", "text", "ID") : new LongProp("id", "ID"));
        addFields(type, meta.getJSONObject("fields"), 0);
        return type;
    }

    /** A top-level section of the metadata file, e.g. "formTemplates"; empty when absent. */
    public static JSONObject getSection(String name) {
        JSONObject section = METADATA.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** The form's metadata: entity or fields, plugins, controls, list. Null when the form is unknown. */
    public static JSONObject getFormMeta(String formId) {
        return METADATA.getJSONObject("forms").getJSONObject(formId);
    }

    public static boolean isEntity(String number) {
        return METADATA.getJSONObject("entities").containsKey(number);
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, int depth) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(parseField(field.getKey(), field.getValue(), depth));
        }
    }

    private static DynamicProperty parseField(String key, Object spec, int depth) {
        if (spec instanceof JSONObject) {
            EntityType rowType = new EntityType(key);
            rowType.addProperty(new LongProp("id", "ID"));
            addFields(rowType, (JSONObject) spec, depth + 1);
            if (depth > 0) {
                return new SubEntryProp(key, key, rowType);
            }
            DynamicProperty entry = new DynamicProperty(key, "entry", key);
            entry.setItemType(rowType);
            return entry;
        }
        String text = spec.toString();
        String caption = null;
        int bar = text.indexOf('|');
        if (bar >= 0) {
            caption = text.substring(bar + 1);
            text = text.substring(0, bar);
        }
        String[] args = text.trim().split("\\s+");
        switch (args[0]) {
            case "long":
                return new LongProp(key, caption);
            case "combo":
            case "mulcombo":
                Map<String, String> items = new LinkedHashMap<>();
                for (String item : text.trim().substring(args[0].length()).trim().split(",")) {
                    String[] valueAndCaption = item.split(":", 2);
                    items.put(valueAndCaption[0], valueAndCaption.length > 1 ? valueAndCaption[1] : valueAndCaption[0]);
                }
                return new ComboProp(key, args[0], caption, items);
            case "basedata":
                return new BasedataProp(key, "basedata", caption, args[1]);
            case "group":
                return new GroupProp(key, "group", caption, args[1]);
            case "parent":
                return new ParentBasedataProp(key, caption, args[1]);
            case "org":
                return new OrgProp(key, caption, args[1], args[2], args.length > 3 ? args[3] : null);
            case "mulbasedata":
                EntityType rowType = new EntityType(key);
                rowType.addProperty(new LongProp("pkid", "pkid"));
                rowType.addProperty(new BasedataProp("fbasedataid", "basedata", caption, args[1]));
                rowType.addProperty(new LongProp("fbasedataid_id", "fbasedataid_id"));
                DynamicProperty mul = new DynamicProperty(key, "mulbasedata", caption);
                mul.setRefEntity(args[1]);
                mul.setItemType(rowType);
                return mul;
            default:
                FieldProp field = new FieldProp(key, args[0], caption);
                if ("boolean".equals(args[0]) && args.length > 1) {
                    field.setDefaultValue(Boolean.valueOf(args[1]));
                }
                return field;
        }
    }

    private static JSONObject read() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json cannot be read", e);
        }
    }
}
