// Stand-in for the report-management application: the plugin of a report's form. It shows the
// report's rows in the "reportlistap" control: the stored rows of the data index it is opened with
// (a subscription's or share's result), else the report run now with the form's filter values.
package kd.hr.hrptmc.formplugin.web.repdesign;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.esdata.EsIndexStore;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.formplugin.web.repdesign.service.ReportFilterService;

public class ReportPreViewServicePlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        DynamicObject report = DataStore.query("hrptmc_reportmanage", new QFilter("number", "=", parameter.getFormId())).get(0);
        if (parameter.getCustomParam("reportId") == null) {
            parameter.setCustomParam("reportId", report.getPkValue());
        }
        if (parameter.getCustomParam("filterdata") == null) {
            parameter.setCustomParam("filterdata", report.getString("filterdata"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showRows();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("query".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            showRows();
        }
    }

    public IPageCache getRptCacheService() {
        return getPageCache();
    }

    private void showRows() {
        FormShowParameter parameter = getView().getFormShowParameter();
        String index = (String) parameter.getCustomParam("reportEsIndexId");
        List<Map<String, Object>> rows;
        if (index != null) {
            rows = EsIndexStore.getRows(index);
        } else {
            List<QFilter> where = new ReportFilterService(this, getRptCacheService(), getModel()).getRptFilterInfo(true).getWhereQFilter();
            rows = ReportManageService.queryReportData((Long) parameter.getCustomParam("reportId"), where);
        }
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("method", "loadData");
        data.put("rows", rows);
        CustomControl control = getView().getControl("reportlistap");
        control.setData(data);
    }
}
