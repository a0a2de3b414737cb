/*
 * Extends the shared header with what a repair run needs: the inspection log being repaired, its
 * type, scope and result, the chosen execution-record ids, and a list of control repair details.
 * The detail list starts as an empty ArrayList and grows through the two add methods, which skip
 * empty input. setControlRepairInfoList swaps in another list, and later adds then write into that
 * list.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;

/**
 * <pre>
 *     Description: 修复头信息
 * </pre>
 **/
public class RepairHeader extends BaseHeader {

    /**
     * 稽查执行记录ID
     */
    private Long inspectionLogId;
    /**
     * 稽查类型
     */
    private InspectionType inspectionType;
    /**
     * 稽查范围
     */
    private InspectionScope inspectionScope;
    /**
     * 修复结果
     */
    private InspectionRepairResult repairResult;
    
    /**
     * 选择修复执行记录
     */
    private List<Long> execRecordIdList;

    /**
     * 管控差异修复详情列表数据
     */
    private List<ControlRepairInfo> controlRepairInfoList = new ArrayList<>(16);

    public List<Long> getExecRecordIdList() {
        return execRecordIdList;
    }

    public void setExecRecordIdList(List<Long> execRecordIdList) {
        this.execRecordIdList = execRecordIdList;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }

    public Long getInspectionLogId() {
        return inspectionLogId;
    }

    public void setInspectionLogId(Long inspectionLogId) {
        this.inspectionLogId = inspectionLogId;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    /**
     * Returns the live list, so callers see items added later and can change it directly.
     */
    public List<ControlRepairInfo> getControlRepairInfoList() {
        return controlRepairInfoList;
    }

    /**
     * Returns at once when EmptyUtil reports the list empty; otherwise each element goes through
     * addControlRepairInfo, so null elements are dropped, e.g. [a, null, b] appends a and b.
     */
    public void addControlRepairInfoList(List<ControlRepairInfo> controlRepairInfoList) {
        if (EmptyUtil.isEmpty(controlRepairInfoList)) {
            return;
        }
        controlRepairInfoList.forEach(this::addControlRepairInfo);
    }

    public void addControlRepairInfo(ControlRepairInfo controlRepairInfo) {
        if (Objects.isNull(controlRepairInfo)) {
            return;
        }
        this.controlRepairInfoList.add(controlRepairInfo);
    }

    /**
     * Replaces the list wholesale; later add calls append to whatever list is set here, so a null
     * or unmodifiable list makes them throw.
     */
    public void setControlRepairInfoList(List<ControlRepairInfo> controlRepairInfoList) {
        this.controlRepairInfoList = controlRepairInfoList;
    }
}
