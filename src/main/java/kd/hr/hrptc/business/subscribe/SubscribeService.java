package kd.hr.hrptc.business.subscribe;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrptc.business.datamerge.EsIdxRefConfigEnum;
import kd.hr.hrptc.business.datamerge.SubscribeDataClearService;

/**
 * Reads the stored results of subscription runs.
 */
public class SubscribeService {

    private static final SubscribeService INSTANCE = new SubscribeService();

    public static SubscribeService getInstance() {
        return INSTANCE;
    }

    /**
     * The results of a report's subscriptions that still hold data, made between the two days (both
     * included, either may be null), with id, user, name, createtime, esindex and count.
     */
    public DynamicObject[] querySubData(Long reportId, Date startDate, Date endDate) {
        return SubscribeDataClearService.queryHoldingData(EsIdxRefConfigEnum.SUBSCRIBE,
                "id,user,name,createtime,esindex,count", reportId, startDate, endDate);
    }
}
