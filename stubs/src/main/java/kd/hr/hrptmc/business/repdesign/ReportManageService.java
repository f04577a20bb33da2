// Stand-in for the report-management application: reads report designs and runs reports on the stored rows.
package kd.hr.hrptmc.business.repdesign;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ReportManageService {
    /** The hrptmc_workrpt rows of the reports. */
    public static DynamicObject[] getBatchWorkRpt(Collection<?> reportManageIds) {
        return DataStore.query("hrptmc_workrpt", new QFilter("rptmanage", "in", reportManageIds)).toArray(new DynamicObject[0]);
    }

    /** The hrptmc_rptconfig rows of the work reports. */
    public static DynamicObject[] getBatchRptConfigs(Collection<Object> workRptIds) {
        return DataStore.query("hrptmc_rptconfig", new QFilter("workrpt", "in", workRptIds)).toArray(new DynamicObject[0]);
    }

    /**
     * Runs the report: the rows of its analysis object's root entity that match the filters (whose
     * properties are column aliases), one map per row from column alias to the shown text.
     */
    public static List<Map<String, Object>> queryReportData(Long reportId, List<QFilter> where) {
        DynamicObject anObj = DataStore.load("hrptmc_reportmanage", reportId).getDynamicObject("anobj");
        List<DynamicObject> columns = DataStore.query("hrptmc_anobjqueryfield", new QFilter("anobj", "=", anObj.getPkValue()));
        Map<String, String> aliasToPath = new HashMap<>();
        for (DynamicObject column : columns) {
            aliasToPath.put(column.getString("fieldnumber"), column.getString("fieldpath"));
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : where == null ? new ArrayList<QFilter>() : where) {
            JSONObject map = JSON.parseObject(filter.toSerializedString());
            toPaths(map, aliasToPath);
            filters.add(QFilter.fromSerializedString(map.toJSONString()));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : DataStore.query(anObj.getString("entity"), filters.toArray(new QFilter[0]))) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (DynamicObject column : columns) {
                shown.put(column.getString("fieldnumber"), showValue(row, column.getString("fieldpath")));
            }
            result.add(shown);
        }
        return result;
    }

    private static void toPaths(JSONObject map, Map<String, String> aliasToPath) {
        String property = map.getString("p");
        map.put("p", aliasToPath.getOrDefault(property, property));
        for (Object nest : map.getJSONArray("nests")) {
            toPaths((JSONObject) ((List<?>) nest).get(1), aliasToPath);
        }
    }

    private static String showValue(DynamicObject row, String path) {
        int dot = path.lastIndexOf('.');
        DynamicObject holder = dot < 0 ? row : (DynamicObject) row.get(path.substring(0, dot));
        if (holder == null) {
            return null;
        }
        String name = path.substring(dot + 1);
        Object value = holder.get(name);
        DynamicProperty property = holder.getDataEntityType().getProperty(name);
        if (value == null) {
            return null;
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        } else if (property instanceof ComboProp) {
            return ((ComboProp) property).getItemByName(value.toString());
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }
}
