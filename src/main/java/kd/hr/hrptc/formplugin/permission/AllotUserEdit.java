/*
 * Form plugin for a dialog that assigns report permissions to one user. It restores the user,
 * validity dates and permission payload from the allotUserVO custom parameter, and returns a new
 * AllotUserVO to the parent on the enter operation. It talks to the custom control assignmember by
 * sending method/value messages, and gets edits back as custom events. The updateDataRangeData
 * event stores the range payload in the page cache, and enter prefers that payload over the
 * original parameter. The openDataRangeFieldF7 event opens a modal base data list; its close
 * callback decodes the report id and index from the action id and sends the selection back to the
 * control.
 */
package kd.hr.hrptc.formplugin.permission;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.LongProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.utils.IDStringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.common.constant.permission.EntityConstants;
import kd.hr.hrptc.formplugin.perm.ReportUserPermEdit;
import kd.hr.hrptc.formplugin.perm.model.AllotUserVO;
import kd.hr.hrptc.formplugin.perm.model.PermFieldData;
import kd.hr.hrptc.formplugin.perm.model.PermGroup;
import kd.hr.hrptc.formplugin.perm.model.RptAllotUserPermReturnVO;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermDataRangeReturnVO;

public class AllotUserEdit extends AbstractFormPlugin implements EntityConstants, BeforeF7SelectListener {

  /**
   * Used both as the custom parameter name passed to the list form and as the page cache key that
   * carries the include-subordinates flag from opening the list to its close callback.
   */
  public static String INCLUDE_SUB = "includesub";
  private static final String OP_ENTER = "enter";
  /**
   * Entries are logged under ReportUserPermEdit's logger name, not this class's.
   */
  private static final Log LOGGER = LogFactory.getLog(ReportUserPermEdit.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit basedataEdit = getControl("user");
    // The beforeF7Select handler in this class leaves the event unchanged, so the user picker
    // opens without extra filters.
    basedataEdit.addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    FormShowParameter parameter = getView().getFormShowParameter();
    String voStr = (String) parameter.getCustomParam("allotUserVO");
    AllotUserVO vo = SerializationUtils.fromJsonString(voStr, AllotUserVO.class);
    // The user is set only for a non-empty id, but both dates are always written, so a missing
    // date clears its field.
    if (IDStringUtils.idNotEmpty(vo.getUserId())) {
      getModel().setValue("user", vo.getUserId());
    }
    getModel().setValue("startdate", vo.getStartDate());
    getModel().setValue("enddate", vo.getEndDate());

    // Hands the stored permission payload to the custom control so it can render the current data
    // ranges.
    invokeCustomPlugin("loadData", vo.getVo());
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Checks run in this order: user, duplicate user, start date, end date, then required
    // dimensions. The first failure shows one tip and cancels, so only one problem is reported per
    // attempt.
    String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
    if (OP_ENTER.equals(operateKey)) {
      DynamicObject userDy = (DynamicObject) getModel().getValue("user");
      Date startDate = (Date) getModel().getValue("startdate");
      Date endDate = (Date) getModel().getValue("enddate");
      if (null == userDy) {
        getView().showTipNotification(
            ResManager.loadKDString("请填写“用户”。", "AllotUserEdit_1", "hrmp-hrptc-formplugin", new Object[0]));
        args.setCancel(true);
        return;
      }
      // selectedUserIds lists users the parent already holds permission data for; the chosen
      // user's id is matched against it.
      List<Long> selectedUserIds = (List<Long>) getView().getFormShowParameter().getCustomParam("selectedUserIds");
      if (!CollectionUtils.isEmpty(selectedUserIds) && selectedUserIds.contains(userDy.getLong("id"))) {
        getView().showTipNotification(String.format(ResManager.loadKDString("用户%s已存在权限数据，无法重复添加。",
            "AllotUserEdit_6", "hrmp-hrptc-formplugin", new Object[0]), userDy.getLocaleString("name")));
        args.setCancel(true);
        return;
      }
      if (null == startDate) {
        getView().showTipNotification(
            ResManager.loadKDString("请填写“权限有效期“开始日期。", "AllotUserEdit_2", "hrmp-hrptc-formplugin", new Object[0]));
        args.setCancel(true);
        return;
      }
      if (null == endDate) {
        getView().showTipNotification(
            ResManager.loadKDString("请填写“权限有效期“结束日期。", "AllotUserEdit_3", "hrmp-hrptc-formplugin", new Object[0]));
        args.setCancel(true);
        return;
      }
      AllotUserVO allotUserVO = new AllotUserVO();
      allotUserVO.setUserId(userDy.getLong("id"));
      allotUserVO.setStartDate(startDate);
      allotUserVO.setEndDate(endDate);
      RptAllotUserPermReturnVO vo = new RptAllotUserPermReturnVO();
      List<PermGroup> mergeRepPermData;
      // If the control reported any edit, its latest payload is used; otherwise the payload the
      // dialog was opened with is returned unchanged.
      String permData = getView().getPageCache().get("CACHE_KEY_IS_PERM_DATA_CHANGE");
      if (StringUtils.isEmpty(permData)) {
        String voStr = (String) getView().getFormShowParameter().getCustomParam("allotUserVO");
        AllotUserVO oldAllotUserVO = SerializationUtils.fromJsonString(voStr, AllotUserVO.class);
        mergeRepPermData = oldAllotUserVO.getVo().getMergeRepPermData();
      } else {
        UserRepPermDataRangeReturnVO rangeReturnVO = JSONObject.parseObject(permData,
            UserRepPermDataRangeReturnVO.class);
        mergeRepPermData = rangeReturnVO.getMergeRepPermData();
      }
      // 校验必填字段是否都维护了
      if (!checkMustInput(mergeRepPermData)) {
        args.setCancel(true);
        return;
      }
      // Only the merged permission data is copied into the fresh return object; other fields of
      // the range payload are not carried over.
      vo.setMergeRepPermData(mergeRepPermData);
      allotUserVO.setVo(vo);
      getView().returnDataToParent(allotUserVO);
      getView().close();
    }
  }

  /**
   * Returns false as soon as any field has data or the no-limit flag, and true otherwise,
   * including for an empty list. For a field that has subgroup fields, only those subfields are
   * checked, not the field's own data.
   */
  private boolean isNull(List<PermGroup> mergeRepPermData){
    for (PermGroup permGroup : mergeRepPermData) {
      for (PermFieldData permFieldData : permGroup.getUserRepPermFieldData()) {
        if (CollectionUtils.isEmpty(permFieldData.getSubGroupFields())) {
          if (!StringUtils.isEmpty(permFieldData.getData()) || permFieldData.isNoLimit()) {
            return false;
          }
        } else {
          for (PermFieldData subPermFieldData : permFieldData.getSubGroupFields()) {
            if (!StringUtils.isEmpty(subPermFieldData.getData()) || subPermFieldData.isNoLimit()) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * A required field with no subgroup fields needs data or no-limit; one with subgroup fields
   * needs at least one subfield with data or no-limit. Each break leaves only the current group's
   * loop, so two groups each missing a required value produce two tips. Any failure makes the
   * result false.
   */
  private boolean checkMustInput(List<PermGroup> mergeRepPermData) {
    boolean allFilled = true;
    for (PermGroup permGroup : mergeRepPermData) {
      List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
      for (PermFieldData permFieldData : userRepPermFieldData) {
        if (permFieldData.isMustInput()) {
          if (CollectionUtils.isEmpty(permFieldData.getSubGroupFields())) {
            if (StringUtils.isEmpty(permFieldData.getData()) && !permFieldData.isNoLimit()) {
              getView().showTipNotification(
                  String.format(ResManager.loadKDString("%s对应的值不能为空。", "AllotUserEdit_5", "hrmp-hrptc-formplugin", new Object[0]),
                      permFieldData.getDimName()));
              allFilled = false;
              break;
            }
          } else {
            boolean hasSubPerm = false;
            for (PermFieldData subPermFieldData : permFieldData.getSubGroupFields()) {
              if (!StringUtils.isEmpty(subPermFieldData.getData()) || subPermFieldData.isNoLimit()) {
                hasSubPerm = true;
                break;
              }
            }
            if (!hasSubPerm) {
              getView().showTipNotification(
                  String.format(ResManager.loadKDString("%s对应的值不能为空。", "AllotUserEdit_5", "hrmp-hrptc-formplugin", new Object[0]),
                      permFieldData.getDimName()));
              allFilled = false;
              break;
            }
          }
        }
      }
    }
    return allFilled;
  }

  private void invokeCustomPlugin(String methodKey, Object value) {
    CustomControl assignMemberControl = getView().getControl("assignmember");
    // The message has three keys. The current time in millis goes under date, so repeated calls
    // with the same method and value still carry different data.
    Map<String, Object> data = Maps.newHashMapWithExpectedSize(3);
    data.put("method", methodKey);
    data.put("date", String.valueOf(System.currentTimeMillis()));
    data.put("value", value);
    assignMemberControl.setData(data);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
  }

  @Override
  public void customEvent(CustomEventArgs customEvent) {
    // Errors are logged and swallowed, so a malformed event payload leaves the dialog unchanged
    // instead of failing the request.
    try {
      super.customEvent(customEvent);
      String eventArgs = customEvent.getEventArgs();
      String eventName = customEvent.getEventName();
      if ("updateDataRangeData".equals(eventName)) {
        // The raw JSON is kept as-is and parsed into UserRepPermDataRangeReturnVO only when enter
        // runs.
        getView().getPageCache().put("CACHE_KEY_IS_PERM_DATA_CHANGE", eventArgs);
      } else if ("openDataRangeFieldF7".equals(eventName)) {
        openBaseDataF7(eventArgs);
      }
    } catch (Exception exception) {
      LOGGER.error("customEvent_error_", exception);
    }
  }

  /**
   * Reads the list parameters from the event JSON and opens a modal list for baseDataNumber. The
   * close-callback id is the prefix plus either reportId|indexStr or indexStr alone; for example,
   * report 9 and index 2 give prefix+"9|2".
   */
  private void openBaseDataF7(String args) {
    JSONObject dataObj = JSONObject.parseObject(args);
    String baseDataNumber = dataObj.getString("baseDataNumber");
    String baseDataIds = dataObj.getString("baseDataIds");
    String reportId = dataObj.getString("reportId");
    String dimSubGroupId = dataObj.getString("dimSubGroupId");
    String orgFuncId = dataObj.getString("orgFuncId");
    String orgViewSchemeNumber = dataObj.getString("orgViewSchemeNumber");
    String indexStr = dataObj.getString("indexStr");
    String includeSub = dataObj.getString("includeSub");

    String closeCallBackKey;
    if (HRStringUtils.isNotEmpty(reportId)) {
      closeCallBackKey = reportId + "|" + indexStr;
    } else {
      closeCallBackKey = indexStr;
    }
    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(baseDataNumber, true, 0, true);

    List<Object> ids = new ArrayList<>();
    if (HRStringUtils.isNotEmpty(baseDataIds)) {
      // The current ids arrive as a comma-separated string. They are converted to Long when the
      // entity's primary key is a LongProp, so the preselected rows match the list's key type.
      MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataNumber);
      ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
      boolean pkIsLong = primaryKey instanceof LongProp;
      // Blank segments are skipped, so "1,,2" preselects two rows.
      for (String str : baseDataIds.split(",")) {
        if (HRStringUtils.isNotEmpty(str)) {
          if (pkIsLong) {
            ids.add(HRLongValueParseService.getInstance().parseLong(str));
          } else {
            ids.add(str);
          }
        }
      }
      listShowParameter.setSelectedRows(ids.toArray());
    }
    listShowParameter.setCloseCallBack(
        new CloseCallBack(this, "OPEN_DATA_RANGE_F7_CLOSE_CALL_BACK_PREFIX_" + closeCallBackKey));
    listShowParameter.setCustomParam("orgFuncId", orgFuncId);
    listShowParameter.setCustomParam("orgViewSchemeNumber", orgViewSchemeNumber);
    listShowParameter.setCustomParam(INCLUDE_SUB, includeSub);
    listShowParameter.setCustomParam("notReportCheckPerm", "true");
    listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    // Only the admin org entity uses the org tree list form, scoped to the dimSubGroupId structure
    // project, and keeps the caller's includeSub flag. For every other entity "false" is cached,
    // so the callback adds no subordinate suffix to names.
    if ("haos_adminorghr".equals(baseDataNumber)) {
      getView().getPageCache().put(INCLUDE_SUB, includeSub);
      listShowParameter.setFormId("hrptc_orgtreelistf7");
      listShowParameter.setBillFormId("hrptmc_adminorghr");
      listShowParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
      listShowParameter.setCustomParam("struct_project_ids",
          SerializationUtils.toJsonString(Collections.singletonList(dimSubGroupId)));
    } else {
      getView().getPageCache().put(INCLUDE_SUB, "false");
    }
    getView().showForm(listShowParameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    try {
      super.closedCallBack(closedCallBackEvent);
      String actionId = closedCallBackEvent.getActionId();
      // Ignores callbacks from other forms and list closes that return no selected rows.
      if (!HRStringUtils.isNotEmpty(actionId) || !actionId.startsWith("OPEN_DATA_RANGE_F7_CLOSE_CALL_BACK_PREFIX_")) {
        return;
      }
      ListSelectedRowCollection returnRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
      if (null == returnRows || 0 == returnRows.size()) {
        return;
      }
      String indexStr = actionId.replaceFirst("OPEN_DATA_RANGE_F7_CLOSE_CALL_BACK_PREFIX_", "");
      String reportId = "";
      // Reverses the key built in openBaseDataF7: "9|2" gives report id 9 and index 2. Without
      // "|", the report id stays empty and the whole remainder is the index.
      if (indexStr.contains("|")) {
        String[] split = indexStr.split("\\|");
        reportId = split[0];
        indexStr = split[1];
      }
      List<String> ids = Lists.newArrayListWithExpectedSize(returnRows.size());
      List<String> names = Lists.newArrayListWithExpectedSize(returnRows.size());
      for (ListSelectedRow returnRow : returnRows) {
        ids.add(String.valueOf(returnRow.getPrimaryKeyValue()));
        String name = returnRow.getName();
        // When the cached include-subordinates flag is true, each name is wrapped in the localized
        // "includes subordinates" text.
        if (Boolean.parseBoolean(getView().getPageCache().get(INCLUDE_SUB))) {
          name = String.format(ResManager.loadKDString("%s（包含下级）", "RptAlocPermVOProcessor_1", "hrmp-hrptc-formplugin", new Object[0]),
              name);
        }
        names.add(name);
      }
      // Ids and names are joined with commas in selection order. includeSub is added only when the
      // page cache holds a value, which openBaseDataF7 always writes before opening the list.
      Map<String, Object> value = Maps.newHashMapWithExpectedSize(4);
      value.put("reportId", reportId);
      value.put("indexStr", indexStr);
      value.put("ids", org.apache.commons.lang3.StringUtils.join(ids, ","));
      value.put("names", org.apache.commons.lang3.StringUtils.join(names, ","));
      String includeSub = getView().getPageCache().get(INCLUDE_SUB);
      if (StringUtils.isNotEmpty(includeSub)) {
        value.put("includeSub", Boolean.parseBoolean(includeSub));
      }
      invokeCustomPlugin("setDataRangeFieldF7CallBack", value);
    } catch (Exception exception) {
      LOGGER.error("closedCallBack_error_", exception);
    }
  }
}
