/*
 * Records what one control request changed in report data and reconciles amounts changed by
 * concurrent requests. insertControlUpdateInfoAndFillBackRequestId builds a
 * ControlRequestUpdateInfo and wraps it in a ControlRequestUpdateRecordManager. It then stores the
 * request id and the manager on the ControlContext. needReCheck and fillBackConcurrentAmountInfo
 * read that manager back from the context, so the insert call must come first.
 * fillBackConcurrentAmountInfo adds the amounts of earlier requests to related report data, copies
 * cached lock and actual amounts, and reruns the calculation engine over the related data.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.ControlRequestUpdateRecordManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 更新编制数据的锁定、实占信息，并回填可用金额
 */
public class ControlStrategyUpdateInfoHelper {

    private static final Log logger = LogFactory.getLog(ControlStrategyUpdateInfoHelper.class);

    /**
     * 添加控制后请求的更新请求信息记录，并把RequestId回填至控制上下文
     */
    public static void insertControlUpdateInfoAndFillBackRequestId(ControlContext controlContext) {
        // Defaults searchPre to true, so earlier request records between this request id and the
        // context's minimum request id are loaded.
        insertControlUpdateInfoAndFillBackRequestId(controlContext, true);
    }

    /**
     * 添加控制后请求的更新请求信息记录，并把RequestId回填至控制上下文
     *
     * @param searchPre true：按当前请求id查找之前的事务记录；false：不查找之前的事务记录
     */
    public static void insertControlUpdateInfoAndFillBackRequestId(ControlContext controlContext, boolean searchPre) {
        // 构造请求更新信息对象，填充数据
        ControlRequestUpdateInfo controlRequestUpdateInfo = ControlRequestUpdateInfo.newInstance(controlContext.getPlanExecuteOpType());
        // The op type decides below whether amounts are recorded at all. When they are, it also
        // decides whether they count as locked or actual amounts.
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // Only positive ops carry amounts; any other op registers an update info with no amounts
        // filled in here.
        if (planExecuteOpType.isPositiveOp()) {
            // 填充当前请求控制后更新info
            fillControlUpdateInfo(controlContext, controlRequestUpdateInfo);
        }
        // 事务记录写入缓存
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager =
            ControlRequestUpdateRecordManager.getInstance(controlRequestUpdateInfo);
        // 获得整个事务的id
        Long requestId = controlRequestUpdateInfo.getRequestId();
        // 回填整个事务的id到执行器的上下文
        controlContext.setRequestId(requestId);
        // 判断是否需要找之前的事务记录
        if (searchPre) {
            // 按当前请求id与此次操作最小请求id查找事务记录
            controlRequestUpdateRecordManager = ControlRequestUpdateRecordManager
                .getInstanceByRequestId(requestId, controlContext.getCurrentMinRequestId());
        }
        // 回填此次操作缓存管理实例到执行器的上下文
        controlContext.setControlRequestUpdateRecordManager(controlRequestUpdateRecordManager);
    }

    /**
     * 给更新请求对象填充成功后控制操作信息
     */
    private static void fillControlUpdateInfo(ControlContext controlContext,
        ControlRequestUpdateInfo controlRequestUpdateInfo) {
        // Walks every control execute param and records one amount per matched report data row
        // into the update info.
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // 更新锁占
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
            // Params that matched no report data add nothing.
            if (EmptyUtil.isEmpty(matchedReportDataList)) {
                continue;
            }
            // 控制占用金额
            BigDecimal executeActAmount = controlExecuteParam.getExecuteActAmount();
            // The same executeActAmount is passed to every matched row. Each row derives its own
            // recordable amount from it through getReportActAmount.
            for (ReportData reportData : matchedReportDataList) {
                // 当前条最大可控制金额(==当前允许占用金额)
                BigDecimal reportActAmount = reportData.getReportActAmount(executeActAmount);
                Long reportDataId = reportData.getId();
                Long reportId = reportData.getReportId();
                // Occupy ops record the amount as lock execute amount, and all other positive ops
                // record it as fact execute amount. Both are keyed by report data id and report
                // id.
                if (planExecuteOpType.isOccupy()) {
                    controlRequestUpdateInfo.addLockExecuteAmt(reportDataId, reportId, reportActAmount);
                } else {
                    controlRequestUpdateInfo.addFactExecuteAmt(reportDataId, reportId, reportActAmount);
                }
            }
        }
    }

    /**
     * 回填前端事务请求并发金额，通过记录事务id，与（当前事务id--之前事务id中间的事务操作记录）找到编制数据不一致的并发金额，补差；并且调用计算引擎，更新受影响的关联的编制数据可用金额
     */
    public static void fillBackConcurrentAmountInfo(ControlContext controlContext) {
        // Requires the record manager set by insertControlUpdateInfoAndFillBackRequestId; it
        // supplies both the earlier request infos and the concurrent report data snapshot.
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        IRelateReportDataManager relateReportDataManager = controlContext.getRelateReportDataManager();
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager =controlContext.getControlRequestUpdateRecordManager();
        // 获取期间事务执行操作记录缓存信息
        List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList = controlRequestUpdateRecordManager.getPreControlRequestUpdateInfoList();
        // 查询当前事务之前的帐表数据
        List<ReportData> concurrentReportDataList = controlRequestUpdateRecordManager.getConcurrentReportDataList();
        // 存在于缓存集合key:reportDataId相同的数据
        Map<Long, ReportData> concurrentReportDataMap = concurrentReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (v1, v2) -> v1));
        logger.info("当前requestId:{}存在并发控制，前面并发对象:{},并发数据集:{}", controlContext.getRequestId(), preControlRequestUpdateInfoList, concurrentReportDataList);
        // One consumer is built for the whole loop, so its set of handled ids spans all params. A
        // row shared by two params is compensated only once.
        Consumer<ReportData> consumer = updateReportDataConsumer(concurrentReportDataMap, preControlRequestUpdateInfoList);
        // 防止明细金额重复更新联动
        Set<String> mergeKeys = new HashSet<>(128);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String mergeKey = controlExecuteParam.getMergeKey();
            // The report type id is appended so that equal merge keys under different report types
            // are both processed. For example, merge key "A" with report type 5 becomes "A5". A
            // param with an empty merge key is never skipped.
            if (EmptyUtil.isNoEmpty(mergeKey)) {
                mergeKey = String.join("", mergeKey, controlExecuteParam.getReportTypeId().toString());
            }
            // A second param with the same combined key is skipped, so its related data is neither
            // compensated nor recalculated again.
            if (EmptyUtil.isNoEmpty(mergeKey) && !mergeKeys.add(mergeKey)) {
                continue;
            }
            // 获取编制数据的相关联编制数据
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();
            // 金额事务修改补差修正缓存过程中的数据
            relateReportDataList.forEach(consumer::accept);
            // 调用计算引擎，重新计算编制数据
            relateReportDataManager.reCalculateRelateDataByDAG(relateReportDataList);
        }
    }

    /**
     * 更新锁占实占为最大可操作金额，回填至编制数据--可用金额相关字段
     *
     */
    private static Consumer<ReportData> updateReportDataConsumer(Map<Long, ReportData> concurrentReportDataMap, List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList) {
        // 记录编制数据id，去重，防止多次控制的数据并发金额重复补差
        Set<Long> dataIds = new HashSet<>(concurrentReportDataMap.size());
        // Each call handles one related report data row. Rows are mutated in place, so the
        // recalculation afterwards sees the compensated amounts.
        return reportData -> {
            Long reportDataId = reportData.getId();
            // 不成功则表示已经更新过，避免重复补差
            if (!dataIds.add(reportDataId)) {
                return;
            }
            // 循环缓存集合，更新补差实占锁占
            preControlRequestUpdateInfoList.stream().forEach((info) -> updateAmount(info, reportData));
            // 查询当前事务之前的帐表数据
            ReportData updatedReportData = concurrentReportDataMap.get(reportDataId);
            // 补差操作金额后编制存在时，更新补差后的金额至原始数据对象，已获取补差后的可用余额
            if (Objects.isNull(updatedReportData)) {
                return;
            }
            // The four amounts are copied from the snapshot, so lock, held lock, actual and held
            // actual match the data written by earlier requests.
            reportData.setLockAmt(updatedReportData.getLockAmt());
            reportData.setHoldLockAmt(updatedReportData.getHoldLockAmt());
            reportData.setActAmt(updatedReportData.getActAmt());
            reportData.setHoldActAmt(updatedReportData.getHoldActAmt());
        };
    }

    /**
     * 填充并发金额信息
     */
    private static void updateAmount(ControlRequestUpdateInfo controlRequestUpdateInfo, ReportData reportData) {
        // Both lock and fact execute amounts of one earlier request are added, since a single
        // request records only one kind per row.
        reportData.addConcurrentAmt(controlRequestUpdateInfo.getLockExecuteAmt(reportData.getId()));
        reportData.addConcurrentAmt(controlRequestUpdateInfo.getFactExecuteAmt(reportData.getId()));
    }

    /**
     * 判断是否需要重新检查控制策略
     */
    public static boolean needReCheck(ControlContext controlContext) {
        // Returns true if a concurrent report data snapshot exists, and false if there are no
        // earlier request infos. Otherwise it returns true as soon as any param's matched or
        // related row id appears among the ids that earlier requests touched.
        Long requestId = controlContext.getRequestId();
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager = controlContext.getControlRequestUpdateRecordManager();
        List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList = controlRequestUpdateRecordManager.getPreControlRequestUpdateInfoList();
        List<ReportData> concurrentReportDataList = controlRequestUpdateRecordManager.getConcurrentReportDataList();
        if (EmptyUtil.isNoEmpty(concurrentReportDataList)){
            logger.info("当前请求：{} 存在并发数据集，需要再次检查控制策略。。。", requestId);
            return true;
        }
        if (EmptyUtil.isEmpty(preControlRequestUpdateInfoList)){
            logger.info("当前请求：{} 前不存在并发请求，不需要再次校验控制策略。。。", requestId);
            return false;
        }
        Set<Long> reportDataIds = preControlRequestUpdateInfoList.stream().map(ControlRequestUpdateInfo::getReportDataIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Overlap is detected by removing ids from a copy and comparing sizes. For example,
        // earlier ids {1, 2} and a param matching {2, 3} leave {1}; size 1 differs from 2, so the
        // result is true.
        Set<Long> waitDeleteReportIds = new HashSet<>(reportDataIds);
        Set<String> mergeKeys = new HashSet<>(64);
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            // 判断是否是重复的控制执行参数
            String mergeKey = controlExecuteParam.getMergeKey();
            // Skips a param whose merge key is already in the set, which is filled with each
            // processed param's unique id at the end of its pass.
            if (EmptyUtil.isNoEmpty(mergeKey) && mergeKeys.contains(mergeKey)){
                continue;
            }
            List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
            // Any single removal changes the size. The copy is never refilled, so from this point
            // on any removed id keeps the size check true.
            waitDeleteReportIds.removeAll(matchedReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet()));
            if (waitDeleteReportIds.size() != reportDataIds.size()){
                logger.info("当前请求：{} 前存在并发请求，且存在匹配到相同的编制数据，需要进行重新校验控制策略。。", requestId);
                return true;
            }
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();
            waitDeleteReportIds.removeAll(relateReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet()));
            if (waitDeleteReportIds.size() != reportDataIds.size()){
                logger.info("当前请求：{} 前存在并发请求，且存在匹配到相同的关联的编制数据，需要进行重新校验控制策略。。", requestId);
                return true;
            }
            mergeKeys.add(controlExecuteParam.getUniqueId());
        }
        return false;
    }

}
