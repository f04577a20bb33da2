// Stand-in for the host platform: the control of a multi-combo field; new items are shown.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class MulComboEdit extends FieldEdit {
    public MulComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        FormView.print("items " + getKey() + " " + items);
    }
}
