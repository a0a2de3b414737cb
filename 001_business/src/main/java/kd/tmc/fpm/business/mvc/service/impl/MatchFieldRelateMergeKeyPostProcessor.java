/*
 * Post-processes control execute parameters in place. Parameters without bill business info or
 * business properties are removed, properties with a null property are dropped, and null values
 * are blanked. Each parameter's dimension match info gets its system's plan-amount detail
 * dimension added as a dimension to skip. A parameter whose match sign repeats an earlier one
 * takes that earlier parameter's unique id as its merge key. The parameters left without a merge
 * key are stored in the control context as the merge map, keyed by unique id.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.BillDimensionMatchInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 管控业务数据单据，处理mergeKey，标记签名，然后过滤重复业务数据
 */
public class MatchFieldRelateMergeKeyPostProcessor implements IControlExecuteParamPostProcessor {
    public static final Log logger = LogFactory.getLog(MatchFieldRelateMergeKeyPostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        logger.info("filterMatchField  start。。。。");
        // An explicit iterator lets parameters be removed from the caller's list during the pass.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        // 记录一个管控的系统跳过哪些维度
        Map<Long, Set<Long>> systemSkipDims = new HashMap<>(8);
        // This maps each sign to the unique id of the first parameter that carried it.
        Map<String, String> signMap = new HashMap<>(256);
        while (iterator.hasNext()) {
            ControlExecuteParam next = iterator.next();
            BillBizInfo billBizInfo = next.getBillBizInfo();
            if (Objects.isNull(billBizInfo)) {
                iterator.remove();
                continue;
            }
            // 过滤掉关联标识不存在的属性，属性值为空或者是null的，默认都是空字符串
            List<BizProps> bizProps = billBizInfo.getBizProps();
            if (EmptyUtil.isEmpty(bizProps)) {
                iterator.remove();
                continue;
            }

            // Kept properties are changed in place, so a null value becomes an empty string on the
            // original object.
            List<BizProps> bizPropsList = bizProps.stream().filter(bizProp -> Objects.nonNull(bizProp.getBizProp()))
                    .map(bizProp -> {
                        if (Objects.isNull(bizProp.getValue())) {
                            bizProp.setValue("");
                        }
                        return bizProp;
                    }).collect(Collectors.toList());
            billBizInfo.setBizProps(bizPropsList);

            BillDimensionMatchInfo billDimensionMatchInfo = next.getBillDimensionMatchInfo();
            Long systemId = next.getSystemId();
            // The set holds only the plan-amount detail dimension id of the system.
            Set<Long> skipDims = systemSkipDims.computeIfAbsent(systemId, k -> {
                Set<Long> skip = new HashSet<>(4);
                // 只取一次
                FundPlanSystem system = controlContext.getSystem(systemId);
                Dimension dimension = system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT);
                skip.add(dimension.getId());
                return skip;
            });
            // Skip ids are added before the sign is read below.
            skipDims.forEach(billDimensionMatchInfo::addSkipDimId);
            // 签名相同的执行参数合并到首个出现的执行参数上
            String sign = billDimensionMatchInfo.getSign();
            // E.g. params A, B and C share sign S: A stores S to A's id, while B and C get A's id
            // as merge key, so only A enters the merge map.
            String mergeKey = signMap.getOrDefault(sign, "");
            if (EmptyUtil.isEmpty(mergeKey)) {
                signMap.put(sign, next.getUniqueId());
            } else {
                next.setMergeKey(mergeKey);
            }
        }
        // Only unmerged parameters go into the map; if a unique id repeats, the first parameter is
        // kept.
        Map<String, ControlExecuteParam> controlExecuteParamMap = controlExecuteParamList.stream().filter(
                controlExecuteParam -> EmptyUtil.isEmpty(controlExecuteParam.getMergeKey()))
                .collect(Collectors.toMap(ControlExecuteParam::getUniqueId, Function.identity(), (a, b) -> a));
        controlContext.setControlExecuteParamMergeMap(controlExecuteParamMap);
        logger.info("filterMatchField  end。。。。");
    }

    /**
     * 执行顺序
     */
    @Override
    public int getOrder() {
        // This is the value the processor reports as its position in processor ordering.
        return -80;
    }
}
