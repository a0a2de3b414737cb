/*
 * Drops business bills from an inspection parameter when their reporting organization cannot be
 * resolved or falls outside the inspection's reporting-org scope. For each bill it runs the
 * dimension member mapping manager, limited to the system's main org dimension, and captures the
 * mapped member id through a callback. The parameter's bill list is then pruned in place through
 * its iterator, so later steps see only the remaining bills.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimensionMemberMappingManager;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 把不在编报主体范围内的单据过滤掉
 */
public class DateInspectParamReportOrgFilterPostProcessor implements IDataInspectParamPostProcessor {

    private static final Log logger = LogFactory.getLog(DateInspectParamReportOrgFilterPostProcessor.class);

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();

        FundPlanSystem system = inspectContext.getSystem();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        BillMatchRule matchRule = inspectContext.getMatchRule(dataInspectParam.getInspectControlConfigItem().getMatchRuleId());
        // One manager, restricted to the org dimension id, is reused for every bill in the loop
        // below.
        IDimensionMemberMappingManager<Long> dimensionMemberMappingManager = new DimensionMemberMappingManager().addDimensionId(orgDim.getId());

        //以编报主体过滤
        Set<Long> inspectReportOrgScope = inspectContext.getInspectReportOrgScope();
        logger.info("DateInspectParamReportOrgFilterPostProcessor过滤前大小，编报主体范围大小：{}，：{}", EmptyUtil.isEmpty(inspectReportOrgScope) ? 0 : inspectReportOrgScope.size(), billBizInfoList.size());
        Iterator<BillBizInfo> iterator = billBizInfoList.iterator();
        while (iterator.hasNext()) {
            BillBizInfo billBizInfo = iterator.next();
            // A lambda can only capture effectively final locals, so the mapped id is written into
            // an AtomicLong. It starts at 0 and keeps that value when the callback is not invoked,
            // and a later callback call overwrites an earlier one.
            AtomicLong reportOrgId = new AtomicLong(0);
            DimensionMemberMappingParam<Long> dimensionMemberMappingParam = DimensionMemberMappingParam.<Long>builder()
                    .fundPlanSystem(system)
                    .billMatchRule(matchRule)
                    .billBizInfo(billBizInfo)
                    .callBack((dimension, orgId) -> {
                        reportOrgId.set(orgId);
                    })
                    .build();
            dimensionMemberMappingManager.process(dimensionMemberMappingParam);
            // Bills whose captured id EmptyUtil reports as empty are removed. A null or empty
            // scope turns off the scope check below, so in that case only this test applies.
            if (EmptyUtil.isEmpty(reportOrgId.get())) {
                iterator.remove();
            } else {
                if (EmptyUtil.isNoEmpty(inspectReportOrgScope) && !inspectReportOrgScope.contains(reportOrgId.get())) {
                    iterator.remove();
                }
            }

        }

        logger.info("DateInspectParamReportOrgFilterPostProcessor过滤后大小：{}", billBizInfoList.size());
    }
}
