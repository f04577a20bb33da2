// Stand-in for the host platform: an open form. It creates the form's model and plugins from the
// metadata file, fires their events in the host's order, and prints what a person would see, one
// line each.
package kd.bos.mvc.form;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class FormView implements IBillView {
    private static PrintStream out = System.out;
    private static int pageCount;

    protected final FormShowParameter parameter;
    protected final String metaId;
    protected final JSONObject meta;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    private final String pageId = "page" + (++pageCount);
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private FormShowParameter shown;
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, String metaId, JSONObject meta, FormView parent) {
        this.parameter = parameter;
        this.metaId = metaId;
        this.meta = meta;
        this.parent = parent;
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void print(String line) {
        out.println(line);
    }

    /**
     * Opens the form the parameter names, as a child of the parent (or null): a list when the
     * parameter is a list's (with the list form's own metadata when it has one) or the form id has
     * a list view and no row is asked for; the template form when the form id is the number of a
     * row of a template's entity (a report's form).
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        if (parameter instanceof ListShowParameter) {
            formId = ((ListShowParameter) parameter).getBillFormId();
        }
        String metaId = formId;
        JSONObject meta = EntityMetadataCache.getFormMeta(formId);
        if (parameter instanceof ListShowParameter && EntityMetadataCache.getFormMeta(parameter.getFormId()) != null) {
            // A list form of its own (its list view and plugins) over the bill form's rows.
            metaId = parameter.getFormId();
            meta = EntityMetadataCache.getFormMeta(metaId);
        }
        for (Map.Entry<String, Object> template : EntityMetadataCache.getSection("formTemplates").entrySet()) {
            if (meta == null && !DataStore.query(template.getKey(), new QFilter("number", "=", formId)).isEmpty()) {
                metaId = template.getValue().toString();
                meta = EntityMetadataCache.getFormMeta(metaId);
            }
        }
        boolean asList = parameter instanceof ListShowParameter
                || (meta != null && meta.containsKey("list") && parameter.getCustomParam("pkId") == null);
        if (meta == null && asList && EntityMetadataCache.isEntity(formId)) {
            meta = new JSONObject();
            meta.put("entity", formId);
            meta.put("list", new JSONObject());
        }
        if (meta == null) {
            throw new IllegalArgumentException("No form " + formId);
        }
        if (asList && !(parameter instanceof ListShowParameter)) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setFormId("bos_list");
            listParameter.setBillFormId(formId);
            parameter.getCustomParams().forEach(listParameter::setCustomParam);
            parameter = listParameter;
        }
        FormView view = asList ? new ListView(parameter, formId, meta, parent) : new FormView(parameter, metaId, meta, parent);
        print("form " + formId + (asList ? " list" : ""));
        view.start();
        return view;
    }

    protected void start() {
        model = new DataModel(createDataEntity(), this);
        createPlugins(meta.getJSONArray("plugins"));
        EventObject event = new EventObject(this);
        // Only these four lifecycle events reach the plugins here, in this order; the host
        // platform raises more, such as afterCreateNewData or afterLoadData, and a plugin that
        // relies on those gets no call in this stub.
        fire(p -> p.initialize());
        fire(p -> p.registerListener(event));
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
    }

    protected DynamicObject createDataEntity() {
        String entity = meta.getString("entity");
        Object pkId = parameter.getCustomParam("pkId");
        if (entity != null && pkId != null && !"0".equals(pkId.toString())) {
            DynamicObject row = DataStore.load(entity, pkId);
            if (row == null) {
                throw new IllegalArgumentException("No row " + pkId + " of " + entity);
            }
            return row;
        }
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity != null ? entity : metaId));
    }

    protected void createPlugins(JSONArray classNames) {
        if (classNames == null) {
            return;
        }
        for (Object className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + className + " cannot be created", e);
            }
        }
    }

    /** Calls each plugin of the form, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public void click(String key) {
        Control control = getControl(key);
        EventObject event = new EventObject(control != null ? control : new Control(key, this));
        fire(p -> {
            if (p.listensToClick(key)) {
                p.click(event);
            }
        });
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /** Runs an operation: beforeDoOperation, then (unless cancelled) its work, then afterDoOperation. */
    public void doOperation(String key) {
        AbstractOperate operate = new AbstractOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            print("cancelled " + key);
            return;
        }
        perform(key);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        fire(p -> p.afterDoOperation(after));
    }

    /**
     * Only "save" and "delete" change stored data, and only on a form whose metadata names an
     * entity; any other key does no work between the two plugin events. The host platform instead
     * runs the operation configured for the key, with its validations.
     */
    protected void perform(String key) {
        String entity = meta.getString("entity");
        if (entity != null && "save".equals(key)) {
            DynamicObject row = model.getDataEntity();
            if (row.getDataEntityType().getProperty("parent") instanceof ParentBasedataProp && row.containsProperty("longnumber")) {
                // A tree base data row's long number is its parent's plus its own number.
                DynamicObject parentRow = row.getDynamicObject("parent");
                row.set("longnumber", (parentRow == null ? "" : parentRow.getString("longnumber") + ".") + row.getString("number"));
            }
            DataStore.save(row);
            model.setDataChanged(false);
            print("success: saved " + entity + " " + model.getDataEntity().getPkValue());
        } else if (entity != null && "delete".equals(key)) {
            DataStore.delete(entity, model.getDataEntity().getPkValue());
            print("success: deleted " + entity + " " + model.getDataEntity().getPkValue());
        }
    }

    public void answerConfirm(boolean yes) {
        if (confirm == null) {
            throw new IllegalArgumentException("Nothing to confirm");
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(listener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
    }

    /** The parameter of the form this form showed last (for the start's "follow"). */
    public FormShowParameter getShown() {
        return shown;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Selects rows of an entry grid; the first becomes the entry's current row. */
    public void selectRows(String key, int[] rows) {
        for (int row : rows) {
            if (row < 0 || row >= model.getEntryEntity(key).size()) {
                throw new IllegalArgumentException("No row " + row + " in " + key);
            }
        }
        EntryGrid grid = getControl(key);
        grid.setSelectRows(rows);
        if (rows.length > 0) {
            model.setFocusRow(key, rows[0]);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The form's controls that are not fields: "key[:kind]". */
    protected JSONArray controlSpecs() {
        return meta.getJSONArray("controls");
    }

    protected Control createControl(String key) {
        JSONArray declared = controlSpecs();
        for (int i = 0; declared != null && i < declared.size(); i++) {
            String[] keyAndKind = declared.getString(i).split(":");
            if (keyAndKind[0].equals(key)) {
                String kind = keyAndKind.length > 1 ? keyAndKind[1] : "button";
                if ("custom".equals(kind)) {
                    return new CustomControl(key, this);
                }
                return "entrygrid".equals(kind) ? new EntryGrid(key, this) : new Control(key, this);
            }
        }
        DynamicProperty property = model == null ? null : (DynamicProperty) model.getProperty(key);
        if (property == null) {
            return null;
        }
        switch (property.getKind()) {
            case "entry":
            case "subentry":
                return new EntryGrid(key, this);
            case "mulbasedata":
                return new MulBasedataEdit(key, this);
            case "mulcombo":
                return new MulComboEdit(key, this);
            default:
                return property.isReference() ? new BasedataEdit(key, this) : new FieldEdit(key, this);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only the page cache is served; any other type gives null in this stub, while the host
        // platform also serves other service types.
        return type.isInstance(pageCache) ? (T) pageCache : null;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        print("return " + SerializationUtils.toJsonString(data));
    }

    /** Closes the form; the opener's plugin that asked for it gets closedCallBack with what was returned. */
    @Override
    public void close() {
        closed = true;
        print("close " + parameter.getFormId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            Object plugin = parameter.getCloseCallBack().getPlugin();
            ClosedCallBackEvent event = new ClosedCallBackEvent(parameter.getCloseCallBack().getActionId(), returnData);
            parent.fire(p -> {
                if (p == plugin) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // The change is only printed; no control keeps an enabled or visible state that could be
        // read back, while the host platform changes the controls on the page.
        print("enable " + enable + " " + List.of(keys));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        print("visible " + visible + " " + List.of(keys));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The options and types are ignored and no dialog appears; only the last listener is kept,
        // so a second confirm replaces the first. answerConfirm stands for the person's answer.
        confirm = listener;
        print("confirm: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only recorded and printed, not opened as the host platform would open it;
        // the script's "follow" command opens it from getShown as a child of this form.
        shown = parameter;
        String target = parameter instanceof ListShowParameter
                ? parameter.getFormId() + " list " + ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        print("show " + target + " " + SerializationUtils.toJsonString(parameter.getCustomParams()));
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        print("result: " + title + " " + (result.isSuccess() ? "success " : "failed ") + result.getSuccessPkIds());
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    /**
     * The body is empty, so nothing is pushed anywhere; the host platform sends the field's
     * current value to the page, while here printed values come from DataModel.setValue.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        print("status " + status);
    }

    /** A value as it is shown: a row by its name and id, a date as yyyy-MM-dd[ HH:mm:ss]. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            if (row.containsProperty("fbasedataid")) {
                return text(row.get("fbasedataid"));
            }
            return row.containsProperty("name") ? text(row.get("name")) + "(" + row.getPkValue() + ")" : String.valueOf(row.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (Collection<DynamicObject>) value) {
                items.add(row.containsProperty("fbasedataid") ? text(row) : describe(row));
            }
            return items.toString();
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }

    /** A row with every field, references by id: {id=1, user=2, entry=[{...}]}. */
    public static String describe(DynamicObject row) {
        StringBuilder text = new StringBuilder("{");
        for (DynamicProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(property.getName()).append('=');
            text.append(value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : text(value));
        }
        return text.append('}').toString();
    }
}
