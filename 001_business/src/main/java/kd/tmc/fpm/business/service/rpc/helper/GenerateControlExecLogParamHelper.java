/*
 * Turns a batch of source bills into the parameter rows that record control execution, one row per
 * bill head or per row of a mapping entry. The write entry point loads the match rules for the
 * bills' entity type whose plan system is enabled, and adds those systems' control times to the
 * context. For each rule it then flattens the bills into plain objects that hold only the needed
 * fields. Each plain row is passed to AssemblyBizPropHelper unless the rule's extra condition
 * evaluates to true for it. The fields to load come from the rule's mappings, the mapping entry's
 * id, an optional release feedback amount field, and the variables of the extra condition. Control
 * times must be in the context before flattening, because getNeedQueryProp reads them during
 * release operations.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.builder.mode.IVariableMode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class GenerateControlExecLogParamHelper {

    private static final Log logger = LogFactory.getLog(GenerateControlExecLogParamHelper.class);

    /**
     * One repository instance shared by all calls; it supplies both the match rules and the
     * control times.
     */
    private static final IControlRepository controlRepository = new ControlRepository();

    /**
     * 生成控制执行记录参数
     *
     * @param selectBills
     * 源单数据
     * @param controlContext
     * 上下文
     *
     * @return
     * 源单参数数据行：按业务取数规则及分录展开，一张业务单据可能生成多行
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(
            DynamicObject[] selectBills, ControlContext controlContext) {
        // Empty input returns an immutable empty list before the context is touched; the entity
        // type is then read from the first bill only, so the whole batch is treated as one entity
        // type.
        if (selectBills.length == 0) {
            return Collections.emptyList();
        }

        String billSign = selectBills[0].getDataEntityType().getName();
        controlContext.setEntityType(billSign);

        // Rules whose plan system is disabled are already removed here, so an empty result means
        // no rule applies and nothing is generated.
        List<BillMatchRule> billMatchRules = getMatchRule(billSign);

        if (EmptyUtil.isEmpty(billMatchRules)) {
            return Collections.emptyList();
        }

        // These ids are only logged; null bills are dropped and each primary key is cast to Long.
        List<Long> ids      = getIdsFromDyBills(selectBills);
        logger.info("sourceBills-ids:{}", ids);

        // 加载规则所属体系的控制时点
        Set<Long> systemIdS = billMatchRules.stream()
                .map(BillMatchRule::getSystemId)
                .collect(Collectors.toSet());

        // The set removes duplicate system ids, and the control times are registered before the
        // rule loop so getNeedQueryProp can find a control time for each rule's system.
        List<ControlTime> controlTimes   = controlRepository.loadControlTimes(systemIdS, true);

        controlContext.addControlTimes(controlTimes);

        List<ControlExcuteServiceLogParamDTO> controlMatchParamLst = new ArrayList<>(20);

        // Each rule flattens the whole batch on its own, so one bill can yield rows under several
        // rules and several rows under one rule when that rule maps to an entry.
        for (BillMatchRule billMatchRule : billMatchRules) {
            PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, selectBills, controlContext);
            controlMatchParamLst.addAll(doGeneratePlanExecuteRecordParamsOfWrite(prepareParam, controlContext));
        }

        return controlMatchParamLst;
    }

    public static List<ControlExcuteServiceLogParamDTO> generateInspectParamList(
            BillMatchRule billMatchRule, DynamicObject[] selectBills) {

        // A new context is used here rather than a caller's, so control times registered by the
        // write path are not visible during this flattening.
        ControlContext controlContext = new ControlContext();
        PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, selectBills, controlContext);
        return doGeneratePlanExecuteRecordParamsOfWrite(prepareParam, controlContext);
    }

    private static List<ControlExcuteServiceLogParamDTO> doGeneratePlanExecuteRecordParamsOfWrite(PrepareParam param, ControlContext controlContext) {
        // Without an extra condition every plain row becomes a parameter; with one, only rows
        // whose condition evaluates to false are kept, and any non-Boolean result aborts the whole
        // batch.
        List<ControlExcuteServiceLogParamDTO> controlMatchParamLst = new ArrayList<>(16);
        BillMatchRule matchRule = param.getMatchRule();
        String extraCondition = matchRule.getExtraCondition();

        String billSign = matchRule.getEntityType();

        for (DynamicObject sourceBill : param.getSelectBills()) {
            if (StringUtils.isEmpty(extraCondition)) {
                ControlExcuteServiceLogParamDTO controlMatchParam = AssemblyBizPropHelper.createControlMatchParam(sourceBill, matchRule, controlContext);
                controlMatchParamLst.add(controlMatchParam);
            } else {
                // 支持业务取数增加例外条件的逻辑
                Object checkResult = getResultOfExecExpression(extraCondition, sourceBill,
                        param.getFilterProperties(), billSign);

                // A non-Boolean result occurs when the condition text is not JSON (the raw text is
                // returned), when it builds an empty formula (an empty string is returned), or
                // when evaluation yields another type.
                if (!(checkResult instanceof Boolean)) {
                    // The condition is parsed again only to quote its readable expression in the
                    // error message.
                    CRCondition condition = SerializationUtils.fromJsonString(extraCondition, CRCondition.class);
                    String errMsg = String.format(ResManager.loadKDString("业务取数规则【%1$s】匹配例外条件失败，执行结果值：【%2$s】\n\t例外条件：【%3$s】", "GenerateControlExecLogParamHelper_1", "tmc-fpm-business"),
                            matchRule.getNumber(), checkResult, condition.getExpression());
                    logger.error(errMsg);

                    throw new KDBizException(errMsg);
                }

                Boolean result = (Boolean) checkResult;
                // A true result means the bill meets the exception condition and is left out; no
                // parameter row is produced for it.
                if (result) {
                    logger.info("业务单据：{} 满足业务取数规则{} 例外条件配置，不进行数据封装。", sourceBill.getString("billno"), matchRule.getNumber());
                } else {
                    logger.info(String.format("业务取数%s存在例外条件配置，且不满足例外条件，进行数据封装：condition = %s, billSign = %s, billId = %s",
                            matchRule.getNumber(), extraCondition, billSign, sourceBill.getPkValue()));
                    ControlExcuteServiceLogParamDTO controlMatchParam = AssemblyBizPropHelper.createControlMatchParam(sourceBill, matchRule, controlContext);
                    controlMatchParamLst.add(controlMatchParam);
                }
            }
        }
        return controlMatchParamLst;
    }

    /**
     * 收集业务取数规则的例外条件中对应的业务字段
     *
     * @param billMatchRule
     * 业务取数规则
     * @param needLoadFields
     * 将例外条件中的字段也要加载到数据中
     * @return
     * 例外字段
     */
    private static Set<String> collectExtraConditionFields(BillMatchRule billMatchRule, Set<String> needLoadFields) {
        // Has two outputs: the returned set keeps field names exactly as written in the condition
        // and later serves as the keys of the filter properties, while needLoadFields receives
        // entry-qualified names so the plain type loads them. For example, field f in entry E is
        // returned as "f" and added to needLoadFields as "E.f".
        String extraCondition = billMatchRule.getExtraCondition();
        if (EmptyUtil.isEmpty(extraCondition)) {
            return Collections.emptySet();
        }

        Map<String, String> propEntryRelationMap = getEntryPropMapEntryName(billMatchRule);

        CRCondition condition = SerializationUtils.fromJsonString(extraCondition, CRCondition.class);

        List<SimpleFilterRow> filterFiledRows = condition.getFilterCondition().getFilterRow();

        Set<String> extraConditionFields = new HashSet<>(16);

        for (SimpleFilterRow filterFiledRow : filterFiledRows) {
            String fieldName = filterFiledRow.getFieldName();
            // A name made only of dots splits into an empty array and is skipped; any other name
            // has at least one segment.
            String[] splitStrArr = fieldName.split("\\.");
            if (splitStrArr.length == 0) {
                continue;
            }
            // 存储业务字段属性名称，如：con2.fbp_contract_price
            extraConditionFields.add(fieldName);
            String trueField = fieldName;
            String propName = splitStrArr[0];
            // Only the first segment is looked up; head fields and names not found in any entry
            // are added unchanged.
            if (propEntryRelationMap.containsKey(propName)) {
                String prefix = propEntryRelationMap.get(propName);
                trueField = String.format("%s.%s", prefix, fieldName);
            }
            needLoadFields.add(trueField);
        }

        // A second pass collects the variables of the fully built formula, so fields it references
        // beyond the filter rows' own field names are loaded too; the sets absorb duplicates.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billMatchRule.getEntityType());

        String filterStr = condition.buildFullFormula(mainEntityType);
        if (StringUtils.isEmpty(filterStr)) {
            return extraConditionFields;
        }

        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);

        // 不执行计算，只解析表达式中的变量
        FormulaGetHandle<Boolean> formulaGetHandle =
                new FormulaGetHandle<>(taskContext, filterStr, Boolean.FALSE);

        List<IVariableMode> vars = formulaGetHandle.getVars();
        if (CollectionUtils.isEmpty(vars)) {
            return extraConditionFields;
        }

        for (IVariableMode var : vars) {
            String trueField = var.getVar();
            String[] splitStrArr = trueField.split("\\.");
            if (splitStrArr.length == 0) {
                continue;
            }
            // 收集单据字段：con2.fbp_contract_price
            extraConditionFields.add(trueField);
            String propName = splitStrArr[0];
            // 判断是否是分录字段，是则加上分录名称前缀
            if (propEntryRelationMap.containsKey(propName)) {
                String prefix = propEntryRelationMap.get(propName);
                trueField = String.format("%s.%s", prefix, trueField);
            }
            needLoadFields.add(trueField);
        }
        return extraConditionFields;
    }

    /**
     * 获取业务模型分录中的所有字段及其所在分录名称
     *
     * @param billMatchRule
     * 业务取数规则
     *
     * @return
     * 字段对应的分录名称
     */
    private static Map<String,String> getEntryPropMapEntryName(BillMatchRule billMatchRule) {
        // Maps each field name of every non-link entity except the bill head to that entity's key.
        // If two entries share a field name, the later one iterated overwrites the earlier one,
        // and HashMap iteration order decides which wins.
        String billSign = billMatchRule.getEntityType();
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(billSign).getAllEntities();

        Map<String,String> propEntryRelationMap = new HashMap<>(32);

        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            // 跳过关联分录
            if (LinkEntryType.class.isInstance(entityType)) {
                continue;
            }

            // The bill head's own key yields an empty prefix and is skipped, so head fields never
            // appear in the map.
            String prefix = Objects.equals(billSign, entry.getKey()) ? "" : entry.getKey();

            if (EmptyUtil.isEmpty(prefix)) {
                continue;
            }
            // 记录分录字段所属的分录名称
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String field = fieldEntry.getKey();
                propEntryRelationMap.put(field, prefix);
            }
        }
        return  propEntryRelationMap;
    }

    /**
     * 执行表达式获取结果
     *
     * @param datafilter
     * 过滤条件，可以是json，或表达式
     * @param sourceBill
     * 源单业务数据
     * @param fldProperties
     * 字段属性
     * @param billSign
     * 源单标识
     * @return
     * 结果值：json则返回条件表达式的计算结果，否则返回原过滤条件
     */
    private static Object getResultOfExecExpression(String datafilter, DynamicObject sourceBill,
                                                    Map<String, DynamicProperty> fldProperties, String billSign) {
        // Returns the raw filter text when it is empty or not JSON, an empty string when the built
        // formula is empty, and otherwise the formula's result for this plain row; evaluation
        // errors become a KDBizException.
        Object value = null;
        if(StringUtils.isNotEmpty(datafilter) && isJson(datafilter)) {
            // CRCondition 为单据规则例外条件编辑框的值存储对象
            CRCondition condition = SerializationUtils.fromJsonString(datafilter, CRCondition.class);

            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billSign);
            String filterStr = condition.buildFullFormula(mainEntityType);

            logger.info(String.format("例外条件条件字符:%s", filterStr));
            Set<Map.Entry<String, DynamicProperty>> entries = fldProperties.entrySet();

            // Collects the keys of all entities other than the head and link entries, used to
            // recognise entry-qualified property keys below.
            Set<String> entryProps = new HashSet<>(10);
            Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
            for (Map.Entry<String, EntityType> metaEntry : allEntities.entrySet()) {
                EntityType entityType = metaEntry.getValue();
                // 跳过关联分录
                if (entityType instanceof LinkEntryType) {
                    continue;
                }

                if (billSign.equals(metaEntry.getKey())) {
                    continue;
                }
                entryProps.add(metaEntry.getKey());
            }

            // For a two-part key whose first part is an entry name and whose second part begins
            // the formula, every occurrence of that second part followed by a dot is removed from
            // the formula. For example, key "E.f" turns the formula "f.x > 0" into "x > 0".
            for (Map.Entry<String, DynamicProperty> entry : entries) {
                String fillProp = entry.getKey();
                if (EmptyUtil.isEmpty(fillProp)) {
                    continue;
                }
                // 获取字段名
                String[] split = fillProp.split("\\.");
                boolean isEntryProp = entryProps.contains(split[0]);
                if (split.length == 2 && filterStr.startsWith(split[1]) && isEntryProp) {
                    filterStr = filterStr.replace(split[1] +".", "");
                }
            }

            logger.info(String.format("例外条件条件字符:%s", filterStr));

            // The formula is evaluated against the plain row, with fldProperties mapping each
            // variable name to its property on the plain type.
            ISingleTaskContext taskContext = new SingleTaskContext();

            taskContext.setSrcEntityType(mainEntityType);

            if (!StringUtils.isEmpty(filterStr)) {
                try {
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, filterStr, false);
                    value = basebillFilterHandle.GetVchFldValue(fldProperties, sourceBill, null);
                } catch (Exception e) {
                    value = String.format("%s%s => %s",ResManager.loadKDString("请检查表达式是否错误：", "GenerateControlExecLogParamHelper_2", "tmc-fpm-business"),
                            condition.getExpression(), ExceptionUtils.getStackTrace(e));

                    throw new KDBizException(value.toString());
                }
            } else {
                value = "";
            }
        } else {
            value = datafilter;
        }
        return value;
    }

    /**
     * 判断字符串是否是json
     */
    private static boolean isJson(String content){
        // Content counts as JSON if fastjson parses it either as an object or as an array; each
        // attempt's failure is caught separately.
        if(StringUtils.isEmpty(content)){
            return false;
        }

        boolean isJsonObject = true;
        boolean isJsonArray  = true;
        try{
            JSONObject.parseObject(content);
        }catch (Exception e){
            isJsonObject = false;
        }
        try{
            JSONObject.parseArray(content);
        }catch (Exception e){
            isJsonArray = false;
        }
        if(!isJsonObject&&!isJsonArray){ //不是json格式
            return false;
        }
        return true;
    }

    /**
     * 源单据data中获取对应的id
     *
     * @return
     * List<Long> id集合
     */
    public static List<Long> getIdsFromDyBills(DynamicObject[] bills){
        // Null entries are dropped and the order is kept; each primary key must be a Long, or the
        // cast throws ClassCastException.
        return Arrays.stream(bills)
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toList());
    }


    /***
     * 获取需要查询的字段
     *
     * @param billMatchRule
     * 业务取数规则
     * @param controlContext
     * 上下文
     *
     * @return
     * 待查询字段集合
     */
    private static Set<String> getNeedQueryProp(BillMatchRule billMatchRule, ControlContext controlContext) {
        // Always includes the bill-number field and "id"; the entity must be a BillEntityType,
        // otherwise the cast throws. Entry fields keep their "entry." prefix here and are stripped
        // later by getDynamicObjectType.
        Set<String> props = new HashSet<>(32);

        String entityType = billMatchRule.getEntityType();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        props.add(((BillEntityType) mainEntityType).getBillNo());
        props.add("id");

        List<MatchMapping> mappings = billMatchRule.getMappings();
        if (EmptyUtil.isEmpty(mappings)) {
            return props;
        }

        for (MatchMapping mapping : mappings) {
            if (EmptyUtil.isEmpty(mapping)) {
                continue;
            }
            if (EmptyUtil.isNoEmpty(mapping.getBizProp())) {
                props.add(mapping.getBizProp());
            }
            if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                props.add(mapping.getAssistBizProp());
            }
        }

        // 映射分录与业务实体不一致时，预留分录ID字段
        if (!Objects.equals(billMatchRule.getMappingEntryNumber(), entityType)) {
            props.add(String.format("%s.id", billMatchRule.getMappingEntryNumber()));
        }

        // The feedback amount field is looked up only for release operations; every other
        // operation stops here.
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        if (planExecuteOpType != PlanExecuteOpType.RELEASE) {
            return props;
        }

        // 占用下达释放提取需要反馈实际发生额字段
        ControlTime controlTime = controlContext.getControlTime(billMatchRule.getSystemId());
        if (EmptyUtil.isEmpty(controlTime)) {
            return props;
        }

        String opCode = controlContext.getOpCode();
        // Keeps the action times of this entity that have a non-empty release list containing the
        // current op code; the op code "inspect-repair" accepts any such action time regardless of
        // its list.
        List<ControlActTime> controlActTimes = controlTime.getControlActTimeList().stream()
                .filter(Objects::nonNull)
                .filter(item -> Objects.equals(item.getBizBill(), entityType))
                .filter(item -> CollectionUtils.isNotEmpty(item.getReleaseActTime()))
                .filter(item -> (item.getReleaseActTime().contains(opCode) || Objects.equals(opCode, "inspect-repair")))
                .collect(Collectors.toList());

        // 仅匹配到一条执行节点时提取反馈实际发生额字段
        if (controlActTimes.size() == 1) {
            ControlActTime controlActTime = controlActTimes.get(0);
            String factBackAmtField = controlActTime.getFactBackAmtField();
            if (StringUtils.isNotEmpty(factBackAmtField)) {
                props.add(factBackAmtField);
            }
        }

        return props;
    }

    /**
     *  获取所属体系已启用的业务取数规则
     *
     * @param billSign
     * 源单标识
     *
     * @return
     * 业务取数
     */
    private static List<BillMatchRule> getMatchRule(String billSign) {
        // A null or empty rule list is returned unchanged; otherwise a single query for enabled
        // systems ("enable" = "1") keeps only the rules whose system id appears in the result.
        List<BillMatchRule> billMatchRules = controlRepository.loadControlMatchRule(billSign);

        if(CollectionUtils.isNotEmpty(billMatchRules)){
            // 需要判断系统是否为启用：
            // 1.业务执行记录是从规则中获取系统，规则可能启用，但系统可能停用，故此处判断
            List<Long> sysIdS = billMatchRules.stream()
                    .map(BillMatchRule::getSystemId)
                    .collect(Collectors.toList());

            DynamicObjectCollection dbColl = QueryServiceHelper.query("fpm_bodysysmanage", "id",
                    new QFilter[]{new QFilter("id", "in", sysIdS),new QFilter("enable", "=", "1")});

            List<Long> enableIdList = dbColl.stream().map(item->item.getLong("id")).collect(Collectors.toList());
            billMatchRules = billMatchRules.stream().filter(item->enableIdList.contains(item.getSystemId())).collect(Collectors.toList());
        }

        return billMatchRules;
    }

    /**
     * 转为简单存储的动态对象集合
     */
    private static PrepareParam toPlainDynamicObjectCollection(BillMatchRule billMatchRule, DynamicObject[] selectBills, ControlContext controlContext) {
        // Order matters: the base fields come first, then collectExtraConditionFields adds
        // condition fields to the same set, and only then is the plain type built from it.
        Set<String> needProps = getNeedQueryProp(billMatchRule, controlContext);

        Set<String> extraConditionFields = collectExtraConditionFields(billMatchRule, needProps);

        Map<String, DynamicProperty> filterProperties = new HashMap<>();

        String mappingEntryNumber = billMatchRule.getMappingEntryNumber();
        Map<String, Boolean> relations = new HashMap<>(16);
        // 转换为动态单据头实体
        DynamicObjectType dt = getDynamicObjectType(billMatchRule, needProps, relations);
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);

        String billSign = billMatchRule.getEntityType();
        // In head mode each bill yields one plain row; otherwise each row of the mapping entry
        // yields one, so a bill with no entry rows contributes nothing.
        boolean isBillHead = Objects.equals(billSign, mappingEntryNumber);
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        for (DynamicObject selectBill : selectBills) {
            if (isBillHead) {
                DynamicObject obj = new DynamicObject(dt, true);
                fillBillHeadProperty(properties, selectBill, obj);
                ret.add(obj);
            } else {
                DynamicObjectCollection entrys = selectBill.getDynamicObjectCollection(mappingEntryNumber);
                for (DynamicObject entry : entrys) {
                    DynamicObject obj = new DynamicObject(dt, true);
                    obj.beginInit();
                    for (int i = 0; i < properties.length; i++) {
                        DynamicSimpleProperty simplePropertie = properties[i];
                        String name = simplePropertie.getName();
                        Boolean isHeadProp = relations.get(name);
                        Object value;
                        try {
                            // Entry-mode reads: head properties come from the bill, entry
                            // properties from the entry row, and the "E.id" property is read as
                            // the entry row's own "id".
                            value = isHeadProp ? selectBill.get(name) : entry.get(Objects.equals(name, String.format("%s.id", mappingEntryNumber)) ? "id" : name);
                        } catch (ORMDesignException e) {
                            logger.error(e.getMessage(), e);
                            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(billMatchRule.getSystemId(),
                                    "fpm_bodysysmanage",
                                    "name");
                            StringBuilder sb = new StringBuilder();
                            sb.append(e.getMessage())
                                    .append(String.format(ResManager.loadKDString("但【%1$s】计划体系的【%2$s】业务取数规则已引用该属性，请确认。",
                                    "GenerateControlExecLogParamHelper_3", "tmc-fpm-business"), dynamicObject.getString("name"), billMatchRule.getName()));
                            throw new KDBizException(sb.toString());
                        }

                        // Multilingual values are reduced to their current-locale string before
                        // being stored.
                        if (value instanceof OrmLocaleValue) {
                            value = ((OrmLocaleValue) value).getLocaleValue();
                        }
                        simplePropertie.setValueFast(obj, value);
                    }
                    obj.endInit();
                    ret.add(obj);
                }
            }
        }

        // These keys include the bill head's own key as well as every entry, so a head-qualified
        // name is stripped too.
        Set<String> entryNames = EntityMetadataCache.getDataEntityType(billMatchRule.getEntityType()).getAllEntities().keySet();

        // Filter properties are filled only when there is at least one plain row; for an empty
        // batch the map stays empty.
        Optional.ofNullable(ret).filter(o -> !o.isEmpty()).ifPresent(doc -> {
            DynamicObjectType dType = doc.getDynamicObjectType();

            extraConditionFields.forEach(elem -> {
                //判断引用的是否是分录中的字段
                int index = elem.indexOf(".");
                String elemFinal = elem;
                if (index != -1) {
                    String entryName = elem.substring(0, index);
                    if (entryNames.contains(entryName)) {
                        elemFinal = elem.substring(index + 1);
                    }
                }
                filterProperties.put(elem, dType.getProperty(elemFinal));
            });

            // All plain rows share one type, so this gives that single type the source entity's
            // name.
            doc.forEach(o -> o.getDynamicObjectType().setName(billSign));
        });

        DynamicObject[] plainDynamicArr = ret.toArray(new DynamicObject[0]);
        PrepareParam prepareParam = new PrepareParam(plainDynamicArr, filterProperties, billMatchRule);
        return prepareParam;
    }

    /****
     * 填充单据头属性动态对象数据
     *
     * @param properties
     * 动态属性集合
     * @param selectBill
     * 源单数据行
     * @param obj
     * 动态单据头对象
     */
    private static void fillBillHeadProperty(DynamicSimpleProperty[] properties, DynamicObject selectBill, DynamicObject obj) {
        // Head mode: each plain property name is read directly from the bill. Values are copied as
        // returned, including multilingual ones, between beginInit and endInit.
        obj.beginInit();
        for (int i = 0; i < properties.length; i++) {
            DynamicSimpleProperty simpleProperties = properties[i];
            String name = simpleProperties.getName();
            properties[i].setValueFast(obj, selectBill.get(name));
        }
        obj.endInit();
    }

    /****
     * 获取动态对象类型
     *
     * @param billMatchRule
     * 业务取数规则
     * @param needProps
     * 需要查询的属性
     * @param relations
     * 属性是否为单据头属性的映射
     * @return
     * 动态对象类型
     */
    private static DynamicObjectType getDynamicObjectType(BillMatchRule billMatchRule, Set<String> needProps, Map<String, Boolean> relations) {
        // Every needed name becomes a nullable Object-typed property. In entry mode the "E."
        // prefix is removed, except on "E.id", which stays distinct from the head's "id".
        // relations marks names lacking "E." as head properties. For example, with entry E and
        // {"billno","id","E.amt","E.id"}, the type gets billno and id (head) and amt and E.id
        // (entry).
        String billSign = billMatchRule.getEntityType();

        String mappingEntryNumber = billMatchRule.getMappingEntryNumber();

        boolean isBillHead = Objects.equals(billSign, mappingEntryNumber);

        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        for (String fieldName : needProps) {
            Class<?> propertyType = Object.class;

            String tureProp = fieldName;
            String entrySign = String.format("%s.", mappingEntryNumber);

            if (!isBillHead) {
                String entryIdProp = String.format("%s.id", mappingEntryNumber);
                tureProp = Objects.equals(fieldName, entryIdProp) ? fieldName : fieldName.replace(entrySign, "");
            }

            relations.put(tureProp, !fieldName.contains(entrySign));
            DynamicSimpleProperty property = new DynamicSimpleProperty(tureProp, propertyType, null);
            property.setEnableNull(true);
            dt.registerSimpleProperty(property);
        }

        return dt;
    }

    /******
     * 预备数据
     */
    private static final class PrepareParam {

        /**
         * Plain flattened rows, not the original bills.
         */
        private DynamicObject[] selectBills;

        /**
         * Keyed by extra-condition field names as written in the condition; each value is the
         * matching property on the plain type.
         */
        private Map<String, DynamicProperty> filterProperties;

        private BillMatchRule matchRule;

        public PrepareParam(DynamicObject[] selectBills, Map<String, DynamicProperty> filterProperties, BillMatchRule matchRule) {
            this.selectBills = selectBills;
            this.filterProperties = filterProperties;
            this.matchRule = matchRule;
        }

        public DynamicObject[] getSelectBills() {
            return selectBills;
        }

        public void setSelectBills(DynamicObject[] selectBills) {
            this.selectBills = selectBills;
        }

        public Map<String, DynamicProperty> getFilterProperties() {
            return filterProperties;
        }

        public void setFilterProperties(Map<String, DynamicProperty> filterProperties) {
            this.filterProperties = filterProperties;
        }

        public BillMatchRule getMatchRule() {
            return matchRule;
        }

        public void setMatchRule(BillMatchRule matchRule) {
            this.matchRule = matchRule;
        }
    }
}
