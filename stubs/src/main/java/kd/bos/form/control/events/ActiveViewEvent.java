// Stand-in for the host platform: a list switching its view (e.g. to the card view).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ActiveViewEvent extends EventObject {
    private final String view;

    public ActiveViewEvent(Object source, String view) {
        super(source);
        this.view = view;
    }

    public String getView() {
        return view;
    }
}
