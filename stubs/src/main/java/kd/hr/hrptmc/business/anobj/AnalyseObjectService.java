// Stand-in for the report-management application: builds query field bos from stored query field rows.
package kd.hr.hrptmc.business.anobj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

public class AnalyseObjectService {
    private static final AnalyseObjectService INSTANCE = new AnalyseObjectService();

    public static AnalyseObjectService getInstance() {
        return INSTANCE;
    }

    /** One bo per hrptmc_anobjqueryfield row, with the row's id; the field path is followed through references. */
    public List<QueryFieldBo> assembleQueryFields(DynamicObject[] queryFieldDys) {
        List<QueryFieldBo> bos = new ArrayList<>(queryFieldDys.length);
        for (DynamicObject queryFieldDy : queryFieldDys) {
            QueryFieldBo bo = new QueryFieldBo();
            bo.setId(queryFieldDy.getString("id"));
            bo.setEntityNumber(queryFieldDy.getString("entitynumber"));
            bo.setFieldPath(queryFieldDy.getString("fieldpath"));
            bo.setFieldNumber(queryFieldDy.getString("fieldnumber"));
            String holder = bo.getEntityNumber();
            DynamicProperty property = null;
            for (String name : bo.getFieldPath().split("\\.")) {
                if (property != null) {
                    holder = property.getRefEntity();
                }
                property = EntityMetadataCache.getDataEntityType(holder).getProperty(name);
            }
            String refEntity = property.getRefEntity();
            bo._setFieldEntityNumber(refEntity == null ? holder : refEntity);
            bo.setBaseDataNum(refEntity);
            if (property instanceof ComboProp) {
                List<Map<String, String>> items = new ArrayList<>();
                ((ComboProp) property).getItems().forEach((value, caption) -> {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("value", value);
                    item.put("caption", caption);
                    items.add(item);
                });
                bo.setData(items);
            }
            bos.add(bo);
        }
        return bos;
    }
}
