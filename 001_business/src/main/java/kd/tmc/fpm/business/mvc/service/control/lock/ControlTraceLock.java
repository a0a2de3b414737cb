/*
 * Locks the control trace ids of a list of bills through the mutex service. lock() queries the ids
 * and requests them all at once. When the query reports first-generated ids, it queries those
 * bills again and swaps locks on any id that changed, failing and releasing everything on any
 * refused lock. The instance keeps the held ids and a locked flag between calls, and release()
 * frees every held id, including after a failed lock.
 */
package kd.tmc.fpm.business.mvc.service.control.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.impl.ControlTraceServiceImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:控制链路锁
 */
public class ControlTraceLock {


    private IControlTraceService controlTraceService;

    private List<BillBizInfo> billBizInfoList;

    /**
     * Every id this instance currently holds; release() frees exactly these, so each acquire and
     * release step below updates this list.
     */
    private List<String> lockSuccessControlTraceIds;

    /**
     * Set only after a complete successful lock and cleared by release(); while set, lock()
     * returns at once without querying.
     */
    private boolean lock;

    private static final Log logger = LogFactory.getLog(ControlTraceLock.class);
    /**
     * The same string serves as both entity name and operation key, and each request and release
     * call passes both.
     */
    private static final String OP_KEY = "fpm_controlTraceLock";
    private static final String ENTITY_NAME = "fpm_controlTraceLock";


    public ControlTraceLock(List<BillBizInfo> billBizInfoList) {
        this.billBizInfoList = billBizInfoList;
        this.controlTraceService = new ControlTraceServiceImpl();
        this.lockSuccessControlTraceIds = new ArrayList<>(billBizInfoList.size());
    }


    //大体思路：先查询，然后加锁，再校验查询的数据是否与第一次查询的数据一致
    public boolean lock() {
        if (lock) {
            return true;
        }
        // The first query also tells, through needDoubleCheck, whether some ids were
        // first-generated and need the second check.
        ControlTraceIdInfo controlTraceIds = controlTraceService.getControlTraceIds(billBizInfoList);
        //第一次查询到的链路id，去重
        List<String> waitLockIds = controlTraceIds.getControlTraceIdList().stream().distinct().map(String::valueOf).collect(Collectors.toList());
        logger.info("对控制链路id:{}加锁", waitLockIds);
        Map<String, Boolean> controlTraceLock = MutexServiceHelper.batchRequest(waitLockIds, ENTITY_NAME, OP_KEY);
        List<String> successLockIds = controlTraceLock.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        lockSuccessControlTraceIds.addAll(successLockIds);
        try {
            // All-or-nothing: with 3 ids and 2 granted, those 2 are released and false is
            // returned, leaving nothing held.
            if (successLockIds.size() != waitLockIds.size()) {
                logger.info("对控制链路id：{}加锁，存在加锁失败的数据，失败的id:{}", waitLockIds, controlTraceLock.entrySet().stream().filter(entry -> !entry.getValue()).map(Map.Entry::getKey).collect(Collectors.toList()));
                release();
                return false;
            }
            //如果首次查询所有的数据就是有效链路id，不需要再次校验，加锁成功
            if (!controlTraceIds.needDoubleCheck()) {
                logger.info("不存在首次获取生成的链路id，加锁成功。。。");
                lock = true;
                return true;
            }
            //首次生成的链路id集合
            List<Long> firstGenLockControlTraceIds = controlTraceIds.getFirstGenControlTraceIds();
            logger.info("加锁成功的首次生成的控制链路id：{}", firstGenLockControlTraceIds);
            //首次业务单据信息
            List<BillBizInfo> controlTraceIdFirstBizBillInfoList = controlTraceIds.getControlTraceIdFirstBizBillInfoList();
            //再次查询首次生成链路id的业务单据的链路id
            ControlTraceIdInfo firstControlTraceIds = controlTraceService.getControlTraceIds(controlTraceIdFirstBizBillInfoList);
            List<Long> controlTraceIdList = firstControlTraceIds.getControlTraceIdList();
            logger.info("再次查询首次生成链路id的业务单据的链路id:{}", controlTraceIdList);
            //求 firstGenLockControlTraceIds 和 controlTraceIdList交集
            Collection<Long> intersection = CollectionUtils.intersection(firstGenLockControlTraceIds, controlTraceIdList);
            // After this removal only first-generated ids that the second query no longer returned
            // remain. Example: first-generated [10,11] and requeried [10,12] give intersection
            // [10], so 11 is left here, released below, and 12 is requested instead.
            firstGenLockControlTraceIds.removeAll(intersection);
            //如果差集为空，说明此次查询的所有依赖链路id，均绑定在首次生成的链路id上，加锁直接成功
            if (EmptyUtil.isEmpty(firstGenLockControlTraceIds)) {
                logger.info("两次查询到的首次生成的链路id一致，加锁成功。。。");
                lock = true;
                return true;
            }
            //差集不为空，说明存在首次生成的链路id的业务单据，重新发现绑定到了与首次不同的生成链路id
            //释放首次存在链路变更id的加锁成功的锁id
            List<String> waitReleaseFirstGenLockControlTraceIds = firstGenLockControlTraceIds.stream().map(String::valueOf).collect(Collectors.toList());
            logger.info("存在首次生成的链路id:{}的业务单据再次查询到不一样的链路id,释放准备再次获取", waitReleaseFirstGenLockControlTraceIds);
            // The released ids are then dropped from the held list so a later release() does not
            // free them again.
            MutexServiceHelper.batchRelease(waitReleaseFirstGenLockControlTraceIds, ENTITY_NAME, OP_KEY);
            //从上个状态锁中除去已释放的id
            lockSuccessControlTraceIds.removeAll(waitReleaseFirstGenLockControlTraceIds);
            //从再次查询的链路id中移除已加锁的交集id
            controlTraceIdList.removeAll(intersection);
            logger.info("存在首次生成的链路id的业务单据再次查询到不一样的链路id:{},准备再次获取", controlTraceIdList);
            // Only ids not already held are requested: in the example, 10 stays locked and only 12
            // is asked for.
            Map<String, Boolean> booleanMap = MutexServiceHelper.batchRequest(controlTraceIdList.stream().map(String::valueOf).collect(Collectors.toList()), ENTITY_NAME, OP_KEY);
            List<String> secondLockSuccessIds = booleanMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            lockSuccessControlTraceIds.addAll(secondLockSuccessIds);
            //检测结果不一致，需要释放所有的加锁数据
            if (secondLockSuccessIds.size() != controlTraceIdList.size()) {
                logger.info("再次对控制链路id加锁存在部分失败。。。。");
                //校验失败，释放所有加锁成功的id
                release();
                return false;
            }
            lock = true;
            return true;
        } catch (Exception e) {
            // An exception from a query or a mutex call also releases everything held and returns
            // false, so no partial set of locks is kept.
            logger.error(e.getMessage(), e);
            release();
            return false;
        }
    }

    //释放所有的加锁id
    public void release() {
        // The flag is cleared first, so a later lock() starts over with a fresh query even when
        // nothing was held.
        lock = false;
        if (EmptyUtil.isEmpty(lockSuccessControlTraceIds)) {
            logger.info("释放ControlTraceLock，没有加锁成功的id");
            return;
        }
        logger.info("准备释放锁ControlTraceLock：{}", lockSuccessControlTraceIds);
        MutexServiceHelper.batchRelease(lockSuccessControlTraceIds, ENTITY_NAME, OP_KEY);
        // Clearing the list makes a second release() a logged no-op.
        lockSuccessControlTraceIds.clear();
    }

}
