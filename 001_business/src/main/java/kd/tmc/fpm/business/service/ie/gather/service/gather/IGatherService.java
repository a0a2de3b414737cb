/*
 * Defines how a target bill is built from a source bill under a scheme, and shares one field-value
 * resolver across implementations. gather returns a tuple of the bill to update and the new bill,
 * and FpmCollectTransfer reads it in that order. getValue chooses how to fetch a value from the
 * mapping's value type.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;
import kd.tmc.fpm.business.service.ie.gather.service.parse.impl.FormulaExpressParseServiceImpl;
import kd.tmc.fpm.business.service.ie.gather.service.parse.impl.SourceBillExpressParseServiceImpl;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 数据采集服务类
 */
public interface IGatherService<T> {

    /**
     * 通过采集方案和原始单据，组织目标单据
     * @param scheme  采集方案
     * @param sourcebill 源单
     * @return 更新单据， 新增单据
     * @throws Exception 异常
     */
    default Tuple<T,T> gather(IntelligentGatherScheme scheme, DynamicObject sourcebill) throws Exception {
        // Returns null unless overridden, and FpmCollectTransfer reads item1 straight from the
        // result, so an implementation it uses must override this.
        return null;
    }

    /**
     * 为字段赋值
     *
     * @param mappingRelation 字段映射
     * @param sourceBill      源头实体
     * @param fldProperties   字段属性集
     * @return 获取值结果
     * @throws Exception 解析异常
     */
    default Object getValue(FieldMapRelation mappingRelation, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties)
            throws Exception {
        // Example: a CONSTANT mapping with expression "A" returns "A" unparsed. A null or unknown
        // value type matches no branch and raises a business error naming the target field.
        GetValueTypeEnum valueType = mappingRelation.getGetValueType();
        Object value = null;
        String express = mappingRelation.getGetValExpress();
        if (GetValueTypeEnum.CONSTANT == valueType) {
            // 固定值无需解析
            value = express;
        } else if (GetValueTypeEnum.SOURCE_FIELD == valueType) {
            // 源单字段
            express = mappingRelation.getSourceFieldTag();
            ICondiExpressParse<String> parse = new SourceBillExpressParseServiceImpl();
            value = parse.parse(sourceBill, express);
        } else if (GetValueTypeEnum.CALC_FORMULA == valueType) {
            // 计算公式，直接算
            ICondiExpressParse<CRCondition> parse = new FormulaExpressParseServiceImpl(fldProperties);
            // For a formula, the configured expression holds a serialized CRCondition, which is
            // evaluated against the source bill.
            CRCondition condition = FpmSerializeUtil.deserialize(express, CRCondition.class);
            value = parse.parse(sourceBill, condition);
        } else{
            String tipMsg = ResManager.loadKDString("当前智能采集方案的【%1$s】目标单字段没有对应的取值类型，请检查智能采集方案配置。", "IGatherService_0", "tmc-fpm-business", new Object[0]);
            throw new KDBizException(String.format(tipMsg, mappingRelation.getTargetFieldName()));
        }
        return value;
    }
}
