package kd.hr.hrptc.business.share;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrptc.business.datamerge.EsIdxRefConfigEnum;
import kd.hr.hrptc.business.datamerge.SubscribeDataClearService;

/**
 * Reads the stored data of report shares.
 */
public class ReportShareService {

    private static final ReportShareService INSTANCE = new ReportShareService();

    public static ReportShareService getInstance() {
        return INSTANCE;
    }

    /**
     * The share records of a report that still hold data, made between the two days (both
     * included, either may be null), with id, shareuser, reportname, createtime, esindex and count.
     */
    public DynamicObject[] queryShareData(Long reportId, Date startDate, Date endDate) {
        return SubscribeDataClearService.queryHoldingData(EsIdxRefConfigEnum.SHARERE,
                "id,shareuser,reportname,createtime,esindex,count", reportId, startDate, endDate);
    }

    /**
     * The ids of the reports whose share records still hold data.
     */
    public List<Long> queryShareRefAllReportId() {
        return SubscribeDataClearService.queryHoldingReportIds(EsIdxRefConfigEnum.SHARERE);
    }
}
