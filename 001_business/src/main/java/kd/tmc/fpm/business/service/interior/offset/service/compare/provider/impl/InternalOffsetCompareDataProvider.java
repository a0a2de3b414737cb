/*
 * Turns report query results into flat key/value rows and builds two-way comparison rules from a
 * matching scheme, so that a comparison engine can pair internal offset records.
 * buildCompareDataMap first indexes every dimension member of the fund plan system by id and maps
 * each dimension id to a number. createDataMap then walks each result and each scheme entry,
 * resolving the our-side and other-side fields through getDimMemberVal. That method finds the
 * value by position with getValByDimType and renders it as plain text, as a member name or number,
 * or as a loaded document's name or number. getRule reads its own scheme argument, not the stored
 * field.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare.provider.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.service.interior.offset.service.compare.provider.IInternalOffsetDataProvider;
import kd.tmc.fpm.common.enums.MatchRelationEnum;

public class InternalOffsetCompareDataProvider implements IInternalOffsetDataProvider {

    //资金计划体系
    private FundPlanSystem fundPlanSystem;

    //抵消方案
    private AccurateMatchScheme scheme;

    /**
     * Stores both objects; buildCompareDataMap needs both of them, while getRule ignores the
     * stored scheme.
     */
    public InternalOffsetCompareDataProvider(FundPlanSystem fundPlanSystem,AccurateMatchScheme scheme){
        this.fundPlanSystem = fundPlanSystem;
        this.scheme = scheme;
    }

    @Override
    public List<Map<String,Object>> buildCompareDataMap(List<ReportDataQueryResult> datas){
        // Collectors.toMap throws IllegalStateException if two members share an id; keying by id
        // lets getDimMemberVal turn a raw cell value into its member.
        Map<Long, DimMember> memberMappingRelationMap =fundPlanSystem.getDimList().stream()
                .map(o->o.getAllDimMemberList())
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(o->o.getId(),o->o));

        //维度id&维度number匹配
        Map<Long, String> dimIdMappingDimNumber = fundPlanSystem.getDimList().stream()
                .collect(Collectors.toMap(
                        dim -> dim.getId(),
                        dim -> dim.getDimType()==DimensionType.DETAILDIM?dim.getDetailDimType().getNumber():dim.getNumber()
                        )
                );
        // Detail dimensions are keyed by their detail type number rather than their own number, so
        // scheme fields such as business_partner can name them directly.
        return createDataMap(memberMappingRelationMap,dimIdMappingDimNumber,datas,scheme);
    }

    @Override
    public List<List<CompareRule>> getRule(AccurateMatchScheme scheme){
        // Each non-null entry yields a rule pair; LIKE relations use STR_MATCH with extra value 0,
        // and every other relation uses EQUALS with a null extra value.
        List<CompareRule> rules =scheme.getSchemeEntrys().stream()
                .filter(Objects::nonNull)
                .map(schemeEntry -> {
                    List<CompareRule> tempCR = new ArrayList<>(2);
                    Object extraVal = null;
                    CompareRule.Symbol symbol = CompareRule.Symbol.EQUALS;
                    if (schemeEntry.getRelation() == MatchRelationEnum.LIKE) {
                        symbol = CompareRule.Symbol.STR_MATCH;
                        extraVal = 0;
                    }
                    CompareRule cr1 = new CompareRule(symbol,extraVal,schemeEntry.getOurSideField(),schemeEntry.getOtherSideField(),false);

                    tempCR.add(cr1);
                    // The mirrored rule swaps the field order, e.g. an entry (company,
                    // counterparty) gives company→counterparty and counterparty→company, so a
                    // match is tested from both sides.
                    CompareRule cr2 = new CompareRule(symbol,extraVal,schemeEntry.getOtherSideField(),schemeEntry.getOurSideField(),false);

                    tempCR.add(cr2);
                    return tempCR;
                })
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // All rules form one group, i.e. a single strategy; no rules gives null rather than an
        // empty list, so callers must check for null.
        if(EmptyUtil.isNoEmpty(rules)){
            return Collections.singletonList(rules);
        }
        else{
            return null;
        }
    }

    /**
     * 获取报表模板维度分录中维度成员值
     * @param queryResult   查询报表的结果
     * @param dimIdMappingDimNumber 维度id&维度number匹配
     */
    protected String getDimMemberVal(String dimTypeNumber, ReportDataQueryResult queryResult,  Map<Long, DimMember> memberMappingRelationMap,Map<Long, String > dimIdMappingDimNumber,String attr) {
            // Returns null when the row's template lacks this dimension or its value is empty;
            // otherwise the value is resolved by one of the three routes below.
            Tuple<Object, DetailDataType> tuple = getValByDimType(dimTypeNumber, dimIdMappingDimNumber, queryResult);
            if(tuple == null){
                return null;
            }
            Object memberVal = tuple.item1;
            if (EmptyUtil.isEmpty(memberVal)) {
                return null;
            }
            // 业务伙伴和对方单位需按对应的单据标识查询
            String billSign = null;
            // The counterparty name branch reads the counterparty type dimension from the same
            // row, because that type names the document to load.
            if (dimTypeNumber.equals("business_partner")) {
                billSign = DetailDimType.BUSINESS_PARTNER.getExtVal().toString();
            } else if (dimTypeNumber.equals(DetailDimType.COUNTERPARTY_NAME.getNumber())) {
                // 对方单位
                Tuple<Object, DetailDataType> typeTuple = getValByDimType(DetailDimType.CONNTERPARTY_TYPE.getNumber(), dimIdMappingDimNumber, queryResult);
                if(typeTuple == null){
                    // Without the type dimension the document type is unknown, so the whole
                    // conversion stops with KDBizException.
                    throw new KDBizException("not find bill sign.");
                }
                billSign = typeTuple.item1.toString();
            }
            String returnVal = "";
            if (billSign == null) {
                // TEXT detail dimensions and string values are returned unchanged; any other value
                // is treated as a member id.
                if (tuple.item2 == DetailDataType.TEXT || memberVal instanceof String) {
                    returnVal = Optional.ofNullable(memberVal)
                            .map(o -> o.toString())
                            .orElseGet(() -> null);
                }
                else {
                    // The raw value is the map key, so a hit needs a Long equal to a member id; a
                    // miss gives null, not an empty string.
                    DimMember dimMember = memberMappingRelationMap.get(memberVal);
                    //找不到维度成员时不取值
                    if (EmptyUtil.isEmpty(dimMember)) {
                        return null;
                    }
                    // An attr of "name" selects the member name; any other attr value selects the
                    // number.
                    if(attr.equals("name")){
                        returnVal = dimMember.getName();
                    }
                    else{
                        returnVal = dimMember.getNumber();
                    }
                }
                }
            else {
                // The bill-number field name comes from billSign's entity metadata, and only id,
                // name and that field are loaded.
                String billNo = ((BasedataEntityType) (Object) MetadataServiceHelper.getDataEntityType(billSign)).getBillNo();
                DynamicObject billDataDy = TmcDataServiceHelper.loadSingle(memberVal, billSign,String.format("id,name,%s",billNo));
                // If no document is found, the empty string set above is returned, unlike the null
                // given for a missing member.
                if (null != billDataDy) {
                    if(attr.equals("name")){
                        returnVal = billDataDy.getString("name");
                    }
                    else{
                        returnVal = billDataDy.getString(billNo);
                    }
                }
            }
            return returnVal;
        }

    /**
     * @Desc 转换成为抵消算法的数据MAP
     * @Param [memberMappingRelationMap, dimIdMappingDimNumber, datas, scheme]
     * @Return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    private List<Map<String,Object>> createDataMap(Map<Long, DimMember> memberMappingRelationMap, Map<Long, String> dimIdMappingDimNumber, List<ReportDataQueryResult> datas,AccurateMatchScheme scheme){
        // Builds one map per result, in input order, holding the report row id plus a value for
        // every our-side and other-side field.
        List<Map<String,Object>> dataMaps = new ArrayList<>(datas.size());

        for(ReportDataQueryResult data : datas){
            Map<String,Object> dataMap = new HashMap<>(16);
            //报表数据的id
            dataMap.put("id",data.getId());
            // Entries that name the same field write the same key, so the later entry's value
            // replaces the earlier one.
            for(AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry : scheme.getSchemeEntrys()){
                //名称or编码
                String attr = schemeEntry.getAttr();
                //本方
                String ourSideField = schemeEntry.getOurSideField();
                dataMap.put(ourSideField,getDimMemberVal(ourSideField,data,memberMappingRelationMap,dimIdMappingDimNumber,attr));
                //对方
                String otherSideField = schemeEntry.getOtherSideField();
                dataMap.put(otherSideField,getDimMemberVal(otherSideField,data,memberMappingRelationMap,dimIdMappingDimNumber,attr));
            }
            dataMaps.add(dataMap);
        }
        return dataMaps;
    }

    /**
     * Matching is positional: the i-th template dimension's id is mapped to its number, and the
     * first number equal to dimTypeNumber returns the i-th entry of the value list with that
     * dimension's detail data type.
     */
    private Tuple<Object, DetailDataType> getValByDimType(String dimTypeNumber,Map<Long, String > dimIdMappingDimNumber,ReportDataQueryResult queryResult){
        List<TemplateDim> dimList = queryResult.getDimList();
        DetailDataType detailDataType = null;
        for (int i = 0; i < dimList.size(); i++) {
            String curDimNumber = dimIdMappingDimNumber.get(dimList.get(i).getDimensionId());
            detailDataType =dimList.get(i).getDetailDataType();
            if (Objects.equals(dimTypeNumber, curDimNumber)) {
                Object value = Optional.ofNullable(queryResult.getDimValList().get(i)).orElse(null);
                return Tuple.create(value, detailDataType);
            }
        }
        // Null means this row's template has no such dimension; callers turn it into a null field
        // value or an exception.
        return null;
    }

}
