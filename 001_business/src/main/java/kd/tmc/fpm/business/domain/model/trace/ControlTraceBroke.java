/*
 * Collects, for one bill, the report organizations, flow types and running amount that a control
 * trace works with. The constructor copies the bill id and entity type from a BillBizInfo and
 * starts with empty sets and a zero total. Callers then feed it through addReportOrgId,
 * addFlowType and addAmount, and may record whether a trace record already exists and what its id
 * is.
 */
package kd.tmc.fpm.business.domain.model.trace;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ControlTraceBroke {

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 单据实体标识
     */
    private String entityType;


    /**
     * 上报组织
     */
    private Set<Long> reportOrgIds;

    /**
     * 编制类型
     */
    private Set<FlowType> flowTypes;

    /**
     * 是否存在记录
     */
    private boolean existRecord;

    /**
     * 管控追溯id
     */
    private Long controlTraceId;

    /**
     * 总金额
     */
    private BigDecimal totalAmt = BigDecimal.ZERO;

    /**
     * billBizInfo must be non-null. The sets are created here so the add methods work at once; a
     * null passed later to setReportOrgIds or setFlowTypes would make those add calls throw.
     */
    public ControlTraceBroke(BillBizInfo billBizInfo) {
        this.billId = billBizInfo.getBillId();
        this.entityType = billBizInfo.getEntityType();
        this.flowTypes = new HashSet<>(8);
        this.reportOrgIds = new HashSet<>(16);
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Set<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(Set<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public Set<FlowType> getFlowTypes() {
        return flowTypes;
    }

    public void setFlowTypes(Set<FlowType> flowTypes) {
        this.flowTypes = flowTypes;
    }

    public boolean isExistRecord() {
        return existRecord;
    }

    public void setExistRecord(boolean existRecord) {
        this.existRecord = existRecord;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    /**
     * Ids that EmptyUtil judges empty are skipped. Because the field is a Set, adding the same org
     * twice keeps one entry.
     */
    public void addReportOrgId(Long reportOrgId) {
        if (EmptyUtil.isEmpty(reportOrgId)) {
            return;
        }
        this.reportOrgIds.add(reportOrgId);
    }

    /**
     * Unlike addReportOrgId, no empty check is made here; repeated flow types collapse into one
     * entry in the set.
     */
    public void addFlowType(FlowType flowType) {
        this.flowTypes.add(flowType);
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    /**
     * The amount first goes through CommonUtils.getValueIfNull, and the sum replaces the field
     * because BigDecimal is immutable; for example, 100.00 followed by 25.50 gives a total of
     * 125.50.
     */
    public void addAmount(BigDecimal amount) {
        this.totalAmt = this.totalAmt.add(CommonUtils.getValueIfNull(amount));
    }
}
