// Stand-in for the host platform: the start. It loads a JSON data file into the data store and
// plays the host from a script of typed commands, one a line ("#" starts a comment), printing what
// the forms show. Usage: ScriptHost <data file> <script file>
package kd.bos.mvc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

public class ScriptHost {
    private FormView current;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: ScriptHost <data file> <script file>");
            System.exit(2);
        }
        new ScriptHost().run(Files.readString(Path.of(args[0])), Files.readString(Path.of(args[1])), System.out);
    }

    /** Runs a script on the data and gives back what it printed. */
    public static String run(String data, String script) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ScriptHost().run(data, script, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public void run(String data, String script, PrintStream out) {
        FormView.setOut(out);
        DataStore.reset();
        DataStore.seed(data);
        for (String line : script.split("\\R")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
            } catch (IllegalArgumentException e) {
                out.println("error: " + e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.println("error: " + e);
            }
            while (current != null && current.isClosed()) {
                current = current.getParent();
            }
        }
        FormView.setOut(System.out);
    }

    private void execute(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(rest));
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args[0]);
                if (args.length > 1) {
                    parseObject(rest.substring(args[0].length())).forEach(parameter::setCustomParam);
                }
                current = FormView.open(parameter, null);
                break;
            case "follow":
                if (view().getShown() == null) {
                    throw new IllegalArgumentException("The form has shown no form");
                }
                current = FormView.open(view().getShown(), current);
                break;
            case "close":
                view().close();
                break;
            case "back":
                current = view().getParent();
                break;
            case "set":
                String[] setArgs = rest.split("\\s+", 2);
                String valueText = setArgs[1].trim();
                Integer row = null;
                int lastSpace = valueText.lastIndexOf(' ');
                if (lastSpace > 0 && valueText.substring(lastSpace + 1).matches("\\d+") && isJson(valueText.substring(0, lastSpace))) {
                    row = Integer.parseInt(valueText.substring(lastSpace + 1));
                    valueText = valueText.substring(0, lastSpace);
                }
                Object value = parse(valueText);
                if (row == null) {
                    view().getModel().setValue(setArgs[0], value);
                } else {
                    view().getModel().setValue(setArgs[0], value, row);
                }
                break;
            case "select":
                int[] rows = numbers(args[1]);
                if (view() instanceof ListView) {
                    ((ListView) view()).select(rows);
                } else {
                    view().selectRows(args[0], rows);
                }
                break;
            case "click":
                view().click(rest);
                break;
            case "op":
                view().doOperation(rest);
                break;
            case "event":
                String[] eventArgs = rest.split("\\s+", 3);
                view().customEvent(eventArgs[0], eventArgs[1], eventArgs.length > 2 ? eventArgs[2] : null);
                break;
            case "f7":
                current = lookup(rest);
                break;
            case "pick":
                List<Object> ids = new ArrayList<>();
                for (String id : rest.isEmpty() ? new String[0] : rest.split("[,\\s]+")) {
                    ids.add(id);
                }
                list().pick(ids);
                break;
            case "confirm":
                view().answerConfirm("yes".equals(rest));
                break;
            case "node":
                list().nodeClick(rest);
                break;
            case "treebtn":
                list().treeToolbarClick(rest);
                break;
            case "link":
                list().hyperLinkClick(args[0], Integer.parseInt(args[1]));
                break;
            case "rowclick":
                list().rowClick(Integer.parseInt(rest));
                break;
            case "view":
                list().activeView(rest);
                break;
            case "rows":
                list().printRows();
                break;
            case "dump":
                for (DynamicObject stored : DataStore.query(rest)) {
                    FormView.print("row " + FormView.describe(stored));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + words[0]);
        }
    }

    /** Opens the lookup of a field: its listeners' beforeF7Select first, then the list of the rows it offers. */
    private ListView lookup(String field) {
        FormView view = view();
        DynamicProperty property = (DynamicProperty) view.getModel().getProperty(field);
        if (property == null || property.getRefEntity() == null) {
            throw new IllegalArgumentException("No base data field " + field);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        parameter.setLookUp(true);
        parameter.setMultiSelect("mulbasedata".equals(property.getKind()));
        parameter.setCustomParam("originFormId", view.getModel().getDataEntity().getDataEntityType().getName());
        parameter.setCustomParam("originFieldKey", field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(field), property, parameter);
        BasedataEdit edit = view.getControl(field);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
        return ListView.openLookup(parameter, event.getCustomQFilters(), view, field);
    }

    private FormView view() {
        if (current == null) {
            throw new IllegalArgumentException("No form is open");
        }
        return current;
    }

    private ListView list() {
        if (!(view() instanceof ListView)) {
            throw new IllegalArgumentException("The current form is not a list");
        }
        return (ListView) current;
    }

    private static int[] numbers(String text) {
        String[] parts = text.split(",");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
        return numbers;
    }

    private static boolean isJson(String text) {
        try {
            parse(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A JSON value; whole numbers are longs. */
    private static Object parse(String text) {
        return longs(JSON.parse("[" + text + "]", Feature.OrderedField) instanceof List<?> list && list.size() == 1 ? list.get(0) : fail(text));
    }

    private static Object fail(String text) {
        throw new IllegalArgumentException("Not one JSON value: " + text);
    }

    private static JSONObject parseObject(String text) {
        Object value = parse(text.trim());
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("Not a JSON object: " + text);
        }
        return (JSONObject) value;
    }

    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            ((JSONObject) value).replaceAll((key, item) -> longs(item));
        } else if (value instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> items = (List<Object>) value;
            items.replaceAll(ScriptHost::longs);
        }
        return value;
    }
}
