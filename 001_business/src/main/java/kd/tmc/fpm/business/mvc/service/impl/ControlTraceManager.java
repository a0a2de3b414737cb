/*
 * Builds and caches, for a batch of source bills, the control trace id each bill belongs to, so
 * later callers can read it by bill id. getInstance constructs the manager and runs init at once.
 * init first loads trace records that are already stored. For bills still missing, it then takes
 * an account-wide distributed lock, reads again, asks the IBillTraceIdManager for their trace ids
 * and saves new records in a separate transaction. billControlTraceIdInfoMap is the only state and
 * is filled only during init, so getControlTraceId answers only for bills that were in the list
 * passed to getInstance.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IBillControlTraceIdInfoRepository;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ControlTraceManager {

    private static final Log logger = LogFactory.getLog(ControlTraceManager.class);

    /**
     * 用于生成追溯链路id
     */
    private IBillTraceIdManager billTraceIdManager;

    /**
     * 用于读取追溯链路id
     */
    private IBillControlTraceIdInfoRepository billControlTraceIdInfoRepository;

    /**
     * 容器，存放 单据id - 追溯链路信息
     */
    private Map<Long, BillControlTraceIdInfo> billControlTraceIdInfoMap;


    /**
     * Private, so instances are built only through getInstance, which runs init before the object
     * is handed out; the repository is looked up from the service factory, not passed in.
     */
    private ControlTraceManager(IBillTraceIdManager billTraceIdManager) {
        this.billControlTraceIdInfoRepository = FpmServiceFactory.getBizService(IBillControlTraceIdInfoRepository.class);
        this.billControlTraceIdInfoMap = new HashMap<>(256);
        this.billTraceIdManager = billTraceIdManager;
    }

    public static ControlTraceManager getInstance(IBillTraceIdManager billTraceIdManager, List<BillBizInfo> billBizInfoList) {
        ControlTraceManager controlTraceManager = new ControlTraceManager(billTraceIdManager);
        controlTraceManager.init(billBizInfoList);
        return controlTraceManager;
    }

    /**
     * Reads the cache filled by init; a bill id that was not in the init list has no entry and
     * ends in a KDBizException with an empty message.
     */
    public Long getControlTraceId(Long billId) {
        BillControlTraceIdInfo controlTraceIdInfo = billControlTraceIdInfoMap.get(billId);
        if (controlTraceIdInfo == null) {
            throw new KDBizException("");
        }

        return controlTraceIdInfo.getControlTraceId();
    }


    /**
     * 初始化容器
     *
     * @param billBizInfoList 源单信息
     */
    private void init(List<BillBizInfo> billBizInfoList) {
        // Null or empty input leaves the cache empty, so every later getControlTraceId call
        // throws.
        if (EmptyUtil.isEmpty(billBizInfoList)) {
            return;
        }

        // Duplicate bill ids keep the first BillBizInfo, so each id is processed once.
        Map<Long, BillBizInfo> billBizInfoMap = billBizInfoList.stream()
                .collect(Collectors.toMap(BillBizInfo::getBillId, Function.identity(), (a, b) -> a));
        // 待处理的单据id
        Set<Long> billIds = new HashSet<>(billBizInfoMap.keySet());

        logger.info("查询已初始化的链路id：{}", CommonUtils.getSubListForSize(new ArrayList<>(billIds), 10));

        // 先查询已保存的链路id
        List<BillControlTraceIdInfo> billControlTraceIdInfos = this.billControlTraceIdInfoRepository.loadByBusinessBillIds(billIds);
        // Stored records are keyed by their business bill id; if the repository returns two for
        // one bill, the first is kept.
        Map<Long, BillControlTraceIdInfo> controlTraceIdInfoMap = billControlTraceIdInfos.stream().collect(Collectors.toMap(BillControlTraceIdInfo::getBusinessBillId,
                Function.identity(), (a, b) -> a));
        // 更新容器
        this.billControlTraceIdInfoMap.putAll(controlTraceIdInfoMap);

        // 删除已初始化的单据id
        billIds.removeAll(controlTraceIdInfoMap.keySet());

        // Fast path: when every bill already has a stored record, no lock is taken and nothing is
        // written.
        if (EmptyUtil.isEmpty(billIds)) {
            logger.info("所有链路id都有初始化。。。。");
            return;
        }

        // Keeps one BillBizInfo per bill id that is still missing.
        List<BillBizInfo> waitSearch = billBizInfoMap.values().stream()
                .filter(billBizInfo -> billIds.contains(billBizInfo.getBillId())).distinct().collect(Collectors.toList());

        logger.info("查询未初始化的链路id：{}", CommonUtils.getSubListForSize(new ArrayList<>(billIds), 10));

        // The lock name depends only on the account id, so all trace id generation in one account
        // is serialized, not just generation for these bills.
        String dLockName = String.format("%s.%s", CacheKeyUtil.getAcctId(), "getControlTraceId");

        // Set by the locked block below; a failure reported there is turned into a KDBizException
        // after processInDLock returns.
        FpmOperateResult<Object> finalResult;

        // 未处理的，需要生成并写入
        finalResult = CommonUtils.processInDLock(dLockName, 60000L, () -> {

            // 加锁后再次查询
            List<BillControlTraceIdInfo> reSearchBillControlTraceIdInfos = this.billControlTraceIdInfoRepository.loadByBusinessBillIds(billIds);
            // Re-read inside the lock because another process may have stored records for the same
            // bills between the first query and taking the lock; without it, duplicate trace
            // records could be written for one bill.
            Map<Long, BillControlTraceIdInfo> reSearchControlTraceIdInfoMap = reSearchBillControlTraceIdInfos.stream().collect(Collectors.toMap(BillControlTraceIdInfo::getBusinessBillId,
                    Function.identity(), (a, b) -> a));
            this.billControlTraceIdInfoMap.putAll(reSearchControlTraceIdInfoMap);

            // 删除已初始化的单据id
            billIds.removeAll(reSearchControlTraceIdInfoMap.keySet());
            // waitSearch is pruned together with billIds, so only bills still lacking a record are
            // sent to the trace id manager.
            waitSearch.removeIf(billBizInfo -> reSearchControlTraceIdInfoMap.containsKey(billBizInfo.getBillId()));

            if (EmptyUtil.isEmpty(billIds) || EmptyUtil.isEmpty(waitSearch)) {
                // 所有链路id都有初始化
                return FpmOperateResult.success();
            }

            // 获取链路id
            ControlTraceIdInfo controlTraceIds = this.billTraceIdManager.getControlTraceIdInfo(waitSearch);
            // One new primary key is generated per returned entry, so each poll in the loop gets
            // its own id and the loop drains the deque exactly.
            List<ControlTraceIdInfo.BillControlTraceIdInfo> billControlTraceIdInfoList = controlTraceIds.getBillControlTraceIdInfoList();
            // id生成器
            Deque<Long> idDeque = CommonUtils.batchGenerateIds(billControlTraceIdInfoList.size());

            // 刷新未更新的链路id
            List<BillControlTraceIdInfo> needSave = new ArrayList<>(billIds.size());
            // needSave is filled in the loop and saveAll is called once with the whole list, in
            // its own new transaction; a failed save throws, leaving the entries already put in
            // the cache.
            for (ControlTraceIdInfo.BillControlTraceIdInfo info : billControlTraceIdInfoList) {
                BillBizInfo billBizInfo = info.getBillBizInfo();
                Long billId = billBizInfo.getBillId();
                Long traceId = info.getControlTraceId();
                // Bill id and entity type come from the BillBizInfo the manager returned, not from
                // waitSearch; the trace id is the one the manager chose.
                BillControlTraceIdInfo controlTraceIdInfo = new BillControlTraceIdInfo(idDeque.poll(), billId, billBizInfo.getEntityType(), traceId);
                this.billControlTraceIdInfoMap.put(billId, controlTraceIdInfo);
                needSave.add(controlTraceIdInfo);
            }

            // 批量保存
            FpmOperateResult<Object> result = CommonUtils.processInNewTransaction(() -> {
                this.billControlTraceIdInfoRepository.saveAll(needSave);
                return FpmOperateResult.success();
            });

            // A failed save is turned into an exception, so the locked block fails as a whole.
            if (!result.isSuccess()) {
                throw new KDBizException(String.join(",", result.getMessageList()));
            }
            return FpmOperateResult.success();
        });

        if (!finalResult.isSuccess()) {
            throw new KDBizException(String.join(",", finalResult.getMessageList()));
        }
    }
}
