/*
 * Finds plan execute records whose source bill, or the bill entry row they point to, no longer
 * exists. Batches of records are read one by one, and fully released records and release-type
 * operations are dropped. The rest are grouped by source entity type, and one query per entity
 * type returns the bill ids and entry row ids still present. Record ids that match no surviving
 * bill or entry are collected across all batches. After the batch set is closed, the log is marked
 * as an exception pending repair and gets one error entry per collected record id.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistLog;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.PlanExecuteRecordInspectDataQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预算单据执行记录中的源单不存在的单据的执行记录巡检
 *
 */
public class ExecuteRecordSourceBillNotExistsDataInspectService extends AbstractDataInspectService<BillNotExistLog> {

    public ExecuteRecordSourceBillNotExistsDataInspectService(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public void doDataInspect(BillNotExistLog billNotExistLog) {
        IInspectDataQueryService<BillNotExistExecRecord> inspectDataQueryService = new PlanExecuteRecordInspectDataQueryService();
        // 记录源单不存在的执行记录
        List<Long> notExistBillExecRecordIdList = new ArrayList<>(256);
        // The batch set is closed by try-with-resources even when a query below throws; each pass
        // of the loop takes one batch list after hasNext reports more.
        try(BatchDataSet<BillNotExistExecRecord> batchDataSet = inspectDataQueryService.query(inspectContext, null)) {
            while(batchDataSet.hasNext()) {
                // The filter below removes from this list in place, so only records that are not
                // fully released and are not a release or pre-occupy-release operation reach the
                // bill lookup.
                List<BillNotExistExecRecord> execRecordList = batchDataSet.getBatchData();
                // 过滤掉已全部释放的预算执行记录
                execRecordList.removeIf(billNotExistExecRecord ->
                        billNotExistExecRecord.isAllRelease()
                                || billNotExistExecRecord.getExecuteOpType() == PlanExecuteOpType.RELEASE
                                || billNotExistExecRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE
                );
                // A batch left empty by the filter is skipped without any database query.
                if (CollectionUtils.isEmpty(execRecordList)) {
                    continue;
                }
                // 根据 源单执行记录 进行分组 key -> 源单entityType, value -> 源单执记录列表
                Map<String, List<BillNotExistExecRecord>> bizRecordMap = execRecordList.stream()
                        .collect(Collectors.groupingBy(BillNotExistExecRecord::getEntityType));
                // One query is issued per entity type in the batch; for example, five records
                // spread over two entity types cost two queries.
                for (Map.Entry<String, List<BillNotExistExecRecord>> entityTypeEntry : bizRecordMap.entrySet()) {
                    String entityType = entityTypeEntry.getKey();
                    List<BillNotExistExecRecord> recordsInGroup = entityTypeEntry.getValue();
                    // 记录分组中的源单组
                    Set<Long> billIdListINGroup = recordsInGroup.stream()
                            .map(BillNotExistExecRecord::getBillId).collect(Collectors.toSet());
                    // 源单分组的单据体列表，如 公共费用预算下的entryentity
                    Set<String> billEntryNumberList = recordsInGroup.stream()
                            .map(rc -> rc.getEntryNumber() + ".id").collect(Collectors.toSet());
                    // 要查询的字段
                    String selectedProps = "id," + String.join(",", billEntryNumberList);

                    // The select list is id plus the id of each entry named by the group's
                    // records, such as "id,entryentity.id", filtered to the group's bill ids; a
                    // bill that is gone returns no row and so never enters the map below.
                    DynamicObjectCollection existBillIdColl = QueryServiceHelper.query(
                            entityType,
                            selectedProps,
                            new QFilter[] {new QFilter("id", "in", billIdListINGroup)}
                    );

                    // 源单id -> 单据体行id集合
                    Map<Long, Set<Long>> billIdEntryIdMap = new HashMap<>();
                    for (DynamicObject dynamicObject : existBillIdColl) {
                        long billId = dynamicObject.getLong("id");
                        // 从动态对象中收集单据体行id
                        Set<Long> entryIdSet = billEntryNumberList.stream()
                                .map(dynamicObject::getLong)
                                .collect(Collectors.toSet());
                        // A bill can come back in more than one row, one per entry row, so the
                        // entry ids of every row are merged under its bill id instead of a later
                        // row replacing earlier ones.
                        if (billIdEntryIdMap.containsKey(billId)) {
                            // 存在，则合并
                            billIdEntryIdMap.get(billId).addAll(entryIdSet);
                        } else {
                            // 不存在，则直接设置
                            billIdEntryIdMap.put(billId, entryIdSet);
                        }
                    }
                    // Example: with the map {10: [5, 6]}, a record on bill 10 entry 5 passes, a
                    // record on bill 10 entry 7 is flagged because the entry is gone, and a record
                    // on bill 11 is flagged because the bill is gone.
                    for (BillNotExistExecRecord execRecord : recordsInGroup) {
                        // 源单不存在，则直接记录
                        if (!billIdEntryIdMap.containsKey(execRecord.getBillId())) {
                            notExistBillExecRecordIdList.add(execRecord.getExecRecordId());
                        } else {
                            // 源单的单据体行不存在，存在异常
                            Set<Long> entryIdSet = billIdEntryIdMap.get(execRecord.getBillId());
                            if (!entryIdSet.contains(execRecord.getEntryId())) {
                                notExistBillExecRecordIdList.add(execRecord.getExecRecordId());
                            }
                        }
                    }
                }
            }
        }

        // Results are judged only after every batch has been read and the batch set closed; if no
        // record was flagged, this method leaves the log as it received it.
        if (!CollectionUtils.isEmpty(notExistBillExecRecordIdList)) {

            billNotExistLog.setExecResult(InspectionExecResult.EXCEPTION);
            billNotExistLog.setInspectionRepairResult(InspectionRepairResult.PENDING);

            List<BillNotExistInfo> billNotExistInfos = notExistBillExecRecordIdList.stream()
                    .map(BillNotExistInfo::createExceptionInfo)
                    .collect(Collectors.toList());
            billNotExistLog.setExecRecordErrorInfoList(billNotExistInfos);
        }
    }

    @Override
    protected BillNotExistLog getLogInstance() {
        return new BillNotExistLog();
    }
}
