// Stand-in for the host platform: the grid of a list's rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final ListView view;

    public BillList(String key, ListView view) {
        super(key, view);
        this.view = view;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return view.getAllRows();
    }

    public String getBillFormId() {
        return view.getBillFormId();
    }
}
