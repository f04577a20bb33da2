/*
 * Shared default methods that sort report query fields into permission dimension types and build
 * the keys the permission forms group them by. getFieldDimType resolves the field with
 * getFieldProperty and picks the type from that property. getMergeDimKey turns a field and its
 * type into the key under which the same dimension from different reports merges.
 * getAdminOrgFieldStructList runs getFieldDimType over a field set and gives each admin-org field
 * the full list of structure projects.
 */
package kd.hr.hrptc.common.constant.perm;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.common.model.perm.AdminOrgFieldStructureVO;
import kd.hr.hrptc.common.model.perm.AdminOrgStructureVO;
import kd.hr.hrptc.common.model.perm.FieldDimType;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * Helpers and dimension rules shared by the user report permission forms.
 */
public interface ReportUserPermConstants {

    /**
     * As interface fields these are implicitly public static final, so one instance of each helper
     * is shared by every implementer.
     */
    HRBaseServiceHelper USER_PERM_HELPER = new HRBaseServiceHelper("hrptc_userperm");

    HRBaseServiceHelper REP_FIELD_MAP_HELPER = new HRBaseServiceHelper("hrptmc_rptdimmap");

    HRBaseServiceHelper QUERY_FIELD_HELPER = new HRBaseServiceHelper("hrptmc_anobjqueryfield");

    /**
     * The dimension type of a query field: a combo is COMBO, a business unit BU, a reference to the
     * administrative organization ADMIN_ORG, anything else BASE_DATA.
     */
    default String getFieldDimType(QueryFieldBo queryFieldBo) {
        DynamicProperty property = getFieldProperty(EntityMetadataCache.getDataEntityType(queryFieldBo.getEntityNumber()),
                queryFieldBo.getFieldPath());
        // instanceof is false for null, so an unresolved path passes the first two checks, fails
        // the null guard of the third and ends as BASE_DATA.
        if (property instanceof ComboProp) {
            return FieldDimType.COMBO.getValue();
        } else if (property instanceof OrgProp) {
            return FieldDimType.BU.getValue();
        } else if (property != null && "haos_adminorghr".equals(property.getRefEntity())) {
            return FieldDimType.ADMIN_ORG.getValue();
        }
        return FieldDimType.BASE_DATA.getValue();
    }

    /**
     * The key merging fields of one dimension across reports, E being the field entity: "E$field"
     * for a combo, "E#orgFunc#viewScheme" for a business unit, "E" otherwise.
     */
    default String getMergeDimKey(MainEntityTypeUtil mainEntityTypeUtil, QueryFieldBo queryFieldBo, String fieldDimType) {
        String entityNumber = queryFieldBo._getFieldEntityNumber();
        if (FieldDimType.COMBO.getValue().equals(fieldDimType)) {
            // For example field entity E and field f give E$f, so the same combo field in two
            // reports shares one key.
            return entityNumber + "$" + queryFieldBo.getFieldNumber();
        } else if (FieldDimType.BU.getValue().equals(fieldDimType)) {
            // Metadata here comes from mainEntityTypeUtil, not from EntityMetadataCache as in
            // getFieldDimType.
            DynamicProperty fieldProperty = getFieldProperty(
                    mainEntityTypeUtil.getMainEntityType(queryFieldBo.getEntityNumber()), queryFieldBo.getFieldPath());
            if (fieldProperty instanceof OrgProp) {
                OrgViewSchemeProp orgViewScheme = ((OrgProp) fieldProperty).getOrgViewScheme();
                String orgViewSchemeNumber = orgViewScheme == null ? null : orgViewScheme.getNumber();
                // A missing view scheme puts the text null in the key, as in E#F#null with F the
                // org function, so BU fields without a scheme still merge when entity and function
                // match.
                return entityNumber + "#" + ((OrgProp) fieldProperty).getOrgFunc() + "#" + orgViewSchemeNumber;
            }
        }
        // Base data, admin org and a BU field whose property is not an OrgProp all fall back to
        // the bare field entity, so such fields on one entity merge.
        return entityNumber;
    }

    /**
     * Every organization structure project for each administrative organization field, keyed by
     * {@link #getAdminOrgFieldUniqueKey}.
     */
    default Map<String, AdminOrgFieldStructureVO> getAdminOrgFieldStructList(IFormView view,
                                                                             Collection<QueryFieldBo> queryFieldBos) {
        Map<String, AdminOrgFieldStructureVO> structureVOMap = Maps.newHashMapWithExpectedSize(queryFieldBos.size());
        DynamicObject[] structProjects = null;
        for (QueryFieldBo queryFieldBo : queryFieldBos) {
            if (!FieldDimType.ADMIN_ORG.getValue().equals(getFieldDimType(queryFieldBo))) {
                continue;
            }
            // Structure projects are queried at most once, on the first admin-org field; with no
            // such field, no query runs.
            if (structProjects == null) {
                // An empty filter array fetches every structure project, reading only id and name.
                structProjects = new HRBaseServiceHelper("haos_structproject").query("id,name", new QFilter[0]);
            }
            AdminOrgFieldStructureVO structureVO = new AdminOrgFieldStructureVO();
            for (DynamicObject structProject : structProjects) {
                structureVO.getStructures().add(
                        new AdminOrgStructureVO(structProject.getString("id"), structProject.getString("name")));
            }
            // Fields that give the same key overwrite each other, and the last one is kept.
            structureVOMap.put(getAdminOrgFieldUniqueKey(queryFieldBo.getEntityNumber(), queryFieldBo.getFieldNumber(),
                    queryFieldBo._getFieldEntityNumber()), structureVO);
        }
        return structureVOMap;
    }

    default String getAdminOrgFieldUniqueKey(String entityNumber, String fieldNumber, String fieldEntityNumber) {
        // For example entity E, field f and field entity F give E#f#F.
        return String.join("#", entityNumber, fieldNumber, fieldEntityNumber);
    }

    /**
     * The property at a (possibly dotted) path, following references; null when there is none.
     */
    default DynamicProperty getFieldProperty(MainEntityType mainEntityType, String fieldPath) {
        String[] names = fieldPath.split("\\.");
        DynamicProperty property = mainEntityType.getProperty(names[0]);
        // Each later segment is looked up on the entity the previous property references, so a
        // path a.b reads b on the reference entity of a.
        for (int i = 1; i < names.length && property != null; i++) {
            // A segment reached through a property with no reference entity ends the walk with
            // null.
            property = property.getRefEntity() == null ? null
                    : EntityMetadataCache.getDataEntityType(property.getRefEntity()).getProperty(names[i]);
        }
        return property;
    }
}
