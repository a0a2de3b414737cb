/*
 * Builds the control execution log parameter for one bill row under a bill match rule.
 * createControlMatchParam delegates to createMatchInfo, which records the bill's id, number and
 * entity type. It then reads each mapped business and assist property through assemblyBizInfo,
 * which turns references, dates and localized text into plain values. Values are read under
 * prefix-stripped names but stored under their original entry-prefixed names, using a lookup map
 * built before any value is read. For release operations with exactly one matching release timing,
 * it also copies the actual release amount from the bill into the op amount.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * @Description: 组装业务属性
 */
public class AssemblyBizPropHelper {
    private static final Log logger = LogFactory.getLog(AssemblyBizPropHelper.class);

    /**
     * 创建控制匹配参数DTO对象
     *
     * @param bill         单据对象
     * @param matchRule    控制匹配规则
     * @param controlContext 预算管控上下文
     * @return controlMatchParamDTO 控制匹配参数DTO对象
     */
    public static ControlExcuteServiceLogParamDTO createControlMatchParam(DynamicObject bill, BillMatchRule matchRule, ControlContext controlContext) {
        // Delegates unchanged. Each call returns a DTO with a new random unique id.
        ControlExcuteServiceLogParamDTO paramDTO = createMatchInfo(bill, matchRule, controlContext);
        return paramDTO;
    }

    /**
     * 组装业务属性
     *
     * @param sourceBill 单据对象
     * @param billProp   单据属性
     * @param propType   属性类型
     * @param matchRule  控制匹配规则
     * @return bizPropsLst 业务属性列表
     */
    private static List<BizProps> assemblyBizInfo(DynamicObject sourceBill, String billProp, MatchPropType propType, BillMatchRule matchRule, Map<String, String> relationMapping) {
        // Returns null, not an empty list, when the bill is null or the property name is empty.
        // createMatchInfo null-checks the result for both business and assist properties.
        if (sourceBill != null && !StringUtils.isEmpty(billProp)) {
            List<BizProps> bizPropsLst = new ArrayList<>(10);
            BizProps bizProps = new BizProps();

            // The key is the prefix-stripped name used to read the bill, and the stored value is
            // the original mapping name. For example, "amount" maps back to "entryentity.amount".
            String tureProp = relationMapping.get(billProp);
            bizProps.setBizProp(tureProp);
            Object value = null;

            try {
                // Any exception while reading or converting the value is caught below and rethrown
                // as a missing-field KDBizException naming billProp. This includes the
                // missing-match-property error thrown inside this block.
                value = sourceBill.get(billProp);
                if (value instanceof DynamicObject) {
                    if (propType == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("执行取数规则的 %1$s 字段，没有配置匹配属性。", "AssemblyBizPropHelper_1", "tmc-fpm-business", new Object[0]), bizProps.getBizProp()));
                    }
                    // A referenced data object is reduced to one of its fields, chosen by the
                    // mapping's match property type, so a string is stored instead of the whole
                    // object.
                    value = ((DynamicObject) value).getString(propType.getProp());
                } else if (value instanceof Date) {
                    if (value != null) {
                        Date date = (Date) value;
                        // Dates become second-precision text in the pattern shown. Values of types
                        // not handled here pass through unchanged.
                        value = DateUtils.formatString(date, "yyyy-MM-dd HH:mm:ss");
                    }
                } else if (value instanceof OrmLocaleValue) {
                    if (value != null) {
                        value = ((OrmLocaleValue) value).getLocaleValue();
                    }
                }
                bizProps.setValue(value);
                bizPropsLst.add(bizProps);
                return bizPropsLst;
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("找不到属性标识为：%1$s 的字段，无法取值。", "AssemblyBizPropHelper_2", "tmc-fpm-business", new Object[0]), billProp));
            }
        } else {
            return null;
        }
    }

    /**
     * 组装业务属性
     *
     * @param bill         单据对象
     * @param matchRule    控制匹配规则
     * @param controlContext 预算管控上下文
     * @return controlMatchParamDTO 控制匹配参数DTO对象
     */
    private static ControlExcuteServiceLogParamDTO createMatchInfo(DynamicObject bill, BillMatchRule matchRule, ControlContext controlContext) {
        // The DTO is filled in steps: match rule, bill identity, property values, operation data
        // and, for releases only, the actual release amount.
        ControlExcuteServiceLogParamDTO executeRecordBizAddParamDTO = new ControlExcuteServiceLogParamDTO();

        executeRecordBizAddParamDTO.setMatchRule(matchRule);
        String billName = matchRule.getEntityType();
        BillBizInfo BillBizInfo = new BillBizInfo();
        BillBizInfo.setBillId(bill.getLong("id"));
        BillBizInfo.setBillNo(bill.getString("billno"));
        BillBizInfo.setEntityType(billName);
        // When the mapping entry differs from the bill entity, rows come from an entry, and the
        // entry id is read through a path such as "entryentity.id". Otherwise no entry id is set.
        if (!Objects.equals(billName, matchRule.getMappingEntryNumber())) {
            BillBizInfo.setEntryId(bill.getLong(String.format("%s.id", matchRule.getMappingEntryNumber())));
        }


        List<MatchMapping> matchMappings = matchRule.getMappings();
        List<BizProps> bizPropsLst = new ArrayList<>(10);
        List<BizProps> bizProps;

        // First pass: map each prefix-stripped name back to its original mapping name. Empty names
        // are skipped, and if two mappings strip to the same name, the later one wins.
        Map<String, String> relationMapping = new HashMap<>(16);
        // 去掉分录前缀的属性 -> 原始业务属性
        for (MatchMapping matchMapping : matchMappings) {
            String bizProp = matchMapping.getBizProp();
            if (EmptyUtil.isNoEmpty(bizProp)) {
                relationMapping.put(bizProp.replace(String.format("%s.", matchRule.getMappingEntryNumber()), ""), matchMapping.getBizProp());
            }
            String assistBizProp = matchMapping.getAssistBizProp();
            if (EmptyUtil.isNoEmpty(assistBizProp)) {
                relationMapping.put(assistBizProp.replace(String.format("%s.", matchRule.getMappingEntryNumber()), ""), matchMapping.getAssistBizProp());
            }
        }

        // Second pass: read the values. Each mapping adds up to two BizProps, one for the business
        // property and one for the assist property, and both use the mapping's match property
        // type.
        for (MatchMapping matchMapping : matchMappings) {
            MatchPropType propType = matchMapping.getMatchPropType();
            String bizProp = matchMapping.getBizProp();
            // The entry prefix is stripped so the property is read directly from the bill row. For
            // example, "entryentity.amount" becomes "amount". A null bizProp throws here, unlike
            // the empty checks in the first loop.
            bizProp = bizProp.replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");
            bizProps = assemblyBizInfo(bill, bizProp, propType, matchRule, relationMapping);
            if (bizProps != null) {
                bizPropsLst.addAll(bizProps);
            }

            String assistBizProp = matchMapping.getAssistBizProp();
            // Unlike bizProp, a null assist property is allowed. It adds nothing, because
            // assemblyBizInfo returns null for it.
            assistBizProp = assistBizProp == null ? null : assistBizProp.replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");
            List<BizProps> assistBizProps = assemblyBizInfo(bill, assistBizProp, propType, matchRule, relationMapping);
            if (assistBizProps != null) {
                bizPropsLst.addAll(assistBizProps);
            }
        }


        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();

        BillBizInfo.setBizProps(bizPropsLst.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        executeRecordBizAddParamDTO.setBillBizInfo(BillBizInfo);
        // 执行记录执行操作名
        executeRecordBizAddParamDTO.setBizOpName(controlContext.getOpName());
        // 执行记录操作类型
        executeRecordBizAddParamDTO.setServiceType(planExecuteOpType);

        // A new random UUID is assigned on each call, so two parameters built from the same bill
        // still get different ids.
        executeRecordBizAddParamDTO.setUniqueId(UUID.randomUUID().toString());

        Long systemId = matchRule.getSystemId();
        ControlTime controlTime = controlContext.getControlTime(systemId);

        // Only release operations whose plan system has control timing continue. Every other
        // operation returns here with no op amount.
        if (planExecuteOpType != PlanExecuteOpType.RELEASE || EmptyUtil.isEmpty(controlTime)) {
            return executeRecordBizAddParamDTO;
        }

        // A timing matches when it belongs to this bill and its release action time contains this
        // operation code as a substring. The code "inspect-repair" matches every such timing that
        // has a release action time.
        String opCode = controlContext.getOpCode();
        // 只有唯一匹配的释放时机才取出账金额
        List<ControlActTime> controlActTimes = controlTime.getControlActTimeList()
                .stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBizBill().equals(billName))
                .filter(o -> EmptyUtil.isNoEmpty(o.getReleaseActTime()))
                .filter(o -> o.getReleaseActTime().contains(opCode) || Objects.equals("inspect-repair", opCode))
                .collect(Collectors.toList());

        // Zero matching timings, or two or more (for example, two timings that both release on the
        // same code), leave the op amount unset.
        if (EmptyUtil.isEmpty(controlActTimes) || controlActTimes.size() != 1) {
            return executeRecordBizAddParamDTO;
        }

        ControlActTime controlActTime = controlActTimes.get(0);
        String factBackAmtField = controlActTime.getFactBackAmtField();
        if (EmptyUtil.isEmpty(factBackAmtField)) {
            return executeRecordBizAddParamDTO;
        }

        // The amount field is read from the bill row with the entry prefix removed, the same way
        // as the mapping properties.
        factBackAmtField = factBackAmtField.replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");


        try {
            BigDecimal backAmt = bill.getBigDecimal(factBackAmtField);
            executeRecordBizAddParamDTO.setOpAmount(backAmt);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务取数规则【%1$s】找不到属性标识为：%2$s 的字段，无法取值。", "AssemblyBizPropHelper_3", "tmc-fpm-business", new Object[0]), matchRule.getNumber(), factBackAmtField));
        }


        return executeRecordBizAddParamDTO;
    }

}
