/*
 * Matches each control execute parameter to fund plan report data and writes the match back onto
 * the parameters before control runs, layered over another control execute strategy that is passed
 * to the superclass. beforeDoControl builds one match request per parameter that is not merged
 * into an earlier one, sends them all to the control match service in one call, and keeps the
 * result in a field. validate checks that result, copies match details onto each parameter, adds a
 * copy for each extra match, and fills rate data before calling the superclass step. The parameter
 * list, control times and amount cache all come from the shared control context. If validate runs
 * without beforeDoControl, the stored result is null and validation fails with "NO data matched".
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 计划执行控制填充匹配信息
 **/
public class MatchInfoBackFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {
    /**
     * Result of the single batch match call made in beforeDoControl; read by both
     * checkMatchDataResult and fillAddControlExecuteParamIfNeed during validate.
     */
    private FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult;
    private IControlMatchService controlMatchService = new ControlMatchService();

    /**
     * The given strategy goes to the superclass, whose beforeDoControl and validate are called
     * after this class has done its own work.
     */
    public MatchInfoBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public void beforeDoControl() {
        // Each parameter becomes at most one match request; the match results are later grouped by
        // group key and routed back to the parameters in fillAddControlExecuteParamIfNeed.
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(controlExecuteParamList.size());
        Set<String> mergeKeys = new HashSet<>(64);

        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String mergeKey = controlExecuteParam.getMergeKey();
            // A parameter is skipped when its merge key equals the unique id of a parameter
            // already added below, so merged parameters send no request of their own and later
            // borrow the results of their original.
            if (mergeKeys.contains(mergeKey)) {
                continue;
            }

            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            Long systemId = matchRule.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);
            List<Dimension> dimList = system.getDimList();

            MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
            matchParamDTO.setBillBizInfo(billBizInfo);
            matchParamDTO.setMatchRule(matchRule);
            matchParamDTO.setDimensionList(dimList);
            matchParamDTO.setFundPlanSystem(system);
            matchParamDTO.setReportOrgId(controlExecuteParam.getReportOrgId());
            matchParamDTO.setUniqueId(controlExecuteParam.getUniqueId());

            // Runs before the request is added because it can set report type ids on the DTO, and
            // it may also reset the shared ControlTime for this system.
            fillControlReportTypeIfNeed(matchParamDTO);
            // The unique id is stored, not the merge key, because later parameters name their
            // original through their merge key.
            mergeKeys.add(controlExecuteParam.getUniqueId());
            matchParamDTOS.add(matchParamDTO);
        }

        // All requests go in one call; the returned result holds one entry list used by both
        // validation and back-filling.
        matchedDataResult = controlMatchService.getMatchedData(matchParamDTOS);
        super.beforeDoControl();
    }

    private void fillControlReportTypeIfNeed(MatchDataParamDTO matchParamDTO) {
        // The ControlTime belongs to the context and is shared by every parameter of the same
        // system, so changes here are seen later in validate.
        ControlTime controlTime = controlContext.getControlTime(matchParamDTO.getMatchRule().getSystemId());
        // For any operation other than PRE_OCCUPY_WRITE the controlled report types are cleared.
        // In validate, an empty set minus the matched types stays empty, so the check for missing
        // controlled periods then raises no error.
        if (controlContext.getPlanExecuteOpType() != PlanExecuteOpType.PRE_OCCUPY_WRITE) {
            controlTime.setControledReportTypeIds(Collections.emptyList());
            return;
        }

        List<Long> controlReportTypes = controlTime.getControledReportTypeIds();
        // Only a non-empty list narrows the match to those report types; an empty or null list
        // leaves the DTO without report type ids.
        if (EmptyUtil.isNoEmpty(controlReportTypes)) {
            matchParamDTO.setReportTypeIds(controlReportTypes);
        }
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        logger.info("开始匹配校验。。。。");

        FpmOperateResult<ControlResult> result = new FpmOperateResult<>();
        ControlResult controlResult = new ControlResult();
        result.setData(controlResult);

        // On failure the result is returned at once, and none of the back-fill or rate steps run.
        checkMatchDataResult(result);
        if (!result.isSuccess()) {
            logger.info("匹配校验失败，{}", result.getMessageList());
            return result;
        }

        // Must run before fillRateInfo: it sets the report data and matched report data list that
        // fillRateInfo reads. It also appends copies to the parameter list, so those copies get
        // their rates too.
        fillAddControlExecuteParamIfNeed();
        fillRateInfo();
        return super.validate();
    }

    /**
     * 填充汇率日期和汇率
     */
    private void fillRateInfo() {
        // Queried once for all parameters, so each currency lookup below is a map read, not a
        // query per parameter.
        Map<String, DynamicObject> currencyIdMap = fillCurrencyMatchInfoAndReportIds();
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            ReportData reportData = controlExecuteParam.getReportData();

            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());

            // A merged parameter takes the rate date and rate of its original and skips both the
            // rate lookup and the amount cache init.
            ControlExecuteParam originalControlExecuteParam = controlContext.getOriginalControlExecuteParam(controlExecuteParam.getMergeKey());
            if (EmptyUtil.isNoEmpty(originalControlExecuteParam)) {
                controlExecuteParam.setRateDate(originalControlExecuteParam.getRateDate());
                controlExecuteParam.setRate(originalControlExecuteParam.getRate());
                continue;
            }

            // Parameters left without report data by the matching step get no rate.
            if (EmptyUtil.isEmpty(reportData)) {
                continue;
            }

            // 编制数据的币别作为目标币别
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            Object currencyMemberId = reportData.getDimValByDimType(DimensionType.CURRENCY, null);
            // The currency value on the report data is a member id; the member's source id is the
            // target currency. If no member has that id, get() throws NoSuchElementException.
            DimMember currencyMember = currencyDim.getAllDimMemberList().stream().filter(cm -> Objects.equals(currencyMemberId, cm.getId())).findFirst().get();
            Long targetCurrencyId = currencyMember.getSourceId();

            // 获取业务单据对应的值
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // The rule must map the currency dimension, and the bill must carry a non-null value
            // for that property; otherwise get() throws. fillCurrencyMatchInfoAndReportIds has
            // already needed the same two things for every parameter.
            MatchMapping currencyMatchMapping = matchRule.getMappings().stream().filter(m -> Objects.equals(currencyDim.getId(),
                    m.getDimId())).findFirst().get();
            String matchCurrencyProp = currencyMatchMapping.getBizProp();


            String matchedCurrencyName = billBizInfo.getBizProps().stream().filter(p -> Objects.equals(p.getBizProp(),
                    matchCurrencyProp)).map(BizProps::getValue).filter(Objects::nonNull).map(Object::toString).map(String::trim).findFirst().get();

            // The key is built the same way as in fillCurrencyMatchInfoAndReportIds,
            // "matchProp#trimmedValue", so a bill value with surrounding spaces still finds its
            // currency.
            String key = String.join("#", currencyMatchMapping.getMatchPropType().getProp(), matchedCurrencyName);
            DynamicObject matchCurrencyDy = currencyIdMap.get(key);
            if (Objects.isNull(matchCurrencyDy)) {
                String errMsg=String.format(
                        ResManager.loadKDString(
                                "业务单据【%1$s】匹配到的币别【%2$s】找不到对应的币别，请确认后再操作",
                                "MatchInfoBackFillControlExecuteStrategy_0",
                                "tmc-fpm-business"
                        ),billBizInfo.getBillNo(),matchedCurrencyName
                );
                // A bill currency value that matches no row in bd_currency stops the whole
                // operation with this business exception, not a failed result.
                throw new KDBizException(errMsg);
            }
            Long sourceCurrencyId = matchCurrencyDy.getLong("id");
            String sourceCurrencyName = matchCurrencyDy.getString("name");

            logger.info("targetCurrencyId = {},targetCurrencyName:{}，currencyId of matchedReportData: {},currencyName of matchedReportData:{}",
                    targetCurrencyId, currencyMember.getName(), sourceCurrencyId, sourceCurrencyName);
            Report report = controlStrategyDelegate.getReportById(reportData.getReportId());
            // The rate converts from the bill's currency (source) to the report data's currency
            // (target), using the report's rate table and rate date; the same date is stored on
            // the parameter.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId, targetCurrencyId, report.getExchangeRateDate());
            controlExecuteParam.setRateDate(report.getExchangeRateDate());
            controlExecuteParam.setRate(exchangeRate);
            // The cache is initialised once per non-merged parameter that has report data, with its
            // matched report data, after the rate has been set.
            controlAmountCache.init(controlExecuteParam.getMatchedReportDataList(), controlExecuteParam.getSystemId());
        }
    }

    /**
     * 查询所有控制参数在业务单据上的币别，按“匹配属性#属性值”返回对应的币别
     */
    private Map<String, DynamicObject> fillCurrencyMatchInfoAndReportIds() {
        // Maps "matchProp#value" to the bd_currency row; see fillRateInfo for how the key is read
        // back.
        Map<String, DynamicObject> currencyIdMap = new HashMap<>(16);
        // Groups the distinct bill currency values by the currency property they are matched on,
        // so there is one query per property, not one per parameter.
        Map<String, Set<String>> currencyValueMap = new HashMap<>(32);
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {

            BillMatchRule matchRule = controlExecuteParam.getMatchRule();

            FundPlanSystem system = controlContext.getSystem(matchRule.getSystemId());
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);

            MatchMapping currencyMatchMapping = matchRule.getMappings().stream().filter(matchMapping -> Objects.equals(matchMapping.getDimId(),
                    currencyDim.getId())).findFirst().get();

            String bizProp = currencyMatchMapping.getBizProp();
            MatchPropType matchPropType = currencyMatchMapping.getMatchPropType();

            // Values are trimmed before they are collected, matching the trim used when
            // fillRateInfo builds its lookup key.
            String currencyValue = controlExecuteParam.getBillBizInfo().getBizProps().stream().filter(matchedBizProp -> Objects.equals(matchedBizProp.getBizProp(),
                    bizProp)).map(BizProps::getValue).filter(Objects::nonNull).map(String::valueOf).map(String::trim).findFirst().get();

            Set<String> currencyValueSet = currencyValueMap.computeIfAbsent(matchPropType.getProp(), key -> new HashSet<>());
            currencyValueSet.add(currencyValue);
        }

        for (Map.Entry<String, Set<String>> entry : currencyValueMap.entrySet()) {
            String entryKey = entry.getKey();
            // The query always selects id and the match property, and adds name when the match
            // property is not name. For a property P with values {a, b}, this selects "id,P,name"
            // filtered by P in {a, b}, giving keys "P#a" and "P#b".
            String selectFields = String.join(",", "id", entryKey);
            if (!Objects.equals(entryKey, MatchPropType.NAME.getProp())) {
                selectFields = String.join(",", selectFields, MatchPropType.NAME.getProp());
            }

            DynamicObjectCollection currencyDC = QueryServiceHelper.query("bd_currency", selectFields, new QFilter[]{new QFilter(entryKey,
                    "in", entry.getValue())});
            // Values with no matching currency simply produce no keys; fillRateInfo throws for
            // those parameters later.
            if (EmptyUtil.isEmpty(currencyDC)) {
                continue;
            }

            for (DynamicObject dynamicObject : currencyDC) {
                String key = String.join("#", entryKey, dynamicObject.getString(entryKey));
                // When several currencies share the same property value, the first row returned is
                // kept.
                currencyIdMap.putIfAbsent(key, dynamicObject);
            }
        }
        return currencyIdMap;
    }

    private void fillAddControlExecuteParamIfNeed() {
        List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();

        List<ControlExecuteParam> controlParamList = controlContext.getControlExecuteParamList();

        // 构建分组 key -> 匹配结果
        Map<String, List<MatchDataResultDTO>> matchResultGroupMap = matchDataResultLst.stream()
                .collect(Collectors.groupingBy(this::getMatchResultGroupKey));

        // 期间成员id - 期间成员
        Map<Long, PeriodMember> periodMemberMap = controlParamList.stream().map(ControlExecuteParam::getMatchRule)
                .map(BillMatchRule::getSystemId)
                .map(systemId -> controlContext.getSystem(systemId))
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD)).map(Dimension::getAllDimMemberList).flatMap(Collection::stream).map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));


        // Copies are collected here and appended only after the loop, because the loop iterates
        // the same list they are added to.
        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        Map<String, String> mergeKeyCache = new HashMap<>(16);
        for (ControlExecuteParam controlExecuteParam : controlParamList) {
            // Runs before fillMatchInfo because fillMatchInfo only sets the actual amount when it
            // is still empty. The cache is filled in list order, so an original must come before
            // the parameters merged into it.
            fillActAmountForMergeKey(controlExecuteParam, mergeKeyCache);


            List<MatchDataResultDTO> matchDataResultDTOS = getMatchDataResultDTOS(matchResultGroupMap, controlExecuteParam);

            if (EmptyUtil.isEmpty(matchDataResultDTOS)) {
                continue;
            }

            // The first result fills this parameter itself; results with no report data leave the
            // parameter unfilled.
            MatchDataResultDTO matchDataResultDTO = matchDataResultDTOS.get(0);
            if (EmptyUtil.isEmpty(matchDataResultDTO.getReportData())) {
                continue;
            }

            fillMatchInfo(controlExecuteParam, matchDataResultDTO, periodMemberMap);


            // Each further result gets its own copy of the parameter. For three results, the
            // parameter takes result 0, and two copies take results 1 and 2.
            for (int i = 1; i < matchDataResultDTOS.size(); i++) {
                ControlExecuteParam copy = controlExecuteParam.copy();
                fillMatchInfo(copy, matchDataResultDTOS.get(i), periodMemberMap);
                newParam.add(copy);
            }
        }

        // The copies join the context list, so fillRateInfo and later control steps handle them
        // like the others.
        controlParamList.addAll(newParam);
    }

    /**
     * 根据mergeKey填充实际金额：无mergeKey时缓存计划金额对应的业务属性，有mergeKey时按缓存的业务属性取业务单据上的金额。
     */
    private void fillActAmountForMergeKey(ControlExecuteParam controlExecuteParam, Map<String, String> mergeKeyCache) {
        // For a parameter with no merge key, this only records which bill property holds its plan
        // amount, keyed by its unique id. Merged parameters then read their actual amount from
        // that same property on their own bill.
        String mergeKey = controlExecuteParam.getMergeKey();
        if (EmptyUtil.isEmpty(mergeKey)) {
            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
            Long planAmountDimId = system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT).getId();

            Optional<MatchMapping> first = controlExecuteParam.getMatchRule().getMappings()
                    .stream().filter(mp -> Objects.equals(planAmountDimId, mp.getDimId()))
                    .findFirst();

            // A rule that does not map the plan amount dimension records nothing, so merged
            // parameters have no cached property for this original.
            if (!first.isPresent()) {
                return;
            }

            MatchMapping planAmountMatchMapping = first.get();

            mergeKeyCache.putIfAbsent(controlExecuteParam.getUniqueId(), planAmountMatchMapping.getBizProp());
            return;
        }


        String planAmountProp = mergeKeyCache.get(mergeKey);
        // get() throws when the bill has no property with the cached name.
        Object value = controlExecuteParam.getBillBizInfo().getBizProps().stream().filter(prop -> Objects
                .equals(planAmountProp, prop.getBizProp())).findFirst().get().getValue();
        // Non-BigDecimal values leave the actual amount unset, so fillMatchInfo falls back to the
        // matched real amount.
        if (value instanceof BigDecimal) {
            controlExecuteParam.setActAmount((BigDecimal) value);
        }
    }

    private List<MatchDataResultDTO> getMatchDataResultDTOS(Map<String, List<MatchDataResultDTO>> matchResultGroupMap,
                                                            ControlExecuteParam controlExecuteParam) {
        // Tries the parameter's own group key first; merged parameters sent no request, so their
        // own key usually has no results.
        String key = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());
        List<MatchDataResultDTO> matchDataResultDTOS = matchResultGroupMap.get(key);
        if (EmptyUtil.isNoEmpty(matchDataResultDTOS)) {
            return matchDataResultDTOS;
        }

        String mergeKey = controlExecuteParam.getMergeKey();
        // May return null or an empty list; the caller treats both as no match.
        if (EmptyUtil.isEmpty(mergeKey)) {
            return matchDataResultDTOS;
        }

        ControlExecuteParam originalControlExecuteParam = controlContext.getOriginalControlExecuteParam(mergeKey);
        // Falls back to the results of the original parameter named by the merge key.
        key = controlStrategyDelegate.getGroupKey(originalControlExecuteParam.getBillBizInfo(), originalControlExecuteParam.getMatchRule());
        matchDataResultDTOS = matchResultGroupMap.get(key);
        return matchDataResultDTOS;
    }

    private String getMatchResultGroupKey(MatchDataResultDTO matchDataResultDTO) {
        return controlStrategyDelegate.getGroupKey(matchDataResultDTO.getBillBizInfo(), matchDataResultDTO.getMatchRule());
    }

    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, MatchDataResultDTO matchDataResultDTO, Map<Long, PeriodMember> periodMemberMap) {
        // An amount already set from the bill by fillActAmountForMergeKey takes priority over the
        // matched real amount.
        if (EmptyUtil.isEmpty(controlExecuteParam.getActAmount())) {
            controlExecuteParam.setActAmount(matchDataResultDTO.getRealAmount());
        }

        Map<TemplateDim, Object> detailMatchInfo = matchDataResultDTO.getDetailMatchInfo();
        controlExecuteParam.setDetailMatchInfo(detailMatchInfo);
        controlExecuteParam.setMatchedReportDataList(matchDataResultDTO.getReportDataList());
        logger.info("匹配到的编制数据:{}", matchDataResultDTO.getReportDataList());

        // Matched dimension ids are split into two lists: DETAILDIM template dimensions go to
        // detail, every other type goes to float.
        List<Long> detailDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() == DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        controlExecuteParam.setDetailMatchedDimIdS(detailDimS);

        List<Long> floatDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        controlExecuteParam.setFloatMatchedDimIdS(floatDimS);

        // 用命中的编制数据回填报表数据和编报类型
        ReportData reportData = matchDataResultDTO.getReportData();
        controlExecuteParam.setReportData(reportData);
        // The report type comes from the report data's period member. A period id missing from
        // periodMemberMap causes a NullPointerException on the next line.
        Object periodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
        PeriodMember periodMember = periodMemberMap.get(periodMemberId);
        Long periodTypeId = periodMember.getPeriodTypeId();
        controlExecuteParam.setReportTypeId(periodTypeId);
        controlExecuteParam.setAccurateMatch(matchDataResultDTO.getAccurateMatched());
    }

    /**
     * 匹配校验
     */
    private void checkMatchDataResult(FpmOperateResult<ControlResult> result) {
        ControlResult controlResult = result.getData();
        // A null result means beforeDoControl has not stored one, and it is reported as a match
        // failure.
        if (EmptyUtil.isEmpty(matchedDataResult)) {
            controlResult.setErrMsg("NO data matched");
            result.setData(controlResult);
            result.setSuccess(false);
            return;
        }

        if (!matchedDataResult.isSuccess()) {
            // Repeated messages from the match service are removed before they are joined with
            // ";".
            String errMsg = matchedDataResult.getMessageList().stream().distinct().collect(Collectors.joining(";"));
            logger.error(String.format("执行准备失败，【entityIds：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(controlContext.getControlExecuteParamList()), errMsg));
            result.setSuccess(false);
            controlResult.setErrMsg(errMsg);

            return;
        }

        List<MatchDataResultDTO> matchedDataResultDataList = matchedDataResult.getData();
        String errorMsg = validate(matchedDataResultDataList);
        // Success depends only on whether the per-result validation produced an empty message.
        result.setSuccess(EmptyUtil.isEmpty(errorMsg));
        controlResult.setErrMsg(errorMsg);
    }


    /**
     * 校验未匹配数据+控制期间成员和报表期间是否匹配
     */
    private String validate(List<MatchDataResultDTO> matchDataResultLst) {
        List<String> matchErrMsgList = new ArrayList<>(4);

        // 体系 - 匹配到的编报类型
        Map<Long, Set<Long>> systemReportTypeMap = new HashMap<>(8);

        List<FundPlanSystem> allFundPlanSystem = controlContext.getAllFundPlanSystem();
        // Dimensions from all systems, keyed by id, with the first kept on duplicates, so a report
        // data's period dimension can be resolved whatever system it belongs to.
        Map<Long, Dimension> allDimensionMap = allFundPlanSystem.stream().map(FundPlanSystem::getDimList).filter(Objects::nonNull)
                .flatMap(Collection::stream).collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        for (MatchDataResultDTO matchDataResultDTO : matchDataResultLst) {
            // A failed single match is recorded, and the loop goes on so every failure is reported
            // together.
            if (!matchDataResultDTO.isSuccess()) {
                logger.error(String.format("匹配失败，【entityIds：%s】|【errMsg：%s】", controlContext.getControlExecuteParamList(), matchDataResultDTO.getErrMsg()));
                matchErrMsgList.add(matchDataResultDTO.getErrMsg());
                continue;
            }

            ReportData reportData = matchDataResultDTO.getReportData();
            if (EmptyUtil.isEmpty(reportData)) {
                continue;
            }

            Long systemId = matchDataResultDTO.getMatchRule().getSystemId();
            // A result whose report data has more dimensions than its rule maps adds an error and
            // adds no report type.
            if (validateMatchDataDimIsMoreThanMatchRule(matchDataResultDTO, matchErrMsgList)) continue;

            TemplateDim templatePeriodDim = reportData.getDimList().stream().filter(o -> o.getDimType() == DimensionType.PERIOD).findFirst().get();
            Long periodDimensionId = templatePeriodDim.getDimensionId();
            Dimension dimension = allDimensionMap.get(periodDimensionId);

            Object periodDimVal = reportData.getDimValByDimType(DimensionType.PERIOD, null);
            // The report data period value is cast to Long and resolved as a PeriodMember of that
            // dimension to read its period type.
            PeriodMember dimMemberByDimId = dimension.getDimMemberByDimId(PeriodMember.class, (Long) periodDimVal);
            Long periodTypeId = dimMemberByDimId.getPeriodTypeId();
            Set<Long> reportTypeIds = systemReportTypeMap.computeIfAbsent(systemId, k -> new HashSet<>(8));
            reportTypeIds.add(periodTypeId);
        }

        // Match errors are returned first, and the controlled period check below is then skipped.
        if (EmptyUtil.isNoEmpty(matchErrMsgList)) {
            String errMsg = matchErrMsgList.stream().collect(Collectors.joining("\r\n"));
            logger.info(errMsg);
            return errMsg;
        }

        List<String> checkControlErrMsgList = new ArrayList<>(4);
        // With no matched report data there is nothing to compare, so the check passes.
        if (MapUtils.isEmpty(systemReportTypeMap)) {
            return "";
        }

        // 校验期间成员是否包含管控期间
        for (Map.Entry<Long, Set<Long>> entry : systemReportTypeMap.entrySet()) {
            Long systemId = entry.getKey();
            ControlTime controlTime = controlContext.getControlTime(systemId);
            Set<Long> controlReportTypeIds = new HashSet<>(controlTime.getControledReportTypeIds());

            Set<Long> reportTypeIds = entry.getValue();
            // Whatever is left are controlled report types with no matched plan. For example,
            // controlled {1, 2} and matched {1} leave {2}, and the message names report type 2.
            controlReportTypeIds.removeAll(reportTypeIds);

            if (EmptyUtil.isEmpty(controlReportTypeIds)) {
                continue;
            }

            FundPlanSystem system = controlContext.getSystem(systemId);
            String reportTypeNameStr = system.getReportTypeList().stream().filter(rt -> controlReportTypeIds.contains(rt.getReportPeriodId()))
                    .map(ReportPeriodType::getName)
                    .collect(Collectors.joining(","));

            String errMsg = String.format(
                    ResManager.loadKDString(
                            "当前【%1$s】体系，【%2$s】编报类型下的计划期间无生效的资金计划",
                            "MatchInfoBackFillControlExecuteStrategy_1",
                            "tmc-fpm-business"
                    ),
                    system.getName(),
                    reportTypeNameStr
            );
            checkControlErrMsgList.add(errMsg);
        }


        if (EmptyUtil.isNoEmpty(checkControlErrMsgList)) {
            String errMsg = checkControlErrMsgList.stream().collect(Collectors.joining("\r\n"));
            logger.info(errMsg);
            return errMsg;
        }
        return "";
    }


    /**
     * 校验匹配到的编制数据的维度是否多于业务取数规则的维度，多于时记录错误信息并返回true
     */
    private boolean validateMatchDataDimIsMoreThanMatchRule(MatchDataResultDTO matchDataResultDTO, List<String> matchErrMsgList) {
        BillMatchRule matchRule = matchDataResultDTO.getMatchRule();
        // All dimensions the rule maps; any report data dimension outside this set counts as
        // extra.
        Set<Long> matchRuleAllDimIds = matchRule.getMappings().stream().map(MatchMapping::getDimId).collect(Collectors.toSet());

        List<ReportData> reportDataList = matchDataResultDTO.getReportDataList();
        for (ReportData reportData : reportDataList) {
            // For example, mapped {A, B} and report data dimensions {A, B, C} give {C}, and the
            // message lists the name of C.
            Set<Long> newAddDimIds = reportData.getDimList().stream().map(TemplateDim::getDimensionId).filter(id -> !matchRuleAllDimIds.contains(id)).collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(newAddDimIds)) {
                continue;
            }
            Long systemId = matchRule.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);
            String dimNames = newAddDimIds.stream().map(system::getMainDimensionByDimensionId)
                    .map(Dimension::getName).collect(Collectors.joining(","));


            String errMsg = String.format(
                    ResManager.loadKDString(
                            "体系【%1$s】业务取数规则【%2$s】计划编制单据的维度多于业务取数规则的维度【%3$s】，请确认。",
                            "MatchInfoBackFillControlExecuteStrategy_2",
                            "tmc-fpm-business"
                    ),
                    system.getName(),
                    matchRule.getNumber(),
                    dimNames
            );
            matchErrMsgList.add(errMsg);
            // Stops at the first report data with extra dimensions, so at most one such message is
            // added for each match result.
            return true;
        }

        return false;
    }

}
