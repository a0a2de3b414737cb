/*
 * Decides whether one control execution parameter may stay in processing. It checks that the
 * parameter's reporting organization exists as an OrgMember in the plan system's org dimension,
 * and that the bill date feeding the period dimension falls between that member's enable and
 * disable dates. The check walks a fixed chain: parameter, report org id, match rule with
 * mappings, bill info with properties, system from the control context, org and period main
 * dimensions, org member, period mapping, bill property, date. The first missing link is logged
 * and returns false. The context's operation type decides how a missing bill date is treated.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.mvc.service.IReportOrgCheckService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 编报主体有效性校验实现服务
 */
public class ReportOrgCheckServiceImpl implements IReportOrgCheckService {

    private static final Log logger = LogFactory.getLog(ReportOrgCheckServiceImpl.class);

    /**
     * 校验编报主体存在，且期间维度取到的业务日期在编报主体成员的启用日期与禁用日期之间
     */
    @Override
    public boolean check(ControlContext controlContext, ControlExecuteParam param) {
        if (EmptyUtil.isEmpty(param)) {
            return false;
        }
        // 编报主体
        Long reportOrgId = param.getReportOrgId();
        if (EmptyUtil.isEmpty(reportOrgId)) {
            logger.info("ControlExecuteParam编报主体为空，移除此对象：{}", param);
            return false;
        }

        BillMatchRule matchRule = param.getMatchRule();
        BillBizInfo billBizInfo = param.getBillBizInfo();
        List<MatchMapping> matchMappings;
        List<BizProps> bizProps;
        // The assignments inside the condition capture the mappings and business properties as it
        // is evaluated. Short-circuit order means each getter runs only after its owner has been
        // found non-empty.
        if (EmptyUtil.isEmpty(matchRule) || EmptyUtil.isEmpty(matchMappings = matchRule.getMappings())
                || EmptyUtil.isEmpty(billBizInfo) || EmptyUtil.isEmpty(bizProps = billBizInfo.getBizProps())) {
            logger.info("ControlExecuteParam匹配到的取数规则为空,获取匹配到的业务单据信息为空，移除此对象：{}", param);
            return false;
        }

        Long systemId = matchRule.getSystemId();
        if (EmptyUtil.isEmpty(systemId)) {
            logger.info("ControlExecuteParam匹配到的取数规则:{}的体系id为空，移除此对象：{}", matchRule.getNumber(), param);
            return false;
        }

        // The system is looked up in the control context by the rule's system id, so the rule and
        // the context must refer to the same loaded systems.
        FundPlanSystem fundPlanSystem = controlContext.getSystem(systemId);
        if (EmptyUtil.isEmpty(fundPlanSystem)) {
            logger.info("ControlExecuteParam匹配到的体系为空，移除此对象：{}", param);
            return false;
        }

        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        if (EmptyUtil.isEmpty(orgDim)) {
            logger.info("ControlExcuteServiceLogParamDTO匹配到的体系：{}对应的编报主体维度为空，移除此对象：{}",
                    fundPlanSystem.getNumber(), param);
            return false;
        }

        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        if (EmptyUtil.isEmpty(periodDim)) {
            logger.info("ControlExcuteServiceLogParamDTO匹配到的体系:{}对应的期间维度为空，移除此对象：{}",
                    fundPlanSystem.getNumber(), param);
            return false;
        }

        // The member must be an OrgMember because only that type carries the enable and disable
        // dates read below. A member of another type is rejected just like a missing one.
        DimMember reportOrg = orgDim.getDimMemberById(reportOrgId);
        if (EmptyUtil.isEmpty(reportOrg) || !OrgMember.class.isInstance(reportOrg)) {
            logger.info("ControlExcuteServiceLogParamDTO匹配到的体系:{}对应的编报主体维度没有对应的编报主体成员，移除此对象：{}",
                    fundPlanSystem, param);
            return false;
        }
        OrgMember orgMember = (OrgMember) reportOrg;
        Date enableDate = orgMember.getEnableDate();
        Date disableDate = orgMember.getDisableDate();

        // Only the first non-null mapping whose dimension id equals the period dimension's id is
        // used, and later mappings for that dimension are ignored. Its business property name then
        // selects the first bill property with the same name.
        Optional<MatchMapping> first = matchMappings.stream()
                .filter(Objects::nonNull)
                .filter(matchMapping -> Objects.equals(matchMapping.getDimId(), periodDim.getId()))
                .findFirst();
        if (!first.isPresent()) {
            logger.info("体系：{}，取数规则：{}，没有期间维度的配置，请检查，移除此对象：{}",
                    fundPlanSystem.getNumber(), matchRule.getNumber(), param);
            return false;
        }
        MatchMapping matchMapping = first.get();
        String bizProp = matchMapping.getBizProp();
        Optional<BizProps> propsOptional = bizProps.stream()
                .filter(Objects::nonNull)
                .filter(bp -> Objects.equals(bp.getBizProp(), bizProp))
                .findFirst();

        // A positive operation requires the bill to carry the mapped property. For other
        // operations a missing property falls through with a null value and ends in the null-date
        // branch below.
        if (controlContext.getPlanExecuteOpType().isPositiveOp() && !propsOptional.isPresent()) {
            logger.info("体系：{}，取数规则：{}，期间维度没有匹配上业务单据:{}的属性:{}，请检查，移除此对象：{}",
                    fundPlanSystem.getNumber(), matchRule.getNumber(), billBizInfo.getBillNo(), bizProp, param);
            return false;
        }
        Date bizDate = null;
        BizProps billBizProp = propsOptional.orElse(null);
        Object value = billBizProp == null ? null : billBizProp.getValue();
        // A Date value, including any subclass, is used directly. A String is parsed with the
        // pattern "yyyy-MM-dd HH:mm:ss". Any other type leaves the date null.
        if (Date.class.isInstance(value)) {
            bizDate = (Date) value;
        } else if (value instanceof String) {
            String dateStr = (String) value;
            bizDate = DateUtils.stringToDate(dateStr, "yyyy-MM-dd HH:mm:ss");
        }
        // Null here covers a missing property, a non-date value, or a string the parse did not
        // turn into a date. Positive operations are rejected; other operations pass with no range
        // check.
        if (bizDate == null) {
            logger.info("体系：{}，取数规则：{}，期间维度匹配到的业务单据:{}的属性:{}不是日期类型的字段，请检查，移除此对象：{}",
                    fundPlanSystem.getNumber(), matchRule.getNumber(), billBizInfo.getBillNo(), bizProp, param);
            if (controlContext.getPlanExecuteOpType().isPositiveOp()) {
                // 正向操作：不能为空
                return false;
            } else {
                // 非正向操作：可以为空
                return true;
            }
        }
        long bizTime = bizDate.getTime();
        // Missing bounds are replaced with fixed far dates, so a member with no enable or no
        // disable date is treated as open on that side.
        if (Objects.isNull(enableDate)) {
            enableDate = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");
        }
        if (Objects.isNull(disableDate)) {
            disableDate = DateUtils.stringToDate("9999-01-01", "yyyy-MM-dd");
        }

        // Both bounds are inclusive: a bill date equal to the enable or disable date passes, while
        // one a millisecond before the enable date fails and is logged with the raw property
        // value.
        if (enableDate.getTime() <= bizTime && disableDate.getTime() >= bizTime) {
            return true;
        } else {
            logger.info("体系：{}，取数规则：{}，期间维度匹配到的业务单据:{}的属性:{}对应的值：{}" +
                            "小于匹配到编报主体成员的启用日期：{}或大于匹配到编报主体成员的禁用日期：{}，移除此对象：{}",
                    fundPlanSystem.getNumber(), matchRule.getNumber(), billBizInfo.getBillNo(), bizProp, value,
                    enableDate, disableDate, param);
            return false;
        }
    }
}
