/*
 * Orders the valid plan execute records of one control trace and tracks which of them were
 * consumed during processing. The constructor flattens the trace's bills into one fixed list,
 * ranked first by the bill's position in the given list and then by execute date. The lookups
 * filter that list. markConsumed hides a record from the two lookups by original and related
 * record id without removing it, and it stays hidden for the life of the instance.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 控制链路上执行记录的时点排序：按链路层级（当前单据在前，上游依次在后）、再按执行时间排列，
 * 并记录本次处理中已消耗（已处理）的记录，避免同一记录被重复处理
 */
public class ControlTracePlanRecordSort {

    private static final Log logger = LogFactory.getLog(ControlTracePlanRecordSort.class);

    /**
     * 链路键：单据id#体系id
     */
    private String key;

    /**
     * 排好序的有效执行记录（成功或预扣减、未删除）
     */
    private List<PlanExecuteRecord> sortedRecordList;

    /**
     * 已消耗的记录id
     */
    private Set<Long> consumedRecordIds = new HashSet<>(16);

    public ControlTracePlanRecordSort(String key, List<ControlTraceInfo> controlTraceInfoList) {
        this.key = key;
        this.sortedRecordList = sort(controlTraceInfoList);
    }

    /**
     * Example: given [current bill, upstream bill], a level-1 record dated the 3rd and a level-0
     * record dated the 5th come out with the level-0 record first, even though it is later.
     */
    private static List<PlanExecuteRecord> sort(List<ControlTraceInfo> controlTraceInfoList) {
        if (EmptyUtil.isEmpty(controlTraceInfoList)) {
            return new ArrayList<>(0);
        }
        // 记录id - 链路层级，同一记录以最先出现的层级为准
        Map<PlanExecuteRecord, Integer> levelMap = new LinkedHashMap<>(32);
        // The list index is the level: 0 for the first entry, rising for each entry after it.
        for (int level = 0; level < controlTraceInfoList.size(); level++) {
            ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(level);
            if (Objects.isNull(controlTraceInfo) || EmptyUtil.isEmpty(controlTraceInfo.getExecuteRecordList())) {
                continue;
            }
            for (PlanExecuteRecord planExecuteRecord : controlTraceInfo.getExecuteRecordList()) {
                // A null delete status counts as not deleted, because only Boolean.TRUE is
                // skipped.
                if (Objects.isNull(planExecuteRecord) || Boolean.TRUE.equals(planExecuteRecord.getDeleteStatus())) {
                    continue;
                }
                // A record with no execute status is dropped along with failed or other
                // non-holding statuses.
                if (Objects.isNull(planExecuteRecord.getExecuteStatus()) || !planExecuteRecord.getExecuteStatus().isSuccessOrHolding()) {
                    continue;
                }
                levelMap.putIfAbsent(planExecuteRecord, level);
            }
        }
        // An ordered stream sorts stably, so records with equal level and date keep the order they
        // first appeared in; null dates sort before any date within the same level.
        return levelMap.entrySet().stream()
                .sorted(Comparator.<Map.Entry<PlanExecuteRecord, Integer>, Integer>comparing(Map.Entry::getValue)
                        .thenComparing(entry -> entry.getKey().getExecuteDate(), Comparator.nullsFirst(Date::compareTo)))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public String getKey() {
        return key;
    }

    public List<PlanExecuteRecord> getSortedRecordList() {
        // The view is read-only, and the backing list is not changed after construction.
        return Collections.unmodifiableList(sortedRecordList);
    }

    /**
     * 按id找到链路上的记录，已消耗的也返回
     */
    public PlanExecuteRecord getRecordById(Long recordId) {
        // Consumed records are still searched; returns the first match in sorted order, or null
        // when there is none.
        return sortedRecordList.stream()
                .filter(p -> Objects.equals(p.getId(), recordId))
                .findFirst()
                .orElse(null);
    }

    /**
     * 原始记录为指定记录、尚未消耗的释放类记录（取消类记录本身不在其列）
     */
    public List<PlanExecuteRecord> getRecordListByOriginalRecordId(Long originalRecordId, BillBizInfo billBizInfo) {
        // Skips consumed records, and records whose op type is null or a delete type.
        List<PlanExecuteRecord> recordList = sortedRecordList.stream()
                .filter(p -> !consumedRecordIds.contains(p.getId()))
                .filter(p -> Objects.equals(p.getOriginalRecordId(), originalRecordId))
                .filter(p -> Objects.nonNull(p.getExecuteOpType()) && !p.getExecuteOpType().isDelete())
                .collect(Collectors.toList());
        logger.info("链路：{}，单据：{}，原始记录：{}的未处理释放记录：{}", key,
                Objects.isNull(billBizInfo) ? null : billBizInfo.getBillNo(), originalRecordId, recordList);
        return recordList;
    }

    /**
     * 关联记录为指定记录、尚未消耗的记录
     */
    public List<PlanExecuteRecord> getRecordListByRelateRecordId(Long relateRecordId) {
        // Unlike the original-id lookup, this one does not filter by op type.
        return sortedRecordList.stream()
                .filter(p -> !consumedRecordIds.contains(p.getId()))
                .filter(p -> Objects.equals(p.getRelateRecordId(), relateRecordId))
                .collect(Collectors.toList());
    }

    public void markConsumed(PlanExecuteRecord planExecuteRecord) {
        // Marks by id only, so any record sharing this id counts as consumed.
        consumedRecordIds.add(planExecuteRecord.getId());
    }

    public boolean isConsumed(PlanExecuteRecord planExecuteRecord) {
        return consumedRecordIds.contains(planExecuteRecord.getId());
    }
}
