package kd.hr.hrptc.business.subscribe;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.common.model.subscribe.ReportMySubscribeBo;

/**
 * Reads the results of a user's subscriptions (hrptmc_mysubscribe).
 */
public class ReportMySubscribeService {

    private static final HRBaseServiceHelper MY_SUBSCRIBE_HELPER = new HRBaseServiceHelper("hrptmc_mysubscribe");

    /**
     * A subscription result with its report and data index; the index is null once the data has
     * been cleaned.
     */
    public ReportMySubscribeBo getMySubscribeBo(Long mySubscribeId) {
        DynamicObject mySubscribe = MY_SUBSCRIBE_HELPER.loadSingle(mySubscribeId);
        ReportMySubscribeBo mySubscribeBo = new ReportMySubscribeBo();
        mySubscribeBo.setId(mySubscribeId);
        mySubscribeBo.setReportId(mySubscribe.getLong("report"));
        mySubscribeBo.setReportName(mySubscribe.getString("name"));
        mySubscribeBo.setReportNumber(mySubscribe.getString("report.number"));
        String esIndex = mySubscribe.getString("esindex");
        mySubscribeBo.setEsIndex(HRStringUtils.isEmpty(esIndex) ? null : esIndex);
        mySubscribeBo.setSubscribeTime(mySubscribe.getDate("createtime"));
        return mySubscribeBo;
    }
}
