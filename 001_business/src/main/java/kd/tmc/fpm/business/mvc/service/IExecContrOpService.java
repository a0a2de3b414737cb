/*
 * Declares basic operations on plan execution records. These cancel real-amount records, delete a
 * record while updating amounts, generate occupy and cancel-pre-occupy records from an existing
 * record, and release pre-occupation for a document and a committed amount. Several of them share
 * inputs: a list of amount and ReportData tuples, a list of execution records, and a map from Long
 * keys to BigDecimal amounts.
 */
package kd.tmc.fpm.business.mvc.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 预算执行记录-基础操作
 *
 */
public interface IExecContrOpService {

    PlanExecuteRecord cancelRealAmtRecord(PlanExecuteRecord record, List<Tuple<BigDecimal, ReportData>> dataList, List<PlanExecuteRecord> execRecordList, Map<Long, BigDecimal> amtMap);

    void deleteRecordAndUpdateAmt(PlanExecuteRecord record, List<Tuple<BigDecimal, ReportData>> dataList, Map<Long, BigDecimal> amtMap);

    PlanExecuteRecord generateOccupyRecord(PlanExecuteRecord oldRecord);

    PlanExecuteRecord genCancelPreOccupyRecord(PlanExecuteRecord oldRecord);

    PlanExecuteRecord releasePreOccRecord(PlanExecuteRecord oldRecord, List<Tuple<BigDecimal, ReportData>> dataList, List<PlanExecuteRecord> execRecordList, Long docId, BigDecimal commitAmout, Map<Long, BigDecimal> amtMap);
}
