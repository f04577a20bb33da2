// Stand-in for the host platform: a custom (front-end) control; the data sent to it is shown.
package kd.bos.ext.form.control;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        FormView.print("control " + getKey() + " " + SerializationUtils.toJsonString(data));
    }
}
