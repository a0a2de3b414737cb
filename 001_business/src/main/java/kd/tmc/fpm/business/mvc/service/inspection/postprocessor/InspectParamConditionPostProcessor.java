/*
 * Filters the business bills of an inspection parameter by the condition configured on its
 * inspection control item. The condition JSON is parsed once per call into a formula for the match
 * rule's entity type. Each bill's preloaded DynamicObject, looked up by bill id in the map given
 * to the constructor, is then evaluated against that formula. Bills whose result is not true are
 * removed from the parameter's list in place, and a formula error stops the whole run with a
 * business exception.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.utils.BillUtils;
import kd.tmc.fpm.business.utils.DynamicObjectUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 按巡检配置项的条件过滤业务单据
 */
public class InspectParamConditionPostProcessor implements IDataInspectParamPostProcessor {

    private static final Log logger = LogFactory.getLog(InspectParamConditionPostProcessor.class);

    //业务单据id，对应的动态对象
    private Map<Long, DynamicObject> dynamicObjectMap;

    /**
     * The map is kept by reference and read on every postProcess call, so it must already hold the
     * objects for the bill ids being filtered.
     */
    public InspectParamConditionPostProcessor(Map<Long, DynamicObject> dynamicObjectMap) {
        this.dynamicObjectMap = dynamicObjectMap;
    }

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();
        InspectControlConfig.InspectControlConfigItem inspectControlConfigItem = dataInspectParam.getInspectControlConfigItem();
        BillMatchRule matchRule = inspectContext.getMatchRule(inspectControlConfigItem.getMatchRuleId());
        InspectionConfig inspectionConfig = inspectContext.getInspectionConfig();
        String entityType = matchRule.getEntityType();
        String conditionStr = inspectControlConfigItem.getCondition();
        logger.info("InspectParamConditionPostProcessor 业务单据类型：{}，操作：{},巡检条件:{}，对应的巡检配置：{}，过滤前大小:{}",
                entityType, inspectControlConfigItem.getPlanExecuteOpType(), conditionStr, inspectionConfig.getNumber(), billBizInfoList.size());
        //处理过滤条件
        ConditionCheck conditionCheck = new ConditionCheck(entityType, conditionStr);

        Iterator<BillBizInfo> iterator = billBizInfoList.iterator();
        while (iterator.hasNext()) {
            BillBizInfo billBizInfo = iterator.next();
            Long billId = billBizInfo.getBillId();
            DynamicObject dynamicObject = dynamicObjectMap.get(billId);
            if (!conditionCheck.checkCondition(dynamicObject)) {
                iterator.remove();
            }
        }

        logger.info("InspectParamConditionPostProcessor 业务单据类型：{}，操作：{},巡检条件:{}，对应的巡检配置：{} 过滤后大小：{}",
                entityType, inspectControlConfigItem.getPlanExecuteOpType(), conditionStr, inspectionConfig.getNumber(), billBizInfoList.size());

    }


    /**
     * Holds a parsed condition for one entity type and evaluates it against single bills. The
     * constructor does all the parsing work, so each checkCondition call only flattens the bill
     * and runs the prebuilt formula.
     */
    static class ConditionCheck {
        private String entityType;
        private String conditionStr;
        /**
         * Field names the condition refers to, used both to flatten the bill and to build the
         * property map handed to the formula.
         */
        private Set<String> conditionFields;
        private CRCondition condition;
        private ISingleTaskContext taskContext;
        private MainEntityType mainEntityType;
        /**
         * Full formula text built from the condition against the entity metadata; this is the
         * string the FormulaGetHandle evaluates.
         */
        private String filterStr;

        public ConditionCheck(String entityType, String conditionStr) {
            this.entityType = entityType;
            this.conditionStr = conditionStr;
            init();
        }

        private void init() {
            condition = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            conditionFields = BillUtils.parseFieldsFormCondition(conditionStr, entityType);
            this.mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            this.filterStr = condition.buildFullFormula(this.mainEntityType);

            // The task context carries the source entity type for the formula handle created in
            // checkCondition.
            this.taskContext = new SingleTaskContext();
            this.taskContext.setSrcEntityType(this.mainEntityType);
        }

        private boolean checkCondition(DynamicObject sourceBill) {
            // Flattens the bill down to the condition fields. When that yields no rows the bill
            // fails the check; otherwise only the first row is evaluated.
            List<DynamicObject> dynamicObjectList = DynamicObjectUtils.toPlainDynamicObjectCollection(new DynamicObject[]{sourceBill}, conditionFields);
            if (EmptyUtil.isEmpty(dynamicObjectList)) {
                return false;
            }
            DynamicObjectType dynamicObjectType = dynamicObjectList.get(0).getDynamicObjectType();
            String entryName = DynamicObjectUtils.getEntryNameIfHas(sourceBill, this.conditionFields);
            // Keys are the condition field names with the entry name from getEntryNameIfHas
            // stripped. Each key maps to the flattened type's property of that same stripped name.
            Map<String, DynamicProperty> filterProperties = new HashMap<>(conditionFields.size());
            conditionFields.forEach(field -> {
                filterProperties.put(DynamicObjectUtils.getEntryPropertyWithOutEntryName(entryName, field),
                        dynamicObjectType.getProperty(DynamicObjectUtils.getEntryPropertyWithOutEntryName(entryName, field)));
            });
            Boolean value = null;
            try {
                FormulaGetHandle<Boolean> baseBillFilterHandle = new FormulaGetHandle<>(taskContext, this.filterStr, false);
                value = baseBillFilterHandle.GetVchFldValue(filterProperties, dynamicObjectList.get(0), null);
            } catch (Exception e) {
                String errorMsg = String.format("%s%s => %s", ResManager.loadKDString("请检查表达式是否错误：",
                        "InspectParamConditionPostProcessor_0", "tmc-fpm-business"),
                        this.condition.getExpression(), ExceptionUtils.getStackTrace(e));
                throw new KDBizException(errorMsg);
            }

            // A null result counts as not matching, so such bills are removed.
            if (value == null) {
                return false;
            }
            return value;
        }
    }
}
