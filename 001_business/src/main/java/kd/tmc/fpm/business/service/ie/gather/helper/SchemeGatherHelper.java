/*
 * Builds the query pieces used to scan source bills under a gather scheme. collectQueryAttr
 * gathers every source field the scheme needs: its filter fields, source-field and formula
 * mappings, the bill number and ids. It prefixes entry fields with their entry key through
 * getFieldMappingRelation and getRealField. assemblyUniqueQFilter builds one filter from a list of
 * loaded source rows, matching target records that equal any row on every unique-judgement field,
 * and assemblyQFilter produces the condition for each row. Source rows must carry "id" and
 * "entryid", the names the flat query result uses.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolBillGatherServiceImpl;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @Desc 采集方案扫描通用辅助类
 */
public class SchemeGatherHelper {

    /**
     * 组装依据唯一字段的QFilter
     * 依据唯一字段的QFilter组装来源于源单{scheme}的单据体
     * @param scheme 扫描方案
     * @param sourceMainEntityType 源单主实体
     * @param targetMainEntityType 资金池明细实体
     * @param sourceBills 源单在扫描方案基础条件中符合扫描条件且允许采集的数据包
     * @return 维度依据唯一字段的QFilter
     */
    public static QFilter assemblyUniqueQFilter(IntelligentGatherScheme scheme, MainEntityType sourceMainEntityType, MainEntityType targetMainEntityType, List<DynamicObject> sourceBills, Map<String, DynamicProperty> fldProperties) throws Exception {
        //验证1:维度依据唯一字段是否已完善
        Map<String, FieldMapRelation> uniqueFieldMap = scheme.getJudgeUniqeFieldMap();
        // Without unique fields each per-row filter would stay "1 = 1" and match every target
        // record, so the method stops here.
        if(uniqueFieldMap.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("异常：数据判断规则唯一值为空", "SchemeGatherHelper_0", "tmc-fpm-business"));
        }
        //唯一字段的单据体属性
        IDataEntityProperty linkProp = sourceMainEntityType.getProperty(scheme.getLinkEntity());
        // Starts from an always-false condition so that OR-ing the per-row filters gives exactly
        // their union; with no source bills the filter matches nothing.
        QFilter uniqueFilter = new QFilter("1", "!=", 1);
        for(DynamicObject sourceBill : sourceBills){
            QFilter filter = assemblyQFilter(uniqueFieldMap, sourceBill, targetMainEntityType, fldProperties);
            uniqueFilter.or(filter);
        }
        return uniqueFilter;
    }

    /**
     * 组装当前单据体所构成的QFilter
     * @param uniqueFieldMap 唯一值
     * @param sourceBill 源单数据包行
     * @param targetMainEntityType 资金池明细实体
     * @param fldProperties 源单字段集合Map<属性别名,属性对象>
     * @return 单据体所在唯一值的QFilter
     */
    public static QFilter assemblyQFilter(Map<String, FieldMapRelation> uniqueFieldMap, DynamicObject sourceBill, MainEntityType targetMainEntityType, Map<String, DynamicProperty> fldProperties) throws Exception {
        // Starts from an always-true condition so each unique field can be AND-ed on.
        QFilter filter = new QFilter("1", "=", 1);
        //依据唯一字段后续常量需要作为组装获取资金池中的归属业务单据，所以当前的逻辑可能需要进行额外变形一下，特殊处理：当前特殊业务常量、源单字段、动态字段
        //由于映射中的对象字段都是字段带单据的取值类型-标准源单扫描,所以可以直接利用标准源单扫描进行取值
        for(Map.Entry<String, FieldMapRelation> uniqueFieldEntry : uniqueFieldMap.entrySet()){
            FieldMapRelation relation = uniqueFieldEntry.getValue();
            String targetField = uniqueFieldEntry.getKey();
            // A source-field mapping with no source field tag is read directly from the row's
            // identifiers instead of through the gather service.
            if (relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD && EmptyUtil.isEmpty(relation.getSourceFieldTag())) {
                Object value = null;
                // Only these two target names are resolved here; for any other target field in
                // this branch the value stays null.
                if (targetField.equals("sourcebillid")){
                    value = sourceBill.get("id");
                } else if (targetField.equals("sourcebillentryid")) {
                    // "entryid" is the name the flat query result gives to the link entity's id
                    // column.
                    value = sourceBill.get("entryid");
                }
                filter.and(targetField, "=", value);
            } else {
                // Other mappings are evaluated by the gather service, so the filter uses the value
                // the target record would receive; a new service object is created for each field
                // of each row.
                IGatherService gatherService = new BalancePoolBillGatherServiceImpl(targetMainEntityType);
                Object value = gatherService.getValue(relation, sourceBill, fldProperties);
                // Reference values such as base data are replaced by their primary key, so the
                // filter compares ids rather than objects.
                if (value instanceof DynamicObject){
                    value = ((DynamicObject) value).getPkValue();
                }
                filter.and(targetField, "=", value);
            }
        }
        return filter;
    }

    /**
     * 格式化扫描方案里面需要所有源单中所需要的字段
     * @param scheme 扫描方案
     * @param sourceMainEntityType 单据实体类型
     */
    public static Set<String> collectQueryAttr(IntelligentGatherScheme scheme, MainEntityType sourceMainEntityType, CRCondition applyFilter){
        //方案基础多选列中的：字段长度需要进行限制：去除重复属性、精简字段查询
        Set<String> attrs = new HashSet<>(10);
        IDataEntityProperty property = sourceMainEntityType.findProperty(scheme.getLinkEntity());
        // The link entity name is added only when it is an entry of the source bill.
        if (property instanceof EntryProp){
            //将单据体加入查询字段
            attrs.add(scheme.getLinkEntity());
        }
        //将方案过滤条件解析成F7，加入字段组，支持分录字段过滤，后续可能是一个集合
        List<SimpleFilterRow> filterFiledRows = applyFilter.getFilterCondition().getFilterRow();
        Map<String, String> fieldMappingRelation = getFieldMappingRelation(scheme.getSourceBill());
        for (SimpleFilterRow filterFiledRow : filterFiledRows){
            String fieldName = filterFiledRow.getFieldName();
            String[] splitStrArr = fieldName.split("\\.");
            // A name made only of dots splits into no segments and is skipped.
            if (splitStrArr.length == 0){
                continue;
            }
            // Fields that belong to an entry get that entry's key as a prefix, e.g. "amount"
            // inside "entryentity" becomes "entryentity.amount".
            String realField = getRealField(fieldName, sourceMainEntityType, fieldMappingRelation);
            if (EmptyUtil.isNoEmpty(realField)){
                attrs.add(realField);
            }
        }
        //将字段配置中的源单取值属性加入多选字段
        List<FieldMapRelation> fieldMapRelats = scheme.getFieldMapRelats();
        for (FieldMapRelation fieldMapRelate : fieldMapRelats){
            GetValueTypeEnum valueType = fieldMapRelate.getGetValueType();
            if (GetValueTypeEnum.SOURCE_FIELD == valueType){
                String express = fieldMapRelate.getSourceFieldTag();
                String realField = getRealField(express, sourceMainEntityType, fieldMappingRelation);
                if (EmptyUtil.isNoEmpty(realField)){
                    attrs.add(realField);
                }
            } else if (GetValueTypeEnum.CALC_FORMULA == valueType){
                // The formula is stored serialized; it is deserialized here and every variable its
                // expression references is queried.
                String express = fieldMapRelate.getGetValExpress();
                CRFormula formula = FpmSerializeUtil.deserialize(express, CRFormula.class);
                String exp = formula.getExpression();
                if (StringUtils.isEmpty(exp)){
                    continue;
                }
                String[] exprVariables = CalcExprParser.getExprVariables(exp);
                if (EmptyUtil.isEmpty(exprVariables)){
                    continue;
                }
                Arrays.stream(exprVariables).forEach(fieldName -> {
                    String realField = getRealField(fieldName, sourceMainEntityType, fieldMappingRelation);
                    attrs.add(realField);
                });
            }
        }
        // 将单据编号字段拼接进去
        String billNo = ((BillEntityType) sourceMainEntityType).getBillNo();
        attrs.add(billNo);
        // 构建源单非数据包必要查询项（源单id）
        attrs.add("id");
        //将单据体id字段拼接进去
        if(!scheme.getLinkEntity().equals(scheme.getSourceBill())){
            attrs.add(String.format("%s.%s", scheme.getLinkEntity(), "id"));
        }
        return attrs;
    }

    private static String getRealField(String prop, MainEntityType mainEntityType, Map<String, String> propEntryRelationMap){
        String[] split = prop.split("\\.");
        // Names not in the map, such as head fields, come back unchanged.
        boolean exist = propEntryRelationMap.containsKey(prop);
        if (exist) {
            prop = String.format("%s.%s", propEntryRelationMap.get(prop), prop);
        }
        return prop;
    }

    /**
     * 获取数据集实体的所有字段，然后就能知道分录字段归属于哪个分录
     * @param billSign 数据集实体
     * @return Map<字段名, 所属分录标识>
     */
    private static Map<String, String> getFieldMappingRelation(String billSign){
        // The entity is loaded through the metadata cache, so billSign must name a known entity.
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
        Map<String, String> propEntryRelationMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()){
            EntityType entityType = entry.getValue();
            if (entityType instanceof LinkEntryType){
                continue;
            }
            String prefix = "";
            // The head entity's key is the bill's own sign; its fields get no prefix and are left
            // out of the map.
            if (!billSign.equals(entry.getKey())){
                prefix = entry.getKey();
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()){
                String field = fieldEntry.getKey();
                if (EmptyUtil.isNoEmpty(prefix)){
                    // If two entries share a field name, the entry iterated later overwrites the
                    // earlier one.
                    propEntryRelationMap.put(field, prefix);
                }
            }
        }
        return propEntryRelationMap;
    }
}
