package kd.hr.hrptc.business.subscribe;

import java.util.List;

import kd.hr.hrptc.business.datamerge.EsIdxRefConfigEnum;
import kd.hr.hrptc.business.datamerge.SubscribeDataClearService;

/**
 * Queries over the reports that subscriptions refer to.
 */
public class SubscribeRecordService {

    /**
     * The ids of the reports whose subscription results still hold data.
     */
    public static List<Long> querySubRefAllReportId() {
        return SubscribeDataClearService.queryHoldingReportIds(EsIdxRefConfigEnum.SUBSCRIBE);
    }
}
