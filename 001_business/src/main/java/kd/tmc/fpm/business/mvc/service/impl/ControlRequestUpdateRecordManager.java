/*
 * Keeps a stored record for each control request and uses it to find earlier requests that may
 * touch the same report data. getInstance gives a new record a global id and a sequence number
 * from ControlSerialManager, then saves it in its own transaction. getInstanceByRequestId loads
 * the records for a request id and loads the report data the current record names. For occupy
 * requests it also collects earlier records that are still in the initial state and share report
 * data ids with it. The instance methods then move the record to wait-consume, consumed or deleted
 * and write it back, and any failed operate result becomes a KDBizException.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.service.control.serial.ControlSerialManager;
import kd.tmc.fpm.business.mvc.service.control.serial.ControlUpdateSerialManager;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ControlRequestUpdateRecordManager {

    private static final Log logger = LogFactory.getLog(ControlRequestUpdateRecordManager.class);
    /**
     * Static, so one repository and one query service serve every instance and thread; every
     * status change below is written through this repository.
     */
    private static IControlRequestUpdateInfoRepository controlRequestUpdateInfoRepository = new ControlRequestUpdateInfoRepository();
    private static IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
    /**
     * 当前请求数据修改对象
     */
    private ControlRequestUpdateInfo controlRequestUpdateInfo;
    /**
     * 当前请求之前仍处于初始状态、且与当前请求存在数据交集的请求
     */
    private List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList;

    /**
     * Report data rows named by the current record's reportDataIds; it stays an immutable empty
     * list unless getInstanceByRequestId reaches the report query, so callers must not add to it.
     */
    private List<ReportData> concurrentReportDataList;



    private ControlRequestUpdateRecordManager(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        this.controlRequestUpdateInfo = controlRequestUpdateInfo;
        this.preControlRequestUpdateInfoList = new ArrayList<>(8);
        this.concurrentReportDataList = Collections.emptyList();
    }

    /**
     * The info must not be null. The sequence number fetched inside the new transaction becomes
     * requestId, the key later passed to getInstanceByRequestId. The same object is changed in
     * place and saved, and the transaction finishes before the manager is built, so a failed save
     * throws and no manager is returned.
     */
    public static ControlRequestUpdateRecordManager getInstance(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        if(Objects.isNull(controlRequestUpdateInfo)) {
            throw new KDBizException("ControlRequestUpdateInfo should not null");
        }
        FpmOperateResult<Object> result = CommonUtils.processInNewTransaction(() -> {
            Long serial = ControlSerialManager.getControlSerialManager().incrementAndGet();
            controlRequestUpdateInfo.setId(DB.genGlobalLongId());
            controlRequestUpdateInfo.setRequestId(serial);
            logger.info("初始化当前请求更新对象：{},序号：{}", controlRequestUpdateInfo, serial);
            controlRequestUpdateInfoRepository.save(controlRequestUpdateInfo);
            return FpmOperateResult.success();
        });
        checkFailThrow(result);
        return new ControlRequestUpdateRecordManager(controlRequestUpdateInfo);
    }

    /**
     * Passes requestId as both arguments to the two-argument lookup.
     */
    public static ControlRequestUpdateRecordManager getInstanceByRequestId(Long requestId) {
        return getInstanceByRequestId(requestId, requestId);
    }

    /**
     * The manager is built inside the transaction lambda, which can only return the operate
     * result, so it is handed out through the AtomicReference. If the repository returns no
     * records, the reference stays empty and a KDBizException is thrown after the transaction.
     */
    public static ControlRequestUpdateRecordManager getInstanceByRequestId(Long requestId,Long currentMinRequestId){
        logger.info("获取requestId：{}的控制请求更新记录管理器", requestId);
        AtomicReference<ControlRequestUpdateRecordManager> atomicReference = new AtomicReference<>();

        FpmOperateResult<List<ControlRequestUpdateInfo>> operateResult = CommonUtils.processInNewTransaction(() -> {
            // Incremented on every lookup, including those made only to change status in
            // updateConsumed and deleteControlUpdateRecordInfoIfNeed.
            ControlUpdateSerialManager.getControlUpdateSerialManager().increment();
            // 查询出与当前请求可能存在数据并发的控制请求记录
            List<ControlRequestUpdateInfo> controlRequestUpdateInfoLessThanRequestId = controlRequestUpdateInfoRepository.getControlRequestUpdateInfoLessThanRequestId(requestId, currentMinRequestId);
            if (EmptyUtil.isEmpty(controlRequestUpdateInfoLessThanRequestId)) {
                return FpmOperateResult.success();
            }
            // If two records share a request id, the first in repository order is kept.
            Map<Long, ControlRequestUpdateInfo> requestUpdateInfoMap = controlRequestUpdateInfoLessThanRequestId.stream().
                    collect(Collectors.toMap(ControlRequestUpdateInfo::getRequestId, Function.identity(),(a,b) -> a));

            ControlRequestUpdateInfo controlRequestUpdateInfo = requestUpdateInfoMap.get(requestId);
            ControlRequestUpdateRecordManager controlRequestUpdateRecordManager = new ControlRequestUpdateRecordManager(controlRequestUpdateInfo);
            atomicReference.set(controlRequestUpdateRecordManager);

            // 没有并发的请求记录，返回
            if (controlRequestUpdateInfoLessThanRequestId.size() == 1) {
                logger.info("当前请求:{} 没有跟其他线程产生并发。。。", requestId);
                // With a single record the returned list holds only the current one, which
                // fillPreRecordIfNeed skips, so the predecessor list stays empty.
                return FpmOperateResult.success(controlRequestUpdateInfoLessThanRequestId);
            }

            Set<Long> reportDataIds = controlRequestUpdateInfo.getReportDataIds();
            // With no report data ids the unfiltered list is returned and concurrentReportDataList
            // stays empty; fillPreRecordIfNeed still applies its own status check.
            if (EmptyUtil.isEmpty(reportDataIds)) {
                return FpmOperateResult.success(controlRequestUpdateInfoLessThanRequestId);
            }
            // 查询出报表数据
            List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> t.setIdList(new ArrayList<>(reportDataIds)));
            controlRequestUpdateRecordManager.concurrentReportDataList = reportDataList;
            // 只保留初始化状态的请求
            List<ControlRequestUpdateInfo> collect = controlRequestUpdateInfoLessThanRequestId.stream().filter(i -> i.getControlRequestStatus().isInit()).collect(Collectors.toList());

            return FpmOperateResult.success(collect);
        });
        checkFailThrow(operateResult);
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager = atomicReference.get();
        if(Objects.isNull(controlRequestUpdateRecordManager)) {
            throw new KDBizException("requestId:{} ControlRequestUpdateRecordManager is null");
        }
        List<ControlRequestUpdateInfo> controlRequestUpdateInfoList = operateResult.getData();
        // Runs after the transaction has finished, on the list it returned; every path that sets
        // the manager returns a list, so the data is present here.
        fillPreRecordIfNeed(controlRequestUpdateRecordManager, controlRequestUpdateInfoList);

        logger.info("当前请求:{}，当前线程执行前存在：{}个并发请求", requestId, controlRequestUpdateRecordManager.getPreControlRequestUpdateInfoList().size());
        return controlRequestUpdateRecordManager;
    }

    /**
     * 更新类型为消费状态
     * @param requestId requestId
     */
    public static void updateConsumed(Long requestId) {
        // A null or empty id means no record to update, so it returns without doing anything.
        if(EmptyUtil.isEmpty(requestId)) {
            return;
        }
        logger.info("准备更新{}为已消费", requestId);
        ControlRequestUpdateRecordManager instance = ControlRequestUpdateRecordManager.getInstanceByRequestId(requestId);
        instance.updateControlRequestConsumed();
    }

    /**
     * Example: current request 10 is an occupy with report data {1, 2}; record 8 is initial with
     * {2, 3} and record 9 is initial with {4}. Record 8 shares id 2 and is added, while record 9
     * has an empty intersection and is skipped. Non-occupy requests never collect predecessors.
     */
    private static void fillPreRecordIfNeed(ControlRequestUpdateRecordManager controlRequestUpdateRecordManager, List<ControlRequestUpdateInfo> controlRequestUpdateInfoList) {
        ControlRequestUpdateInfo controlRequestUpdateInfo = controlRequestUpdateRecordManager.getControlRequestUpdateInfo();
        // 只有占用类请求才记录前置请求
        if (!controlRequestUpdateInfo.getPlanExecuteOpType().isOccupy()) {
            return;
        }
        Long requestId = controlRequestUpdateInfo.getRequestId();
        Set<Long> reportDataIds = controlRequestUpdateInfo.getReportDataIds();
        for (ControlRequestUpdateInfo info : controlRequestUpdateInfoList) {
            // Skips the current record by equals, so it is never listed as its own predecessor.
            if (Objects.equals(info, controlRequestUpdateInfo)) {
                continue;
            }
            // Checked again because the list can arrive unfiltered when the lookup returned early.
            if (!info.getControlRequestStatus().isInit()) {
                logger.info("当前请求：{}的前置请求：{}已经不是初始状态", requestId, info.getRequestId());
                continue;
            }
            Set<Long> concurrentReportDataIds = info.getReportDataIds();
            Collection<Long> intersection = CollectionUtils.intersection(reportDataIds, concurrentReportDataIds);
            if (EmptyUtil.isEmpty(intersection)) {
                logger.info("当前请求：{}与前置并发请求:{}不存在数据交集", requestId, info.getRequestId());
                continue;
            }
            // 记录存在数据交集的前置未处理请求
            controlRequestUpdateRecordManager.addPreControlRequestUpdateInfo(info);
        }
    }


    /**
     * Like updateConsumed, it builds a full manager first, then marks the record deleted; a null
     * or empty id does nothing.
     */
    public static void deleteControlUpdateRecordInfoIfNeed(Long requestId) {
        if(EmptyUtil.isEmpty(requestId)) {
            return;
        }
        ControlRequestUpdateRecordManager instance = ControlRequestUpdateRecordManager.getInstanceByRequestId(requestId);
        instance.updateControlRequestToDelete();
    }


    /**
     * Returns the field itself, not a copy.
     */
    public List<ReportData> getConcurrentReportDataList() {
        return concurrentReportDataList;
    }

    /**
     * Removes duplicates by equals with a linear scan, so adding the same record twice keeps one
     * entry.
     */
    public void addPreControlRequestUpdateInfo(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        if(preControlRequestUpdateInfoList.contains(controlRequestUpdateInfo)) {
            return;
        }
        this.preControlRequestUpdateInfoList.add(controlRequestUpdateInfo);
    }

    /**
     * Writes through the repository with no transaction of its own, so the write belongs to
     * whatever transaction the caller has open.
     */
    public void updateControlRequestToConsume(){
        logger.info("预处理完毕，更新：controlRequestUpdateInfo：{}为待消费", controlRequestUpdateInfo.getRequestId());
        controlRequestUpdateInfo.setControlRequestStatus(ControlRequestStatus.WAIT_CONSUME);
        controlRequestUpdateInfoRepository.update(controlRequestUpdateInfo);
    }

    public void updateControlRequestConsumed(){
        logger.info("confirm完毕，更新：controlRequestUpdateInfo：{}为已消费", controlRequestUpdateInfo.getRequestId());
        // The status is set before the transaction, so if the update fails and an exception is
        // thrown, the in-memory record still reads CONSUMED.
        controlRequestUpdateInfo.setControlRequestStatus(ControlRequestStatus.CONSUMED);
        FpmOperateResult<Object> result = CommonUtils.processInTransaction(() -> {
            controlRequestUpdateInfoRepository.update(controlRequestUpdateInfo);
            return FpmOperateResult.success();
        });
        checkFailThrow(result);
    }

    /**
     * Like updateControlRequestToConsume, it runs in the caller's transaction rather than opening
     * one.
     */
    public void updateControlRequestToDeleteNotNewTransaction(){
        logger.info("预处理完毕，更新：controlRequestUpdateInfo：{}为待消费", controlRequestUpdateInfo.getRequestId());
        controlRequestUpdateInfo.setControlRequestStatus(ControlRequestStatus.DELETED);
        controlRequestUpdateInfoRepository.update(controlRequestUpdateInfo);
    }

    public void updateControlRequestToDelete() {
        logger.info("第二次控制校验不通过或rollback，更新：controlRequestUpdateInfo：{}已删除", controlRequestUpdateInfo.getRequestId());
        updateControlRequestUpdateInfoStatus(ControlRequestStatus.DELETED);
    }

    /**
     * Unlike updateControlRequestConsumed, the status is assigned inside the lambda run by
     * processInTransactionRequiresNew, together with the repository update.
     */
    private <T> void updateControlRequestUpdateInfoStatus(ControlRequestStatus status) {
        FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
            controlRequestUpdateInfo.setControlRequestStatus(status);
            controlRequestUpdateInfoRepository.update(controlRequestUpdateInfo);
            return FpmOperateResult.success();
        });
        checkFailThrow(result);
    }

    public ControlRequestUpdateInfo getControlRequestUpdateInfo() {
        return controlRequestUpdateInfo;
    }

    public List<ControlRequestUpdateInfo> getPreControlRequestUpdateInfoList() {
        return preControlRequestUpdateInfoList;
    }

    /**
     * The failure messages are joined with "." to form the exception text.
     */
    private static <T> void checkFailThrow(FpmOperateResult<T> fpmOperateResult) {
        if (fpmOperateResult.isSuccess()) {
            return;
        }
        throw new KDBizException(String.join(".", fpmOperateResult.getMessageList()));
    }
}
