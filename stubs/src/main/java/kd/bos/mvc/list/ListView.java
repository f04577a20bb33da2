// Stand-in for the host platform: an open list. Its query runs the plugins' filter events over the
// stored rows of the list's entity, then lets them package each page and cell, and prints the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Builds the list from the "list" JSON of the form metadata, queries rows from an in-memory store
 * and prints each row as text. The platform's list view instead queries the database and sends its
 * rows to the client.
 */
public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final JSONObject listMeta;
    private final MainEntityType entityType;
    private final TreeListView treeListView;
    private final BillList billList;
    private final List<QFilter> lookupFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<Integer> selected = new ArrayList<>();
    private String f7Field;

    public ListView(FormShowParameter parameter, String billFormId, JSONObject meta, FormView parent) {
        super(parameter, billFormId, meta, parent);
        this.billFormId = billFormId;
        this.listMeta = meta.getJSONObject("list");
        this.entityType = EntityMetadataCache.getDataEntityType(meta.getString("entity"));
        String treeField = listMeta.getString("tree");
        this.treeListView = treeField == null ? null
                : new TreeListView(new TreeModel((GroupProp) entityType.getProperty(treeField)), this);
        this.billList = new BillList("billlistap", this);
        if (parameter instanceof ListShowParameter) {
            lookupFilters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
    }

    /** Opens the lookup (F7) of a field: a list of the field's entity whose picked rows become its value. */
    public static ListView openLookup(ListShowParameter parameter, List<QFilter> filters, FormView parent, String field) {
        JSONObject meta = EntityMetadataCache.getFormMeta(parameter.getBillFormId());
        if (meta == null || !meta.containsKey("list")) {
            meta = new JSONObject();
            meta.put("entity", parameter.getBillFormId());
            meta.put("list", new JSONObject());
        }
        FormView.print("form " + parameter.getBillFormId() + " lookup");
        ListView view = new ListView(parameter, parameter.getBillFormId(), meta, parent);
        view.lookupFilters.addAll(filters);
        view.f7Field = field;
        view.start();
        return view;
    }

    @Override
    protected void start() {
        JSONObject fields = listMeta.getJSONObject("fields");
        JSONObject listType = new JSONObject();
        listType.put("fields", fields == null ? new JSONObject() : fields);
        model = new kd.bos.mvc.form.DataModel(new DynamicObject(EntityMetadataCache.buildType(billFormId + "_list", listType)), this);
        createPlugins(listMeta.getJSONArray("plugins"));
        EventObject event = new EventObject(this);
        fire(p -> p.initialize());
        if (treeListView != null) {
            fireTree(p -> p.initializeTree(event));
            if (treeListView.getTreeModel().getRoot() == null) {
                treeListView.getTreeModel().setRoot(treeListView.getTreeModel().buildTree());
            }
            fireTree(p -> p.initTreeToolbar(event));
        }
        fire(p -> p.registerListener(event));
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
        refresh();
    }

    private void fireTree(java.util.function.Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Queries the rows again and prints them. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(lookupFilters);
        if (treeListView != null) {
            TreeModel treeModel = treeListView.getTreeModel();
            BuildTreeListFilterEvent treeEvent = new BuildTreeListFilterEvent(treeModel.getCurrentNodeId());
            fireTree(p -> p.buildTreeListFilter(treeEvent));
            if (!treeEvent.isCancel()) {
                addNodeFilter(treeModel, treeEvent);
            }
            QFilter listFilter = null;
            for (QFilter filter : treeEvent.getFilters()) {
                listFilter = listFilter == null ? filter : listFilter.and(filter);
            }
            treeModel.setListFilter(listFilter);
            filters.add(listFilter);
        }
        SetFilterEvent filterEvent = new SetFilterEvent();
        fireList(p -> p.setFilter(filterEvent));
        filters.addAll(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        rows = DataStore.query(entityType.getName(), filters.toArray(new QFilter[0]));
        selected = new ArrayList<>();
        DynamicObjectCollection pageData = new DynamicObjectCollection(entityType);
        pageData.addAll(rows);
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(pageData);
        fireList(p -> p.beforePackageData(packageEvent));
        printRows();
    }

    /** The host's own node filter: the rows of the current node's group and the groups below it. */
    private void addNodeFilter(TreeModel treeModel, BuildTreeListFilterEvent treeEvent) {
        TreeNode root = treeModel.getRoot();
        TreeNode node = root == null || treeModel.getCurrentNodeId() == null ? null : root.getTreeNode((String) treeModel.getCurrentNodeId());
        if (node == null || node == root) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        collectIds(node, ids);
        String field = treeModel.getGroupProp().getKind().equals("parent") ? "id" : treeModel.getGroupProp().getName();
        treeEvent.addQFilter(new QFilter(field, "in", ids));
    }

    private static void collectIds(TreeNode node, List<Long> ids) {
        ids.add(Long.parseLong(node.getId()));
        for (TreeNode child : node.getChildren()) {
            collectIds(child, ids);
        }
    }

    /** Prints each row's cells as the plugins package them. */
    public void printRows() {
        List<ColumnDesc> columns = columns();
        FormView.print("rows " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder("row " + i + " id=" + row.getPkValue());
            for (ColumnDesc column : columns) {
                Object value;
                if (column instanceof ListOperationColumnDesc) {
                    List<OperationColItem> items = new ArrayList<>();
                    for (String key : operations().keySet()) {
                        items.add(new OperationColItem(key));
                    }
                    value = items;
                } else {
                    value = column.getFieldPath() == null ? null : row.get(column.getFieldPath());
                }
                PackageDataEvent cell = new PackageDataEvent(column, row, value);
                fireList(p -> p.packageData(cell));
                line.append(' ').append(column.getKey()).append('=').append(cellText(cell.getFormatValue()));
            }
            FormView.print(line.toString());
        }
    }

    private static String cellText(Object value) {
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof OperationColItem) {
            List<String> visible = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (((OperationColItem) item).isVisible()) {
                    visible.add(((OperationColItem) item).getOperationKey());
                }
            }
            return visible.toString();
        }
        return FormView.text(value);
    }

    private List<ColumnDesc> columns() {
        List<ColumnDesc> columns = new ArrayList<>();
        JSONArray specs = listMeta.getJSONArray("columns");
        if (specs == null) {
            specs = new JSONArray();
            for (String name : new String[]{"number", "name"}) {
                if (entityType.getProperty(name) != null) {
                    specs.add(name);
                }
            }
        }
        for (Object spec : specs) {
            String[] keyAndKind = spec.toString().split(":");
            String[] keyAndPath = keyAndKind[0].split("=");
            String kind = keyAndKind.length > 1 ? keyAndKind[1] : "field";
            if ("dynamic".equals(kind)) {
                columns.add(new DynamicTextColumnDesc(keyAndPath[0]));
            } else if ("operation".equals(kind)) {
                columns.add(new ListOperationColumnDesc(keyAndPath[0]));
            } else {
                String path = keyAndPath.length > 1 ? keyAndPath[1] : keyAndPath[0];
                columns.add(new ColumnDesc(keyAndPath[0], path, entityType.getProperty(path.split("\\.")[0])));
            }
        }
        return columns;
    }

    private JSONObject operations() {
        JSONObject operations = listMeta.getJSONObject("operations");
        return operations == null ? new JSONObject() : operations;
    }

    /** A list operation works on chosen rows: with none chosen the host asks for one. */
    @Override
    public void doOperation(String key) {
        if (selected.isEmpty()) {
            FormView.print("tip: Choose a row first.");
            return;
        }
        super.doOperation(key);
    }

    /** A list operation changes the chosen rows as its "set" in the metadata says. */
    @Override
    protected void perform(String key) {
        // This stub writes the operation's "set" values straight onto each chosen row and saves
        // it. It runs none of the operation plugins or validation that an operation goes through
        // on the platform.
        JSONObject operation = operations().getJSONObject(key);
        if (operation == null || !operation.containsKey("set")) {
            return;
        }
        List<Object> done = new ArrayList<>();
        for (ListSelectedRow selectedRow : getSelectedRows()) {
            DynamicObject row = DataStore.load(entityType.getName(), selectedRow.getPrimaryKeyValue());
            operation.getJSONObject("set").forEach(row::set);
            DataStore.save(row);
            done.add(row.getPkValue());
        }
        FormView.print("success: " + key + " " + done);
    }

    @Override
    protected JSONArray controlSpecs() {
        return listMeta.getJSONArray("controls");
    }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        return "billlistap".equals(key) ? billList : super.createControl(key);
    }

    /** Chooses rows; the first is the focused row. */
    public void select(int[] indexes) {
        selected = new ArrayList<>();
        for (int index : indexes) {
            row(index);
            selected.add(index);
        }
    }

    public void hyperLinkClick(String fieldName, int index) {
        select(new int[]{index});
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList, fieldName, selectedRow(index)));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId(billFormId);
            show.setCustomParam("pkId", row(index).getPkValue());
            showForm(show);
        }
    }

    public void rowClick(int index) {
        select(new int[]{index});
        ListRowClickEvent event = new ListRowClickEvent(billList, index);
        fireList(p -> p.listRowClick(event));
    }

    public void activeView(String viewKey) {
        getPageCache().put("selectview", viewKey);
        ActiveViewEvent event = new ActiveViewEvent(this, viewKey);
        fireTree(p -> p.activeView(event));
    }

    /** Selects a tree node and lists its rows; no id leaves no node selected. */
    public void nodeClick(String nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        if (!nodeId.isEmpty()) {
            refresh();
        }
    }

    public void treeToolbarClick(String key) {
        EventObject event = new EventObject(new Control(key, this));
        fireTree(p -> p.treeToolbarClick(event));
    }

    /**
     * The rows picked in a lookup: a field's lookup sets them as the field's value, any other list
     * returns them to its opener; then the list closes.
     */
    public void pick(List<Object> ids) {
        ListSelectedRowCollection picked = null;
        if (!ids.isEmpty()) {
            picked = new ListSelectedRowCollection();
            for (Object id : ids) {
                int index = indexOf(id);
                picked.add(selectedRow(index));
            }
        }
        if (f7Field != null && picked != null) {
            List<Object> pks = new ArrayList<>();
            picked.forEach(row -> pks.add(row.getPrimaryKeyValue()));
            boolean many = "mulbasedata".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) parent.getModel().getProperty(f7Field)).getKind());
            parent.getModel().setValue(f7Field, many ? pks : pks.get(0));
        } else if (f7Field == null) {
            returnDataToParent(picked);
        }
        close();
    }

    private int indexOf(Object id) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(id))) {
                return i;
            }
        }
        throw new IllegalArgumentException("Row " + id + " is not in the list");
    }

    private DynamicObject row(int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IllegalArgumentException("No row " + index + " in the list");
        }
        return rows.get(index);
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = row(index);
        return new ListSelectedRow(row.getPkValue(), row.containsProperty("name") ? FormView.text(row.get("name")) : null);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        selected.forEach(index -> collection.add(selectedRow(index)));
        return collection;
    }

    public ListSelectedRowCollection getAllRows() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            collection.add(selectedRow(i));
        }
        return collection;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public ListModel getListModel() {
        return new ListModel(entityType);
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : rows.get(selected.get(0)).getPkValue();
    }

    /** The list's model: the entity it lists. */
    public static class ListModel {
        private final EntityType dataEntityType;

        ListModel(EntityType dataEntityType) {
            this.dataEntityType = dataEntityType;
        }

        public EntityType getDataEntityType() {
            return dataEntityType;
        }
    }
}
