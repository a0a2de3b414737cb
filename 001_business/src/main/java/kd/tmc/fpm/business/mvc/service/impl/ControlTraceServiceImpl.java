/*
 * Rebuilds, for one bill and one control system, the chain of upstream bills found through BOTP
 * links and the plan execution records each of them produced, and picks trace ids for batches of
 * bills. getControlTraceInfo builds a level map of the chain, with the bill itself at level -1,
 * and loads the execution records for all ids and entity types in it. It keeps the records whose
 * bill is in the chain and that pass the predicate, sorts them by level and then execute date, and
 * groups them per level. getControlTraceDetailInfo splits that grouped result into the current
 * bill's records and the upstream records, and getControlTraceIds reuses the chain to find or
 * choose a trace id.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ControlTraceServiceImpl implements IControlTraceService {

    /**
     * 仓储
     */
    private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    private static Log logger = LogFactory.getLog(ControlTraceServiceImpl.class);

    @Override
    public List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId) {

        // A null predicate makes the overload fall back to the default filter of non-deleted
        // successful or withholding records.
        return getControlTraceInfo(billBizInfo, systemId, null);

    }

    @Override
    public List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId, Predicate<PlanExecuteRecord> predicate) {

        // 过滤方法
        if (Objects.isNull(predicate)) {
            // Applied only when the caller gives no predicate; a caller-supplied predicate
            // replaces it rather than adding to it.
            predicate = getSuccessAndWithHoldingPredicate();
        }

        // BOTP上游追溯信息
        List<ControlBOTPInfo> controlBotpInfoLst = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());

        // No BOTP result is treated as having no upstream bills, so the chain holds only the
        // current bill.
        if (Objects.isNull(controlBotpInfoLst)) {
            controlBotpInfoLst = new ArrayList<>(1);
        }

        // 过滤掉非配置用于控制中心追溯的单据
        Predicate<String> configBillFilter = getConfigBillFilter(systemId);

        // Upstream bills whose entity type is not a configured business bill of the system's
        // control times are dropped; the current bill is added afterwards and so is never
        // filtered.
        controlBotpInfoLst = controlBotpInfoLst.stream()
                .filter(info -> configBillFilter.test(info.getEntityType())).collect(Collectors.toList());

        // 当前单据本身
        ControlBOTPInfo controlBOTPInfoCurrent = new ControlBOTPInfo();
        controlBOTPInfoCurrent.setId(billBizInfo.getBillId());
        controlBOTPInfoCurrent.setEntityType(billBizInfo.getEntityType());
        // Level -1 puts the current bill before every upstream level, both in the sort and in the
        // TreeMap below.
        controlBOTPInfoCurrent.setLevel(-1);
        controlBotpInfoLst.add(controlBOTPInfoCurrent);

        // 待查询上游单据id集合
        Set<Long> upperBillIdSet = new HashSet<>(controlBotpInfoLst.size());
        // 待查询上游单据类型集合
        Set<String> upperBillTypes = new HashSet<>(16);

        // Fills both query sets and returns the chain keyed by bill id and entity type joined with
        // '#'; for example, bill 100 of type X gives the key '100#X'.
        Map<String, ControlBOTPInfo> botpInfoMap = fillUpperBillInfoAndGetBillInfoMap(controlBotpInfoLst, upperBillIdSet, upperBillTypes);

        // 排序
        Comparator<PlanExecuteRecord> comparator = getComparator(botpInfoMap);

        // 是否符合条件
        Predicate<PlanExecuteRecord> filter = getFilter(botpInfoMap);
        // Chain membership is tested first, so the predicate only sees records of bills in the
        // chain.
        filter = filter.and(predicate);


        // Ids and entity types go in as separate sets, so afterwards getFilter keeps only records
        // whose own id and type pair is a chain entry.
        List<PlanExecuteRecord> records = this.controlRepository.loadPlanExecuteRecordBySystem(upperBillIdSet, upperBillTypes, Collections.singleton(systemId));

        if (EmptyUtil.isEmpty(records)) {
            return Collections.emptyList();
        }

        // key: 层级  value：层级对应的执行控制单据
        Map<Integer,ControlTraceInfo> traceInfoMap = new TreeMap<>(Integer::compareTo);
        Consumer<PlanExecuteRecord> consumer = getConsumer(traceInfoMap, botpInfoMap);

        // Filtering runs before sorting, so the comparator and the consumer always find a chain
        // entry for every record. Records arrive in level-then-date order, so each group is
        // chronological and the first record of each level names the group.
        records.stream()
                .filter(filter::test)
                .sorted(comparator::compare)
                .forEach(consumer::accept);

        return new ArrayList<>(traceInfoMap.values());
    }

    /**
     * Deleted records are rejected before the status is checked; any status other than SUCCESSFUL
     * or WITHHOLDING is rejected too.
     */
    private Predicate<PlanExecuteRecord> getSuccessAndWithHoldingPredicate() {
        return planExecuteRecord -> {
            if (planExecuteRecord.getDeleteStatus()) {
                return false;
            }
            if (planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL) {
                return true;
            }
            if (planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                return true;
            }
            return false;
        };
    }

    @Override
    public ControlTraceInfo getLastBillControlTraceInfo(BillBizInfo billBizInfo) {
        return null;
    }

    @Override
    public ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long systemId) {
        // An always-true predicate is non-null, so the default success/withholding filter is not
        // applied and every record of the chain is included.
        return getControlTraceDetailInfo(billBizInfo,systemId,planExecuteRecord -> true);
    }

    @Override
    public ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long systemId, Predicate<PlanExecuteRecord> predicate) {
        ControlTraceDetailInfo traceDetailInfo = new ControlTraceDetailInfo();


        // 根据机制规则，当前执行的有一条记录
        // 链路的有多条记录
        List<ControlTraceInfo> controlTraceInfoList = getControlTraceInfo(billBizInfo, systemId, predicate);

        if (EmptyUtil.isEmpty(controlTraceInfoList)) {
            return traceDetailInfo;
        }

        // 当前单据本身一笔，链路有多笔
        ControlTraceInfo controlTraceInfoCurrent = controlTraceInfoList.get(0);
        PlanExecuteRecord firstRecord = controlTraceInfoCurrent.getExecuteRecordList().get(0);
        // The lowest group counts as the current bill only if its first record belongs to this
        // bill, with the same id and entity type; otherwise the current bill had no matching
        // records and every group is upstream. Example: groups at levels -1, 1 and 2 give
        // upperStart 1, so index 0 is current and indexes 1 and 2 are upstream; groups at levels 1
        // and 2 give upperStart 0.
        int upperStart = Objects.equals(firstRecord.getBillBizInfo().getBillId(), billBizInfo.getBillId())
                && Objects.equals(firstRecord.getBillBizInfo().getEntityType(), billBizInfo.getEntityType()) ? 1 : 0;
        List<PlanExecuteRecord> currentRecords = upperStart == 1
                ? controlTraceInfoCurrent.getExecuteRecordList() : Collections.<PlanExecuteRecord>emptyList();
        traceDetailInfo.setCurrentPlanRecordInfo(currentRecords.stream()
                .filter(predicate::test)
                .map(planExecuteRecord -> new PlanRecordInfo(planExecuteRecord))
                .collect(Collectors.toList()));

        // Each remaining group is added as its own list, in ascending level order, so the upstream
        // records keep their split by level.
        for (int i = upperStart; i < controlTraceInfoList.size(); i++) {
            ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(i);
            // 按层级区分
            traceDetailInfo.addUpperPlanRecordInfo(controlTraceInfo.getExecuteRecordList().stream()
                    .filter(predicate::test)
                    .map(planExecuteRecord -> new PlanRecordInfo(planExecuteRecord))
                    .collect(Collectors.toList()));
        }

        return traceDetailInfo;
    }

    @Override
    public ControlTraceIdInfo getControlTraceIds(List<BillBizInfo> billBizInfoList) {

        // 返回值
        ControlTraceIdInfo controlTraceIdInfo = new ControlTraceIdInfo();

        // Unlike getControlTraceInfo, the chain here is not filtered by the system's control time
        // configuration.
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // BOTP上游追溯信息
            List<ControlBOTPInfo> controlBotpInfoLst = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());

            // 将自身单据加入
            addCurrent(controlBotpInfoLst, billBizInfo);

            // 待查询上游单据id集合
            Set<Long> upperBillIdSet = new HashSet<>(controlBotpInfoLst.size());
            // 待查询上游单据类型集合
            Set<String> upperBillTypes = new HashSet<>(16);

            // 填充单据信息，返回值没用
            fillUpperBillInfoAndGetBillInfoMap(controlBotpInfoLst, upperBillIdSet, upperBillTypes);

            // Looks for a trace id already stored against any bill of the chain.
            Long controlTraceId = this.controlRepository.loadControlTraceIdByBillInfo(upperBillIdSet, upperBillTypes);
            boolean isFirst = false;
            // When none exists, the chain starts a new trace: after an ascending sort by level,
            // the last entry is the highest-level upstream bill, and its id becomes the trace id.
            // Example: levels -1, 1 and 2 give the id of the level 2 bill; a bill with no upstream
            // gets its own id.
            if (EmptyUtil.isEmpty(controlTraceId)) {
                isFirst = true;
                Collections.sort(controlBotpInfoLst,Comparator.comparing(ControlBOTPInfo::getLevel));
                controlTraceId = controlBotpInfoLst.get(controlBotpInfoLst.size() - 1).getId();
            }

            // isFirst marks bills whose trace id was chosen here rather than loaded.
            controlTraceIdInfo.addControlTraceId(controlTraceId, billBizInfo, isFirst);

        }

        return controlTraceIdInfo;
    }

    /**
     * Adds the same current-bill entry as getControlTraceInfo does, at level -1, so it sorts below
     * every upstream level.
     */
    private void addCurrent(List<ControlBOTPInfo> controlBotpInfoLst, BillBizInfo billBizInfo) {
        ControlBOTPInfo controlBOTPInfoCurrent = new ControlBOTPInfo();
        controlBOTPInfoCurrent.setId(billBizInfo.getBillId());
        controlBOTPInfoCurrent.setEntityType(billBizInfo.getEntityType());
        controlBOTPInfoCurrent.setLevel(-1);
        controlBotpInfoLst.add(controlBOTPInfoCurrent);
    }

    /**
     * 获取上游单据信息
     *
     * @param controlBotpInfoLst BOTP上游追溯信息
     * @param upperBillIdSet 上游单据id集合
     * @param upperBillTypes 上游单据表名集合
     * @return 上游单据信息键值对 key：billId + #+ entityType value:ControlBOTPInfo
     */
    private Map<String, ControlBOTPInfo> fillUpperBillInfoAndGetBillInfoMap(List<ControlBOTPInfo> controlBotpInfoLst, Set<Long> upperBillIdSet, Set<String> upperBillTypes) {
        StringBuilder sb = new StringBuilder();

        Map<String, ControlBOTPInfo> map = new HashMap<>(controlBotpInfoLst.size());
        // Every entry, the current bill included, goes into both query sets.
        for (ControlBOTPInfo info : controlBotpInfoLst) {
            Long billId = info.getId();
            String entityType = info.getEntityType();
            upperBillIdSet.add(billId);
            upperBillTypes.add(entityType);

            sb.append(ResManager.loadKDString("待查询上游单据Id:", "ControlTraceServiceImpl_0", "tmc-fpm-business"))
                    .append(billId)
                    .append(",")
                    .append(ResManager.loadKDString("待查询上游单据类型：", "ControlTraceServiceImpl_1", "tmc-fpm-business"))
                    .append(entityType)
                    .append(",")
                    .append(ResManager.loadKDString("待查询单据未第：", "ControlTraceServiceImpl_2", "tmc-fpm-business"))
                    .append(info.getLevel())
                    .append(ResManager.loadKDString("层上游单据；","ControlTraceServiceImpl_3", "tmc-fpm-business"));

            String key = String.join("#", String.valueOf(billId), entityType);
            // If one bill appears twice in the chain, the first entry and its level are kept.
            map.putIfAbsent(key, info);
        }

        // 去除最后一个字符
        if (sb.length() > 0) {
            // Drops the last character of the final level text appended in the loop.
            sb.deleteCharAt(sb.length() - 1);
            logger.info(sb.toString());
        }

        return map;
    }

    /**
     * Orders by chain level, then by execute date. A record whose bill is not in the chain sorts
     * first, because o1 is checked before o2; in getControlTraceInfo this branch is not reached,
     * since getFilter runs first.
     */
    private Comparator<PlanExecuteRecord> getComparator(Map<String, ControlBOTPInfo> infoMap) {
        return (o1, o2) -> {
            Long billIdOne = o1.getBillBizInfo().getBillId();
            String entityTypeOne = o1.getBillBizInfo().getEntityType();
            String keyOne = String.join("#", String.valueOf(billIdOne), entityTypeOne);

            ControlBOTPInfo controlBOTPInfoOne = infoMap.get(keyOne);

            if (Objects.isNull(controlBOTPInfoOne)) {
                return -1;
            }

            Long billIdTwo = o2.getBillBizInfo().getBillId();
            String entityTypeTwo = o2.getBillBizInfo().getEntityType();
            String keyTwo = String.join("#", String.valueOf(billIdTwo), entityTypeTwo);

            ControlBOTPInfo controlBOTPInfoSec = infoMap.get(keyTwo);

            if (Objects.isNull(controlBOTPInfoSec)) {
                return 1;
            }

            // 排序规则 层级 执行时间
            Integer levelOne = controlBOTPInfoOne.getLevel();
            Integer levelTwo = controlBOTPInfoSec.getLevel();

            if (Objects.equals(levelOne, levelTwo)) {
                // 按执行日期
                return Objects.compare(o1.getExecuteDate(), o2.getExecuteDate(), Date::compareTo);
            }

            // Example: current bill at -1 against level 2 gives -3, so the current bill comes
            // first.
            return levelOne - levelTwo;
        };
    }

    /**
     * Keeps only records whose own bill id and entity type pair is an entry of the chain.
     */
    private Predicate<PlanExecuteRecord> getFilter(Map<String, ControlBOTPInfo> botpInfoMap) {
        return planExecuteRecord -> {
            Long billId = planExecuteRecord.getBillBizInfo().getBillId();
            String entityType = planExecuteRecord.getBillBizInfo().getEntityType();
            String key = String.join("#", String.valueOf(billId), entityType);

            return botpInfoMap.containsKey(key);
        };
    }

    private Consumer<PlanExecuteRecord> getConsumer(Map<Integer, ControlTraceInfo> traceInfoMap, Map<String, ControlBOTPInfo> botpInfoMap) {
        return planExecuteRecord -> {
            Long billId = planExecuteRecord.getBillBizInfo().getBillId();
            String entityType = planExecuteRecord.getBillBizInfo().getEntityType();
            String key = String.join("#", String.valueOf(billId), entityType);
            ControlBOTPInfo controlBOTPInfo = botpInfoMap.get(key);
            // The lookup finds an entry because the filter has already kept only chain records.
            Integer level = controlBOTPInfo.getLevel();
            String billNo = planExecuteRecord.getBillBizInfo().getBillNo();

            // One group per level: the first record seen at a level sets the group's bill id,
            // number and entity type, and later records at that level, even those of another bill
            // at the same level, join that group.
            ControlTraceInfo controlTraceInfo = traceInfoMap.computeIfAbsent(level, k -> {
                ControlTraceInfo traceInfo = new ControlTraceInfo();
                traceInfo.setBillId(billId);
                traceInfo.setBillNo(billNo);
                traceInfo.setEntityType(entityType);
                return traceInfo;
            });

            controlTraceInfo.getExecuteRecordList().add(planExecuteRecord);
        };
    }

    /**
     * Collects the business bill types from the pre-time and act-time settings of all control
     * times of the system; the returned predicate tests membership in that set.
     */
    private Predicate<String> getConfigBillFilter(Long systemId) {
        List<ControlTime> controlTimes = this.controlRepository.loadControlTime(systemId, true);

        // 过滤掉非配置用于控制中心追溯的单据
        Predicate<String> configBillFilter;
        Set<String> entityTypes = new HashSet<>(16);
        if (EmptyUtil.isEmpty(controlTimes)) {
            // With no control times the set stays empty, so every upstream bill is rejected and
            // only the current bill remains in the chain.
            configBillFilter = entityTypes::contains;
        } else {
            // 过滤条件： 当前单据是否在配置的下推信息内
            for (ControlTime controlTime : controlTimes) {
                List<ControlPreTime> controlPreTimeList = controlTime.getControlPreTimeList();
                if (!EmptyUtil.isEmpty(controlPreTimeList)) {
                    entityTypes.addAll(controlPreTimeList.stream().map(ControlPreTime::getBizBill).collect(Collectors.toSet()));
                }
                List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
                if (EmptyUtil.isEmpty(controlActTimeList)) {
                    continue;
                }
                entityTypes.addAll(controlActTimeList.stream().map(ControlActTime::getBizBill).collect(Collectors.toSet()));
            }

            configBillFilter = entityTypes::contains;
        }

        return configBillFilter;
    }
}
