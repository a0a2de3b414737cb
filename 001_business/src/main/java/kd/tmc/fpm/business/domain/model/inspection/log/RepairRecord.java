/*
 * Records one repair run: when it ran and who ran it, its result text, the failed bills as a
 * string, and success and failure counts. The counts are built up one outcome at a time through
 * addCount, and getRepairCountInfo turns them into a localized summary.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * <pre>
 *     Description:  修复记录
 * </pre>
 **/

public class RepairRecord {
    /**
     * ID
     */
    private Long id;

    /**
     * 修复时间
     */
    private Date repairDate;

    /**
     * 执行人
     */
    private Long executeMan;

    /**
     * 执行结果
     */
    private String executeResult;

    /**
     * 修复失败的单据信息
     */
    private String failedBills;

    /**
     * 成功修复记录明细条数
     */
    private int successCount;

    /**
     * 失败修复记录明细条数
     */
    private int failedCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getRepairDate() {
        return repairDate;
    }

    public void setRepairDate(Date repairDate) {
        this.repairDate = repairDate;
    }

    public Long getExecuteMan() {
        return executeMan;
    }

    public void setExecuteMan(Long executeMan) {
        this.executeMan = executeMan;
    }

    public String getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(String executeResult) {
        this.executeResult = executeResult;
    }

    public String getFailedBills() {
        return failedBills;
    }

    public void setFailedBills(String failedBills) {
        this.failedBills = failedBills;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }


    public void addSuccessCount() {
        this.successCount += 1;
    }

    public void addFailedCount() {
        this.failedCount += 1;
    }

    /**
     * Routes one outcome to a counter: true adds one success and false adds one failure, e.g.
     * true, true, false gives 2 and 1. Both counters are plain ints starting at 0.
     */
    public void addCount(boolean isSuccess) {
        if (isSuccess) {
            this.addSuccessCount();
            return;
        }
        this.addFailedCount();
    }

    public String getRepairCountInfo() {
        // Loads the localized template under key RepairRecord_0 from tmc-fpm-business and fills
        // placeholder 1 with successCount and placeholder 2 with failedCount, e.g. counts of 2 and
        // 1 produce a summary of 2 successes and 1 failure.
        return String.format(ResManager.loadKDString("成功修复记录【%1$s】条；失败记录【%2$s】条", "RepairRecord_0", "tmc-fpm-business", new Object[0]),
                this.successCount,
                this.failedCount);
    }
}
