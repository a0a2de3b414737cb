/*
 * Builds compensating plan-execution records (cancel, pre-occupy, pre-occupy release) and works
 * out the new report-data amounts that follow from them. Nothing is persisted here: new records go
 * into the caller's updateRecords list, and each new amount goes into updateParams as a
 * (newAmount, reportData) tuple. The amount methods share sumFlagMap, keyed by report-data id. The
 * first time a report data is touched, its stored actual or locked amount is read; after that,
 * later calls in the same batch continue from the running value in the map. Record amounts are
 * passed through AmountUtil.convert between AmountUnitEnum.ONE and the report data's own unit
 * before they are combined.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IExecContrOpService;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class ExecContrOpServiceImpl implements IExecContrOpService {

    @Override
    public PlanExecuteRecord cancelRealAmtRecord(PlanExecuteRecord baseRecord, List<Tuple<BigDecimal, ReportData>> updateParams, List<PlanExecuteRecord> updateRecords, Map<Long, BigDecimal> sumFlagMap) {
        // The clone becomes a CANCEL record and is queued in updateRecords before any amounts are
        // computed.
        PlanExecuteRecord cancelRecord = baseRecord.clone();
        cancelRecord.setExecuteOpType(PlanExecuteOpType.CANCEL);
        updateRecords.add(cancelRecord);
        //遍历报表数据，进行数值计算
        for (ReportData reportData : baseRecord.getMatchedReportDataList()) {
            BigDecimal originValue = BigDecimal.ZERO;
            if (sumFlagMap.containsKey(reportData.getId())){
                originValue = sumFlagMap.get(reportData.getId());
            }else {
                originValue = reportData.getActAmt();
            }
            BigDecimal cancelAmount = baseRecord.getActAmount();
            //转换为元单位
            AmountUnit amountUnit = reportData.getAmountUnit();
            // AmountUnitEnum.valueOf needs an enum constant with the same name as the AmountUnit;
            // if none exists, it throws IllegalArgumentException.
            cancelAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), cancelAmount);
            // The record amount is subtracted from the actual amount. For example, with a stored
            // actual of 500, a record of 200 and unit factor 1, the result is 300; a second cancel
            // on the same cell in this batch then starts from 300.
            cancelAmount = originValue.subtract(cancelAmount);
            sumFlagMap.put(reportData.getId(), cancelAmount);
            updateParams.add(Tuple.create(cancelAmount, reportData));
        }
        return cancelRecord;
    }

    @Override
    public void deleteRecordAndUpdateAmt(PlanExecuteRecord executeRecord, List<Tuple<BigDecimal, ReportData>> updateParams, Map<Long,BigDecimal> sumFlagMap) {
        //修改删除状态
        executeRecord.setDeleteStatus(true);
        //遍历报表数据，进行数值计算
        for (ReportData reportData : executeRecord.getMatchedReportDataList()) {
            BigDecimal originValue = BigDecimal.ZERO;
            if (sumFlagMap.containsKey(reportData.getId())){
                originValue = sumFlagMap.get(reportData.getId());
            }else {
                // The base amount depends on the operation type: the actual amount for WRITE,
                // CANCEL and RELEASE, the locked amount for the pre-occupy types, and zero for any
                // other type.
                switch (executeRecord.getExecuteOpType()){
                    case WRITE:
                    case CANCEL:
                    case RELEASE:
                        originValue = reportData.getActAmt();
                        break;
                    case PRE_OCCUPY_WRITE:
                    case PRE_OCCUPY_RELEASE:
                        originValue = reportData.getLockAmt();
                        break;
                    default:
                        break;
                }
            }
            BigDecimal bizAmount = executeRecord.getActAmount();
            // Release records hold negative amounts, so negating one turns it positive before it
            // is added back below. For example, a record of -80 against a lock of 100 becomes 80,
            // giving 180.
            if (executeRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE){
                bizAmount = bizAmount.negate();
            }
            //转换为元单位
            AmountUnit amountUnit = reportData.getAmountUnit();
            bizAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), bizAmount);
            //按操作类型回退金额
            switch (executeRecord.getExecuteOpType()){
                case WRITE:
                case RELEASE:
                case PRE_OCCUPY_WRITE:
                    bizAmount = originValue.subtract(bizAmount);
                    break;
                case CANCEL:
                case PRE_OCCUPY_RELEASE:
                    bizAmount = originValue.add(bizAmount);
                    break;
                default:
                    break;
            }
            sumFlagMap.put(reportData.getId(), bizAmount);
            updateParams.add(Tuple.create(bizAmount, reportData));
        }

    }

    @Override
    public PlanExecuteRecord generateOccupyRecord(PlanExecuteRecord baseRecord) {
        // Only a new record is produced: dated now, in INITIALIZE status and linked to the base
        // id. No report amounts are changed.
        PlanExecuteRecord occupyRecord = baseRecord.clone();
        occupyRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        occupyRecord.setExecuteDate(new Date());
        occupyRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
        occupyRecord.setOriginalRecordId(baseRecord.getId());
        return occupyRecord;
    }

    @Override
    public PlanExecuteRecord genCancelPreOccupyRecord(PlanExecuteRecord baseRecord) {
        PlanExecuteRecord occupyRecord = baseRecord.clone();
        occupyRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        occupyRecord.setExecuteDate(new Date());
        occupyRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
        occupyRecord.setOriginalRecordId(baseRecord.getId());
        // The amount is negated, matching the negative amounts that release records carry
        // elsewhere in this class.
        occupyRecord.setActAmount(baseRecord.getActAmount().negate());
        return occupyRecord;
    }

    @Override
    public PlanExecuteRecord releasePreOccRecord(PlanExecuteRecord baseRecord, List<Tuple<BigDecimal, ReportData>> updateParams, List<PlanExecuteRecord> updateRecords, Long relationId, BigDecimal realseAmt, Map<Long, BigDecimal> sumFlagMap) {
        PlanExecuteRecord releaseRecord = baseRecord.clone();
        releaseRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        // If realseAmt is null, the release covers the whole base amount, stored negated.
        releaseRecord.setActAmount(realseAmt == null ? baseRecord.getActAmount().negate() : realseAmt);
        releaseRecord.setOriginalRecordId(baseRecord.getId());
        releaseRecord.setRelateRecordId(relationId);
        updateRecords.add(releaseRecord);
        // With no matched report data, only the release record is queued and updateParams stays
        // unchanged.
        if (!CollectionUtils.isEmpty(baseRecord.getMatchedReportDataList())) {
            //遍历报表数据，进行数值计算
            for (ReportData reportData : baseRecord.getMatchedReportDataList()) {
                BigDecimal originValue = BigDecimal.ZERO;
                if (sumFlagMap.containsKey(reportData.getId())){
                    originValue = sumFlagMap.get(reportData.getId());
                }else {
                    originValue = reportData.getLockAmt();
                }
                BigDecimal releaseAmount = realseAmt == null ? baseRecord.getActAmount().negate() : realseAmt;
                // The negative release amount is turned positive and then subtracted from the
                // lock. For example, a base of 100 with a null realseAmt takes a lock of 100 down
                // to 0, while realseAmt -30 leaves 70.
                BigDecimal realAmt = releaseAmount.negate();
                AmountUnit amountUnit = reportData.getAmountUnit();
                realAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmt);
                realAmt = originValue.subtract(realAmt);
                sumFlagMap.put(reportData.getId(), realAmt);
                updateParams.add(Tuple.create(realAmt, reportData));
            }
        }
        return releaseRecord;
    }

}
