package kd.hr.hrptc.business.share;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.esdata.EsIndexStore;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareConfigBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareFilterRangeBo;

/**
 * Saves and reads report shares (hrptmc_sharerecord). A share holds the shared rows under a data
 * index: the subscription result's when shared from one, else a new one made when it is saved.
 */
public class ReportShareConfigService {

    private static final HRBaseServiceHelper SHARE_RECORD_HELPER = new HRBaseServiceHelper("hrptmc_sharerecord");

    /** Share status of a share in force. */
    private static final String SHARE_STATUS_NORMAL = "normal";

    /** Run status of a share whose data is stored. */
    private static final String RUN_STATUS_DONE = "1";

    /**
     * The enabled message channels, number to name.
     */
    public Map<String, String> getMsgCenterEnableMsgChannels() {
        DynamicObject[] channels = new HRBaseServiceHelper("msg_channel")
                .query("number,name", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        Map<String, String> channelMap = Maps.newLinkedHashMapWithExpectedSize(channels.length);
        for (DynamicObject channel : channels) {
            channelMap.put(channel.getString("number"), channel.getString("name"));
        }
        return channelMap;
    }

    /**
     * Saves the share with its data: the rows under the given subscription result's index, or,
     * without one, the report's rows matching the share's filters under a new index.
     */
    public void saveReportShareConfigBo(ReportShareConfigBo shareConfigBo, String reportEsIndexId) {
        DynamicObject shareRecord = SHARE_RECORD_HELPER.generateEmptyDynamicObject();
        shareRecord.set("shareuser", shareConfigBo.getShareUserId());
        shareRecord.set("receiveuser", shareConfigBo.getReceiveUsers());
        shareRecord.set("report", shareConfigBo.getReportId());
        shareRecord.set("reportnumber", shareConfigBo.getReportNumber());
        shareRecord.set("reportname", shareConfigBo.getReportName());
        shareRecord.set("expiration", shareConfigBo.getExpiration());
        shareRecord.set("noticetype", shareConfigBo.getNoticeType());
        shareRecord.set("content", shareConfigBo.getContent());
        shareRecord.set("sharesource", shareConfigBo.getShareSource());
        shareRecord.set("subscribe", shareConfigBo.getReportSubscribeId());
        shareRecord.set("onlyqueryresult", shareConfigBo.isOnlyQueryResult());
        shareRecord.set("reportqfilter", shareConfigBo.getReportQFilterStr());
        if (shareConfigBo.getShareFilterRangeBoList() != null) {
            shareRecord.set("filterrange", SerializationUtils.toJsonString(shareConfigBo.getShareFilterRangeBoList()));
        }
        shareRecord.set("createtime", new Date());
        shareRecord.set("sharestatus", SHARE_STATUS_NORMAL);

        String esIndex = reportEsIndexId;
        if (HRStringUtils.isEmpty(esIndex)) {
            esIndex = EsIndexStore.createIndex(ReportManageService.queryReportData(shareConfigBo.getReportId(),
                    parseQFilters(shareConfigBo.getReportQFilterStr())));
        }
        List<Map<String, Object>> rows = EsIndexStore.getRows(esIndex);
        shareRecord.set("esindex", esIndex);
        shareRecord.set("count", rows == null ? 0 : rows.size());
        shareRecord.set("runstatus", RUN_STATUS_DONE);
        SHARE_RECORD_HELPER.saveOne(shareRecord);
    }

    /**
     * The share's runstatus, sharestatus and expiration, or null when there is no such share.
     */
    public DynamicObject queryExpirationAndStatus(Long shareRecordId) {
        return SHARE_RECORD_HELPER.queryOne("runstatus,sharestatus,expiration",
                new QFilter[]{new QFilter("id", "=", shareRecordId)});
    }

    /**
     * The share as saved, with its share time and data index (null once the data has been
     * cleaned).
     */
    public ReportShareConfigBo getReportShareConfigBo(Long shareRecordId) {
        DynamicObject shareRecord = SHARE_RECORD_HELPER.loadSingle(shareRecordId);
        ReportShareConfigBo shareConfigBo = new ReportShareConfigBo();
        shareConfigBo.setReportId(shareRecord.getLong("report"));
        shareConfigBo.setReportNumber(shareRecord.getString("reportnumber"));
        shareConfigBo.setReportName(shareRecord.getLocaleString("reportname"));
        shareConfigBo.setShareUserId(shareRecord.getLong("shareuser"));
        shareConfigBo.setReceiveUsers(shareRecord.getDynamicObjectCollection("receiveuser").stream()
                .map(receiveUser -> receiveUser.getLong("fbasedataid_id")).collect(Collectors.toList()));
        shareConfigBo.setOnlyQueryResult(shareRecord.getBoolean("onlyqueryresult"));
        shareConfigBo.setExpiration(shareRecord.getDate("expiration"));
        shareConfigBo.setNoticeType(shareRecord.getString("noticetype"));
        shareConfigBo.setContent(shareRecord.getLocaleString("content"));
        shareConfigBo.setShareSource(shareRecord.getString("sharesource"));
        DynamicObject subscribe = shareRecord.getDynamicObject("subscribe");
        shareConfigBo.setReportSubscribeId(subscribe == null ? null : subscribe.getLong("id"));
        shareConfigBo.setReportQFilterStr(shareRecord.getString("reportqfilter"));
        String filterRange = shareRecord.getString("filterrange");
        if (HRStringUtils.isNotEmpty(filterRange)) {
            shareConfigBo.setShareFilterRangeBoList(
                    SerializationUtils.fromJsonStringToList(filterRange, ReportShareFilterRangeBo.class));
        }
        shareConfigBo.setShareTime(shareRecord.getDate("createtime"));
        String esIndex = shareRecord.getString("esindex");
        shareConfigBo.setEsIndex(HRStringUtils.isEmpty(esIndex) ? null : esIndex);
        return shareConfigBo;
    }

    /**
     * The filters of a JSON array of serialized QFilters; none for an empty text.
     */
    private List<QFilter> parseQFilters(String qFilterStr) {
        if (HRStringUtils.isEmpty(qFilterStr)) {
            return Lists.newArrayList();
        }
        return JSON.parseArray(qFilterStr, String.class).stream()
                .map(QFilter::fromSerializedString).collect(Collectors.toList());
    }
}
