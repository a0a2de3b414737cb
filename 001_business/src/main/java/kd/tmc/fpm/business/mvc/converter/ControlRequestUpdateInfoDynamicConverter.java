/*
 * Writes a ControlRequestUpdateInfo into an "fpm_controlupdateinfo" record. The stored record is
 * loaded when its id exists, and a new one is created otherwise. Header fields are then
 * overwritten, and fillEntryIfNeed syncs the entry rows to the details by report data id.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ControlRequestUpdateInfoDynamicConverter implements IConverter<DynamicObject, ControlRequestUpdateInfo> {


    @Override
    public DynamicObject convert(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        DynamicObject dynamicObject = getDynamicObject(controlRequestUpdateInfo.getId());
        dynamicObject.set("id", controlRequestUpdateInfo.getId());
        dynamicObject.set("requestid", controlRequestUpdateInfo.getRequestId());
        // The status must be set, since calling getNumber on a null status throws a
        // NullPointerException. The operation type is passed with an empty-string default instead.
        dynamicObject.set("controlstatus", controlRequestUpdateInfo.getControlRequestStatus().getNumber());
        // The bill number reuses the request id.
        dynamicObject.set("billno", controlRequestUpdateInfo.getRequestId());
        dynamicObject.set("executeop", CommonUtils.getEnumNumberOrDefault(controlRequestUpdateInfo.getPlanExecuteOpType(),
                ""));
        // Every conversion sets billstatus to STAGE, whatever the stored record held.
        dynamicObject.set("billstatus", BillStatus.STAGE.getNumber());
        fillEntryIfNeed(controlRequestUpdateInfo, dynamicObject);
        return dynamicObject;
    }

    /**
     *  填充分录
     * @param controlRequestUpdateInfo
     * @param dynamicObject
     */
    private void fillEntryIfNeed(ControlRequestUpdateInfo controlRequestUpdateInfo, DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        List<ControlRequestUpdateInfo.ControlRequestDetailUpdateInfo> controlRequestDetailUpdateInfos = controlRequestUpdateInfo.getControlRequestDetailUpdateInfos();
        // An empty detail list removes every existing row.
        if (EmptyUtil.isEmpty(controlRequestDetailUpdateInfos)) {
            dynamicObjectCollection.clear();
            return;
        }
        // Existing rows are indexed by report data id; if two rows share an id, only the first is
        // ever updated.
        Map<Long, DynamicObject> entryMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("entry_reportdataid"), Function.identity(), (a, b) -> a));
        // 补充、修改
        // 记录本次保留的分录
        Set<Long> exists = new HashSet<>(16);
        // For example, stored rows for A and B with details for B and C update B, add a row for C
        // and remove A. Two details with the same new id add two rows, because entryMap is not
        // extended in the loop.
        for (ControlRequestUpdateInfo.ControlRequestDetailUpdateInfo detailUpdateInfo : controlRequestDetailUpdateInfos) {
            Long reportDataId = detailUpdateInfo.getReportDataId();
            DynamicObject entry = entryMap.get(reportDataId);
            if (EmptyUtil.isEmpty(entry)) {
                entry = dynamicObjectCollection.addNew();
            }
            exists.add(reportDataId);
            entry.set("entry_reportdataid", reportDataId);
            entry.set("entry_reportid", detailUpdateInfo.getReportId());
            entry.set("entry_lockexecuteamt", detailUpdateInfo.getLockExecuteAmt());
            entry.set("entry_factexecuteamt", detailUpdateInfo.getFactExecuteAmt());
        }
        // Candidates for removal come only from entryMap, so rows added in the loop are never
        // removed.
        Set<Long> waitRemove = entryMap.keySet().stream().filter(k -> !exists.contains(k)).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(waitRemove)) {
            dynamicObjectCollection.removeIf(dy -> waitRemove.contains(dy.getLong("entry_reportdataid")));
        }
    }

    private DynamicObject getDynamicObject(Long id) {
        if (TmcDataServiceHelper.exists(id, "fpm_controlupdateinfo")) {
            return TmcDataServiceHelper.loadSingle(id, "fpm_controlupdateinfo");
        }
        return BusinessDataServiceHelper.newDynamicObject("fpm_controlupdateinfo");
    }
}
