/*
 * Matches business bills against effective fund-plan report data and returns the plan rows each
 * bill should be charged to. getMatchedData first calls getMatchedDataByMainDim, which turns each
 * distinct request's org and period mappings into member-id lists, runs one combined query and
 * splits the returned rows back per key. For each request and report period, mainDimOtherDimMatch
 * then narrows the rows on the other main dimensions, with a sibling and ancestor subject retry on
 * a second pass, and detailPlanFiledMatch narrows them on detail-plan fields. A chosen ReportData
 * is picked and its parent main-table rows are added. Finally findParentSumPlanReportData appends
 * summary-plan rows held by ancestor orgs. Narrowing works by removing rows from shared mutable
 * lists, and most mismatches are reported inside MatchDataResultDTO rather than as an error
 * result.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Apart from the logger and the query service, instances hold no state: every call builds its own
 * maps and providers, and per-request data travels only through method parameters and result DTOs.
 */
public class ControlMatchService implements IControlMatchService {
    /**
     * Class-wide logger; it records unmatched periods, retry attempts and each step of the
     * summary-plan filtering.
     */
    private static Log logger = LogFactory.getLog(ControlMatchService.class);
    /**
     * Looked up once per instance from FpmServiceFactory; both the main org/period query and the
     * summary-plan query go through its queryReportDataForAllSystem.
     */
    private IReportDataQueryService controlDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    /**
     * Returns result DTOs for the requests: one per report period that reaches a verdict, or a
     * single failure when there is no plan data or no period matches its subject. An
     * FpmOperateResult error comes back only when a sub-step returns an error or when no
     * ReportData can be chosen for a successful period. Ordinary mismatches come back inside a
     * successful result, as DTOs with success false and an errMsg.
     */
    @Override
    public FpmOperateResult<List<MatchDataResultDTO>> getMatchedData(List<MatchDataParamDTO> paramDTOS) {
        StopWatchWithSummary.createUnstarted();
        // Sized to the request count, but it can hold several entries for one request, one per
        // report period that produced a result.
        List<MatchDataResultDTO> resultDTOList = new ArrayList<>(paramDTOS.size());

        // Gathers every DimMemberMapping referenced by any rule so that one
        // DimMappingBaseDataProvider can be built over all of them. Rules with no mappings, and
        // mappings without a DimMemberMapping, add nothing.
        List<DimMemberMapping> dimMemberMappingList = paramDTOS.stream().map(item -> item.getMatchRule().getMappings())
                .filter(o -> !CollectionUtils.isEmpty(o)).flatMap(Collection::stream)
                .map(MatchMapping::getDimMapping).filter(o -> o != null).collect(Collectors.toList());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        // Org and period matching and the single data query happen here for all requests at once.
        // The returned map is then read per request by getUnKey().
        FpmOperateResult<Map<String, List<ReportData>>> matchedDataByMainDim = getMatchedDataByMainDim(paramDTOS, dimMappingBaseDataProvider);
        if (!matchedDataByMainDim.isSuccess()) {
            return FpmOperateResult.error(matchedDataByMainDim.getMessageList());
        }
        Map<String, List<ReportData>> baseDataMap = matchedDataByMainDim.getData();

        // Holds the result lists per unKey once sameMatched has reused them, so later requests
        // with the same key skip scanning resultDTOList.
        Map<String, List<MatchDataResultDTO>> resultMap = new HashMap<>();

        for (MatchDataParamDTO paramDTO : paramDTOS) {
            // A request whose unKey already produced results gets copies of those results instead
            // of being matched again. This depends on each request's results being appended to
            // resultDTOList before the next request is examined.
            if (sameMatched(resultDTOList, paramDTO, resultMap)) {
                continue;
            }
            BillMatchRule matchRule = paramDTO.getMatchRule();
            List<Dimension> dimensionList = paramDTO.getDimensionList();
            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
            List<MatchMapping> mappings = matchRule.getMappings();
            // Collectors.toMap has no merge function here, so two dimensions with the same id in
            // one request throw IllegalStateException.
            Map<Long, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));

            // Null or empty means no effective plan row survived the org, period and period-type
            // filters. The request then fails with a message naming its fund plan system.
            List<ReportData> reportDataList = baseDataMap.get(paramDTO.getUnKey());
            if (CollectionUtils.isEmpty(reportDataList)) {
                MatchDataResultDTO resultDTO = new MatchDataResultDTO();
                resultDTO.setBillBizInfo(billBizInfo);
                resultDTO.setMatchRule(matchRule);
                resultDTO.setUniqueId(paramDTO.getUniqueId());
                resultDTO.setReportOrgId(paramDTO.getReportOrgId());
                resultDTO.setSuccess(false);
                resultDTO.setErrMsg(String.format(ResManager.loadKDString("【%1$s】业务单据对应计划期间无生效的资金计划，请检查计划编制情况", "ControlMatchService_0", "tmc-fpm-business"), paramDTO.getFundPlanSystem().getName()));
                resultDTOList.add(resultDTO);
                continue;
            }

            // Each report period is judged separately. A bill can match in several periods, and
            // each successful period yields its own result.
            Map<Object, List<ReportData>> reportDataMap = reportDataList.stream().collect(Collectors.groupingBy(item -> item.getReportPeriodId()));

            // Keys of periods whose first pass failed on a subject dimension. These periods, and
            // only these, get the sibling and ancestor subject retry.
            List<Object> periodSubjectNoMatch = new ArrayList<>(16);
            // First-pass result per period, kept so the second loop can reuse it for periods that
            // need no retry.
            Map<Object, MatchDataResultDTO> periodFirstMatchMap = new HashMap<>(2);

            Iterator<Map.Entry<Object, List<ReportData>>> currIterator = reportDataMap.entrySet().iterator();
            // First pass, with isOtherPeriod false: subjects must match the bill value directly or
            // through a mapping.
            while (currIterator.hasNext()) {
                List<Dimension> unMatchedMainDim = new ArrayList<>(6);
                Map.Entry<Object, List<ReportData>> next = currIterator.next();
                List<ReportData> currReportDataList = next.getValue();

                // unMatchedMainDim is a fresh list per period. mainDimOtherDimMatch adds the
                // failing dimension to it only when it returns a DTO with success false, which is
                // why get(0) is read only after the success check.
                FpmOperateResult<MatchDataResultDTO> matchDataResultDTOFpmOperateResult = mainDimOtherDimMatch(currReportDataList, billBizInfo, matchRule, dimensionMap, dimMappingBaseDataProvider, unMatchedMainDim, false);
                if (!matchDataResultDTOFpmOperateResult.isSuccess()) {
                    return FpmOperateResult.error(matchDataResultDTOFpmOperateResult.getMessageList());
                }

                MatchDataResultDTO data = matchDataResultDTOFpmOperateResult.getData();
                if (!data.isSuccess() && unMatchedMainDim.get(0).getDimType() == DimensionType.SUBJECTS) {
                    //主维度匹配失败，且匹配不上的主维度是科目
                    periodSubjectNoMatch.add(next.getKey());
                }

                // Stored even on failure, so a failing period can be reported in the second loop
                // without being matched again.
                periodFirstMatchMap.put(next.getKey(), data);
            }
            logger.info("未匹配到的期间：{}", periodSubjectNoMatch);

            // Example: periods P1 and P2 both fail on the subject, so 2 equals 2 and only the
            // first-pass failure of the first period in periodSubjectNoMatch is returned. If P1
            // had instead failed on another dimension, the counts would differ and the second loop
            // would run.
            if (reportDataMap.size() == periodSubjectNoMatch.size()) {
                //所有期间的科目都无法在主控数据上找到成功值，返回第一期间的匹配失败提示
                MatchDataResultDTO matchDataResultDTO = periodFirstMatchMap.get(periodSubjectNoMatch.get(0));
                // The DTO was created by mainDimOtherDimMatch without request identity, so
                // uniqueId and report org are copied on here.
                matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                resultDTOList.add(matchDataResultDTO);
                continue;
            }


            //至少有一个期间对应的科目找到值，就对该此匹配结果继续进行匹配
            Iterator<Map.Entry<Object, List<ReportData>>> iterator = reportDataMap.entrySet().iterator();

            // Second pass over the same unmodified HashMap, so periods are visited in the same
            // order as in the first pass.
            while (iterator.hasNext()) {
                List<Dimension> unMatchedMainDim = new ArrayList<>(6);
                Map.Entry<Object, List<ReportData>> next = iterator.next();
                Object periodKey = next.getKey();
                List<ReportData> currReportDataList = next.getValue();

                // Main-table rows of this period taken before any narrowing.
                // findParentDataInMatchedData later searches these for the parents of the chosen
                // row.
                List<ReportData> orgMainReportDataList = currReportDataList.stream().filter(item -> item.isMainTable()).collect(Collectors.toList());

                // Periods that passed, or that failed on a non-subject dimension, keep their
                // first-pass DTO unchanged.
                MatchDataResultDTO matchDataResultDTO = periodFirstMatchMap.get(periodKey);

                if (periodSubjectNoMatch.contains(periodKey)) {
                    logger.info("未匹配到的期间进行第二次匹配：{}", periodKey);
                    //该期间的科目未匹配到数据，再尝试同级科目和上级科目
                    FpmOperateResult<MatchDataResultDTO> matchResult = mainDimOtherDimMatch(currReportDataList, billBizInfo, matchRule, dimensionMap, dimMappingBaseDataProvider, unMatchedMainDim, true);
                    if (!matchResult.isSuccess()) {
                        return FpmOperateResult.error(matchResult.getMessageList());
                    }
                    matchDataResultDTO = matchResult.getData();

                    // A period that still fails on its subject is dropped without adding any
                    // result, because at least one other period matched its subject.
                    if (!matchDataResultDTO.isSuccess() && unMatchedMainDim.get(0).getDimType() == DimensionType.SUBJECTS) {
                        continue;
                    }
                }

                // From here on, only the rows that survived main-dimension matching are used. The
                // list is read further only when the DTO succeeded.
                currReportDataList = matchDataResultDTO.getReportDataList();

                // A failure on a non-subject dimension is reported for this period with the
                // request's identity attached.
                if (!matchDataResultDTO.isSuccess()) {
                    matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                    matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                    resultDTOList.add(matchDataResultDTO);
                    continue;
                }

                // Rows are split three ways: main-table rows, detail-plan rows (sub-table rows
                // carrying a DETAILDIM dimension), and the remaining sub-table rows, which are not
                // checked against detail fields.
                List<ReportData> mainReportDataList = currReportDataList.stream().filter(item -> item.isMainTable()).collect(Collectors.toList());
                List<ReportData> fixReportDataList = currReportDataList.stream().filter(item -> !item.isMainTable()).collect(Collectors.toList());

                List<ReportData> detailReportDataList = currReportDataList.stream().filter(item -> {
                    if (item.isMainTable()) {
                        return false;
                    } else {
                        List<TemplateDim> dimList = item.getDimList();
                        if (dimList.stream().anyMatch(dimItem -> dimItem.getDimType() == DimensionType.DETAILDIM)) {
                            //如果维度中有详细计划维度，则进行详细计划字段比对
                            return true;
                        }
                    }
                    return false;
                }).collect(Collectors.toList());
                // After removeAll, fixReportDataList holds only sub-table rows with no detail
                // dimension.
                fixReportDataList.removeAll(detailReportDataList);


                List<BizProps> bizProps = billBizInfo.getBizProps();
                // When biz property keys repeat, the first BizProps wins.
                Map<String, BizProps> bizPropsMap = bizProps.stream().collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));
                //详细计划字段匹配
                List<MatchMapping> detailDimMappingList = mappings.stream().filter(item -> dimensionMap.get(item.getDimId()).getDimType() == DimensionType.DETAILDIM).collect(Collectors.toList());
                //找到金额的维度，获取值
                MatchMapping amountMapping = detailDimMappingList.stream().filter(item -> dimensionMap.get(item.getDimId()).getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
                detailDimMappingList.remove(amountMapping);
                String amountBizProp = amountMapping.getBizProp();
                BizProps amountBizPropInfo = bizPropsMap.get(amountBizProp);
                Object amountValue = amountBizPropInfo.getValue();
                // The bill amount is built from the mapped property's string form, for example
                // 1200.50 becomes BigDecimal 1200.50. It is stored as the result's realAmount on
                // success.
                BigDecimal actAmount = new BigDecimal(amountValue.toString());

                // This is the map that main-dimension matching filled, so detail-field values are
                // recorded alongside the matched main members.
                Map<TemplateDim, Object> detailInfoMap = matchDataResultDTO.getDetailMatchInfo();
                // detailPlanFiledMatch reports failure by setting success false on
                // matchDataResultDTO rather than through its return value, which is why the DTO is
                // checked next.
                FpmOperateResult<List<ReportData>> detailMatchResult = detailPlanFiledMatch(dimensionMap, detailDimMappingList, bizPropsMap, detailReportDataList, matchDataResultDTO, detailInfoMap);
                if (!matchDataResultDTO.isSuccess()) {
                    matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                    matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                    resultDTOList.add(matchDataResultDTO);
                    continue;
                }
                // Detail rows that passed every detail field, plus the sub-table rows that were
                // never checked against detail fields.
                List<ReportData> finalReportDataList = detailMatchResult.getData();
                finalReportDataList.addAll(fixReportDataList);
                // Separate list that collects every row handed back in the result: the surviving
                // sub-table rows, the chosen row and the main-table rows.
                List<ReportData> resultReportList = new ArrayList<>(finalReportDataList);


                if (finalReportDataList.size() > 0) {
                    // A row qualifies when its row or column index is non-zero. For example, (0,0)
                    // is skipped while (0,3) qualifies, and the first qualifying sub-table row
                    // becomes the chosen ReportData.
                    List<ReportData> subDataList = finalReportDataList.stream().filter(item -> item.getCol() != 0 || item.getRow() != 0).collect(Collectors.toList());

                    //取第一条非合计行的子表数据
                    if (!CollectionUtils.isEmpty(subDataList)) {
                        ReportData subReportData = subDataList.get(0);
                        resultReportList.add(subReportData);
                        matchDataResultDTO.setReportData(subReportData);
                    }


                }
                // Main-table rows are added to the result. They supply the chosen row only when no
                // sub-table row qualified.
                if (mainReportDataList.size() > 0) {
                    resultReportList.addAll(mainReportDataList);

                    if (matchDataResultDTO.getReportData() == null) {
                        // Prefers the first main row with a non-zero row or column. If every main
                        // row is at (0,0), the first main row is still used and an error is
                        // logged.
                        Optional<ReportData> first = mainReportDataList.stream().filter(item -> item.getCol() != 0 || item.getRow() != 0).findFirst();
                        ReportData mainReportData = mainReportDataList.get(0);
                        if (first.isPresent()) {
                            mainReportData = first.get();
                        } else {
                            logger.error(String.format("走到这一步是有问题的，【%s】", mainReportData.getId()));
                        }
                        //如果子表上没有匹配到明细行，则把找到的第一个行或列不为0的主表数据作为找到的数据
                        matchDataResultDTO.setReportData(mainReportData);
                        matchDataResultDTO.setDetailMatchInfo(detailInfoMap);
                    }
                }

                // Reached when no sub-table row qualified and the period has no main-table rows.
                // This returns an error for the whole call, not just for this request.
                if (matchDataResultDTO.getReportData() == null) {
                    return FpmOperateResult.error(ResManager.loadKDString("明细计划字段未匹配到数据，请检查业务取数规则。", "ControlMatchService_1", "tmc-fpm-business"));
                }

                //需要根据主维度字段进行判断是否是这个期间的子维度的父维度
                List<ReportData> parentDataS = findParentDataInMatchedData(orgMainReportDataList, matchDataResultDTO.getReportData());
                // Parents are merged through a HashSet, so rows equal by ReportData equality
                // collapse and list order is not kept.
                if (!CollectionUtils.isEmpty(parentDataS)) {
                    Set<ReportData> reportDataSet = new HashSet<>(resultReportList);
                    reportDataSet.addAll(parentDataS);
                    resultReportList = new ArrayList<>(reportDataSet);
                }

                // Success path: the result carries the row list, the bill amount from the
                // PLAN_AMOUNT mapping and the request's identity.
                finalReportDataList = resultReportList;
                matchDataResultDTO.setReportDataList(finalReportDataList);
                matchDataResultDTO.setRealAmount(actAmount);
                matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                resultDTOList.add(matchDataResultDTO);
            }
        }


        // Runs once over all results and appends summary-plan rows of ancestor orgs to each
        // successful result's row list in place.
        findParentSumPlanReportData(resultDTOList, paramDTOS);

        return FpmOperateResult.success(resultDTOList);
    }


    /**
     * 明细计划字段的匹配；
     * 匹配不到数据且没有允许跳过空值的字段时，返回匹配失败
     */
    private FpmOperateResult<List<ReportData>> detailPlanFiledMatch(Map<Long, Dimension> dimensionMap, List<MatchMapping> detailDimMappingList, Map<String, BizProps> bizPropsMap, List<ReportData> sunReportDataList, MatchDataResultDTO matchDataResultDTO, Map<TemplateDim, Object> detailInfo) {
        // If any detail mapping allows skipping null values, an empty outcome is not treated as
        // failure.
        boolean detailDimHasSkipNull = detailDimMappingList.stream().anyMatch(item -> item.isSkipNullVal());

        // Rows are removed from this copy while sunReportDataList is walked in full for each
        // mapping. A row therefore survives only if it passes every mapped detail field, and
        // removing an already removed row changes nothing.
        List<ReportData> finalReportDataList = new ArrayList<>(sunReportDataList);
        // Provider built over the candidate rows. It resolves base-data objects by entity name and
        // value for the BASE_DATA comparisons.
        ReportDataBaseDataProvider reportDataBaseDataProvider = new ReportDataBaseDataProvider(sunReportDataList);
        // With no candidate rows the loop is skipped and an empty list is returned with success
        // left unchanged. The caller then falls back to main-table rows.
        if (!CollectionUtils.isEmpty(sunReportDataList)) {
            for (MatchMapping matchMapping : detailDimMappingList) {
                String bizProp = matchMapping.getBizProp();
                Long dimId = matchMapping.getDimId();
                Dimension dimension = dimensionMap.get(dimId);

                // A mapping without a bill property does not restrict the rows.
                if (StringUtils.isEmpty(bizProp)) {
                    continue;
                }

                BizProps bizPropInfo = bizPropsMap.get(bizProp);
                Object valueObj = bizPropInfo.getValue();
                // Bill values are normalised: strings are trimmed, null becomes the empty string,
                // and other objects are kept. For example, " ABC " becomes "ABC".
                Object value = valueObj instanceof String ? ((String) valueObj).trim() : (valueObj == null ? "" : valueObj);//业务单据上值
                TemplateDim templateDim = null;
                Object matchedDimVal = null;
                boolean currMatchFlag = false;


                // templateDim and matchedDimVal are overwritten per row. After the loop they hold
                // the template dimension of the last row visited and the value of the last passing
                // row whose value was non-empty.
                for (ReportData reportData : sunReportDataList) {
                    List<TemplateDim> dimList = reportData.getDimList();
                    List<Object> dimValList = reportData.getDimValList();

                    // toMap throws IllegalStateException if a row lists the same dimension id
                    // twice.
                    Map<Long, TemplateDim> reportDataDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                    templateDim = reportDataDimMap.get(dimId);

                    // A row that lacks the mapped detail dimension cannot match and is dropped;
                    // skip-null does not apply at this point.
                    if (templateDim == null) {
                        finalReportDataList.remove(reportData);
                        continue;
                    }
                    // dimList and dimValList are parallel lists, so the value sits at the
                    // dimension's index.
                    int index = dimList.indexOf(templateDim);
                    //计划数据上的值
                    Object dimValObj = dimValList.get(index);
                    Object dimVal = dimValObj instanceof String ? ((String) dimValObj).trim() : dimValObj;
                    MemberType memberType = dimension.getMemberType();
                    DetailDimType detailDimType = dimension.getDetailDimType();

                    // The comparison depends on the dimension's member type. A member type not
                    // handled below lets the row pass.
                    if (memberType == MemberType.BASE_DATA) {
                        DynamicObject baseData = null;
                        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                            //对方名称需要先获取到对方类型，然后找到对应的基础资料对象
                            Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
                            // The counterparty-type value stored on the same row is the base-data
                            // entity name used to look up the counterparty.
                            if (first.isPresent()) {
                                int typeIndex = dimList.indexOf(first.get());
                                String bdEntity = (String) dimValList.get(typeIndex);
                                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, dimVal);
                            }
                        } else {
                            String bdEntity = "";
                            // Bank category, bank account and business partner use the fixed
                            // entity name carried in the DetailDimType's ext value.
                            if (detailDimType == DetailDimType.BANK_CATE || detailDimType == DetailDimType.BANK_ACCOUNT || detailDimType == DetailDimType.BUSINESS_PARTNER) {
                                bdEntity = (String) detailDimType.getExtVal();
                                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, dimVal);
                            } else if (DetailDimType.isExtraField(detailDimType) && !StringUtils.isEmpty(templateDim.getBaseDataType())) {
                                //自定义基础资料，基础资料类型从模板维度上取
                                bdEntity = templateDim.getBaseDataType();
                                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, dimVal);
                            }
                        }
                        // If no base data was resolved, the row is kept. Otherwise its trimmed
                        // name must equal the bill value exactly.
                        if (baseData != null) {
                            String name = baseData.getString("name");
                            name = name == null ? "" : name.trim();
                            if (!Objects.equals(value, name)) {
                                finalReportDataList.remove(reportData);
                                continue;
                            }
                        }
                    } else if (memberType == MemberType.MUTI_BASE_DATA) {
                        // Compared with equals, so the Java types must match as well. For example,
                        // a Long 5 does not equal the String "5".
                        if (!value.equals(dimVal)) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    } else if (memberType == MemberType.TEXT || memberType == MemberType.ENUM) {
                        // Text and enum values follow the same strict equals rule as multi-base
                        // data.
                        if (!value.equals(dimVal)) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    } else if (memberType == MemberType.DATE) {
                        logger.info(String.format("业务单据的日期：%s，计划单据的日期：%s", value, dimVal));
                        if (value == null) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                        Date date = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");

                        // The row is removed when the bill date parses to null, when the plan
                        // value is null, or when DateUtils.getDiffDays for the two dates returns
                        // anything other than 1.
                        if (date == null || dimVal == null || DateUtils.getDiffDays(date, (Date) dimVal) != 1) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    } else if (memberType == MemberType.AMOUNT) {
                        // Amounts are compared with compareTo, so scale is ignored: 100 and 100.00
                        // match. A null plan value removes the row.
                        BigDecimal amount = new BigDecimal(value.toString());
                        if (dimVal == null || (amount.compareTo((BigDecimal) dimVal) != 0)) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    }
                    // Reached only when the row passed this mapping's check.
                    currMatchFlag = true;
                    // Empty plan values still pass but are not recorded as the matched value.
                    if (EmptyUtil.isNoEmpty(dimVal)) {
                        matchedDimVal = dimVal;
                    }

                }
                // For this mapping, records matchedDimVal under the template dimension last looked
                // up. Nothing is recorded when no row passed.
                if (currMatchFlag) {
                    detailInfo.put(templateDim, matchedDimVal);
                }
            }

            // When every row is gone, the match is marked inexact. It fails only if no detail
            // mapping allows skipping nulls; otherwise the empty list comes back as success and
            // the main-table rows are used.
            if (finalReportDataList.size() == 0) {
                matchDataResultDTO.setAccurateMatched(false);
                if (!detailDimHasSkipNull) {
                    matchDataResultDTO.setSuccess(false);
                    matchDataResultDTO.setErrMsg(ResManager.loadKDString("明细计划字段未匹配到数据", "ControlMatchService_2", "tmc-fpm-business"));
                    return FpmOperateResult.success(finalReportDataList);
                }
            }
        }

        return FpmOperateResult.success(finalReportDataList);
    }

    /**
     * 匹配组织、期间和详细计划字段以外的主维度；
     * isOtherPeriod 为 true 时，科目匹配不到数据会再尝试同级科目和上级科目
     */
    private FpmOperateResult<MatchDataResultDTO> mainDimOtherDimMatch(List<ReportData> reportDataList, BillBizInfo billBizInfo, BillMatchRule matchRule, Map<Long, Dimension> dimensionMap, DimMappingBaseDataProvider dimMappingBaseDataProvider, List<Dimension> unMatchedMainDim, boolean isOtherPeriod) {
        // Only mappings of dimensions other than detail, org and period are checked here, since
        // org and period were applied in the query step.
        List<MatchMapping> mappings = matchRule.getMappings();

        // dimensionMap must contain every mapped dimension id; otherwise getDimType is called on
        // null and throws NullPointerException.
        List<MatchMapping> mainDimMappingList = mappings.stream().filter(item -> dimensionMap.get(item.getDimId()).getDimType() != DimensionType.DETAILDIM
                && dimensionMap.get(item.getDimId()).getDimType() != DimensionType.ORG
                && dimensionMap.get(item.getDimId()).getDimType() != DimensionType.PERIOD).collect(Collectors.toList());
        List<BizProps> bizProps = billBizInfo.getBizProps();

        // When biz property keys repeat, the first BizProps wins.
        Map<String, BizProps> bizPropsMap = bizProps.stream().collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));

        // Working list narrowed in place by matchMainOtherDim, one mapping after another, so only
        // rows passing all mappings remain.
        List<ReportData> matchedRDList = new ArrayList<>(reportDataList);


        MatchDataResultDTO matchDataResultDTO = new MatchDataResultDTO();
        matchDataResultDTO.setBillBizInfo(billBizInfo);
        matchDataResultDTO.setMatchRule(matchRule);


        //记录精准匹配到的维度值
        Map<TemplateDim, Object> detailMatchInfo = new HashMap<>(16);
        // Shared with matchMainOtherDim, which records the member matched for each non-fixed
        // dimension.
        matchDataResultDTO.setDetailMatchInfo(detailMatchInfo);
        for (MatchMapping matchMapping : mainDimMappingList) {
            Long dimId = matchMapping.getDimId();
            Dimension dimension = dimensionMap.get(dimId);

            // A mapping without a bill property does not restrict the rows.
            if (StringUtils.isEmpty(matchMapping.getBizProp())) {
                continue;
            }

            String bizProp = "";
            bizProp = matchMapping.getBizProp();

            //单据上主维度的值；
            BizProps bizPropInfo = bizPropsMap.get(bizProp);
            Object valueObj = bizPropInfo.getValue();
            Object value = valueObj instanceof String ? ((String) valueObj).trim() : (valueObj == null ? "" : valueObj);//业务单据上值

            // Snapshot taken before this mapping, so a subject retry can restore the rows removed
            // by the first attempt.
            List<ReportData> needMatchedRDList = new ArrayList<>(matchedRDList);

            // matchCount 1 is the direct attempt: the member's name or number must match, or a
            // dimension mapping must link the bill value to the row's member.
            matchMainOtherDim(needMatchedRDList, matchMapping, dimension, value, matchedRDList, dimMappingBaseDataProvider, bizPropsMap, detailMatchInfo, 1);

            // The retry runs only for subject dimensions on the second pass, and only when the
            // direct attempt left nothing. matchCount 2 keeps rows whose subject shares the bill
            // subject's parent; matchCount 3 keeps rows whose subject is one of its ancestors.
            if (isOtherPeriod && (dimension.getDimType() == DimensionType.SUBJECTS) && (matchedRDList.size() == 0)) {
                //没匹配到数据，尝试匹配同级科目
                matchedRDList.addAll(needMatchedRDList);
                // matchedRDList was empty and is refilled from the snapshot, so this attempt
                // starts from the same rows as the direct one.
                matchMainOtherDim(needMatchedRDList, matchMapping, dimension, value, matchedRDList, dimMappingBaseDataProvider, bizPropsMap, detailMatchInfo, 2);

                if (matchedRDList.size() == 0) {
                    //同级科目也没有数据，尝试匹配上级科目
                    matchedRDList.addAll(needMatchedRDList);
                    matchMainOtherDim(needMatchedRDList, matchMapping, dimension, value, matchedRDList, dimMappingBaseDataProvider, bizPropsMap, detailMatchInfo, 3);
                    // When several ancestor rows remain, only those whose subject sits earliest in
                    // getAllParentMember of the bill's subject are kept. Example: ancestors [A, B,
                    // C] with rows for B and C give indexes 1 and 2, so only the B row stays.
                    if (matchedRDList.size() > 1) {
                        //匹配到多条时，只保留在上级科目列表中位置最靠前的科目数据
                        List<DimMember> memberList = dimension.getAllDimMemberList();

                        List<ReportData> targetList = new ArrayList<>(matchedRDList.size());
                        // The bill's subject is found by member name. If no member has that name,
                        // targetList stays empty and the rows are cleared, so the check below
                        // fails.
                        Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getName().equals(value)).findFirst();
                        if (subjectOptional.isPresent()) {
                            List<DimMember> matchSubjectMemberS = subjectOptional.get().getAllParentMember();
                            Map<Long, DimMember> matchSubjectMemberMap = matchSubjectMemberS.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

                            // Starts above any index the list can return, so the first row always
                            // sets the level.
                            int targetParentLevel = matchSubjectMemberS.size() + 1;

                            for (ReportData reportData : matchedRDList) {
                                Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);

                                int currParentLevel = matchSubjectMemberS.indexOf(matchSubjectMemberMap.get(subjectId));
                                // A smaller index resets the kept rows; an equal index adds to
                                // them, so ties are all kept.
                                if (currParentLevel < targetParentLevel) {
                                    targetParentLevel = currParentLevel;
                                    targetList.clear();
                                }
                                if (currParentLevel == targetParentLevel) {
                                    targetList.add(reportData);
                                }
                            }
                        }
                        matchedRDList.clear();
                        matchedRDList.addAll(targetList);
                    }
                } else {
                    matchedRDList.clear();
                }
            }

            // The first mapping that leaves no rows ends matching. The result fails, and that
            // dimension is handed back through unMatchedMainDim.
            if (matchedRDList.size() == 0) {
                String entityType = billBizInfo.getEntityType();

                Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(entityType, false, true, new String[]{});
                // The error names the bill field by its display name, looked up by the last
                // segment of the property path; for example, a.b.c uses c. Without a display name
                // the full path is shown.
                String[] split = bizProp.split("\\.");

                String finalBizProp = split[split.length - 1];
                LocaleString nameStr = fieldColumn.get(finalBizProp);
                String name = nameStr == null ? bizProp : nameStr.toString();

                matchDataResultDTO.setSuccess(false);
                // Uses the bill number when it is present and the bill id otherwise.
                matchDataResultDTO.setErrMsg(String.format(ResManager.loadKDString("资金计划获取执行数失败，单据【%1$s】的【%2$s】匹配不到资金计划的【%3$s】，请检查【资金计划】应用-【执行取数规则】的配置信息。", "ControlMatchService_3", "tmc-fpm-business"), billBizInfo.getBillNo() == null ? billBizInfo.getBillId() : billBizInfo.getBillNo(), name, dimension.getName()));
                unMatchedMainDim.add(dimension);
                return FpmOperateResult.success(matchDataResultDTO);
            }
        }

        // On success the result carries only the rows that passed every mapping handled here.
        matchDataResultDTO.setReportDataList(matchedRDList);
        matchDataResultDTO.setSuccess(true);
        return FpmOperateResult.success(matchDataResultDTO);
    }

    /**
     * 按维度匹配数据，匹配不上的从 matchedRDList 中移除；
     * matchCount 为 1 时匹配本身，为 2 时科目匹配同级科目，为 3 时科目匹配上级科目
     */
    private void matchMainOtherDim(List<ReportData> needMatchedRDList, MatchMapping matchMapping, Dimension dimension, Object value, List<ReportData> matchedRDList, DimMappingBaseDataProvider dimMappingBaseDataProvider, Map<String, BizProps> bizPropsMap, Map<TemplateDim, Object> detailMatchInfo, int matchCount) {

        // Removes from matchedRDList each row of needMatchedRDList that fails this mapping. The
        // two must be different lists, because one is edited while the other is iterated.
        Long dimId = dimension.getId();
        List<DimMember> memberList = dimension.getAllDimMemberList();
        // Candidate subject members for matchCount 2 and 3; it stays empty in all other cases.
        List<DimMember> matchSubjectMemberS = new ArrayList<>(16);
        if (matchCount == 2 && dimension.getDimType() == DimensionType.SUBJECTS) {
            //第二次匹配科目时，取同一父级下的科目
            Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getName().equals(value)).findFirst();
            if (subjectOptional.isPresent()) {
                Long parentId = subjectOptional.get().getParentId();
                if (parentId != null) {
                    // Siblings are members with the same parent id, which includes the bill's own
                    // subject. A top-level subject with a null parent leaves the candidate list
                    // empty.
                    matchSubjectMemberS = memberList.stream().filter(item -> parentId.equals(item.getParentId())).collect(Collectors.toList());
                }
            }
        }
        if (matchCount == 3 && dimension.getDimType() == DimensionType.SUBJECTS) {
            //第三次匹配科目时，取所有上级科目
            Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getName().equals(value)).findFirst();
            if (subjectOptional.isPresent()) {
                // For matchCount 3, the candidates are the ancestors returned by
                // getAllParentMember of the subject named by the bill value.
                matchSubjectMemberS = subjectOptional.get().getAllParentMember();
            }
        }
        for (ReportData reportData : needMatchedRDList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();

            ControlMatchType matchType = matchMapping.getMatchType();

            //找到该维度值
            Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDimensionId().equals(dimId)).findFirst();
            // A row without this dimension passes when the mapping allows skipping null values;
            // otherwise it is removed.
            if (!first.isPresent() && matchMapping.isSkipNullVal()) {
                continue;
            }
            if (!first.isPresent()) {
                matchedRDList.remove(reportData);
                continue;
            }
            TemplateDim templateDim = first.get();
            int index = dimList.indexOf(templateDim);

            Object dimVal = dimValList.get(index);
            // The row's value must be the id of a member of this dimension; a row with an unknown
            // id is removed.
            Optional<DimMember> memberOptional = memberList.stream().filter(item -> item.getId().equals(dimVal)).findFirst();
            if (!memberOptional.isPresent()) {
                matchedRDList.remove(reportData);
                continue;
            }
            DimMember dimMember = memberOptional.get();

            DimMemberMapping dimMapping = matchMapping.getDimMapping();
            boolean matchedFlag = false;
            boolean hasMatchFlag = false;

            MatchPropType matchPropType = matchMapping.getMatchPropType();
            // Compares by trimmed name when the match property is NAME, and by trimmed number
            // otherwise.
            String propValue = matchPropType == MatchPropType.NAME ? dimMember.getName().trim() : dimMember.getNumber().trim();
            // The direct check comes first, and matchedFlag true means no mapping lookup is
            // needed. A row that fails the direct check with no dimension mapping is removed at
            // once.
            if (matchType == ControlMatchType.EQUALS) {
                //等于
                if (matchCount == 1) {

                    if (!Objects.equals(propValue, value)) {
                        //名称或编码不匹配，看看有没有映射关系
                        if (dimMapping == null) {
                            matchedRDList.remove(reportData);
                            continue;
                        }
                    } else {
                        matchedFlag = true;

                    }
                } else if (matchCount == 2 || matchCount == 3) {
                    // In the retries, only subject rows are tested against the candidates; a
                    // non-subject row counts as a direct match here.
                    if (templateDim.getDimType() == DimensionType.SUBJECTS && !matchSubjectMemberS.contains(dimMember)) {
                        //科目不在候选科目中，看看有没有映射关系
                        if (dimMapping == null) {
                            matchedRDList.remove(reportData);
                            continue;
                        }
                    } else {
                        matchedFlag = true;
                    }
                }
            } else if (matchType == ControlMatchType.CONTAIN) {
                //包含
                if (!propValue.contains(value.toString())) {
                    //名称或编码不匹配，看看有没有映射关系
                    if (dimMapping == null) {
                        matchedRDList.remove(reportData);
                        continue;
                    }
                } else {
                    matchedFlag = true;
                }
            }


            // For EQUALS and CONTAIN rules this is reached only when the direct check failed and a
            // dimension mapping exists, because each failing path without a mapping has already
            // continued.
            if (!matchedFlag) {
                //直接匹配不上，根据映射关系再匹配
                List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();
                //如果有辅助实体，需要同时匹配辅助字段的值
                Object assistBizPropValue = new Object();
                // Without an assist entity the assist value stays a fresh Object. It takes part in
                // no comparison, because every assist check below is guarded by isAssistEntity.
                if (dimMapping.isAssistEntity()) {
                    String assistBizProp = matchMapping.getAssistBizProp();
                    assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                }
                // Each mapping entry links a main base-data id, and optionally an assist id, to a
                // dimension member id. An entry is a hit when the base data's name or number
                // matches the bill value.
                for (MappingInfo mappingInfo : dimMappingsInfo) {
                    Long mainId = mappingInfo.getMainId();
                    Long assistId = mappingInfo.getAssistId();
                    Long memberId = mappingInfo.getMemberId();

                    // Entries whose main base data cannot be loaded are skipped.
                    DynamicObject baseData = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId);
                    if (EmptyUtil.isEmpty(baseData)) {
                        continue;
                    }
                    // Read through the match property's field name and trimmed, with null becoming
                    // the empty string.
                    String mainName = baseData.getString(matchMapping.getMatchPropType().getProp());
                    mainName = mainName == null ? "" : mainName.trim();
                    String assistName = "";
                    if (dimMapping.isAssistEntity()) {
                        assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchMapping.getMatchPropType().getProp());
                        assistName = assistName == null ? "" : assistName.trim();
                    }

                    if (matchType == ControlMatchType.EQUALS) {
                        // EQUALS needs the main value to equal the bill value and, with an assist
                        // entity, the assist name to equal the assist bill property's value.
                        if (!value.equals(mainName) || (dimMapping.isAssistEntity() && !assistName.equals(assistBizPropValue))) {
                            continue;
                        }
                        hasMatchFlag = true;
                        // With matchCount 1, the hit entry must point to the row's own member,
                        // otherwise the row is removed. Removing an already removed row changes
                        // nothing.
                        if (matchCount == 1) {
                            if (!memberId.equals(dimVal)) {
                                matchedRDList.remove(reportData);
                                continue;
                            }

                        } else if (matchCount == 2 || matchCount == 3) {
                            // In the retries, the candidates are rebuilt from the mapped member:
                            // siblings for 2 and ancestors for 3. A subject row outside them is
                            // removed, as is any row whose mapped member is unknown or has no
                            // parent.
                            Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getId().equals(memberId)).findFirst();
                            if (subjectOptional.isPresent()) {
                                Long parentId = subjectOptional.get().getParentId();
                                if (parentId != null) {

                                    if (matchCount == 2) {
                                        matchSubjectMemberS = memberList.stream().filter(item -> parentId.equals(item.getParentId())).collect(Collectors.toList());
                                    } else {
                                        matchSubjectMemberS = subjectOptional.get().getAllParentMember();
                                    }
                                    if (templateDim.getDimType() == DimensionType.SUBJECTS && matchSubjectMemberS.stream().noneMatch(item -> item.getId().equals(dimVal))) {
                                        //科目不在候选科目中
                                        matchedRDList.remove(reportData);
                                    }
                                } else {
                                    matchedRDList.remove(reportData);
                                }
                            } else {
                                matchedRDList.remove(reportData);
                            }
                        }
                    } else if (matchType == ControlMatchType.CONTAIN) {
                        // A CONTAIN hit needs the main value to contain the bill value and, with
                        // an assist entity, the assist name to contain the assist value. The hit
                        // entry's member must then equal the row's value.
                        if (mainName.contains(value.toString()) && (!dimMapping.isAssistEntity() || assistName.contains(assistBizPropValue.toString()))) {
                            hasMatchFlag = true;
                            if (!memberId.equals(dimVal)) {
                                matchedRDList.remove(reportData);
                            }
                        }
                    }
                }
                // No entry hit the bill value at all, so the row cannot be placed and is removed.
                if (!hasMatchFlag) {
                    //映射也匹配不到主控数据，移除该数据
                    matchedRDList.remove(reportData);

                }
            }

            //记录匹配到的非固定维度的成员
            if ((matchedFlag || hasMatchFlag) && !dimension.isFixedDim()) {
                // Records the row's member for a non-fixed dimension. Later rows overwrite earlier
                // ones under the same template dimension.
                detailMatchInfo.put(templateDim, dimMember);
            }
        }
    }

    /**
     * Collects into parentList each SUMMARY-input account setting that lists accountId among its
     * direct children, then recurses on each one's account member id. Parents at every level are
     * gathered, each added before its own parents. Only the top-level entries of accountSettings
     * are scanned for children.
     */
    private void getSummaryAccount(List<TemplateAccountSetting> accountSettings, Long accountId, List<TemplateAccountSetting> parentList) {

        List<TemplateAccountSetting> parentAccountList = accountSettings.stream().filter(item -> {
            List<TemplateAccountSetting> childrenList = item.getChildren();
            if (!CollectionUtils.isEmpty(childrenList)) {
                Optional<TemplateAccountSetting> first = childrenList.stream().filter(childrenItem -> childrenItem.getAccountMemId().equals(accountId)).findFirst();
                if (first.isPresent() && ReportInputType.SUMMARY == item.getInputType()) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(parentAccountList)) {
            parentList.addAll(parentAccountList);
            for (TemplateAccountSetting templateAccountSetting : parentAccountList) {
                getSummaryAccount(accountSettings, templateAccountSetting.getAccountMemId(), parentList);
            }
        }
    }

    /**
     * 需要根据主维度字段进行判断是否是这个期间的子维度的父维度
     *
     * @param mainReportDataS
     * @param reportData
     * @return
     */
    private List<ReportData> findParentDataInMatchedData(List<ReportData> mainReportDataS, ReportData reportData) {
        // Keeps the main-table rows of the period that agree with the chosen sub-table row on
        // every dimension, where a period value equal to the row's report period also counts as
        // agreement. A chosen row from the main table yields an empty list.
        if (reportData.isMainTable()) {
            return Collections.emptyList();
        }
        List<ReportData> parentDataS = new ArrayList<>(mainReportDataS);
        for (ReportData mainReportData : mainReportDataS) {
            List<TemplateDim> dimList = mainReportData.getDimList();
            List<Object> dimValList = mainReportData.getDimValList();

            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object parentDimVal = dimValList.get(i);
                // The child's value is looked up by dimension type, so parent and child can use
                // different dimension ids of the same type.
                Object subDimVal = reportData.getDimValByDimType(templateDim.getDimType(), null);
                if (!Objects.equals(parentDimVal, subDimVal)) {
                    // Example: the parent's period value R equals the child's report period id R
                    // while the child holds month M, so the parent is kept. A parent period value
                    // that is neither M nor R removes it.
                    if (!templateDim.getDimType().isPeriodDim()) {
                        //值不同又不是期间维度，就是要删除的
                        parentDataS.remove(mainReportData);
                        break;
                    } else if (!Objects.equals(parentDimVal, reportData.getReportPeriodId())) {
                        //期间值不同，且不是汇报期间，也删除
                        parentDataS.remove(mainReportData);
                        break;
                    }
                }
            }
        }
        return parentDataS;
    }

    /**
     * 判断是否已经存在已经匹配过的规则
     *
     * @param resultDTOList 已经匹配了的结果
     * @param paramDTO      单据匹配规则
     * @param resultMap
     * @return
     */
    private Boolean sameMatched(List<MatchDataResultDTO> resultDTOList, MatchDataParamDTO paramDTO, Map<String, List<MatchDataResultDTO>> resultMap) {
        // Results are recognised by unKey. The first time, they are found by scanning
        // resultDTOList; the found list is then stored in resultMap for later lookups.
        String resultMapKey = paramDTO.getUnKey();
        List<MatchDataResultDTO> matchDataResultDTOS = resultMap.get(resultMapKey);
        if (matchDataResultDTOS == null) {
            matchDataResultDTOS = resultDTOList.stream().filter(item -> item.getUnKey().equals(resultMapKey)).collect(Collectors.toList());
        }

        if (!CollectionUtils.isEmpty(matchDataResultDTOS)) {

            // Each earlier result is copied into a new DTO that carries the current request's
            // uniqueId, bill info and rule. The matched rows, amounts, rate info, flags and
            // messages are taken over from the earlier result.
            for (MatchDataResultDTO matchDataResultDTO : matchDataResultDTOS) {
                MatchDataResultDTO resultDTO = new MatchDataResultDTO();
                resultDTO.setDetailMatchInfo(matchDataResultDTO.getDetailMatchInfo());
                resultDTO.setAccurateMatched(matchDataResultDTO.getAccurateMatched());
                resultDTO.setUniqueId(paramDTO.getUniqueId());
                resultDTO.setBillBizInfo(paramDTO.getBillBizInfo());
                resultDTO.setErrMsg(matchDataResultDTO.getErrMsg());
                resultDTO.setMatchRule(paramDTO.getMatchRule());
                resultDTO.setRateInfo(matchDataResultDTO.getRateInfo());
                resultDTO.setRealAmount(matchDataResultDTO.getRealAmount());
                resultDTO.setReportData(matchDataResultDTO.getReportData());
                resultDTO.setReportDataList(matchDataResultDTO.getReportDataList());
                // The report org id comes from the earlier result, not from the current request.
                resultDTO.setReportOrgId(matchDataResultDTO.getReportOrgId());
                resultDTO.setSuccess(matchDataResultDTO.isSuccess());

                resultDTOList.add(resultDTO);
            }

            resultMap.put(resultMapKey, matchDataResultDTOS);
            return true;
        }
        return false;
    }


    private FpmOperateResult<Map<String, List<ReportData>>> getMatchedDataByMainDim(List<MatchDataParamDTO> paramDTOS, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        // Runs the org and period part of matching for all requests in one query. Requests are
        // de-duplicated by unKey, and each mapping's bill value becomes a list of member ids. The
        // lists are merged per dimension in DimValueListInfo, and returned rows are kept only when
        // their period lies inside their report period. The rows are then split per key by that
        // key's member ids and period types.
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();

        // When requests share an unKey, the first one is kept.
        Map<String, MatchDataParamDTO> queryMapResult = paramDTOS.stream().collect(Collectors.toMap(item -> item.getUnKey(), Function.identity(), (k1, k2) -> k1));
        Collection<MatchDataParamDTO> values = queryMapResult.values();

        ReportDataQueryObject queryObj = new ReportDataQueryObject();
        List<Dimension> dimList = new ArrayList<>(values.size());
        List<List<Object>> dimValList = new ArrayList<>(values.size());

        // Per key, the id lists produced by each org or period mapping; they are later flattened
        // to filter the shared query result.
        Map<String, List<List<Object>>> paramAndDimValMap = new HashMap<>(16);
        // Direct member matches keyed by dimension id, bill value and rule id, such as 12#Sales#7,
        // so the same lookup is not repeated across requests.
        Map<String, List<DimMember>> matchedMemberMap = new HashMap<>();

        Map<Long, Dimension> allDimensionMap = new HashMap<>();
        // Period-type ids allowed per key; a null list disables the period-type check.
        Map<String, List<Long>> reportTypeIdGroupMap = new HashMap<>(16);

        // Accumulates member ids per dimension across all requests. Its lists are set on the query
        // object just before the query runs.
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        for (MatchDataParamDTO paramDTO : values) {

            List<List<Object>> currDimValList = new ArrayList<>(values.size());

            List<Object> bizValList = paramDTO.getBillBizInfo().getBizProps().stream().map(BizProps::getValue).collect(Collectors.toList());
            String bizPropSStr = JSON.toJSONString(bizValList);
            // The key is the rule id plus the JSON array of all bill property values, for example
            // 7#["A",100], so requests that differ in any property value get separate keys.
            String key = String.format("%s#%s", paramDTO.getMatchRule().getId(), bizPropSStr);

            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
            BillMatchRule matchRule = paramDTO.getMatchRule();
            List<MatchMapping> mappings = matchRule.getMappings();
            List<Dimension> dimensionList = paramDTO.getDimensionList();
            Map<Long, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
            allDimensionMap.putAll(dimensionMap);

            // Only org and period mappings are resolved here; every other dimension is matched
            // later against the returned rows.
            List<MatchMapping> mainDimMappingList = mappings.stream().filter(item -> dimensionMap.get(item.getDimId()).getDimType() == DimensionType.ORG || dimensionMap.get(item.getDimId()).getDimType() == DimensionType.PERIOD).collect(Collectors.toList());
            List<BizProps> bizProps = billBizInfo.getBizProps();
            Map<String, BizProps> bizPropsMap = bizProps.stream().collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));

            // If any org or period mapping allows skipping nulls, a null id is added to the member
            // lists of non-fixed dimensions.
            boolean mainDimHasSkipNull = mainDimMappingList.stream().anyMatch(item -> item.isSkipNullVal());

            reportTypeIdGroupMap.put(key, paramDTO.getReportTypeIds());

            for (MatchMapping matchMapping : mainDimMappingList) {
                if (StringUtils.isEmpty(matchMapping.getBizProp())) {

                    continue;
                }

                ControlMatchType matchType = matchMapping.getMatchType();
                Long dimId = matchMapping.getDimId();
                Dimension dimension = dimensionMap.get(dimId);

                dimList.add(dimension);

                List<DimMember> memberList = dimension.getAllDimMemberList();
                String bizProp = matchMapping.getBizProp();
                BizProps bizPropInfo = bizPropsMap.get(bizProp);
                Object valueObj = bizPropInfo.getValue();

                Object value = valueObj instanceof String ? ((String) valueObj).trim() : (valueObj == null ? "" : valueObj);

                MatchPropType matchPropType = matchMapping.getMatchPropType();
                // A missing match property defaults to NAME.
                matchPropType = matchPropType == null ? MatchPropType.NAME : matchPropType;

                boolean dimMappingFlag = false;
                DimMemberMapping dimMapping = matchMapping.getDimMapping();
                // Mapping lookup: each mapping entry whose main base-data value equals the bill
                // value contributes its member id. When an assist entity is set, the assist name
                // must also equal the assist bill property. Only EQUALS rules are resolved through
                // mappings here.
                if (dimMapping != null) {
                    List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();
                    //如果有辅助实体，需要同时匹配辅助字段的值
                    Object assistBizPropValue = null;
                    if (dimMapping.isAssistEntity()) {
                        String assistBizProp = matchMapping.getAssistBizProp();
                        assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                    }
                    List<Object> memberIdList = new ArrayList<>(dimMappingsInfo.size());

                    for (MappingInfo mappingInfo : dimMappingsInfo) {
                        Long mainId = mappingInfo.getMainId();
                        Long assistId = mappingInfo.getAssistId();
                        Long memberId = mappingInfo.getMemberId();

                        // The field read is the lower-cased number of the match property.
                        String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString(matchPropType.getNumber().toLowerCase());

                        String assistName = null;
                        if (dimMapping.isAssistEntity()) {
                            assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getNumber().toLowerCase());
                            assistName = assistName == null ? null : assistName.trim();
                        }

                        if (matchType == ControlMatchType.EQUALS) {
                            mainName = mainName == null ? null : mainName.trim();
                            if (value.equals(mainName)) {
                                if (!dimMapping.isAssistEntity() || Objects.equals(assistName, assistBizPropValue)) {
                                    memberIdList.add(memberId);
                                    dimMappingFlag = true;
                                }
                            }

                        }

                    }
                    // With skip-null enabled and no mapping hit, the list holds just null, so it
                    // is still added below.
                    if (mainDimHasSkipNull && !dimension.isFixedDim() && CollectionUtils.isEmpty(memberIdList)
                    ) {
                        memberIdList.add(null);
                    }

                    if (!CollectionUtils.isEmpty(memberIdList)) {
                        currDimValList.add(memberIdList);
                        dimValList.add(memberIdList);

                        // Only non-empty lists reach DimValueListInfo.
                        dimValueListInfo.addDimensionListValue(dimension, memberIdList);
                    }
                }
                // Direct matching runs whenever no mapping entry hit, including when the rule has
                // no mapping.
                if (!dimMappingFlag) {
                    //没有通过映射关系匹配到成员
                    Long id = dimension.getId();
                    String matchedMemberMapKey = String.format("%s#%s#%s", id, value, matchRule.getId());
                    // Computed once per key and reused by later requests with the same dimension,
                    // value and rule.
                    if (!matchedMemberMap.containsKey(matchedMemberMapKey)) {
                        MatchPropType finalMatchPropType = matchPropType;
                        List<DimMember> matchedDimMemberList = memberList.stream().filter(item -> {
                            if (matchType == ControlMatchType.EQUALS) {
                                // EQUALS compares the member's trimmed number or trimmed name with
                                // the bill value.
                                if (finalMatchPropType == MatchPropType.NUMBER) {
                                    return item.getNumber().trim().equals(value);
                                } else {
                                    return item.getName().trim().equals(value);
                                }
                            } else if (matchType == ControlMatchType.CONTAIN) {
                                // On a period dimension, CONTAIN means the bill date falls inside
                                // the period. Other dimensions need a member name that contains
                                // the bill value.
                                if (dimension.getDimType() == DimensionType.PERIOD) {
                                    //期间维度按日期是否落在期间范围内判断
                                    Date date = value == null ? null : DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
                                    // Members of a period dimension are cast to PeriodMember, so
                                    // they must be PeriodMember instances.
                                    PeriodMember periodMember1 = (PeriodMember) item;
                                    Date startDate1 = periodMember1.getStartDate();
                                    Date endDate1 = periodMember1.getEndDate();
                                    // Start and end are cut to the day before comparing, so both
                                    // bounds are inclusive by day. Example: a period from 08:00 on
                                    // day 1 to 18:00 on day 31 contains a bill dated day 1,
                                    // because the start day equals the date, and one dated day 31,
                                    // because the end is after midnight of that day.
                                    if ((date != null && startDate1 != null && endDate1 != null) && ((DateUtils.stringToDate(DateUtils.formatString(startDate1, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd").compareTo(date) == 0 || startDate1.before(date)) && (DateUtils.stringToDate(DateUtils.formatString(endDate1, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd").compareTo(date) == 0 || endDate1.after(date)))) {
                                        return true;
                                    }
                                    return false;
                                } else {
                                    return item.getName().contains(value.toString());
                                }
                            }

                            return false;
                        }).collect(Collectors.toList());
                        matchedMemberMap.put(matchedMemberMapKey, matchedDimMemberList);
                    }

                    List<DimMember> matchedDimMemberList = matchedMemberMap.get(matchedMemberMapKey);
                    if (!CollectionUtils.isEmpty(matchedDimMemberList)) {

                        // Found members become ids. With skip-null on a non-fixed dimension, null
                        // is added as well.
                        List<Object> dimMemberIdList = matchedDimMemberList.stream().map(item -> item.getId()).collect(Collectors.toList());
                        if (mainDimHasSkipNull && !dimension.isFixedDim()) {
                            dimMemberIdList.add(null);
                        }

                        currDimValList.add(dimMemberIdList);
                        dimValList.add(dimMemberIdList);

                        dimValueListInfo.addDimensionListValue(dimension, dimMemberIdList);
                    } else {
                        // An empty list is recorded for the key, and nothing is added to
                        // DimValueListInfo for this value.
                        currDimValList.add(new ArrayList(1));
                        dimValList.add(new ArrayList(1));
                    }
                }
            }
            // currDimValList is stored under the key; a later request with the same key replaces
            // it.
            paramAndDimValMap.put(key, currDimValList);
        }
        // Merges value lists by dimension type. The first dimension of each type represents the
        // group and receives the union of values from every occurrence of the group's dimensions.
        List<Dimension> distinctDimList = new ArrayList<>(dimList.size());
        List<List<Object>> distinctDimValList = new ArrayList<>(dimList.size());

        Map<DimensionType, List<Dimension>> dimListMap = dimList.stream().collect(Collectors.groupingBy(Dimension::getDimType));
        Collection<List<Dimension>> dimListMapValue = dimListMap.values();
        for (List<Dimension> dimensions : dimListMapValue) {
            Dimension firstDimension = dimensions.get(0);
            distinctDimList.add(firstDimension);

            List<Object> firstDimValList = dimValList.get(dimList.indexOf(firstDimension));
            Set<Object> firstDimValSet = new HashSet<>(firstDimValList);

            for (Dimension dimension : dimensions) {
                for (int i = 0; i < dimList.size(); i++) {
                    if (dimList.get(i).equals(dimension)) {
                        firstDimValSet.addAll(dimValList.get(i));
                    }
                }
            }
            distinctDimValList.add(new ArrayList(firstDimValSet));
        }

        queryObj.setDimIdList(distinctDimList);
        queryObj.setDimValList(distinctDimValList);
        queryObj.setNeedDimIfValueIsNotEmpty(true);
        queryObj.setEffectFlag(true);


        stopWatch.nextStep("controlMatch-queryReportData");
        // The query runs with the dimensions and merged id lists gathered in DimValueListInfo.
        queryObj.setDimIdList(dimValueListInfo.getDimensionList());
        queryObj.setDimValList(dimValueListInfo.getDimValueList());
        // A single query serves all requests; rows are tied back to keys afterwards.
        List<ReportDataQueryResult> resultList = controlDataQueryService.queryReportDataForAllSystem(queryObj);
        stopWatch.nextStep("controlMatch-queryReportData-convert");
        List<ReportData> reportDataList = new ArrayList<>(resultList.size());
        PeriodMember periodMember;
        PeriodMember reportPeriodMember;
        Date startDate;
        Date endDate;
        Date reportStartDate;
        Date reportEndDate;
        for (ReportDataQueryResult reportDataQueryResult : resultList) {

            List<TemplateDim> currTemplateDim = reportDataQueryResult.getDimList();
            List<Object> currDimValList = reportDataQueryResult.getDimValList();

            // Each returned row must carry a PERIOD dimension, and both its period and its report
            // period must be members of a period dimension seen in the requests. Otherwise get()
            // throws or a null member fails below.
            TemplateDim templateDim = currTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            int index = currTemplateDim.indexOf(templateDim);
            Object periodId = currDimValList.get(index);
            Dimension periodDimension = allDimensionMap.get(templateDim.getDimensionId());

            List<DimMember> allDimMemberList = periodDimension.getAllDimMemberList();
            Map<Long, DimMember> dimMemberMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

            // periodMember is the row's own period and reportPeriodMember is the period the plan
            // was reported for; both are looked up in the same period dimension.
            periodMember = (PeriodMember) dimMemberMap.get(periodId);

            reportPeriodMember = (PeriodMember) dimMemberMap.get(reportDataQueryResult.getReportPeriodId());

            startDate = periodMember.getStartDate();
            endDate = periodMember.getEndDate();

            reportStartDate = reportPeriodMember.getStartDate();
            reportEndDate = reportPeriodMember.getEndDate();
            // A row is kept only when its start and end lie within the report period, bounds
            // inclusive. For example, a month inside its quarterly report period is kept, while
            // the same month under a different quarter is not.
            if ((startDate.after(reportStartDate) || startDate.compareTo(reportStartDate) == 0) && (endDate.before(reportEndDate) || endDate.compareTo(reportEndDate) == 0)) {
                //只保留期间落在汇报期间范围内的数据
                ReportData reportData = new ReportData();
                reportData.setActAmt(reportDataQueryResult.getActAmt());
                reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                // The version is stored one above the queried version.
                reportData.setVersion(reportDataQueryResult.getVersion() + 1);
                reportData.setDimValList(reportDataQueryResult.getDimValList());
                reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                reportData.setDimList(currTemplateDim);
                reportData.setId(reportDataQueryResult.getId());
                reportData.setReportId(reportDataQueryResult.getReportId());
                reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
                // isMainTable, row and column are carried over because later steps use them to
                // split rows and to pick the chosen row.
                reportData.setMainTable(reportDataQueryResult.isMainTable());
                reportData.setCol(reportDataQueryResult.getCol());
                reportData.setRow(reportDataQueryResult.getRow());
                reportData.setSystemId(reportDataQueryResult.getSystemId());


                reportDataList.add(reportData);
            }

        }

        Set<Map.Entry<String, List<List<Object>>>> entries = paramAndDimValMap.entrySet();
        Map<String, List<ReportData>> paramAndDataMap = new HashMap<>(16);
        for (Map.Entry<String, List<List<Object>>> entry : entries) {
            String key = entry.getKey();
            List<List<Object>> value = entry.getValue();

            // A key's org and period ids are flattened into one list, so a row passes when both
            // its org value and its period value appear anywhere in it.
            List<Object> currDimValList = value.stream().flatMap(Collection::stream).collect(Collectors.toList());
            List<Long> reportTypeIds = reportTypeIdGroupMap.get(key);
            List<ReportData> currDataList = reportDataList.stream().filter(item -> {

                boolean checkDimType = currDimValList.contains(item.getDimValByDimType(DimensionType.ORG, null));
                Object periodDimVal = item.getDimValByDimType(DimensionType.PERIOD, null);
                boolean checkDimVal = currDimValList.contains(periodDimVal);

                boolean result = checkDimType && checkDimVal;

                TemplateDim periodDim = item.getDimList().stream().filter(o -> o.getDimType() == DimensionType.PERIOD).findFirst().get();
                Long dimensionId = periodDim.getDimensionId();
                Dimension dimension = allDimensionMap.get(dimensionId);

                // The row's period member supplies its period type. When both reportTypeIds and
                // that type are present, the type must be in the list.
                PeriodMember dimMemberByDimId = dimension.getDimMemberByDimId(PeriodMember.class, (Long) periodDimVal);
                Long periodTypeId = dimMemberByDimId.getPeriodTypeId();
                if (reportTypeIds != null && periodTypeId != null) {
                    boolean checkReportType = reportTypeIds.contains(periodTypeId);
                    result = result && checkReportType;

                }
                return result;
            }).collect(Collectors.toList());

            // Filtering does not consume rows, so one ReportData can appear in the lists of
            // several keys.
            paramAndDataMap.put(key, currDataList);
        }

        stopWatch.stop();
        stopWatch.printSummary();
        return FpmOperateResult.success(paramAndDataMap);
    }


    /**
     * 从父级汇总中找到数据
     *
     * @param resultDTOList 已经过滤完数据的结果
     * @param paramDTOS     输入的参数
     */
    private void findParentSumPlanReportData(List<MatchDataResultDTO> resultDTOList, List<MatchDataParamDTO> paramDTOS) {
        // Without results or requests there is nothing to look up.
        if (CollectionUtils.isEmpty(resultDTOList) || CollectionUtils.isEmpty(paramDTOS)) {
            return;
        }

        // systemDimensionMap maps system id to dimension id to dimension. systemOrgDimensionMap
        // maps system id to member id to member and covers both org and period members.
        Map<Long, Map<Long, Dimension>> systemDimensionMap = new HashMap<>(16);
        Map<Long, Map<Long, DimMember>> systemOrgDimensionMap = new HashMap<>(16);


        fillSystemMap(paramDTOS, systemDimensionMap, systemOrgDimensionMap);

        // Both maps are keyed by the chosen ReportData's id: matchOrgMap holds its org member and
        // reportDataSumOrgMap the ids of that org's ancestors.
        Map<Long, DimMember> matchOrgMap = new HashMap<>(resultDTOList.size());
        Map<Long, Set<Object>> reportDataSumOrgMap = new HashMap<>(resultDTOList.size());

        // One QueryParam gathers dimension values from all successful results, so summary plans
        // are fetched in a single query.
        QueryParam queryParam = new QueryParam();
        for (MatchDataResultDTO matchDataResult : resultDTOList) {
            if (!matchDataResult.isSuccess()) {
                continue;
            }
            // A successful result whose chosen row has an org member unknown to its system is
            // skipped.
            DimMember dimMember = getDimMember(matchDataResult, systemOrgDimensionMap);
            if (Objects.isNull(dimMember)) {
                continue;
            }
            matchOrgMap.put(matchDataResult.getReportData().getId(), dimMember);
            Long reportType = getReportType(systemOrgDimensionMap, matchDataResult);


            Set<Object> parentsId = new HashSet<>(4);
            // hasSelf false leaves the org itself out. For org C under B under A the set is {B,
            // A}; a top-level org gives an empty set and is skipped.
            getAllParents(parentsId, dimMember, false);
            if (EmptyUtil.isEmpty(parentsId)) {
                continue;
            }
            // putIfAbsent: when two results chose the same ReportData, the first result's ancestor
            // set is kept.
            reportDataSumOrgMap.putIfAbsent(matchDataResult.getReportData().getId(), parentsId);
            // Adds this result's rows to the shared query, with the org value replaced by the
            // ancestor ids.
            generateQueryParam(systemDimensionMap, queryParam, matchDataResult, parentsId);
        }

        // Summary-plan rows for every collected combination; the list is empty when no result
        // contributed.
        List<ReportData> reportDataList = querySumPlanReportData(queryParam);
        filterEligibility(reportDataList, resultDTOList, matchOrgMap, reportDataSumOrgMap);
    }

    private Long getReportType(Map<Long, Map<Long, DimMember>> systemOrgDimensionMap, MatchDataResultDTO matchDataResult) {
        Long systemId = matchDataResult.getMatchRule().getSystemId();
        Long reportPeriodId = matchDataResult.getReportData().getReportPeriodId();
        Map<Long, DimMember> dimMemberMap = systemOrgDimensionMap.get(systemId);
        // Looks up the chosen row's report period in the org/period member map and returns its
        // period type. The cast needs that member to be a PeriodMember.
        PeriodMember periodMember = (PeriodMember) dimMemberMap.get(reportPeriodId);
        return periodMember.getPeriodTypeId();
    }


    private void filterEligibility(List<ReportData> reportDataList, List<MatchDataResultDTO> resultDTOList, Map<Long, DimMember> dimMemberMap, Map<Long, Set<Object>> reportDataSumOrgMap) {
        // Summary rows are grouped by their org value, so the rows of a result's ancestors can be
        // gathered by set membership.
        Map<Object, List<ReportData>> groupByParentOrgIds = reportDataList.stream().collect(Collectors.groupingBy(rd -> rd.getDimValByDimType(DimensionType.ORG, null)));
        logger.info("开始筛选符合条件的汇总编制数据");
        for (MatchDataResultDTO matchDataResult : resultDTOList) {
            if (!matchDataResult.isSuccess()) {
                logger.info("匹配规则：{}，匹配失败，跳过", matchDataResult.getMatchRule().getNumber());
                continue;
            }
            Long reportDataId = matchDataResult.getReportData().getId();
            Set<Object> sumOrgSet = reportDataSumOrgMap.get(reportDataId);
            if (EmptyUtil.isEmpty(sumOrgSet)) {
                logger.info("编制数据：{}，没有对应的上级汇总编报主体", reportDataId);
                continue;
            }
            // Joins the groups of every ancestor org of this result into one candidate list.
            List<ReportData> sumOrgReportDataList = groupByParentOrgIds.entrySet().stream()
                    .filter(entry -> sumOrgSet.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .flatMap(Collection::stream).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(sumOrgReportDataList)) {
                logger.info("汇总编报主体：{}，下没有对应的汇总编制数据", sumOrgSet);
                continue;
            }
            List<ReportData> finalReportDataResultList = new ArrayList<>(resultDTOList.size());
            List<ReportData> matchedReportDataList = matchDataResult.getReportDataList();
            // matchData tests every pair of a matched row and an ancestor summary row, so one
            // summary row can be collected several times.
            matchData(sumOrgReportDataList, matchedReportDataList, finalReportDataResultList, sumOrgSet);
            // Duplicates by id collapse with the first one kept. The surviving rows are appended
            // in map order to the result's own row list, which must therefore be mutable.
            Map<Long, ReportData> reportDataMap = finalReportDataResultList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));

            matchedReportDataList.addAll(reportDataMap.values());
        }
    }

    /**
     * Nested loop over all pairs. Each match adds the summary row, so the output can exceed the
     * number of distinct summary rows.
     */
    private void matchData(List<ReportData> sumPlanReportDataList, List<ReportData> matchedReportDataList, List<ReportData> finalReportDataResultList, Set<Object> sumOrgSet) {
        for (ReportData matchedReportData : matchedReportDataList) {
            for (ReportData sumPlanReportData : sumPlanReportDataList) {
                if (isMatch(matchedReportData, sumPlanReportData, sumOrgSet)) {
                    finalReportDataResultList.add(sumPlanReportData);
                }
            }
        }
    }

    /**
     * A summary row matches when its report period equals the matched row's and the matched row's
     * dimension combination, widened with one extra org value per ancestor id, contains the
     * summary row's combination.
     */
    private boolean isMatch(ReportData matchedReportData, ReportData sumPlanReportData, Set<Object> sumOrgSet) {

        EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(matchedReportData);
        combination.copy(t -> {
        });
        // The matched row must carry an org dimension, otherwise get() throws. Its org value
        // serves as the template copied once per ancestor.
        EvalDimensionVal orgDimensionVal = combination.getEvalDimensionValList().stream().filter(val -> val.getDimensionType() == DimensionType.ORG).findFirst().get();

        // 期间一致
        if (!Objects.equals(matchedReportData.getReportPeriodId(), sumPlanReportData.getReportPeriodId())) {
            return false;
        }
        // The combination is unfrozen only while the ancestor org values are added, and frozen
        // again before the containment check.
        combination.unFreeze();
        // Example: ancestors {B, A} add org values B and A next to the row's own org C, so a
        // summary row at org B with otherwise equal values can be contained.
        for (Object sumOrgId : sumOrgSet) {
            EvalDimensionVal copy = orgDimensionVal.copy();

            copy.setValue(sumOrgId);
            combination.addEvalDimensionVal(copy);
        }
        combination.freeze();

        EvalDimensionCombination sumCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(sumPlanReportData);
        if (combination.contains(sumCombination)) {
            return true;
        }

        return false;
    }

    private List<ReportData> querySumPlanReportData(QueryParam queryParam) {
        Tuple<List<Dimension>, List<List<Object>>> tuple = queryParam.get();
        ReportDataQueryObject queryObj = new ReportDataQueryObject();
        // No collected dimension means no successful result had ancestors, so the query is
        // skipped.
        if (EmptyUtil.isEmpty(tuple.item1)) {
            return Collections.emptyList();
        }

        logger.info("查询维度组合:{},值：{}", tuple.item1, tuple.item2);
        queryObj.setDimIdList(tuple.item1);
        queryObj.setDimValList(tuple.item2);

        // Restricted to summary plans and effective data, with the same dimension flag as the main
        // query.
        queryObj.setReportPlanType(ReportPlanType.SUMPLAN);
        queryObj.setNeedDimIfValueIsNotEmpty(true);
        queryObj.setEffectFlag(true);

        List<ReportDataQueryResult> queryResults = controlDataQueryService.queryReportDataForAllSystem(queryObj);
        logger.info("查询到汇总编制数据条数:{}", queryResults.size());

        return ReportHelper.convert(queryResults);
    }


    /**
     * 构建查询条件
     *
     * @param systemDimensionMap
     * @param queryParam
     * @param matchDataResult
     * @param parentsId
     */
    private void generateQueryParam(Map<Long, Map<Long, Dimension>> systemDimensionMap, QueryParam queryParam, MatchDataResultDTO matchDataResult, Set<Object> parentsId) {
        // Each matched row contributes its system-defined, non-detail dimensions with their
        // values, except that the org dimension is given 0L. The org dimension then receives the
        // ancestor ids.
        List<ReportData> reportDataList = matchDataResult.getReportDataList();
        Long systemId = matchDataResult.getMatchRule().getSystemId();
        // Dimensions are resolved from the system's map built by fillSystemMap.
        Map<Long, Dimension> dimensionMap = systemDimensionMap.get(systemId);
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Dimension> dimensionList = new ArrayList<>(4);
            List<Object> dimensionValueList = new ArrayList<>(4);
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.isDetailDim()) {
                    continue;
                } else if (!MatchRuleHelper.SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(templateDim.getDimType())) {
                    continue;
                }
                dimensionList.add(dimensionMap.get(templateDim.getDimensionId()));
                if (templateDim.getDimType() == DimensionType.ORG) {
                    dimensionValueList.add(0L);
                } else {
                    dimensionValueList.add(dimValList.get(i));
                }
            }
            // Values go into per-dimension sets, so the same value from many rows is stored once.
            queryParam.batchAddDimAndVal(dimensionList, dimensionValueList);
            // Every row must keep an org dimension among its selected dimensions, otherwise get()
            // throws.
            Dimension dimension = dimensionList.stream().filter(d -> d.getDimType() == DimensionType.ORG).findFirst().get();
            queryParam.addDimAndValues(dimension, parentsId);
        }
    }

    /**
     * 填充系统维度Map：系统id -> 维度id -> 维度，以及系统id -> 组织和期间成员id -> 成员
     *
     * @param paramDTOS
     * @param systemDimensionMap
     * @param systemOrgDimensionMap
     */
    private void fillSystemMap(List<MatchDataParamDTO> paramDTOS, Map<Long, Map<Long, Dimension>> systemDimensionMap, Map<Long, Map<Long, DimMember>> systemOrgDimensionMap) {
        // Only the first request per system fills the maps; the dimension lists of later requests
        // for the same system are not read.
        for (MatchDataParamDTO matchDataParam : paramDTOS) {
            List<Dimension> dimensionList = matchDataParam.getDimensionList();
            Long systemId = matchDataParam.getMatchRule().getSystemId();
            if (systemDimensionMap.containsKey(systemId) || systemOrgDimensionMap.containsKey(systemId)) {
                continue;
            }
            for (Dimension dimension : dimensionList) {
                Long dimensionId = dimension.getId();
                Map<Long, Dimension> dimensionMap = systemDimensionMap.computeIfAbsent(systemId, key -> new HashMap<>(8));
                dimensionMap.put(dimensionId, dimension);
                // Member maps take only ORG and PERIOD members. They are keyed by member id, so a
                // member id shared by both dimensions would keep only the last one put.
                if (dimension.getDimType() != DimensionType.ORG && dimension.getDimType() != DimensionType.PERIOD) {
                    continue;
                }
                List<DimMember> memberList = dimension.getAllDimMemberList();
                for (DimMember dimMember : memberList) {
                    Map<Long, DimMember> dimMemberMap = systemOrgDimensionMap.computeIfAbsent(systemId, key -> new HashMap<>(64));
                    dimMemberMap.put(dimMember.getId(), dimMember);
                }
            }
        }
    }

    /**
     * 主体的获取
     *
     * @param matchDataResult
     * @param systemOrgDimensionMap
     * @return
     */
    private DimMember getDimMember(MatchDataResultDTO matchDataResult, Map<Long, Map<Long, DimMember>> systemOrgDimensionMap) {
        Long systemId = matchDataResult.getMatchRule().getSystemId();
        ReportData reportData = matchDataResult.getReportData();
        // The row's org value is cast to Long. getOrDefault makes an unknown system give null
        // instead of throwing.
        Long orgMemberId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
        Map<Long, DimMember> dimMemberMap = systemOrgDimensionMap.getOrDefault(systemId, Collections.emptyMap());
        return dimMemberMap.get(orgMemberId);
    }

    /**
     * 找到指定主体的所有父级
     *
     * @param parentsId
     * @param dimMember
     * @param hasSelf
     */
    private void getAllParents(Set<Object> parentsId, DimMember dimMember, boolean hasSelf) {
        // Stops at a null or empty member, so recursion ends once the top-level org has been
        // handled.
        if (EmptyUtil.isEmpty(dimMember)) {
            return;
        }
        if (hasSelf) {
            parentsId.add(dimMember.getId());
        }
        DimMember parent = dimMember.getParent();
        // Recursive calls pass hasSelf true, so every member above the starting one is added.
        getAllParents(parentsId, parent, true);
    }



    /**
     * Accumulates query dimensions and their value sets keyed by dimension id, keeping the first
     * Dimension object seen for each id.
     */
    static class QueryParam {
        private Map<Long, Dimension> dimensionMap = new HashMap<>(8);
        /**
         * Each dimension id maps to a set, so repeated values are stored once.
         */
        private Map<Long, Set<Object>> valSetMap = new HashMap<>(8);

        public void addDimAndVal(Dimension dimension, Object value) {
            Long dimensionId = dimension.getId();
            dimensionMap.putIfAbsent(dimensionId, dimension);
            Set<Object> objectSet = valSetMap.computeIfAbsent(dimensionId, key -> new HashSet<>(16));
            // The set is created even when the value is empty, so a dimension that only received
            // empty values still appears in get() with an empty list.
            if (EmptyUtil.isNoEmpty(value)) {
                objectSet.add(value);
            }
        }

        public void addDimAndValues(Dimension dimension, Collection<Object> values) {
            for (Object val : values) {
                addDimAndVal(dimension, val);
            }
        }

        /**
         * dimension and listVal are parallel lists; listVal must be at least as long as dimension.
         */
        public void batchAddDimAndVal(List<Dimension> dimension, List<Object> listVal) {
            for (int i = 0; i < dimension.size(); i++) {
                addDimAndVal(dimension.get(i), listVal.get(i));
            }
        }

        /**
         * Returns parallel lists: dimensions in dimensionMap's iteration order and, at the same
         * index, the values collected for each one.
         */
        public Tuple<List<Dimension>, List<List<Object>>> get() {
            List<Dimension> dimensionList = new ArrayList<>(dimensionMap.values());
            List<List<Object>> valList = new ArrayList<>(valSetMap.size());
            for (Dimension dimension : dimensionList) {
                Set<Object> objectSet = valSetMap.get(dimension.getId());
                valList.add(new ArrayList<>(objectSet));
            }
            return Tuple.create(dimensionList, valList);
        }
    }
}
