/*
 * Brings the report relations of in/out collect records in line with the result of a report data
 * save. For each loaded record it takes the report data ids mapped to that record, drops relations
 * to reports whose rows were deleted, and rebuilds relations for reports whose rows were saved,
 * using the saved row and its parent report. Records with any change are marked, and the
 * repository saves once at the end.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class InOutCollectSaveServiceImpl implements IInOutCollectSaveService {

    private final IInoutCollectRepository iInoutCollectRepository = FpmServiceFactory.getBizService(IInoutCollectRepository.class);

    @Override
    public void saveOrUpdateReportRelation(List<Long> ids, DataSaveResult dataSaveResult) {
        // A null or empty id list ends the call before anything is loaded.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        List<InoutCollect> inoutCollectList = iInoutCollectRepository.load(ids);
        Map<Long, List<Long>> inOutBillIdAndReportDataIdMap = dataSaveResult.getSourceIdAndIdMap();
        List<DynamicObject> deleteReportDataList = dataSaveResult.getDeleteMainDataList();
        List<DynamicObject> saveReportDataList = dataSaveResult.getSaveMainDataList();

        List<InoutCollect> updateInoutCollectList = new LinkedList<>();
        for (InoutCollect currInOutData : inoutCollectList) {
            Long billId = currInOutData.getId();
            List<InoutCollect.InoutReportRelation> inoutReportRelationList = currInOutData.getInoutReportRelationList();
            // AtomicBoolean because the flag is set inside the removeIf lambda, where a plain
            // local would have to be effectively final.
            AtomicBoolean deleteFlag = new AtomicBoolean(false);
            boolean insertFlag = false;
            // Report data ids mapped to this bill's id, copied into a set so that both filters
            // below can test membership.
            Set<Long> reportDataIdSet = new HashSet<>(inOutBillIdAndReportDataIdMap.get(billId));
            // 此单据对应的被删除溯源的预算表
            Set<Long> reportIdSet = deleteReportDataList.stream().filter(dy -> reportDataIdSet.contains(dy.getPkValue()))
                    .map(dy -> (DynamicObject) dy.getParent())
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(reportIdSet)) {
                // Removes each relation whose plan report id is in reportIdSet and records the
                // change; for example, relations to reports 7 and 9 with only 9 in the set leave
                // just 7.
                inoutReportRelationList.removeIf(item -> {
                    if (reportIdSet.contains(item.getPlanReportId())) {
                        deleteFlag.set(true);
                        return true;
                    }
                    return false;
                });
            }
            // 取出需要更新的预算表
            Map<Long, DynamicObject> reportIdToReportDataMap = saveReportDataList.stream()
                    .filter(dy -> reportDataIdSet.contains(dy.getPkValue()))
                    .collect(Collectors.toMap(
                            dy -> {
                                // Keyed by the parent report id; when two saved rows belong to the
                                // same report, the merge keeps the later one, so each report is
                                // rebuilt at most once.
                                DynamicObject reportDy = (DynamicObject) dy.getParent();
                                return reportDy.getLong("id");
                            },
                            Function.identity(),
                            (a, b) -> b
                    ));

            // 预算表数据需要按更新逻辑进行处理
            if (!CollectionUtils.isEmpty(reportIdToReportDataMap)) {
                // Any saved row for this bill counts as a change, even when it only replaces an
                // existing relation.
                insertFlag = true;
                // 找出已经存在的预算表，数据库需更新
                List<InoutCollect.InoutReportRelation> existDBRelationList = inoutReportRelationList.stream()
                        .filter(item -> reportIdToReportDataMap.containsKey(item.getPlanReportId()))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(existDBRelationList)) {
                    // Existing relations for these reports are removed and rebuilt below rather
                    // than edited in place, so their values come fresh from the saved rows.
                    inoutReportRelationList.removeAll(existDBRelationList);
                }
                // 预算表还有更新到预算表的数据，本地进行内存构建，后续保存到数据库
                reportIdToReportDataMap.forEach((reportId, reportDataDy) -> {
                    InoutCollect.InoutReportRelation relationInfo = buildRelationInfo(reportId, reportDataDy, currInOutData);
                    inoutReportRelationList.add(relationInfo);
                });

            }
            // 预算表有任意变更的进行保存
            if (deleteFlag.get() || insertFlag) {
                updateInoutCollectList.add(currInOutData);
            }
        }
        // 仍需要更新的内存数据，集中保存到数据库
        if (!CollectionUtils.isEmpty(updateInoutCollectList)) {
            iInoutCollectRepository.save(inoutCollectList);
        }

    }

    /**
     * Fills a relation from the saved row (system, org member, period member), its parent report
     * (name, and report type through the reportperiod path) and the collect record (batch number,
     * current plan date and amount).
     */
    private InoutCollect.InoutReportRelation buildRelationInfo(Long reportId, DynamicObject reportDataDy, InoutCollect currInOutData) {
        DynamicObject reportDy = (DynamicObject) reportDataDy.getParent();
        InoutCollect.InoutReportRelation relationInfo = new InoutCollect.InoutReportRelation();
        relationInfo.setBodySysId(reportDataDy.getLong("system"));
        relationInfo.setBatchNo(currInOutData.getBatchNo());
        relationInfo.setPlanReport(reportDy.getString("name"));
        relationInfo.setPlanReportId(reportId);
        Long reportTypeId = reportDy.getLong("reportperiod.reporttype.id");
        relationInfo.setReportTypeId(reportTypeId);
        relationInfo.setReportOrgId(reportDataDy.getLong("orgmem"));
        relationInfo.setReportPeriodId(reportDataDy.getLong("periodmem"));
        relationInfo.setReferPlanDate(currInOutData.getCurrentPlanDate());
        relationInfo.setReferPlanAmount(currInOutData.getCurrentPlanAmount());
        return relationInfo;
    }
}
