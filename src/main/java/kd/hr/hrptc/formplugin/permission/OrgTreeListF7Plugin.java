package kd.hr.hrptc.formplugin.permission;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The list plugin of the admin-org lookup hrptc_orgtreelistf7: it offers only the admin orgs of the
 * org structures named in the custom param struct_project_ids (a JSON list of structure ids).
 */
public class OrgTreeListF7Plugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(OrgTreeListF7Plugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            super.setFilter(e);
            String structProjectIds = (String) getView().getFormShowParameter().getCustomParam("struct_project_ids");
            if (HRStringUtils.isNotEmpty(structProjectIds)) {
                List<Long> ids = SerializationUtils.fromJsonStringToList(structProjectIds, Long.class);
                e.getQFilters().add(new QFilter("structproject", "in", ids));
            }
        } catch (Exception exception) {
            LOGGER.error("setFilter_error_", exception);
        }
    }
}
