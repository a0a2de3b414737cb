/*
 * Removes from the parameter's bill list, in place, every bill whose period property is missing or
 * whose value falls outside the context's inspection date range. The period property name is
 * resolved in three steps: the system's main period dimension is found, then the match rule
 * selected by the config item's rule id, then that rule's mapping for the dimension. The list size
 * is logged before and after filtering.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 业务数据参数的过滤
 *
 */
public class DataInspectParamInfoDateFilterPostProcessor implements IDataInspectParamPostProcessor {

    private static final Log logger = LogFactory.getLog(DataInspectParamInfoDateFilterPostProcessor.class);

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();
        Iterator<BillBizInfo> iterator = billBizInfoList.iterator();
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        FundPlanSystem system = inspectContext.getSystem();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The parameter must carry a control config item; an InspectParam made by copy has none.
        BillMatchRule matchRule = inspectContext.getMatchRule(dataInspectParam.getInspectControlConfigItem().getMatchRuleId());
        // If the match rule has no mapping for the period dimension, Optional.get throws
        // NoSuchElementException and no bill is filtered.
        MatchMapping periodMatchMapping = matchRule.getMappings().stream()
                .filter(matchMapping -> Objects.equals(periodDim.getId(), matchMapping.getDimId()))
                .findFirst().get();
        logger.info("DataInspectParamInfoDateFilterPostProcessor  过滤前大小：{}", billBizInfoList.size());
        String bizProp = periodMatchMapping.getBizProp();
        // Removal goes through the iterator so the list can shrink while it is walked; the bill
        // list therefore has to be modifiable.
        while (iterator.hasNext()) {
            BillBizInfo billBizInfo = iterator.next();
            Optional<BizProps> first = billBizInfo.getBizProps().stream()
                    .filter(bizProps1 -> Objects.equals(bizProps1.getBizProp(), bizProp))
                    .findFirst();
            // Only the first property with the period property name is checked; a bill without one
            // is dropped, since it cannot be placed in the range.
            if (!first.isPresent()) {
                iterator.remove();
                continue;
            }
            BizProps bizProps = first.get();
            Object value = bizProps.getValue();
            if (!inspectDateRange.isInRange(value)) {
                iterator.remove();
            }
        }
        logger.info("DataInspectParamInfoDateFilterPostProcessor  过滤后大小：{}", billBizInfoList.size());
    }
}
