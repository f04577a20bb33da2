// Stand-in for the report-management application: reads a report form's filters (custom param
// "filterdata") and builds the where-filters of the values filled in on the form, keyed by the
// filter's field alias. The user display scheme (userdispscm) picks how the report is shown, not
// which rows it returns, so it makes no where-filter.
package kd.hr.hrptmc.formplugin.web.repdesign.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.repdesign.info.RptFilterInfo;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;

public class ReportFilterService {
    private final AbstractFormPlugin plugin;
    private final IDataModel model;

    public ReportFilterService(AbstractFormPlugin plugin, IPageCache rptCacheService, IDataModel model) {
        this.plugin = plugin;
        this.model = model;
    }

    public RptFilterInfo getRptFilterInfo(boolean isQuery) {
        List<QFilter> where = new ArrayList<>();
        String filterData = (String) plugin.getView().getFormShowParameter().getCustomParam("filterdata");
        List<FilterBo> filters = filterData == null || filterData.isEmpty() ? new ArrayList<>() : JSON.parseArray(filterData, FilterBo.class);
        for (FilterBo filter : filters) {
            String alias = filter.getFieldAlias();
            Object value = model.getProperty(alias) == null || "userdispscm".equals(alias) ? null : model.getValue(alias);
            if (value instanceof DynamicObject) {
                where.add(new QFilter(alias, "=", ((DynamicObject) value).getPkValue()));
            } else if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                List<Object> ids = new ArrayList<>();
                for (Object row : (Collection<?>) value) {
                    ids.add(((DynamicObject) row).get("fbasedataid_id"));
                }
                where.add(new QFilter(alias, "in", ids));
            } else if (value != null && !(value instanceof Collection) && !"".equals(value)) {
                where.add(new QFilter(alias, "=", value));
            }
        }
        RptFilterInfo info = new RptFilterInfo();
        info.setWhereQFilter(where);
        return info;
    }
}
