/*
 * Requires every plan document selected for a batch change of declare time to share one report
 * period and one report type. getSelector loads the period and its type. validate takes the first
 * entity's pair as the reference and flags each entity whose period or type differs.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 修改资金计划单据申报时间
 */
public class ModifyDeclareTimeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> seletors = super.getSelector();
        seletors.add("reportperiod");
        seletors.add(String.format("%s.%s", "reportperiod", "reporttype"));
        return seletors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Each set only ever holds the first entity's id, so the contains checks below act as
        // equality tests against it.
        Set<Object> reportPeriodIds = new HashSet<>(1);
        Set<Object> reportTypeIds = new HashSet<>(1);
        DynamicObject dataEntity, reportPeriodDy, reportType;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            dataEntity = extendedDataEntity.getDataEntity();
            reportPeriodDy = dataEntity.getDynamicObject("reportperiod");
            reportType = reportPeriodDy.getDynamicObject("reporttype");
            if (reportPeriodIds.isEmpty()) {
                reportPeriodIds.add(reportPeriodDy.getPkValue());
                reportTypeIds.add(reportType.getPkValue());
            }
            // The first entity always passes. Example: A(P1, T1), B(P1, T2) and C(P2, T1) flag B
            // for its type and C for its period, each with a separate error.
            if (!reportPeriodIds.contains(reportPeriodDy.getPkValue()) || !reportTypeIds.contains(reportType.getPkValue())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量变更处理",
                        "ModifyDeclareTimeValidator_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }
}
