/*
 * Maps a logged control-execution DTO onto a ControlExecuteParam, copying the bill info, match
 * rule, operation name, org, amount, operation type and unique id. It then derives per-dimension
 * match values. fillBillDimensionMatchInfo reads the bill's business properties and, for each
 * mapping in the match rule, records under that dimension the value the bill carries for the
 * mapped property.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.BillDimensionMatchInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 *  监控执行参数转化器
 */
public class ControlExecuteParamConverter implements IConverter<ControlExecuteParam,ControlExcuteServiceLogParamDTO> {

    @Override
    public ControlExecuteParam convert(ControlExcuteServiceLogParamDTO controlExcuteServiceLogParamDTO) {

        ControlExecuteParam controlExecuteParam = new ControlExecuteParam();
        // A null DTO gives an empty param rather than null.
        if(Objects.isNull(controlExcuteServiceLogParamDTO))
            return controlExecuteParam;

        controlExecuteParam.setBillBizInfo(controlExcuteServiceLogParamDTO.getBillBizInfo());
        controlExecuteParam.setMatchRule(controlExcuteServiceLogParamDTO.getMatchRule());
        controlExecuteParam.setBizOpName(controlExcuteServiceLogParamDTO.getBizOpName());
        controlExecuteParam.setReportOrgId(controlExcuteServiceLogParamDTO.getReportOrgId());
        // The DTO's operation amount becomes the actual amount, and its service type becomes the
        // operation type.
        controlExecuteParam.setActAmount(controlExcuteServiceLogParamDTO.getOpAmount());
        controlExecuteParam.setOpType(controlExcuteServiceLogParamDTO.getServiceType());
        controlExecuteParam.setUniqueId(controlExcuteServiceLogParamDTO.getUniqueId());
        // The system id is taken from the match rule only when the DTO carries one, as the later
        // dimension fill also allows an empty one.
        if (Objects.nonNull(controlExcuteServiceLogParamDTO.getMatchRule()))
            controlExecuteParam.setSystemId(controlExcuteServiceLogParamDTO.getMatchRule().getSystemId());
        // Must run after the copies above, because it reads the match rule and bill info from the
        // param itself.
        fillBillDimensionMatchInfo(controlExecuteParam);
        return controlExecuteParam;
    }

    /**
     * 填充单据维度匹配信息
     */
    private void fillBillDimensionMatchInfo(ControlExecuteParam controlExecuteParam) {
        BillMatchRule matchRule = controlExecuteParam.getMatchRule();
        List<BizProps> bizProps = controlExecuteParam.getBillBizInfo().getBizProps();

        // With no match rule or no business properties, the param's dimension match info is left
        // unset.
        if (EmptyUtil.isEmpty(matchRule)) {
            return;
        }

        if(EmptyUtil.isEmpty(bizProps)){
            return;
        }

        //业务属性map
        Map<String, Object> propMap = bizProps.stream()
                .filter(prop -> EmptyUtil.isNoEmpty(prop.getValue()))
                .collect(Collectors.toMap(BizProps::getBizProp, BizProps::getValue, (a, b) -> a));

        List<MatchMapping> mappings = matchRule.getMappings();

        BillDimensionMatchInfo billDimensionMatchInfo = new BillDimensionMatchInfo(controlExecuteParam.getBillBizInfo().getBillId());

        for(MatchMapping matchMapping : mappings){
            Long dimId = matchMapping.getDimId();
            String bizProp = matchMapping.getBizProp();
            String assistBizProp = matchMapping.getAssistBizProp();
            // A property the bill lacks, or whose value was empty, matches as the empty string.
            Object matchValue = propMap.getOrDefault(bizProp, "");
            // 存在辅助匹配属性时，拼接属性名与匹配值
            if (EmptyUtil.isNoEmpty(assistBizProp)) {
                // For example, a mapping of org with assist prop dept, where the values are 100
                // and none, is recorded under the key org#dept with the value "100#".
                bizProp = String.join("#", bizProp, assistBizProp);
                Object assistMatchValue = propMap.getOrDefault(assistBizProp, "");
                matchValue = String.join("#", matchValue.toString(), assistMatchValue.toString());
            }
            billDimensionMatchInfo.addMatchInfo(dimId, bizProp, matchValue);
        }
        controlExecuteParam.setBillDimensionMatchInfo(billDimensionMatchInfo);
    }


}
