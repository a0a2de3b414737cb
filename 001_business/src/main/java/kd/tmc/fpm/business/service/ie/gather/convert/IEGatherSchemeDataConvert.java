/*
 * Reads intelligent gather schemes stored as "fpm_smartcollect" objects and maps each one into an
 * IntelligentGatherScheme. getSmartCollectScheme loads the objects by id and passes each non-null
 * one to convert. convert copies the header fields and reads the bill numbers from the linked
 * target and source bills. It then turns each field-mapping entry row into a FieldMapRelation and
 * each applicable-org row into an ApplyOrg.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

/**
 * @Description 采集方案数据转换类
 */
public class IEGatherSchemeDataConvert {

    /**
     * 获取采集方案
     * @param ids 采集方案ID
     * @return 采集方案
     */
    public static List<IntelligentGatherScheme> getSmartCollectScheme(Set<Long> ids) {

        // The ids set is turned into an array for the batch load; the result follows the order the
        // load returns.
        DynamicObject[] schemeDys = TmcDataServiceHelper.load(ids.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fpm_smartcollect"));
        List<IntelligentGatherScheme> schemes = new ArrayList<>(schemeDys.length);
        // When nothing is found, an empty list is returned.
        if (schemeDys.length == 0){
            return schemes;
        }
        // Null objects are dropped before conversion, so the list holds no nulls and may be
        // shorter than the id set.
        schemes = Arrays.stream(schemeDys).filter(Objects::nonNull).map(IEGatherSchemeDataConvert::convert).collect(Collectors.toList());
        return schemes;
    }

    /**
     * 采集方案信息转换
     *
     * @param smartColSchemeDy 采集方案数据
     * @return 采集方案，数据为空时返回null
     */
    public static IntelligentGatherScheme convert(DynamicObject smartColSchemeDy) {
        if (smartColSchemeDy == null) {
            return null;
        }
        IntelligentGatherScheme scheme = new IntelligentGatherScheme();
        //id
        Long id = Optional.ofNullable(smartColSchemeDy.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        scheme.setId(id);
        scheme.setName(smartColSchemeDy.getString("name"));
        scheme.setNumber(smartColSchemeDy.getString("number"));
        // Stores the bill numbers, not their ids; targetbill and sourcebill must both be set on
        // the object.
        scheme.setTargetBill(smartColSchemeDy.getDynamicObject("targetbill").getString("number"));
        scheme.setSourceBill(smartColSchemeDy.getDynamicObject("sourcebill").getString("number"));
        scheme.setLinkEntity(smartColSchemeDy.getString("linkentity"));
        scheme.setApplyCondiDesc(smartColSchemeDy.getString("applycondition"));
        // The condition description and the stored condition come from two separate fields.
        scheme.setApplyCondi(smartColSchemeDy.getString("saveapplycondition_tag"));
        scheme.setRemark(smartColSchemeDy.getString("remark"));
        //批量采集大小
        BasedataEntityType entityType = (BasedataEntityType) smartColSchemeDy.getDataEntityType();
        if (entityType.findProperty("batchsize")!=null){
            scheme.setBatchSize(smartColSchemeDy.getInt("batchsize"));
        }
        //解析采集方案的字段映射关系
        DynamicObjectCollection fieldMapEntryCol = smartColSchemeDy.getDynamicObjectCollection("entry_fieldmapping");

        List<FieldMapRelation> relations = new ArrayList<>(fieldMapEntryCol.size());
        // One FieldMapRelation per mapping row, in entry order.
        for (DynamicObject fieldRelationDy : fieldMapEntryCol) {
            FieldMapRelation relation = new FieldMapRelation();

            relation.setTargetFieldName(fieldRelationDy.getString("targetfielddesc"));
            relation.setTargetFieldTag(fieldRelationDy.getString("targetfieldprop"));
            relation.setSourceFieldTag(fieldRelationDy.getString("sourcefieldsave"));
            String valType = fieldRelationDy.getString("valtype");
            // The stored value-type string is mapped to its GetValueTypeEnum constant.
            GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(valType);
            relation.setGetValueType(valueTypeEnum);
            relation.setGetValExpressDesc(fieldRelationDy.getString("getvaluedesc"));
            // The "sync" flag is kept as the relation's core-property marker.
            relation.setCoreProp(fieldRelationDy.getBoolean("sync"));
            // 取值公式
            relation.setGetValExpress(fieldRelationDy.getString("getvaluesave_tag"));
            relation.setJudgeUniqe(fieldRelationDy.getBoolean("judgeunique"));
            relation.setMustInput(fieldRelationDy.getBoolean("mustinput"));
            relation.setOverLenIntercept(fieldRelationDy.getBoolean("isintercept"));

            relations.add(relation);
        }
        scheme.setFieldMapRelats(relations);
        // 适用组织信息
        DynamicObjectCollection orgDys = smartColSchemeDy.getDynamicObjectCollection("entry_applyorg");
        List<ApplyOrg> orgs = new ArrayList<>(orgDys.size());
        for (DynamicObject orgDy : orgDys) {
            // Each applicable-org row must reference an org, whose id, name and number are copied.
            DynamicObject org = orgDy.getDynamicObject("org");
            ApplyOrg applyOrg = new ApplyOrg();
            applyOrg.setOrgId(org.getLong("id"));
            applyOrg.setName(org.getString("name"));
            applyOrg.setNumber(org.getString("number"));

            orgs.add(applyOrg);
        }
        scheme.setApplyOrgs(orgs);
        return scheme;
    }
}
