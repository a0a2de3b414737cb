/*
 * Checks whether planning report bills may be un-audited, recording an error per offending bill
 * rather than throwing. validate first builds one lookup from period and organisation to
 * summary-plan process ids, then walks each bill's organisation parents in the org dimension to
 * find the summary plans above it in the same period. Those ids are matched against summary bills,
 * and a bill is rejected if a linked summary bill is not staged or, when all are staged, if
 * approved quotas already reference them. Bills that are mid-change or held by a distributed
 * transaction lock are rejected as well.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 反审核校验器
 */
public class ReportPlanUnAuditValidator  extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent's field list the fields that validate, getSumPlanMap and
     * validatePositiveTxLock read from each data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("changestatus");
        selector.add("reportperiod");
        selector.add("bodysys");
        selector.add("billno");
        selector.add("reportorg");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The span sits in the inner try, so it is closed before tracer.print runs at the end of
        // the outer block.
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span =
                         IFpmTracer.getInstance().createSpan(ReportPlanUnAuditValidator.class.getSimpleName())) {

                span.addTag("UnAuditValidator-getSumPlanMap");
                // Built once for the whole batch; keys join period id and org id with a dot, e.g.
                // period 100 and org 200 give "100.200".
                Map<String, Long> sumMap = getSumPlanMap(extendedDataEntities);

                // 单据 -> 上级组织本期汇总计划id
                Map<ExtendedDataEntity, List<Long>> map = new HashMap<>(16);
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    span.addTag("UnAuditValidator-forI");
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String changeStatus = dataEntity.getString("changestatus");
                    // Only an error is recorded here; the loop continues, so a changing bill can
                    // also collect the summary and lock errors below.
                    if (ReportPlanChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
                        String errorMessage = ResManager.loadKDString("计划调整中，不允许反审核。",
                                "ReportPlanUnAuditValidator_0",
                                "tmc-fpm-business");
                        addErrorMessage(extendedDataEntity, errorMessage);
                    }

                    // 按组织维度找出所有上级组织对应的汇总计划
                    span.addTag("UnAuditValidator-loadDimension");
                    // A new repository and a dimension load happen for each bill, using the
                    // dimension of that bill's report org.
                    DimensionRepository dimensionRepository = new DimensionRepository();
                    Dimension dimension = dimensionRepository.loadDimension(dataEntity.getLong("reportorg.dimension.id"),
                            DimensionType.ORG);
                    List<Long> list = new ArrayList<>( 16 );
                    if (null != dimension) {
                        DimMember dimMemberByDimId = dimension.getDimMemberByDimId(DimMember.class, dataEntity.getLong(
                                "reportorg.id"));
                        if(dimMemberByDimId != null) {
                            dimMemberByDimId.getAllParentMember().forEach(parentMember -> {
                                // Built the same way as the keys in getSumPlanMap, e.g. period 100
                                // and parent 300 give "100.300", which matches only if a summary
                                // plan exists for that parent in that period.
                                String string = dataEntity.getString("reportperiod.id") + "." + parentMember.getId();
                                if (null != sumMap.get(string)) {
                                    list.add(sumMap.get(string));
                                }
                            });
                        }
                    }
                    // Bills with no summary plan above them stay out of the map and skip both
                    // summary-bill checks.
                    if (list.size() > 0) {
                        map.put(extendedDataEntity, list);
                    }
                }
                if (map.size() > 0) {
                    span.addTag("UnAuditValidator-loadSumReport");
                    List<Long> list = new ArrayList<>(16);
                    map.entrySet().stream().forEach(entry -> {
                        list.addAll(entry.getValue());
                    });
                    // The summary plan ids are turned into strings before building the in filter
                    // on originalreportids.
                    QFilter qFilter = new QFilter("originalreportids", "in",
                            list.stream().map(String::valueOf).collect(Collectors.toList()));

                    DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum",
                            "id,originalreportids,billno,billstatus", qFilter.toArray());
                    // Keeps only summary bills whose status is not STAGE; Collectors.toMap throws
                    // IllegalStateException if two kept rows share an originalreportids value.
                    Map<Long, String> billno = Arrays.stream(load)
                             .filter(row -> !BillStatusEnum.STAGE.getCode().equals(row.getString("billstatus")))
                            .collect(Collectors.toMap(row -> row.getLong("originalreportids"),
                            row -> row.getString("billno")));
                    // Unlike billno, this keeps every loaded row, staged ones included, mapping a
                    // summary plan id to its summary bill id for the quota check.
                    Map<Long, Long> originIdMap = Arrays.stream(load).collect(Collectors.toMap(row -> row.getLong("originalreportids"),
                            row -> row.getLong("id")));

                    for(Map.Entry<ExtendedDataEntity, List<Long>> data : map.entrySet()) {
                        List<String> collect = new ArrayList<>();
                        data.getValue().forEach(reportId -> {
                            if (billno.containsKey(reportId)) {
                                collect.add(billno.get(reportId));
                            }
                        });
                        // The list is passed as the second argument and printed through its
                        // toString, e.g. "[SUM-1, SUM-2]".
                        if (CollectionUtils.isNotEmpty(collect)) {
                            addErrorMessage(data.getKey(),
                                    String.format(ResManager.loadKDString("操作失败，计划编制单据 %1$s 所关联的上级汇总单据 %2$s 存在非暂存状态，暂不允许进行反审核操作。",
                                            "ReportPlanUnAuditValidator_1", "tmc-fpm-business"),
                                    data.getKey().getDataEntity().getString("billno"), collect));
                        } else {
                            // 判断上级汇总单据是否已有核定额度
                            List<Long> idList = data.getValue().stream().map(originIdMap::get).collect(Collectors.toList());
                            // Reached only when no linked summary bill is outside STAGE; summary
                            // plan ids were translated to summary bill ids through originIdMap
                            // before this filter.
                            QFilter approvedFilter = new QFilter("reportid", "in", idList);
                            int approvedCount = TmcDataServiceHelper.count("fpm_approvedplanquota", new QFilter[]{approvedFilter});
                            // A single quota row referencing any of the bill's summary bills is
                            // enough to reject it.
                            if (approvedCount > 0) {
                                String errorMessage = ResManager.loadKDString("反审核失败，上级汇总编报主体本期已进行了下级计划额度的核定修改，暂不支持反审核处理，" +
                                                "请确认。其中，若需要调整上报额度，可在上级汇总层级进行直接核定修改。",
                                        "ReportPlanUnAuditValidator_2",
                                        "tmc-fpm-business");
                                addErrorMessage(data.getKey(), errorMessage);
                            }
                        }
                    }
                }

                // 校验正在被分布式事务加锁的单据
                validatePositiveTxLock(extendedDataEntities);
            }
            // Runs after the span is closed and inside the outer try, before the tracer itself is
            // closed.
            tracer.print();
        }
    }

    /**
     * Loads summary-plan process rows for every period in the batch and keys their ids by period
     * and org. It reads index 0, so the array must hold at least one entity, and only the first
     * entity's bodysys filters the query. A later row with the same period and org replaces an
     * earlier one in the map.
     */
    private Map<String,Long> getSumPlanMap(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> collect = Arrays.stream(extendedDataEntities).map(ext ->
                ext.getDataEntity().getLong("reportperiod.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("bodysys","=",extendedDataEntities[0].getDataEntity().getLong("bodysys.id"));
        qFilter.and("reportperiod","in",collect);
        qFilter.and(new QFilter("reportplantype", "=", "sumplan"));
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report_process","id,reportperiod,reportorg",
                qFilter.toArray());
        Map<String,Long> map =new HashMap<>(16);
        // A null result gives an empty map, which leaves every bill without summary plans and
        // skips the summary checks in validate.
        if(load != null){
            for(DynamicObject dy: load){
                String string = new StringBuilder(dy.getString("reportperiod.id"))
                        .append(".")
                        .append(dy.getString("reportorg.id"))
                        .toString();
                map.put(string,dy.getLong("id"));
            }
        }
        return  map;
    }

    /**
     * Asks the transaction lock check which of the batch's bill ids are locked and adds an error
     * to each matching bill; ids are passed and compared as strings.
     */
    private void validatePositiveTxLock(ExtendedDataEntity[] extendedDataEntities) {
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .map(String::valueOf)
                .collect(Collectors.toList());

        // With no ids there is nothing to ask about, so the lock query is skipped.
        if (businessIdList.isEmpty()) {
            return;
        }
        List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIdList);
        if (!lockBusinessIds.isEmpty()) {
            // A set turns each per-bill membership test in the loop below into a hash lookup
            // instead of a list scan.
            Set<String> lockBusinessIdSet = new HashSet<>(lockBusinessIds);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long reportId = dataEntity.getLong("id");
                if (lockBusinessIdSet.contains(String.valueOf(reportId))) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("操作失败，计划编制单据 %1$s 还在分布式事务中，不能操作。",
                                    "ReportPlanUnAuditValidator_3", "tmc-fpm-business"),
                                    dataEntity.getString("billno")));
                }
            }
        }
    }
}
