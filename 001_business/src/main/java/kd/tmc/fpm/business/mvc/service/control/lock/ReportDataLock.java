/*
 * Holds mutex locks on report data ids under the fpm_report entity. lock() requests the
 * constructor's ids in one batch and keeps all or none of them. addLock() adds more ids to an
 * existing set, and release() frees every id acquired by either method. The acquired ids and a
 * locked flag are kept between calls.
 */
package kd.tmc.fpm.business.mvc.service.control.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表数据锁，对报表数据id加解锁
 */
public class ReportDataLock {

    private List<String> waitLockReportDataIds;
    private List<String> lockSuccessReportDataIds;
    private boolean lock;
    private static final String OP_KEY = "fpm_control";
    private static final Log logger = LogFactory.getLog(ReportDataLock.class);

    public ReportDataLock(List<String> waitLockReportDataIds) {
        // Deduplicating keeps the size check in lock() exact, since the result map has one entry
        // per distinct id.
        this.waitLockReportDataIds = waitLockReportDataIds.stream().distinct().collect(Collectors.toList());
        this.lockSuccessReportDataIds = new ArrayList<>(waitLockReportDataIds.size());
    }


    public boolean lock() {
        if (lock) {
            return true;
        }
        Map<String, Boolean> booleanMap = MutexServiceHelper.batchRequest(waitLockReportDataIds, "fpm_report", OP_KEY);
        List<String> successIds = booleanMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        lockSuccessReportDataIds.addAll(successIds);
        // Example: for ids [a,b,c] with b refused, a and c are released and false is returned.
        if (successIds.size() != waitLockReportDataIds.size()) {
            logger.info("加锁失败,失败的id：{}",booleanMap.entrySet().stream().filter(en -> !en.getValue()).map(Map.Entry::getKey).collect(Collectors.toList()));
            release();
            return false;
        }
        lock = true;
        return true;
    }

    /**
     * Removes already held ids from the caller's own list, then deduplicates. Example: held [a,b]
     * and request [b,c,c] ask only for c; an empty or fully held request returns true without a
     * call. A partial miss returns false but keeps the granted ids recorded and leaves the lock
     * flag unchanged, so only release() frees them.
     */
    public boolean addLock(List<String> waitAddLockReportDataIds) {
        waitAddLockReportDataIds.removeAll(lockSuccessReportDataIds);
        waitAddLockReportDataIds = waitAddLockReportDataIds.stream().distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(waitAddLockReportDataIds)) {
            return true;
        }
        Map<String, Boolean> booleanMap = MutexServiceHelper.batchRequest(waitAddLockReportDataIds,"fpm_report", OP_KEY);
        List<String> successIds = booleanMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        lockSuccessReportDataIds.addAll(successIds);
        if (successIds.size() != waitAddLockReportDataIds.size()) {
            return false;
        }
        return true;
    }


    public void release() {
        // Clearing the flag lets a later lock() request the ids again; clearing the list below
        // makes a repeated release() a logged no-op.
        lock = false;
        if (EmptyUtil.isEmpty(lockSuccessReportDataIds)) {
            logger.info("ReportDataLock释放锁，没有加锁成功的id");
            return;
        }
        logger.info("准备释放ReportDataLock：{}", lockSuccessReportDataIds);
        MutexServiceHelper.batchRelease(lockSuccessReportDataIds, "fpm_report", OP_KEY);
        lockSuccessReportDataIds.clear();
    }

    /**
     * Returns the internal list itself, so changes made by a caller change what this lock works
     * with.
     */
    public List<String> getWaitLockReportDataIds() {
        return waitLockReportDataIds;
    }

    /**
     * Returns the live held list that release() frees, not a snapshot.
     */
    public List<String> getLockSuccessReportDataIds() {
        return lockSuccessReportDataIds;
    }
}
