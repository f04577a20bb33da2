package kd.hr.hrptc.business.datamerge;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.esdata.EsIndexStore;

/**
 * Lists and clears the stored result data of subscriptions and shares. A record holds data while
 * its index ("esindex") is set; clearing empties it, so its list then says the data was cleaned.
 */
public class SubscribeDataClearService {

    private static final Log LOGGER = LogFactory.getLog(SubscribeDataClearService.class);

    private static final String ESINDEX = "esindex";

    /**
     * Clears the data of the given records: each record's index is emptied, and the index's rows
     * are dropped once no record of any kind holds it (a share made from a subscription result
     * holds the result's index).
     *
     * @param type        the kind of the records
     * @param idToEsIndex record id to its index
     */
    public static void doClear(EsIdxRefConfigEnum type, Map<Long, String> idToEsIndex) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(type.getEntityNumber());
        for (Map.Entry<Long, String> entry : idToEsIndex.entrySet()) {
            DynamicObject record = helper.loadSingle(entry.getKey());
            if (record != null) {
                record.set(ESINDEX, null);
                helper.saveOne(record);
            }
            String esIndex = entry.getValue();
            if (HRStringUtils.isNotEmpty(esIndex) && !isEsIndexHeld(esIndex)) {
                EsIndexStore.dropIndex(esIndex);
                LOGGER.info("SubscribeDataClearService dropped index {}", esIndex);
            }
        }
    }

    /**
     * The records of a report that still hold data, made between the two days (both included,
     * either may be null).
     *
     * @param selectFields the fields to fill, "esindex" among them
     */
    public static DynamicObject[] queryHoldingData(EsIdxRefConfigEnum type, String selectFields, Long reportId,
            Date startDate, Date endDate) {
        List<QFilter> filters = Lists.newArrayList(new QFilter("report", "=", reportId));
        if (startDate != null) {
            filters.add(new QFilter("createtime", ">=", DateUtils.truncate(startDate, Calendar.DATE)));
        }
        if (endDate != null) {
            filters.add(new QFilter("createtime", "<", DateUtils.addDays(DateUtils.truncate(endDate, Calendar.DATE), 1)));
        }
        DynamicObject[] records = new HRBaseServiceHelper(type.getEntityNumber())
                .query(selectFields, filters.toArray(new QFilter[0]));
        return Arrays.stream(records).filter(record -> HRStringUtils.isNotEmpty(record.getString(ESINDEX)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * The ids of the reports that have records still holding data.
     */
    public static List<Long> queryHoldingReportIds(EsIdxRefConfigEnum type) {
        DynamicObject[] records = new HRBaseServiceHelper(type.getEntityNumber())
                .query("report,esindex", new QFilter[0]);
        return Arrays.stream(records).filter(record -> HRStringUtils.isNotEmpty(record.getString(ESINDEX)))
                .map(record -> record.getLong("report")).distinct().collect(Collectors.toList());
    }

    private static boolean isEsIndexHeld(String esIndex) {
        return Arrays.stream(EsIdxRefConfigEnum.values())
                .anyMatch(type -> new HRBaseServiceHelper(type.getEntityNumber())
                        .isExists(new QFilter(ESINDEX, "=", esIndex)));
    }
}
