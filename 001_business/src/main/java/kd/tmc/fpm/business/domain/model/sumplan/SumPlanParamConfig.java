/*
 * Serializable bean for a summary parameter configuration: id, name, code, owning system, enable
 * flag, repulse status, the report period types it applies to and the nodes of its configuration
 * tree. Only the enable flag and the two lists have getters; the other fields are set but not read
 * back here.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.SumRepulseStatusType;

/**
 * 汇总参数配置：适用的报表类型，以及按汇总组织成员组成的配置树
 */
public class SumPlanParamConfig implements Serializable {

    private Long id;

    private String name;

    private String number;

    /**
     * 所属体系
     */
    private Long systemId;

    /**
     * 是否启用（快速汇总）
     */
    private boolean enable;

    /**
     * 汇总打回状态
     */
    private SumRepulseStatusType sumRepulseStatusType;

    /**
     * 适用的报表类型id
     */
    private List<Long> reportPeriodTypeIdS;

    /**
     * 配置树的全部节点（平铺，子节点同时挂在父节点的children下）
     */
    private List<SumPlanParamConfigInfo> configInfoList;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * Returns false until setEnable(true) is called, since the field is a primitive.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setSumRepulseStatusType(SumRepulseStatusType sumRepulseStatusType) {
        this.sumRepulseStatusType = sumRepulseStatusType;
    }

    /**
     * Both lists start null and are stored by reference, unlike the template model, whose lists
     * begin empty.
     */
    public List<Long> getReportPeriodTypeIdS() {
        return reportPeriodTypeIdS;
    }

    public void setReportPeriodTypeIdS(List<Long> reportPeriodTypeIdS) {
        this.reportPeriodTypeIdS = reportPeriodTypeIdS;
    }

    public List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }

    public void setConfigInfoList(List<SumPlanParamConfigInfo> configInfoList) {
        this.configInfoList = configInfoList;
    }
}
