/*
 * Mutable parameter bag for one internal offset run, holding the plan system, group data, cancel
 * rule, summary plan record, parameter config and its info, and auxiliary data. Every field is set
 * through a plain setter with no check. InternalOffsetContext reads groupDatas to decide whether
 * to run, and InternalOffsetStrategyFactory reads auxiliaryData's subject config to pick a
 * strategy, so both must be filled before the parameter reaches them.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;

/**
 * @desc 对内抵销通用入参
 */
public class InternalOffsetParam {

    /** 所选的计划体系 */
    private FundPlanSystem planSystem;

    /** 抵销明细 */
    private List<InternalOffsetGroupData> groupDatas;

    /**
     * The inner cancel rule, held as given. Nothing in this class ties it to the subject config
     * inside auxiliaryData.
     */
    private InnerCancelRule innerCancelRule;

    /** 待执行的数据 */
    private SumPlanRecord sumPlanRecord;

    /**
     * The parameter config and its info object are two separate fields, and each is set on its
     * own.
     */
    private SumPlanParamConfig sumPlanParamConfig;

    private SumPlanParamConfigInfo sumPlanParamConfigInfo;
    /** 对内抵销执行时所需的辅助数据 */
    private AuxiliaryDataInfo auxiliaryData;

    public FundPlanSystem getPlanSystem() {
        return planSystem;
    }

    public void setPlanSystem(FundPlanSystem planSystem) {
        this.planSystem = planSystem;
    }

    /**
     * May be null or empty. InternalOffsetContext then skips this parameter, and it does the same
     * when the first group is not successful.
     */
    public List<InternalOffsetGroupData> getGroupDatas() {
        return groupDatas;
    }

    public void setGroupDatas(List<InternalOffsetGroupData> groupDatas) {
        this.groupDatas = groupDatas;
    }


    public InnerCancelRule getInnerCancelRule() {
        return innerCancelRule;
    }

    public void setInnerCancelRule(InnerCancelRule innerCancelRule) {
        this.innerCancelRule = innerCancelRule;
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public void setSumPlanRecord(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
    }


    public SumPlanParamConfig getSumPlanParamConfig() {
        return sumPlanParamConfig;
    }

    public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
        this.sumPlanParamConfig = sumPlanParamConfig;
    }


    public SumPlanParamConfigInfo getSumPlanParamConfigInfo() {
        return sumPlanParamConfigInfo;
    }

    public void setSumPlanParamConfigInfo(SumPlanParamConfigInfo sumPlanParamConfigInfo) {
        this.sumPlanParamConfigInfo = sumPlanParamConfigInfo;
    }

    /**
     * Must hold a subject config with its difference mode set before the strategy factory reads
     * it, since the factory dereferences both without a check.
     */
    public AuxiliaryDataInfo getAuxiliaryData() {
        return auxiliaryData;
    }

    public void setAuxiliaryData(AuxiliaryDataInfo auxiliaryData) {
        this.auxiliaryData = auxiliaryData;
    }
}
