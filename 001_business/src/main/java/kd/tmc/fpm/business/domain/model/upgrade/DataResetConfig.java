/*
 * Holds the settings of a data reset or upgrade run: a batch size, a start and end date, the
 * system, bill, report type and period ids to act on, and three boolean switches. The public
 * string constants name these settings, but no method in this class reads them. The id sets start
 * empty, grow through the add methods and can be swapped whole by the setters. The class
 * implements IUpgradeConfig with itself as the type argument.
 */
package kd.tmc.fpm.business.domain.model.upgrade;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.tmc.fpm.business.mvc.service.upgrade.config.IUpgradeConfig;

public class DataResetConfig implements IUpgradeConfig<DataResetConfig> {

    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String BATCH_SIZE = "batchSize";
    public static final String SYSTEM = "system";
    public static final String BILL = "bill";
    public static final String IGNORE_PERIOD_START_END = "ignore";
    public static final String RESET_DATA = "reset";
    public static final String REPORT_TYPE = "reportType";
    public static final String LOGGER_DETAIL = "logger";

    /**
     * 批量提交的数量
     */
    private int batchSize;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;
    /**
     * 系统ids
     **/
    private Set<Long> systemIds = new HashSet<>(16);
    /**
     * 需要升级的业务单据ids
     **/
    private Set<Long> billIds = new HashSet<>(16);

    /**
     * ignorePeriodStartEnd, resetData and detailLog all stay false unless their setters are
     * called, as Java defaults boolean fields.
     */
    private boolean ignorePeriodStartEnd;

    private boolean resetData;
    /**
     * 需要升级的报表类型ids
     **/
    private Set<Long> reportTypeIds = new HashSet<>(16);

    private boolean detailLog;

    /**
     * Period ids. Unlike the other id sets there is no add method, so callers fill it through
     * getPeriodSet or replace it with setPeriodSet.
     */
    private Set<Long> periodSet = new HashSet<>(16);

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getSystemIds() {
        return systemIds;
    }

    public void setSystemIds(Set<Long> systemIds) {
        this.systemIds = systemIds;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    /**
     * Adds to whatever set is currently held, including one passed to setSystemIds. That set must
     * therefore be non-null and modifiable, and the same holds for addBillId and addReportTypeId.
     */
    public void addSystemId(Long systemId) {
        systemIds.add(systemId);
    }

    public void addBillId(Long billId) {
        billIds.add(billId);
    }

    public boolean isIgnorePeriodStartEnd() {
        return ignorePeriodStartEnd;
    }

    public void setIgnorePeriodStartEnd(boolean ignorePeriodStartEnd) {
        this.ignorePeriodStartEnd = ignorePeriodStartEnd;
    }

    public boolean isResetData() {
        return resetData;
    }

    public void setResetData(boolean resetData) {
        this.resetData = resetData;
    }

    /**
     * Returns 0 when setBatchSize was never called, since an int field defaults to zero.
     */
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Set<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    public void setReportTypeIds(Set<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public void addReportTypeId(Long reportTypeId) {
        this.reportTypeIds.add(reportTypeId);
    }

    public boolean isDetailLog() {
        return detailLog;
    }

    public void setDetailLog(boolean detailLog) {
        this.detailLog = detailLog;
    }

    public Set<Long> getPeriodSet() {
        return periodSet;
    }

    public void setPeriodSet(Set<Long> periodSet) {
        this.periodSet = periodSet;
    }
}
