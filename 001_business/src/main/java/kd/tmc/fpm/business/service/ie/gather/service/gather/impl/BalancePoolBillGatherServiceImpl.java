/*
 * Maps one source document onto a collected balance-pool target record, either updating the newest
 * matching record among those preloaded or creating a new one. gather calls mapping, which
 * resolves the values of the scheme's uniqueness fields, hands them to find to pick an existing
 * record, and then writes each field mapping through getValue, which converts values to the target
 * property's type. gather then calls manualAssignVal to stamp audit, status, source and batch
 * fields. The multi-type relation map built inside one mapping call carries category-type values
 * to the multi-category base-data fields read after them.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectBusinessTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The five-argument constructor fills all state used by gather; the one-argument constructor sets
 * only the target entity type and leaves the other fields null.
 */
public class BalancePoolBillGatherServiceImpl implements IGatherService<DynamicObject> {
    private static final Log logger = LogFactory.getLog(BalancePoolBillGatherServiceImpl.class);
    /**
     * Candidate target records searched by find; null entries are skipped there.
     */
    private DynamicObject[] balancePoolBillArr;
    /**
     * Source-field property metadata, passed to the interface's default getValue to read the raw
     * source value.
     */
    private Map<String, DynamicProperty> fldProperties;
    /**
     * Target metadata used to look up each target field's property kind, which drives value
     * conversion, the mapping sort order and the display names in error messages.
     */
    private MainEntityType targetMainEntityType;
    /**
     * Must be a BillEntityType, because manualAssignVal casts it to read the name of the
     * bill-number field.
     */
    private MainEntityType sourceMainEntityType;
    /**
     * Recorded as creator and applicant on new records and as modifier on updated ones.
     */
    private DynamicObject currUser;

    public BalancePoolBillGatherServiceImpl(DynamicObject[] balancePoolBillArr, Map<String, DynamicProperty> fldProperties, MainEntityType targetMainEntityType, MainEntityType sourceMainEntityType, DynamicObject currUser) {
        this.balancePoolBillArr = balancePoolBillArr;
        this.fldProperties = fldProperties;
        this.targetMainEntityType = targetMainEntityType;
        this.sourceMainEntityType = sourceMainEntityType;
        this.currUser = currUser;
    }

    public BalancePoolBillGatherServiceImpl(MainEntityType targetMainEntityType) {
        this.targetMainEntityType = targetMainEntityType;
    }


    /**
     * getValue 获取目标字段值，并校验类型，处理类型转换
     *
     * @param mappingRelation         字段映射关系
     * @param sourceBill              源单
     * @param fldProperties           取值方案下源单表字段与目标字段数据类型
     * @param mulitTypeMappingRelations 多类型基础资料多类型关系
     * @return {@link Object} 目标字段可对象的字段值，基础资料类需要处理类型转换
     */
    private Object getValue(FieldMapRelation mappingRelation, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties, Map<String, String> mulitTypeMappingRelations, String schemeName) throws Exception {
        // Raw value from the interface default; the branches below convert it according to the
        // kind of target property.
        Object value = IGatherService.super.getValue(mappingRelation, sourceBill, fldProperties);
        String targetField = mappingRelation.getTargetFieldTag();
        IDataEntityProperty property = this.targetMainEntityType.findProperty(targetField);
        // The source bill number and entity display name are used only to build error messages.
        BillEntityType type = (BillEntityType) MetadataServiceHelper.getDataEntityType(sourceBill.getDataEntityType().getName());
        String number = sourceBill.getString(type.getBillNo());
        String billLCName = type.getDisplayName().getLocaleValue();
        // Loads a base-data row by name when the value is a String and by id when it is a Long;
        // any other value type, including an already-loaded DynamicObject, yields null. When
        // several rows share a name, the first row returned by the load is used.
        BiFunction<String, Object, Object> baseDataPropDealFunction = (baseDataType, sourceValue) -> {
            DynamicObject[] bills = null;
            if (sourceValue instanceof String) {
                bills = TmcDataServiceHelper.load(baseDataType, String.join(",", "id", "name"), new QFilter[]{new QFilter("name", "=", sourceValue)});
            } else if (sourceValue instanceof Long) {
                bills = TmcDataServiceHelper.load(baseDataType, String.join(",", "id", "name"), new QFilter[]{new QFilter("id", "=", sourceValue)});
            }
            if (bills != null && bills.length > 0) {
                return bills[0];
            }
            return null;
        };
        // BasedataProp is tested before TextProp, and multi-category base data (ItemClassProp)
        // before plain base data.
        if (property instanceof BasedataProp) {
            if (property instanceof ItemClassProp) {
                // The base-data entity comes from the value that the ItemClassTypeProp branch
                // stored earlier under the type field's name, which is why mapping sorts
                // type-field relations to the front.
                String typePropName = ((ItemClassProp) property).getTypePropName();
                String basedataType = mulitTypeMappingRelations.get(typePropName);
                // A missing category type or a null source value cannot be resolved to a row, so
                // the record fails with a message naming the bill, its number and the field.
                if (EmptyUtil.isEmpty(basedataType) || value == null) {
                    String ceMsg = ResManager.loadKDString("\r\n%1$s单据【%2$s】的记录同步采集失败，原因为【%3$s】目标字段设置类型转换失败，请检查智能方案配置。\r\n " +
                            "转换异常信息：此类型为多类别基础资料找不到对应的类别类型。", "BalancePoolBillGatherServiceImpl_0", "tmc-fpm-business");

                    throw new KDBizException(String.format(ceMsg, billLCName, number, property.getDisplayName()));
                } else {
                    value = baseDataPropDealFunction.apply(basedataType, value);
                }
            } else {
                BasedataProp targetProp = (BasedataProp) property;
                String targetBaseEntityId = targetProp.getBaseEntityId();
                value = baseDataPropDealFunction.apply(targetBaseEntityId, value);
            }
        } else if (property instanceof TextProp) {
            // A DynamicObject contributes its name, any other value its toString, and null becomes
            // an empty string.
            String valStr = null;
            if (value instanceof DynamicObject) {
                valStr = Optional.ofNullable((DynamicObject) value).map(o -> o.getString("name")).orElseGet(() -> "");
            } else {
                valStr = Optional.ofNullable(value).map(o -> o.toString()).orElseGet(() -> "");
            }
            int maxLenth = ((TextProp) property).getMaxLenth();
            // Values strictly shorter than the maximum pass unchanged; otherwise the relation must
            // allow interception or the record fails. With max 10 and a 10-character value,
            // interception keeps the first 9 characters.
            if (valStr.length() < maxLenth) {
                value = valStr;
            } else {
                if (!mappingRelation.isOverLenIntercept()) {
                    String ceMsg = ResManager.loadKDString("\r\n%1$s单据【%2$s】的记录同步采集失败，原因为【%3$s】字段值超长，请确认。", "BalancePoolBillGatherServiceImpl_1", "tmc-fpm-business");
                    throw new KDBizException(String.format(ceMsg, billLCName, number, property.getDisplayName()));
                }
                value = valStr.substring(0, maxLenth - 1);
            }
        } else if (property instanceof ItemClassTypeProp) {
            // Category-type fields keep their own value but also record it under the target field
            // name, so a later multi-category field can find its entity type.
            if (value != null && EmptyUtil.isNoEmpty(value)) {
                mulitTypeMappingRelations.put(targetField, value.toString());
            }
        }
        boolean mustInput = mappingRelation.isMustInput();
        // The required check runs after conversion, so a base-data lookup that found no row leaves
        // null and fails here.
        if (mustInput && EmptyUtil.isEmpty(value)) {
            String ceMsg = ResManager.loadKDString("\r\n%1$s单据【%2$s】的记录同步采集失败，原因为【%3$s】字段为必录字段但值为空，请确认。", "BalancePoolBillGatherServiceImpl_2", "tmc-fpm-business");
            throw new KDBizException(String.format(ceMsg, billLCName, number, property.getDisplayName()));
        }
        return value;
    }


    /**
     * @param scheme    智能采集方案
     * @param sourcebill 源单
     * @return {@link Tuple<DynamicObject, DynamicObject>}
     */
    @Override
    public Tuple<DynamicObject, DynamicObject> gather(IntelligentGatherScheme scheme, DynamicObject sourcebill) throws Exception {
        DynamicObject updateBill = null;
        DynamicObject saveBill = null;
        Tuple<Boolean, DynamicObject> result = mapping(scheme, sourcebill);
        // Runs after mapping so setIfAbsent defaults see mapped values; for example,
        // currentplandate copies expectdate only when no mapping filled it.
        manualAssignVal(result.item2, scheme, sourcebill, result.item1);
        if (result.item1) {
            updateBill = result.item2;
        } else {
            saveBill = result.item2;
        }
        // Exactly one slot is non-null: the first holds an existing record to update, the second a
        // new record to save.
        return Tuple.create(updateBill, saveBill);

    }


    /**
     * Fills fields the scheme does not map; isUpdate must match how mapping obtained the record,
     * since it chooses between the modifier fields and the creator fields.
     */
    private void manualAssignVal(DynamicObject balancePoolBill, IntelligentGatherScheme scheme, DynamicObject sourcebill, boolean isUpdate) {
        //更新人
        if (isUpdate) {
            balancePoolBill.set("modifier", this.currUser);
            balancePoolBill.set("modifytime", new Date());
            // A re-collected existing record has its discard and abandon fields reset to "0" and
            // its abandon reason cleared.
            balancePoolBill.set("discard", "0");
            balancePoolBill.set("abandonstatus", "0");
            balancePoolBill.set("abandonreason", "");
        } else {
            //创建人
            balancePoolBill.set("creator", this.currUser);
            balancePoolBill.set("createtime", new Date());
            balancePoolBill.set("createdate", new Date());
            //审批状态
            balancePoolBill.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
            balancePoolBill.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
            //申请人
            balancePoolBill.set("applyuser", this.currUser);
            //名称与编号
            balancePoolBill.set("name", " ");
            // New records start with a single-space name and no bill number.
            balancePoolBill.set("billno", null);
        }
        //业务类型
        setIfAbsent( balancePoolBill, "businesstype", InoutCollectBusinessTypeEnum.INOUT_PLAN_APPLY.getCode() );
        //计划日期
        setIfAbsent( balancePoolBill, "currentplandate", balancePoolBill.get("expectdate") );
        //计划金额
        setIfAbsent( balancePoolBill, "currentplanamount", balancePoolBill.get("expectcashamount") );
        //单据状态
        setIfAbsent( balancePoolBill, "billstatus", BillStatusEnum.SAVE.getValue() );
        //数据来源及源单信息
        balancePoolBill.set("datasource", InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode());
        balancePoolBill.set("sourcebill", scheme.getSourceBill());
        // The source bill number is read through the bill-number field named by the source entity
        // type.
        balancePoolBill.set("sourcebillnumber", sourcebill.getString(((BillEntityType) this.sourceMainEntityType).getBillNo()));
        balancePoolBill.set("sourcebillid", sourcebill.getLong("id"));
        Long entryId = 0L;
        // The entry id is read only when the scheme links to an entity other than the source bill
        // itself; otherwise 0 is stored.
        if (!scheme.getLinkEntity().equals(scheme.getSourceBill()))
            //存在分录类型
            entryId = sourcebill.getLong("entryid");
        balancePoolBill.set("sourcebillentryid", entryId);
        //批次号
        if (isUpdate) {
            String batchNo = balancePoolBill.getString("batchno");
            if (EmptyUtil.isEmpty(batchNo)) {
                // With no batch number yet, the sequence starts at 1 after the bill number, for
                // example "P01-1".
                batchNo = String.format("%s-%s", balancePoolBill.getString("billno"), 1);

            } else {
                // The last dash-separated segment must parse as a long and is incremented:
                // "P01-7-3" splits into P01, 7 and 3 and becomes "P01-7-4".
                String[] batchSplitArr = batchNo.split("-");
                Long serialNumber = Long.valueOf(batchSplitArr[batchSplitArr.length - 1]);
                serialNumber++;
                batchSplitArr[batchSplitArr.length - 1] = serialNumber.toString();
                batchNo = Arrays.stream(batchSplitArr).collect(Collectors.joining("-"));
            }
            balancePoolBill.set("batchno", batchNo);
        }

    }


    /**
     * @param scheme    IntelligentGatherScheme
     * @param sourcebill DynamicObject
     * @return {@link Tuple<Boolean, DynamicObject>}
     */
    private Tuple<Boolean, DynamicObject> mapping(IntelligentGatherScheme scheme, DynamicObject sourcebill) throws Exception {
        // Returns whether an existing record was found together with the record that was filled.
        DynamicObject balancePoolBill = null;
        // The multi-type map below lives for this one call and is shared by the uniqueness loop
        // and the field loop through getValue.
        Boolean isUpdate = Boolean.FALSE;
        //多类型基础资料多类型关系映射
        Map<String, String> mulitTypeMappingRelations = new HashMap<>(16);
        //判断唯一性map
        Map<String, FieldMapRelation> judgeUniqeFieldMap = scheme.getJudgeUniqeFieldMap();
        //判断唯一性目标字段和值map
        Map<String, Object> uniqueFieldAndValMap = new HashMap(16);
        //	获取重复性判别规则包含字段的值
        for (Map.Entry<String, FieldMapRelation> uniqueFieldEntry :
                judgeUniqeFieldMap.entrySet()) {
            // Every uniqueness field gets an entry in the value map, even when its value is null.
            FieldMapRelation relation = uniqueFieldEntry.getValue();
            String targetField = uniqueFieldEntry.getKey();
            Object value = null;
            // A source-field relation with no source field is filled only for sourcebillid and
            // sourcebillentryid, read straight from the source row; any other such field stays
            // null and matches only records where that field is also null.
            if (relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD && EmptyUtil.isEmpty(relation.getSourceFieldTag())) {
                if (targetField.equals("sourcebillid")) {
                    value = sourcebill.get("id");
                } else if (targetField.equals("sourcebillentryid")) {
                    value = sourcebill.get("entryid");
                }
            } else {
                // Uniqueness values go through the same conversion as normal fields, so base-data
                // targets are compared as loaded rows.
                value = getValue(relation, sourcebill, this.fldProperties, mulitTypeMappingRelations, scheme.getName());
            }

            uniqueFieldAndValMap.put(targetField, value);
        }
        // find returns the newest matching record, or false with null when none matches.
        Pair<Boolean, DynamicObject> findPair = find(uniqueFieldAndValMap);
        if (findPair.getKey()) {
            balancePoolBill = findPair.getValue();
            isUpdate = Boolean.TRUE;
        } else {
            //新增
            balancePoolBill = TmcDataServiceHelper.newDynamicObject(scheme.getTargetBill());
        }
        // The list is sorted in place before the loop below.
        List<FieldMapRelation> fieldMapRelats = scheme.getFieldMapRelats();
        /*
         *
         *  先映射类别类型目标字段和映射目标字段，保证存在多类别字段时先设置类别类型值，再设置真实字段值
         *  所以需要先对映射关系集合进行排序，将类别类型字段的映射关系放在前面
         *
         */

        fieldMapRelats.sort((o1, o2) -> {
            // Any relation whose target is an ItemClassTypeProp is ordered ahead of the others, so
            // category types are recorded before the multi-category fields that read them.
            IDataEntityProperty property1 = targetMainEntityType.findProperty(o1.getTargetFieldTag());
            IDataEntityProperty property2 = targetMainEntityType.findProperty(o2.getTargetFieldTag());
            boolean prop1IsItemClass = property1 instanceof ItemClassTypeProp;
            boolean prop2IsItemClass = property2 instanceof ItemClassTypeProp;
            if (prop1IsItemClass) {
                return -1;
            } else if (prop2IsItemClass) {
                return 1;
            } else {
                return 0;
            }
        });
        for (FieldMapRelation fieldMapRelat : fieldMapRelats) {
            String targetProp = fieldMapRelat.getTargetFieldTag();
            //更新时非核心字段和常量字段不更新
            if (isUpdate && (!fieldMapRelat.isCoreProp() || InOutPlanCollectProp.CONST_VAL_PROPS.contains(targetProp))) {
                continue;
            }
            // Relations with neither a source field nor a formula for their value type are skipped
            // and leave the target field untouched.
            GetValueTypeEnum valueType = fieldMapRelat.getGetValueType();
            //该字段未配置字段映射或者计算公式
            if (
                    (GetValueTypeEnum.SOURCE_FIELD == valueType && EmptyUtil.isEmpty(fieldMapRelat.getSourceFieldTag()))
                            || (GetValueTypeEnum.CALC_FORMULA == valueType && EmptyUtil.isEmpty(fieldMapRelat.getGetValExpress()))) {
                continue;
            }
            Object value = getValue(fieldMapRelat, sourcebill, this.fldProperties, mulitTypeMappingRelations, scheme.getName());
            String targetFieldTag = fieldMapRelat.getTargetFieldTag();
            IDataEntityProperty property = this.targetMainEntityType.findProperty(targetFieldTag);
            // Null results become zero for decimal fields and an empty string for text fields;
            // other kinds are set to null.
            if (value == null) {
                if (property instanceof DecimalProp) {
                    value = BigDecimal.ZERO;
                } else if (property instanceof TextProp) {
                    value = "";
                }
            }
            // A ConversionException is reported with the scheme name and the target field's
            // display name; any other exception propagates unchanged.
            try {
                balancePoolBill.set(targetProp, value);
            } catch (ConversionException ce) {
                //类型转换失败可能性大
                String ceMsg = ResManager.loadKDString("\r\n%1$s 方案的 %2$s 目标字段设置类型转换失败，请检查智能方案配置。\r\n 转换异常信息：%3$s", "BalancePoolBillGatherServiceImpl_3", "tmc-fpm-business");
                throw new KDBizException(String.format(ceMsg, scheme.getName(), property.getDisplayName(), ce.getMessage()));
            } catch (Exception e) {
                throw e;
            }
        }
        return Tuple.create(isUpdate, balancePoolBill);
    }


    /**
     * find 匹配老数据
     *
     * @param uniqueFieldAndValMap 唯一键匹配信息
     * @return {@link Pair<Boolean, DynamicObject>}
     */
    private Pair<Boolean, DynamicObject> find(Map<String, Object> uniqueFieldAndValMap) {

        // A record matches only if every uniqueness field agrees with it; among matches, the one
        // with the latest createtime wins. An empty key map matches every non-null record, and an
        // empty array yields no match.
        Optional<DynamicObject> first = Arrays.stream(this.balancePoolBillArr)
                .filter(Objects::nonNull)
                .filter(targetbill -> {
                    Boolean result = Boolean.TRUE;
                    for (Map.Entry<String, Object> entry : uniqueFieldAndValMap.entrySet()) {
                        Object parseVal = entry.getValue();
                        Object targetVal = targetbill.get(entry.getKey());
                        IDataEntityProperty property = this.targetMainEntityType.findProperty(entry.getKey());
                        // A null on only one side is a mismatch, while null on both sides counts
                        // as equal.
                        if ((parseVal == null && targetVal != null)
                                || (parseVal != null && targetVal == null)) {
                            result = Boolean.FALSE;
                        } else if (parseVal == null && targetVal == null) {
                            result = Boolean.TRUE;
                        } else if (targetVal instanceof DynamicObject) {
                            //基础资料比较
                            if (!(parseVal instanceof DynamicObject)) {
                                // A base-data target field can only be compared with a loaded row,
                                // so any other parsed value is a configuration error rather than a
                                // mismatch.
                                String cvMsg = ResManager.loadKDString("数据匹配异常，目标单%1$s字段为基础资料类型，来源解析值不为基础资料类型，请检查采集方案配置", "BalancePoolBillGatherServiceImpl_4", "tmc-fpm-business");
                                throw new KDBizException(String.format(cvMsg, property.getDisplayName()));
                            }
                            String targerPkValue = Optional.ofNullable(targetVal).map(o -> ((DynamicObject) o).getPkValue().toString()).orElseGet(() -> "");
                            String matchPkValue = Optional.ofNullable(parseVal).map(o -> ((DynamicObject) o).getPkValue().toString()).orElseGet(() -> "");
                            // Base-data rows are equal when their primary keys have the same
                            // string form.
                            result = targerPkValue.equals(matchPkValue);
                        } else if (targetVal instanceof String) {
                            String targerPropValue = Optional.ofNullable(targetVal).map(o -> o.toString()).orElseGet(() -> "");
                            String matchPropValue = Optional.ofNullable(parseVal).map(o -> o.toString()).orElseGet(() -> "");
                            result = targerPropValue.equals(matchPropValue);
                        } else if (targetVal instanceof BigDecimal) {
                            BigDecimal targerPropValue = Optional.ofNullable(targetVal).map(o -> new BigDecimal(o.toString())).orElseGet(() -> BigDecimal.ZERO);
                            BigDecimal matchPropValue = Optional.ofNullable(parseVal).map(o -> new BigDecimal(o.toString())).orElseGet(() -> BigDecimal.ZERO);
                            // compareTo ignores scale, so 1.0 and 1.00 match.
                            result = targerPropValue.compareTo(matchPropValue) == 0;
                        } else if (targetVal instanceof Long) {
                            // The parsed value is converted through its string form, so a Long
                            // target compared with "42" matches 42, while a non-numeric value
                            // throws NumberFormatException.
                            Long targerPropValue = Optional.ofNullable(targetVal).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                            Long matchPropValue = Optional.ofNullable(parseVal).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                            result = targerPropValue.compareTo(matchPropValue) == 0;
                        } else if (targetVal instanceof Integer) {
                            Integer targerPropValue = Optional.ofNullable(targetVal).map(o -> Integer.valueOf(o.toString())).orElseGet(() -> 0);
                            Integer matchPropValue = Optional.ofNullable(parseVal).map(o -> Integer.valueOf(o.toString())).orElseGet(() -> 0);
                            result = targerPropValue.compareTo(matchPropValue) == 0;
                        } else if (targetVal instanceof Boolean) {
                            Boolean targerPropValue = Optional.ofNullable(targetVal).map(o -> Boolean.valueOf(o.toString())).orElseGet(() -> Boolean.FALSE);
                            Boolean matchPropValue = Optional.ofNullable(parseVal).map(o -> Boolean.valueOf(o.toString())).orElseGet(() -> Boolean.FALSE);
                            result = targerPropValue.compareTo(matchPropValue) == 0;
                        } else if (targetVal instanceof Date) {
                            // Dates are compared at day precision via yyyyMMdd, so two times on
                            // the same day match; the parsed value must be a Date.
                            String targerPropValue = Optional.ofNullable(targetVal).map(o -> {
                                Date d = (Date) o;
                                return DateUtils.formatString(d, "yyyyMMdd");
                            }).orElseGet(() -> "");
                            String matchPropValue = Optional.ofNullable(parseVal).map(o -> {
                                Date d = (Date) o;
                                return DateUtils.formatString(d, "yyyyMMdd");
                            }).orElseGet(() -> "");
                            result = targerPropValue.equals(matchPropValue);
                        }
                        // Stops checking the record's fields at the first mismatch.
                        if (!result) {
                            break;
                        }
                    }
                    return result;
                })
                .max(Comparator.comparing(o -> o.getDate("createtime")));
        // A present Optional means an update; otherwise mapping creates a new record.
        return Pair.of(first.isPresent(), first.orElse(null));
    }

    /**
     * Treats any value EmptyUtil considers empty as absent, so an already-set value is kept and an
     * empty one is replaced.
     */
    private void setIfAbsent(DynamicObject obj, String propKey, Object value) {
        if (EmptyUtil.isEmpty(obj.get(propKey))) {
            obj.set(propKey, value);
        }
    }
}
