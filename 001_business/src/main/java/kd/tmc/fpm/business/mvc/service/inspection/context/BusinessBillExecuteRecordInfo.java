/*
 * Collects the execution records of business bills, and the links between bills, so later
 * inspection steps can look them up by bill, entry and operation type. addPlanExecuteRecord
 * indexes each record three ways: by record id, by a bill/entry/entity-type key split by operation
 * type, and by bill id to that bill's keys. The lookup methods read back through these indexes.
 * Two BitMaps relate upstream and downstream ControlBOTPInfo keys to bill ids. Side stores keep
 * each bill's control trace id and the set of multi-source bills. reset builds every store anew,
 * and the constructor runs it.
 */
package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.index.BitMap;

import org.apache.commons.collections4.MapUtils;

/**
 * 业务单据 执行记录相关信息
 */
public class BusinessBillExecuteRecordInfo {

    /**
     * 上层依赖
     */
    private BitMap<ControlBOTPInfo, Long> upperInfoBitMap;

    /**
     * 业务单据-下层依赖
     */
    private BitMap<ControlBOTPInfo, Long> downBillInfoBitMap;

    /**
     * 占用/释放记录信息
     */
    private Map<BillEntryInfo, Map<PlanExecuteOpType, Set<Long>>> billPlanRecordListMap;

    /**
     * 单据-分录信息
     */
    private Map<Long, Set<BillEntryInfo>> billEntryInfoSetMap;

    /**
     * 占用/释放执行记录Map
     */
    private Map<Long, PlanExecuteRecord> planExecuteRecordMap;

    /**
     * 业务单据-控制跟踪Id
     */
    private Map<Long, BillControlTraceIdInfo> billControlTraceIdInfoMap;

    /**
     * 多源单据
     */
    private Set<Long> multiSourceBillIds;

    public BusinessBillExecuteRecordInfo() {
        // reset is final, so calling it here cannot reach a subclass override before that subclass
        // is built.
        this.reset();
    }

    /**
     * 获取下层业务单据信息
     *
     * @param billId 单据Id
     */
    public List<ControlBOTPInfo> getDownBillBizInfoList(Long billId) {
        // A null or empty map gives an immutable empty list. Otherwise the keys registered for
        // billId are copied into a new ArrayList, so the caller may add to or remove from the list
        // without changing the map's structure.
        if (Objects.isNull(downBillInfoBitMap) || downBillInfoBitMap.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(downBillInfoBitMap.getKeys(billId));
    }

    /**
     * 获取上层单据业务信息
     *
     * @param billId 单据Id
     */
    public List<ControlBOTPInfo> getUpperBillBIzInfoList(Long billId) {
        // Same handling as getDownBillBizInfoList, but against the upstream map.
        if (Objects.isNull(upperInfoBitMap) || upperInfoBitMap.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(upperInfoBitMap.getKeys(billId));
    }

    /**
     * 添加下层依赖单据
     *
     * @param billId            当前单据Id
     * @param controlBOTPInfoList 下层依赖单据信息
     */
    public void addDownBillBizInfo(Long billId, List<ControlBOTPInfo> controlBOTPInfoList) {
        // A null or empty list adds nothing. Otherwise the list is turned into a set first, so
        // duplicate entries are dropped before being registered against billId.
        if (EmptyUtil.isEmpty(controlBOTPInfoList)) {
            return;
        }
        this.downBillInfoBitMap.addValue(new HashSet<>(controlBOTPInfoList), billId);
    }

    /**
     * 添加上层单据单据业务信息
     *
     * @param billId              当前单据Id
     * @param controlBOTPInfoList 上层单据信息
     */
    public void addUpperBillBizInfo(Long billId, List<ControlBOTPInfo> controlBOTPInfoList) {
        // Same handling as addDownBillBizInfo, but against the upstream map.
        if (EmptyUtil.isEmpty(controlBOTPInfoList)) {
            return;
        }
        this.upperInfoBitMap.addValue(new HashSet<>(controlBOTPInfoList), billId);
    }

    /**
     * 添加执行记录
     *
     * @param planExecuteRecord 执行记录
     */
    public void addPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(planExecuteRecord)) {
            return;
        }
        // The record must carry bill info; its bill id keys the trace map and billEntryInfoSetMap
        // below.
        BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
        // Only the first supplier for a bill sets its trace id. Later records, and
        // addBillControlTraceIdInfoList (which uses putIfAbsent), leave it unchanged, so the order
        // of calls decides which trace id a bill keeps.
        if (!this.billControlTraceIdInfoMap.containsKey(billBizInfo.getBillId())) {
            // 如果当前单据不存在控制跟踪ID, 则取当前的控制跟踪ID
            BillControlTraceIdInfo billControlTraceIdInfo = new BillControlTraceIdInfo();
            billControlTraceIdInfo.setBusinessBillId(billBizInfo.getBillId());
            billControlTraceIdInfo.setEntityType(billBizInfo.getEntityType());
            billControlTraceIdInfo.setControlTraceId(planExecuteRecord.getControlTraceId());
            this.billControlTraceIdInfoMap.put(billBizInfo.getBillId(), billControlTraceIdInfo);
        }
        // For example, records 5 and 6 on bill 10, entries 1 and 2, give two keys (10,1,type) and
        // (10,2,type). billEntryInfoSetMap then maps 10 to both keys, and planExecuteRecordMap
        // holds 5 and 6.
        BillEntryInfo billEntryInfo = new BillEntryInfo(billBizInfo);
        Map<PlanExecuteOpType, Set<Long>> planExecuteOpTypeListMap = this.billPlanRecordListMap.computeIfAbsent(billEntryInfo, k -> new HashMap<>(8));
        // The id set is keyed by operation type under the entry key; adding the same record id
        // twice leaves it once in the set.
        Set<Long> planExecuteRecordList = planExecuteOpTypeListMap.computeIfAbsent(planExecuteRecord.getExecuteOpType(), k -> new HashSet<>(128));
        planExecuteRecordList.add(planExecuteRecord.getId());
        // putIfAbsent keeps the first record object for an id; a later record with the same id
        // does not replace it.
        this.planExecuteRecordMap.putIfAbsent(planExecuteRecord.getId(), planExecuteRecord);
        // Registers the entry key under its bill id, so the ControlBOTPInfo overload of
        // getPlanExecuteRecordByOp can reach every entry of the bill.
        Set<BillEntryInfo> billEntryInfos = this.billEntryInfoSetMap.computeIfAbsent(billBizInfo.getBillId(), k -> new HashSet<>(10));
        billEntryInfos.add(billEntryInfo);
    }

    /**
     * 获取当前需处理的执行记录列表
     *
     * @param billBizInfo 单据信息
     * @param planExecuteOpType 执行类型
     */
    public List<PlanExecuteRecord> getPlanExecuteRecordByOp(BillBizInfo billBizInfo, PlanExecuteOpType planExecuteOpType) {
        // Looks up by the exact bill/entry/entity-type key built from billBizInfo, so info with a
        // different entry id finds nothing. Each id in these sets was stored in
        // planExecuteRecordMap by addPlanExecuteRecord at the same time, so every id resolves to a
        // record.
        Map<PlanExecuteOpType, Set<Long>> planExecuteOpTypeSetMap = this.billPlanRecordListMap.get(new BillEntryInfo(billBizInfo));
        if (MapUtils.isEmpty(planExecuteOpTypeSetMap)) {
            return Collections.emptyList();
        }
        return planExecuteOpTypeSetMap.getOrDefault(planExecuteOpType, Collections.emptySet())
                .stream().map(this.planExecuteRecordMap::get).collect(Collectors.toList());
    }

    /**
     * 获取需处理的执行记录列表
     *
     * @param controlBOTPInfo 业务单据
     * @param planExecuteOpType 执行类型
     */
    public List<PlanExecuteRecord> getPlanExecuteRecordByOp(ControlBOTPInfo controlBOTPInfo, PlanExecuteOpType planExecuteOpType) {
        // Matches by bill id only, so records of every entry of the bill are gathered; the entity
        // type of controlBOTPInfo is not compared.
        Set<BillEntryInfo> billEntryInfos = this.billEntryInfoSetMap.get(controlBOTPInfo.getId());
        if (EmptyUtil.isEmpty(billEntryInfos)) {
            return Collections.emptyList();
        }
        // For each entry key of the bill, takes the id set for the requested operation type, drops
        // empty ids and resolves the rest to records. Keys or operation types with no records are
        // skipped, not treated as errors. The result order follows hash-set iteration and is not
        // fixed.
        return billEntryInfos.stream()
                .map(this.billPlanRecordListMap::get).filter(Objects::nonNull)
                .map(planExecuteOpTypeSetMap -> planExecuteOpTypeSetMap.get(planExecuteOpType))
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(EmptyUtil::isNoEmpty)
                .map(this.planExecuteRecordMap::get).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 根据执行记录ID获取关联记录
     *
     * @param relateRecordIds 关联记录ID
     */
    public List<PlanExecuteRecord> getPlanExecuteRecordByRelateRecordIds(Set<Long> relateRecordIds) {
        // Scans every stored record rather than an index, keeping those whose non-empty relate
        // record id is in relateRecordIds.
        if (MapUtils.isEmpty(this.planExecuteRecordMap)) {
            return Collections.emptyList();
        }
        return this.planExecuteRecordMap.values().stream()
                .filter(planExecuteRecord -> EmptyUtil.isNoEmpty(planExecuteRecord.getRelateRecordId()))
                .filter(planExecuteRecord -> relateRecordIds.contains(planExecuteRecord.getRelateRecordId()))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 根据释放记录获取原始记录
     *
     * @param planExecuteRecordList 执行记录
     */
    public List<PlanExecuteRecord> getOriginalExecuteRecordByRelease(List<PlanExecuteRecord> planExecuteRecordList) {
        // Follows each given record's original record id back to a record held here. Ids with no
        // record here are dropped, and a shared original appears once: two release records that
        // both point at original 7 yield one record 7, if 7 was added.
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            return Collections.emptyList();
        }
        return planExecuteRecordList.stream()
                .map(PlanExecuteRecord::getOriginalRecordId)
                .filter(EmptyUtil::isNoEmpty)
                .map(this.planExecuteRecordMap::get)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 根据原始记录获取所有释放记录
     *
     * @param originalRecords 原始记录
     */
    public List<PlanExecuteRecord> getAllReleaseExecuteRecordByOriginalRecords(List<PlanExecuteRecord> originalRecords) {
        if (EmptyUtil.isEmpty(originalRecords)) {
            return Collections.emptyList();
        }
        // Reverse of getOriginalExecuteRecordByRelease. For example, originals {7} return every
        // stored record whose original record id is 7.
        Set<Long> ids = originalRecords.stream()
                .map(PlanExecuteRecord::getId)
                .collect(Collectors.toSet());
        return this.planExecuteRecordMap.values().stream()
                .filter(p -> EmptyUtil.isNoEmpty(p.getOriginalRecordId()))
                .filter(p -> ids.contains(p.getOriginalRecordId()))
                .distinct()
                .collect(Collectors.toList());
    }


    /**
     * 添加单据Id-控制跟踪id
     *
     * @param billControlTraceIdInfoList  单据Id-控制跟踪ID
     */
    public void addBillControlTraceIdInfoList(List<BillControlTraceIdInfo> billControlTraceIdInfoList) {
        if (EmptyUtil.isEmpty(billControlTraceIdInfoList)) {
            return;
        }
        // putIfAbsent means a bill id already recorded, whether by an earlier call or by
        // addPlanExecuteRecord, keeps its first trace id.
        billControlTraceIdInfoList.forEach(billControlTraceIdInfo -> {
            this.billControlTraceIdInfoMap.putIfAbsent(billControlTraceIdInfo.getBusinessBillId(), billControlTraceIdInfo);
        });
    }

    /**
     * 添加单据为多源单据
     *
     * @param billId    单据Id
     */
    public void addMultiSourceBillId(Long billId) {
        // The ids are kept in a set, so adding the same id again changes nothing.
        this.multiSourceBillIds.add(billId);
    }

    /**
     * 单据是否为多源单据, true: 是
     *
     * @param billId  单据Id
     */
    public boolean isMultiSourceBillId(Long billId) {
        return this.multiSourceBillIds.contains(billId);
    }

    /**
     *  获取当前单据的控制跟踪id
     *
     * @param billId 单据Id
     */
    public Long getControlTraceId(Long billId) {
        // A bill with no trace info recorded returns 0L instead of null.
        BillControlTraceIdInfo billControlTraceIdInfo = this.billControlTraceIdInfoMap.get(billId);
        if (EmptyUtil.isEmpty(billControlTraceIdInfo)) {
            return 0L;
        }
        return billControlTraceIdInfo.getControlTraceId();
    }

    /**
     * 删除下层单据
     *
     * @param controlBOTPInfo 下层单据
     * @param billId 原单据ID
     */
    public void removeDownBill(ControlBOTPInfo controlBOTPInfo, Long billId) {
        // Only the downstream map is changed; the execution-record indexes for the bill stay as
        // they are.
        this.downBillInfoBitMap.remove(controlBOTPInfo, billId);
    }

    /**
     * Key type for billPlanRecordListMap and billEntryInfoSetMap. Equality and hash use bill id,
     * entry id and entity type together, and the fields have no setters, so a key stays stable
     * while it is in a map.
     */
    public static class BillEntryInfo {

        /**
         * 单据Id
         */
        private Long billId;

        /**
         * 单据分录Id
         */
        private Long entryId;

        /**
         * 单据类型
         */
        private String entityType;


        public BillEntryInfo(BillBizInfo billBizInfo) {
            this.billId = billBizInfo.getBillId();
            this.entityType = billBizInfo.getEntityType();
            this.entryId = billBizInfo.getEntryId();
        }

        /**
         * Built this way, the entry id stays null. Such a key only equals another key with a null
         * entry id, and never matches one built from a BillBizInfo that carries a non-null entry
         * id.
         */
        public BillEntryInfo(ControlBOTPInfo controlBOTPInfo) {
            this.billId = controlBOTPInfo.getId();
            this.entityType = controlBOTPInfo.getEntityType();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing getClass means an instance of a subclass never equals a plain
            // BillEntryInfo.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BillEntryInfo that = (BillEntryInfo) o;
            return Objects.equals(billId, that.billId) && Objects.equals(entryId, that.entryId) && Objects.equals(entityType, that.entityType);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, which the hash-map keys need to stay
            // consistent.
            return Objects.hash(billId, entryId, entityType);
        }
    }

    /**
     * Drops all collected state by building new, empty stores rather than clearing the old ones.
     * 512 is only the starting capacity of the larger maps.
     */
    public final void  reset() {
        int capacity = 512;
        this.upperInfoBitMap = new BitMap<>(capacity);
        this.downBillInfoBitMap = new BitMap<>(capacity);
        this.billPlanRecordListMap = new HashMap<>(capacity);
        this.planExecuteRecordMap = new HashMap<>(256);
        this.billControlTraceIdInfoMap = new HashMap<>(capacity);
        this.multiSourceBillIds = new HashSet<>(16);
        this.billEntryInfoSetMap = new HashMap<>(capacity);
    }
}
