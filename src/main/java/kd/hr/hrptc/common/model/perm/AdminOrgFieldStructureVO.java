package kd.hr.hrptc.common.model.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The administrative organization structures of one admin-org dimension field.
 */
public class AdminOrgFieldStructureVO {

    private List<AdminOrgStructureVO> structures = new ArrayList<>();

    public List<AdminOrgStructureVO> getStructures() {
        return structures;
    }

    /**
     * The structures keyed by id, built from the list on each call.
     */
    public Map<String, AdminOrgStructureVO> getStructureVOMap() {
        Map<String, AdminOrgStructureVO> map = new LinkedHashMap<>();
        for (AdminOrgStructureVO structure : structures) {
            map.put(structure.getId(), structure);
        }
        return map;
    }

    /**
     * A copy of the structure list.
     */
    public List<AdminOrgStructureVO> _getStructureVOList() {
        return new ArrayList<>(structures);
    }
}
