/*
 * Answers fund-plan balance queries for business bills and for single report data rows. The first
 * queryBalance resolves each bill's reporting org in prepareFilter and runs the match service. It
 * then loads control times and control strategies, and emits one BalanceResultInfo per distinct
 * matched report data. The second queryBalance works on a ControlContext: it converts the log
 * params, runs the post-processors, validates through a wrapped execute strategy, and merges
 * related report data per param. queryBalanceDetail reads one report data row, finds its leading
 * subject's detail control basis, and queries the same report along the system dimensions and the
 * enabled detail dimensions. When a report type is outside a control time's controlled types and
 * has no strategy, generateControlStrategy builds a placeholder strategy with current-period
 * control and no details.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail.DetailControlBasis;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.domain.service.impl.ControlService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ControlBizService implements IControlBizService {
    /**
     * Loads a FundPlanSystem by id whenever the per-call system cache has no entry for it.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    /**
     * Assigned in the constructor; it supplies the control times and the control strategies,
     * either per key or per set of systems.
     */
    private IControlRepository controlRepo ;
    /**
     * Used only by the first queryBalance path, through getMatchedDataResult, to match bill data
     * against report data.
     */
    private IControlMatchService controlMatchService = FpmServiceFactory.getBizService(IControlMatchService.class);

    /**
     * Used by queryBalanceDetail to load the selected row by id and the rows of its report by
     * dimension filter.
     */
    private IReportDataQueryService reportDataQueryService;
    private IReportRepository repository;

    /**
     * A ControlService built directly rather than taken from the factory; it climbs from a
     * detail-period row to its parent-period main data.
     */
    private IReportDataMatchService reportDataMatchService ;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * Obtains the repositories and the query service from FpmServiceFactory and creates the match
     * service, so every instance starts with all dependencies set.
     */
    public ControlBizService() {
        this.controlRepo = FpmServiceFactory.getBizService(IControlRepository.class);
        repository = FpmServiceFactory.getBizService(IReportRepository.class);
        this.reportDataMatchService = new ControlService();
        reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }

    /**
     * Resolves bill data to report data through the match rules, then pairs each distinct matched
     * row with its control strategy. The whole call fails on the first matched row whose system,
     * reporting org and report type have no strategy while a strategy check is required. Results
     * already built are dropped in that case.
     */
    @Override
    public BalanceResult queryBalance(List<ControlExcuteServiceLogParamDTO> paramDTOList,  Map<String, DimensionAndDetailType> configMap) {

        // Filled by prepareFilter and reused by getFundPlanSystem, so each system is loaded at
        // most once per call.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(16);
        // 根据paramDTOList，得到本次请求的业务单据对应的实际编制组织
        List<ExecuteRecordBizAddParamDTO> recordBizAddParamDTOS = prepareFilter(paramDTOList, systemMap);
        // Empty when no bill's org property value resolved to an org member; such bills are
        // dropped silently, so this counts as success with no results.
        if (CollectionUtils.isEmpty(recordBizAddParamDTOS)) {
            return BalanceResult.success();
        }
        // Only the first bill's number is kept, and it is used just for the log lines.
        String billNo = recordBizAddParamDTOS.get(0).getBillBizInfo().getBillNo();
        // 根据单据、版本、数量，执行取数规则，查找匹配的编制数据
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = this.getMatchedDataResult(systemMap, recordBizAddParamDTOS);
        logger.info("余额查询，当前单据：{}，匹配到的结果：{}", billNo, FpmSerializeUtil.serialize(matchedDataResult));
        // A failure of the match call as a whole aborts the query with all messages joined by ";".
        // Single unmatched results are skipped in the loop below instead.
        if (!matchedDataResult.isSuccess()) {
            String errMsg = String.join(";", matchedDataResult.getMessageList());
             logger.error(String.format("资金计划余额查询失败，【entityIds：%s】|【errMsg：%s】",
                    FpmSerializeUtil.serialize(recordBizAddParamDTOS), errMsg));
            return BalanceResult.fail(errMsg);
        }
        List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
        //有的业务单据，可能属于不同的系统
        Set<Long> allSystemIds = matchDataResultLst.stream().map(MatchDataResultDTO::getMatchRule)
                .map(BillMatchRule::getSystemId).collect(Collectors.toSet());

        // Loads the control times for every system that produced a match at once. The merge
        // function keeps the first time when two share a system id.
        List<ControlTime> controlTimeList = controlRepo.loadControlTimes(allSystemIds, true);
        Map<Long, ControlTime> controlTimeMap = controlTimeList.stream().collect(Collectors.toMap(ControlTime::getSystemId, Function.identity(), (a ,b) -> a));

        // Sized for the worst case; skipped or duplicated matches leave it shorter.
        List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(matchDataResultLst.size());
        // 编制数据ID，用于余额查询去重
        // 因为，一个单据的填报数据，可能命中多条取数规则，这样会造成校验结果重复
        Set<Long> reportDataSet = new HashSet<>(8);
        //缓存已加载的控制策略，减少重复加载
        Map<String,ControlStrategy> controlStrategyMap = new HashMap<>(matchDataResultLst.size());
        // Each match result is checked, deduplicated, paired with a strategy and, under
        // current-period control over a detail period, moved to its parent-period main row before
        // the result is built.
        for (MatchDataResultDTO matchDataResultDTO : matchDataResultLst) {
            String billNO = matchDataResultDTO.getBillBizInfo().getBillNo();
            BillMatchRule matchRule = matchDataResultDTO.getMatchRule();
            String matchRuleNumber = matchRule.getNumber();
            Long systemId = matchRule.getSystemId();
            // Normally a cache hit, since prepareFilter already loaded every system named by the
            // rules.
            FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, systemMap);
            String systemName = fundPlanSystem.getName();
            // An unmatched rule only logs its error and is skipped; it never fails the query.
            if (!matchDataResultDTO.isSuccess()) {
                String errMsg = matchDataResultDTO.getErrMsg();
                logger.info("业务单据：{}，体系：{}，执行取数规则：{}，不匹配，错误信息:{}", billNO, systemName, matchRuleNumber, errMsg);

                continue;
            }
            logger.info("业务单据：{}，体系：{}，执行取数规则：{}，匹配", billNO, systemName, matchRuleNumber);
            ReportData reportData = matchDataResultDTO.getReportData();
            logger.info("业务单据：{}，体系：{}，执行取数规则：{}，匹配到的实际编制数据id:{}", billNO, systemName, matchRuleNumber, reportData.getId());
            // HashSet.add returns false for an id already seen. A second rule that hits the same
            // report data therefore adds no second result, which would otherwise repeat the same
            // check.
            if (!reportDataSet.add(reportData.getId())) {
                logger.info("编制数据:{},已存在存在匹配的同一条编制数据，不进行结果集组装，已存在ids:{}", reportData.getId(), reportDataSet);
                continue;
            }
            ControlTime controlTime = controlTimeMap.get((systemId));
            // A missing control time is only logged. It makes needCheckStrategy false, so a
            // missing strategy then leads to a placeholder instead of a failure.
            boolean hasControlTime = !EmptyUtil.isEmpty(controlTime);
            if (!hasControlTime) {
                logger.info("体系{}，不存在有效的控制执行时机", systemName);
            }
            // The matched row's period value must be a member of the system's period dimension;
            // otherwise the get below throws NoSuchElementException.
            Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
            Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
            PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream()
                    .filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();

            Long reportOrgId = matchDataResultDTO.getReportOrgId();
            // The cache key joins system, report type and reporting org, for example system 10,
            // type 3, org 55 gives "10_3_55". computeIfAbsent stores nothing when the load returns
            // null, so an empty key is loaded again whenever it reappears.
            String key = String.valueOf(systemId) +'_'+ currPeriodMember.getPeriodTypeId()+'_'+reportOrgId;
            //控制策略
            controlStrategyMap.computeIfAbsent(key, k -> controlRepo.loadStrategy(systemId, currPeriodMember.getPeriodTypeId(), reportOrgId, true));
            ControlStrategy strategy = controlStrategyMap.get(key);
            // A check is required only with a control time present, and then either when no
            // controlled report types are configured, which means all are checked, or when the
            // list holds this report type.
            boolean needCheckStrategy = hasControlTime && (EmptyUtil.isEmpty(controlTime.getControledReportTypeIds())
                    || controlTime.getControledReportTypeIds().contains(currPeriodMember.getPeriodTypeId()));
            // No strategy and no required check gives a placeholder built from the system's report
            // type, so the row is still reported. No strategy with a required check falls through
            // to the failure below.
            if (EmptyUtil.isEmpty(strategy) && !needCheckStrategy) {
                logger.info("体系：{}，编报类型：{}，不在执行控制时机配置的受控及预占的编报类型范围内，不存在控制策略，不校验，自动生成虚拟的控制策略",
                        systemName, currPeriodMember.getPeriodTypeId());
                strategy = generateControlStrategy(fundPlanSystem, currPeriodMember.getPeriodTypeId());
            }
            // From here the same id is read from the local copy, which the lambdas below need
            // since it is effectively final.
            Long periodTypeId = currPeriodMember.getPeriodTypeId();
            // Reached only when a check was required. The org member and the report type are
            // looked up just to name them in the message, and get throws if either is missing from
            // the system.
            if (Objects.isNull(strategy)) {
                Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
                DimMember orgMember = orgDimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId()))
                        .findFirst()
                        .get();
                ReportPeriodType periodType = fundPlanSystem.getReportTypeList().stream().filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId()))
                        .findFirst()
                        .get();
                String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】编报主体【%2$s】编报类型【%3$s】没有有效的控制策略",
                        "ControlBizService_0", "tmc-fpm-business"), fundPlanSystem.getName(), orgMember.getName(), periodType.getName());
                logger.info(errorMessage);
                return BalanceResult.fail(errorMessage);
            }
            // The strategy must list the current report type; a placeholder always does, because
            // it holds exactly this type.
            ReportType currentReportType = strategy.getReportType().stream().filter(reportType -> reportType.getId().equals(periodTypeId))
                    .findFirst()
                    .get();
            PeriodControlStrategyType periodControlStrategyType = strategy.getPeriodControlStrategyType();
            // A report type with a detail period under current-period control is checked against
            // the parent period. The parent period's main data is therefore found among the rows
            // that came back with the match.
            if (Objects.nonNull(currentReportType.getDetailPeriodType())
                    && periodControlStrategyType == PeriodControlStrategyType.CURRENT_CONTROL) {
                //明细期间，且是当期控制，需要找到上级期间的主数据
                Long parentId = currPeriodMember.getParentId();
                // 查找编制周期对应的 主数据
                // 防止有些 编制数据，期间不一致，定位不到主数据
                List<ReportData> reportDataList = matchDataResultDTO.getReportDataList();
                // The temporary index covers only rows that are not auxiliary info, so the parent
                // lookup cannot land on an auxiliary row.
                QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, fundPlanSystem, rd -> !rd.isAuxiliaryInfo());

                // Replaces the matched row with its parent-period counterpart, searched in the
                // index under the member's parent id on the period dimension.
                reportData = reportDataMatchService.getParentReportData(reportData, queryIndexInfo, parentId, periodDim.getId());
                // If the parent-period row is not main-table data, the main-table row sharing its
                // mandatory dimensions is taken instead; get throws when none exists.
                if (!reportData.isMainTable()) {
                    List<ReportData> mustDimensionReportData = this.reportDataMatchService.getMustDimensionReportData(
                            reportData, queryIndexInfo, Collections.emptySet());
                    reportData = mustDimensionReportData.stream().filter(ReportData::isMainTable).findFirst().get();
                }

            }
            // 根据牵头科目，获取控制策略明细项，来确认是否需要校验
            Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Null when the strategy has no detail for this subject, which is always the case for
            // a placeholder since its detail list is empty.
            ControlStrategyDetail controlStrategyDetail =
                    strategy.getControlStrategyDetails().stream()
                            .filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
                            .findFirst().orElse(null);

            // Each result carries the system, the possibly replaced report data, the subject's
            // strategy detail or null, the period strategy type and the caller's dimension config.
            balanceResultInfoList.add(
                    BalanceResultInfo.builder()
                            .fundPlanSystem(fundPlanSystem)
                            .reportData(reportData)
                            .controlStrategyDetail(controlStrategyDetail)
                            .periodControlStrategy(strategy.getPeriodControlStrategyType())
                            .dimensionConfig(configMap)
                            .build(new BalanceResultMainInfo()));
        }

        // Success even when every match was skipped, in which case the list is empty.
        return BalanceResult.success(balanceResultInfoList);
      }

    /**
     * Context-based variant: converts the log params, loads all strategies of their systems into
     * the context and lets post-processors adjust the params. It then validates through the
     * wrapped execute strategy and builds one result per distinct system-dimension combination of
     * the merged report data.
     */
    @Override
    public BalanceResult queryBalance(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList, Map<String, DimensionAndDetailType> configMap) {
        logger.info("执行控制参数转换:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));
        List<ControlExecuteParam> controlExecuteParamList = ConverterUtils.convertList(ControlExecuteParam.class,
                executeServiceLogParamDTOList);
        // Converted params without a system id add nothing here; if no param carries one, the
        // query succeeds with no results.
        Set<Long> systemIds = controlExecuteParamList.stream().map(ControlExecuteParam::getSystemId).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(systemIds)) {
            return BalanceResult.success();
        }
        // 控制策略
        List<ControlStrategy> controlStrategies = controlRepo.loadStrategy(systemIds, true);
        controlContext.addControlStrategy(controlStrategies);
        // 执行参数后置处理
        invokeControlParamProcessor(controlContext, controlExecuteParamList);
        // Checked again after the post-processors, which receive this same list.
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            return BalanceResult.success();
        }
        logger.info("符合条件的数据:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));
        // The execute strategy built next reads the params from the context, so they must be set
        // before it is created.
        controlContext.setControlExecuteParamList(controlExecuteParamList);
        // 执行控制动作
        NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy = this.getMatchInfoBackFillControlExecuteStrategy(controlContext);
        matchInfoBackFillControlExecuteStrategy.beforeDoControl();
        FpmOperateResult<ControlResult> validate = matchInfoBackFillControlExecuteStrategy.validate();
        // Two failure levels end the query: the operate result itself failing, and a control
        // result marked as failed; each returns its own message.
        if (!validate.isSuccess()) {
            String errMsg = String.join(";", validate.getMessageList());
            logger.error(errMsg);
            return BalanceResult.fail(errMsg);
        }
        ControlResult controlResult = validate.getData();
        if (controlResult.isFailed()) {
            String errMsg = controlResult.getErrMsg();
            logger.error(errMsg);
            return BalanceResult.fail(errMsg);
        }

        // Deduplicates by the set's equality on the system-dimension info of the merged row, so
        // params that resolve to the same combination yield a single result.
        Set<DimensionInfoBean> dimensionInfoBeans = new HashSet<>(controlExecuteParamList.size());
        List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            ReportData reportData = controlExecuteParam.getReportData();
            // Params that ended up with no report data are skipped.
            if (EmptyUtil.isEmpty(reportData)) {
                continue;
            }
            Long systemId = controlExecuteParam.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);
            ControlTime controlTime = controlContext.getControlTime(systemId);
            // Only logged; getNeedCheckStrategy returns false in this case, so a missing strategy
            // becomes a placeholder.
            if (EmptyUtil.isEmpty(controlTime)) {
                logger.info("体系{}，不存在有效的控制执行时机", system.getName());
            }

            Long reportOrgId = controlExecuteParam.getReportOrgId();
            Long periodTypeId = controlExecuteParam.getReportTypeId();
            // Looked up in the context, which was filled from the strategies loaded for all
            // systems above.
            ControlStrategy controlStrategy = controlContext.getControlStrategy(systemId, periodTypeId, reportOrgId);

            boolean needCheckStrategy = getNeedCheckStrategy(controlContext, controlExecuteParam);
            // The placeholder is also registered in the context so the rest of the control run
            // sees a strategy for this key.
            if (EmptyUtil.isEmpty(controlStrategy) && !needCheckStrategy) {
                logger.info("体系：{}，编报类型：{}，不在执行控制时机配置的受控及预占的编报类型范围内，不存在控制策略，不校验，自动生成虚拟的控制策略",
                        system.getName(), periodTypeId);
                controlStrategy = generateControlStrategy(system, periodTypeId);
                controlContext.addControlStrategy(Collections.singletonList(controlStrategy));
            }
            // As in the other overload, the whole query fails at the first param that needs a
            // check and has no strategy, and earlier results are discarded.
            if (Objects.isNull(controlStrategy)) {
                Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
                DimMember orgMember = orgDimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId()))
                        .findFirst()
                        .get();
                ReportPeriodType periodType = system.getReportTypeList().stream().filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId()))
                        .findFirst()
                        .get();
                String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】编报主体【%2$s】编报类型【%3$s】没有有效的控制策略",
                        "ControlBizService_0", "tmc-fpm-business"), system.getName(), orgMember.getName(), periodType.getName());
                logger.info(errorMessage);
                return BalanceResult.fail(errorMessage);
            }

            // Replaces the param's own row with the sum of its related rows, built by
            // getReportData below.
            reportData = this.getReportData(controlContext, controlExecuteParam, controlStrategy);
            // The key keeps only system dimensions, so detail or optional dimensions never
            // separate two results.
            if (!dimensionInfoBeans.add(DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, td -> td.getDimType().isSystemDim()))) {
                continue;
            }
            // 根据牵头科目，获取控制策略明细项，来确认是否需要校验
            Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Null for a subject without strategy detail, and always null for a placeholder
            // strategy.
            ControlStrategyDetail controlStrategyDetail =
                    controlStrategy.getControlStrategyDetails().stream()
                            .filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
                            .findFirst().orElse(null);

            balanceResultInfoList.add(
                    BalanceResultInfo.builder()
                            .fundPlanSystem(system)
                            .reportData(reportData)
                            .controlStrategyDetail(controlStrategyDetail)
                            .periodControlStrategy(controlStrategy.getPeriodControlStrategyType())
                            .dimensionConfig(configMap)
                            .build(new BalanceResultMainInfo()));
        }

        return BalanceResult.success(balanceResultInfoList);
    }

    /**
     * Merges the related rows of one param into a single row. Detail (non-main-table) rows are
     * preferred over main-table rows, and only one report's group is used. With no related rows
     * the param's own report data is returned unchanged.
     */
    private ReportData getReportData(ControlContext controlContext, ControlExecuteParam controlExecuteParam, ControlStrategy controlStrategy) {
        List<ReportData> list = this.getReportDataList(controlContext, controlExecuteParam);

        // Grouped first by main-table flag, then by report id.
        Map<Boolean, Map<Long, List<ReportData>>> mainReportGroupMap = list.stream()
                .collect(Collectors.groupingBy(ReportData::isMainTable, Collectors.groupingBy(ReportData::getReportId)));
        // Detail rows win; the main-table groups are used only when no detail row exists.
        Map<Long, List<ReportData>> reportDataMap = mainReportGroupMap.get(Boolean.FALSE);
        if (!MapUtils.isNotEmpty(reportDataMap)) {
            reportDataMap = mainReportGroupMap.get(Boolean.TRUE);
        }
        if (MapUtils.isEmpty(reportDataMap)) {
            return controlExecuteParam.getReportData();
        }
        // Only the first report group in the map's iteration order is used when several reports
        // are present.
        Iterator<Map.Entry<Long, List<ReportData>>> iterator = reportDataMap.entrySet().iterator();
        list = iterator.next().getValue();
        if (EmptyUtil.isEmpty(list)) {
            return controlExecuteParam.getReportData();
        }
        ReportData rd = list.get(0);
        // The copy takes its dimensions from the first row. Its id becomes the first source id
        // when that row has sources, so the result points back at the source data.
        ReportData reportData = new ReportData(rd);
        reportData.setId(EmptyUtil.isEmpty(rd.getSourceIdList()) ? rd.getId() : rd.getSourceIdList().get(0));
        // Amounts are cleared so the copy's totals come only from the add calls that follow, which
        // include the first row itself.
        reportData.clearAmt();
        list.forEach(reportData::add);

        return reportData;
    }

    /**
     * Finds the rows related to one param in an index built from its matched lists. Optional
     * dimensions the subject does not use are dropped from the key, and under current-period
     * control the key uses the report period. Where candidates carry detail dimensions, they are
     * then narrowed by the param's detail values.
     */
    private List<ReportData> getReportDataList(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        QueryIndexInfo<Long, ReportData> queryIndexInfo = this.getQueryIndexInfo(controlContext, controlExecuteParam);
        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);

        Long subjectId = controlExecuteParam.getSubjectId();
        // Holds the ids of the optional dimensions enabled for this subject; any others past the
        // built-in ones leave the key.
        Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);
        // A copy, so removing or replacing dimensions does not change the param's own dimension
        // info.
        DimensionInfoBean copy = controlExecuteParam.getDimensionInfoBean().copy();
        List<Long> dimensionIdList = copy.getDimensionIdList();
        Set<Long> waitDelete = new HashSet<>(4);

        // 下标0-3都是系统内置维度，不移除；从下标4开始，不在可选维度中的维度需要移除
        for (int i = dimensionIdList.size() - 1; i >= 4; i--) {
            // Runs from the last index down to 4. For example, ids [a,b,c,d,e,f] with optional {f}
            // collect only e for removal.
            Long dimensionId = dimensionIdList.get(i);
            if (!optionalDimIds.contains(dimensionId)) {
                // 先收集，遍历结束后再移除
                waitDelete.add(dimensionId);
            }
        }
        // Removal happens after the loop, so the indexes walked above never shift during
        // iteration.
        waitDelete.forEach(copy::removeDimensionInfo);
        ReportData reportData = controlExecuteParam.getReportData();
        Object periodMemId = reportData.getDimValByDimType(DimensionType.PERIOD);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 是否需要替换已报的期间
        if (detailControlInfo.getControlStrategy().getPeriodControlStrategyType() == PeriodControlStrategyType.CURRENT_CONTROL
                && !Objects.equals(periodMemId, reportData.getReportPeriodId())) {
                // Under current-period control, a row whose period member differs from its report
                // period id is looked up under the report period. This makes the key match the
                // rows stored for that period.
                copy.replaceValueIfContains(periodDim.getId(), reportData.getReportPeriodId());
        }
        // Returns the rows in the index that fit the reduced key.
        List<ReportData> list = queryIndexInfo.findList(copy);
        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(subjectId);
        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
        // Unions the detail dimension ids that the bitmap records for each candidate row's id.
        Set<Long> allDetailDimIds = list.stream().map(rd -> detailDimBitMap.getKeys(rd.getId()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Detail dimensions that no candidate carries are dropped, so the exact filter never
        // rejects every row over a dimension absent from them all.
        detailDimIds.removeIf(t -> !allDetailDimIds.contains(t));
        // 精确过滤
        if (EmptyUtil.isNoEmpty(detailDimIds)) {
            // Exact filtering uses the param's own values on the remaining detail dimensions; with
            // none left, the candidate list is returned as found.
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailDimIds);
            Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
            list = list.stream().filter(detailFieldMatchFilter).collect(Collectors.toList());
        }

        return list;
    }

    /**
     * Builds a throwaway index over the param's matched rows, same-data rows and possibly-needed
     * optional rows.
     */
    private QueryIndexInfo<Long, ReportData> getQueryIndexInfo(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        List<ReportData> matchedReportDataList = new ArrayList<>(controlExecuteParam.getMatchedReportDataList());
        matchedReportDataList.addAll(controlExecuteParam.getMatchedSameReportDataList());
        matchedReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());
        // Rows appearing in more than one list are reduced to one per id, so the index holds each
        // row once.
        matchedReportDataList = CommonUtils.getDistinctList(matchedReportDataList, ReportData::getId);
        // 建立临时索引
        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(matchedReportDataList, system);

        return queryIndexInfo;
    }

    /**
     * Wraps a base execute strategy over the context in the detail current-control data-fill
     * strategy. That one is wrapped again in the balance-query back-fill strategy, whose type the
     * return declaration treats as a NewMatchInfoBackFillControlExecuteStrategy.
     */
    private NewMatchInfoBackFillControlExecuteStrategy getMatchInfoBackFillControlExecuteStrategy(ControlContext controlContext) {
        // The empty braces create an anonymous subclass, since the base class is abstract.
        AbstractControlExecuteStrategy controlExecuteStrategy = new AbstractControlExecuteStrategy(controlContext) {};
        DetailCurrentControlDataFillControlExecuteStrategy detailCurrentControlDataFillControlExecuteStrategy =
                new DetailCurrentControlDataFillControlExecuteStrategy(controlExecuteStrategy);
        return new NewMatchInfoBackFillBalanceQueryControlExecuteStrategy(detailCurrentControlDataFillControlExecuteStrategy);
    }

    /**
     * Runs the context's post-processors in ascending getOrder, each receiving the context and the
     * shared param list.
     */
    private void invokeControlParamProcessor(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList = controlContext.getControlExecuteParamPostProcessorList();
        // Without processors the params pass through unchanged.
        if (EmptyUtil.isEmpty(controlExecuteParamPostProcessorList)) {
            return;
        }
        // Sorts the context's own list in place, so the order persists on the context.
        controlExecuteParamPostProcessorList.sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));
        for (IControlExecuteParamPostProcessor controlExecuteParamPostProcessor : controlExecuteParamPostProcessorList) {
            controlExecuteParamPostProcessor.postProcess(controlContext, controlExecuteParamList);
        }
    }

    @Override
    public BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam) {
        // 找到对应的报表
        Report report = this.repository.loadSimpleReport(Collections.singleton(queryDetailParam.getReportId()), t -> t.setNeedSystemId(true)).get(0);
        // Reads the selected row by the id in the parameter, with its dimensions filled.
        ReportData reportMainData = getReportData(queryDetailParam);

        // An unknown report data id yields success with an empty list.
        if (Objects.isNull(reportMainData)) {
            return BalanceResult.success(Collections.emptyList());
        }
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
        // 牵头科目下的明细项
        List<DetailControlBasis> subjectDetailControlBasis = this.getSubjectDetailControlBasis(report, reportMainData, fundPlanSystem);
        if (CollectionUtils.isEmpty(subjectDetailControlBasis)) {
            return BalanceResult.success(Collections.emptyList());
        }
        // Narrows the caller's dimension config to the dimensions the subject's basis enables.
        Map<String, DimensionAndDetailType> dimensionConfig = filterByDetailControlBasis(queryDetailParam, subjectDetailControlBasis, fundPlanSystem);

        // Ids of every enabled basis dimension; the loop uses them to decide which non-system
        // dimensions join the filter.
        Set<Long> dimensionIds = subjectDetailControlBasis.stream().map(DetailControlBasis::getDimensionId).collect(Collectors.toSet());
        // 从参数中，取出来基准期间
        Object periodMemId = queryDetailParam.getDimensionValMap().get(new DimensionAndDetailType(DimensionType.PERIOD));

        // Indexed by id; the merge keeps the first dimension when ids repeat.
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        List<TemplateDim> dimList = reportMainData.getDimList();
        List<Object> dataDimValList = reportMainData.getDimValList();
        // Builds the query filter from the selected row's dimensions. A period differing from the
        // base period is replaced by all children of the base period member. System dimensions
        // keep the row's value, enabled basis dimensions keep it too, and every other dimension is
        // left out.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            Long dimensionId = templateDim.getDimensionId();
            Dimension dimension = dimensionMap.get(dimensionId);
            if (dimType.isPeriodDim() && !Objects.equals(periodMemId, dataDimValList.get(i))) {
                // 1. 如果是期间维度，且当前期间不是基准期间，此处需要重新赋值
                DimMember periodDimMem = dimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(periodMemId, dimMember.getId())).findFirst().get();
                dimValueListInfo.addDimensionListValue(dimension, periodDimMem.getChildren().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else if (dimType.isSystemDim()) {
                // 2. 如果是系统维度，则主要用于切割数据
                dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
            } else if (dimensionIds.contains(dimensionId)) {
                // 3. 如果是启用的明细控制维度，扩展字段类的明细维度按字符串取值
                dimValueListInfo.addDimensionValue(dimension, dimension.getDimType().isDetailDim() && dimension.getDetailDimType().isExtraField() ? String.valueOf(dataDimValList.get(i)) : dataDimValList.get(i));
            }
        }

        // 维度信息全无
        if (dimValueListInfo.isEmpty()) {
            // Returns an empty success when no dimension qualified for the filter.
            return BalanceResult.success(Collections.emptyList());
        }
        // Restricted to the selected row's own report, with dimensions filled on each returned
        // row.
        List<ReportData> reportDataList = this.reportDataQueryService.queryReportDataForAllSystem(t -> {
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setReportIdS(Collections.singletonList(report.getId()));
            t.setNeedDimIfValueIsNotEmpty(true);
        });

        // 过滤明细项数据
        Set<Long> detailDimIds = subjectDetailControlBasis.stream()
                .filter(detailControlBasis -> detailControlBasis.getDimensionType().isDetailDim())
                .map(DetailControlBasis::getDimensionId).collect(Collectors.toSet());
        // Detail values come from the selected row, so only rows sharing its value on every
        // enabled detail dimension remain.
        Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportMainData, detailDimIds);
        Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
        reportDataList = reportDataList.stream().filter(detailFieldMatchFilter).collect(Collectors.toList());

        // These results carry no strategy detail or period strategy, only the system, the row and
        // the narrowed config.
        List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            balanceResultInfoList.add(BalanceResultInfo.builder()
                            .fundPlanSystem(fundPlanSystem)
                            .reportData(reportData)
                            .dimensionConfig(dimensionConfig)
                    .build());
        }
        return BalanceResult.success(balanceResultInfoList);
    }

    /**
     * 根据牵头科目启用了的明细项，过滤数据
     */
    private void filterReportData(List<ReportData> reportDataList, List<DetailControlBasis> subjectDetailControlBasis) {
        // Drops any row missing a dimension that a basis enables. Non-detail bases need the
        // dimension anywhere in the row's list, while detail bases need it among the row's detail
        // template dimensions.
        Iterator<ReportData> iterator = reportDataList.listIterator();
        while (iterator.hasNext()) {
            ReportData reportData = iterator.next();
            for (DetailControlBasis controlBasis : subjectDetailControlBasis) {
                DimensionType dimensionType = controlBasis.getDimensionType();
                if (dimensionType != DimensionType.DETAILDIM) {
                    if (!reportData.getDimList().stream().anyMatch(templateDim -> Objects.equals(templateDim.getDimensionId(), controlBasis.getDimensionId()))) {
                        // The break matters: a second remove on the same element would throw
                        // IllegalStateException.
                        iterator.remove();
                        break;
                    }
                } else {
                    if (!reportData.getDimList().stream().filter(TemplateDim::isDetailDim)
                            .anyMatch(templateDim -> Objects.equals(templateDim.getDimensionId(), controlBasis.getDimensionId()))) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    private Map<String, DimensionAndDetailType> filterByDetailControlBasis(
            QueryDetailParam queryDetailParam, List<DetailControlBasis> subjectDetailControlBasis, FundPlanSystem fundPlanSystem) {
        // Set when any basis is a detail dimension; it changes how non-detail config entries are
        // treated below.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Set<DimensionAndDetailType> detailTypes = subjectDetailControlBasis.stream()
                .map(basis -> {
                    // A non-detail basis maps to a type without a detail subtype.
                    if (basis.getDimensionType() != DimensionType.DETAILDIM) {
                        return new DimensionAndDetailType(basis.getDimensionType());
                    }
                    atomicBoolean.set(true);
                    // A detail basis is resolved to its detail subtype through the system's detail
                    // dimensions; get throws if the id is not among them.
                    Optional<Dimension> detailDim = fundPlanSystem.getDetailDimList().stream()
                            .filter(detail -> Objects.equals(detail.getId(), basis.getDimensionId())).findFirst();

                    return new DimensionAndDetailType(DimensionType.DETAILDIM, detailDim.get().getDetailDimType());
                })
                .collect(Collectors.toSet());
        Map<String, DimensionAndDetailType> map = new HashMap<>(8);
        Map<String, DimensionAndDetailType> configMap = queryDetailParam.getConfigMap();

        // Keeps a config entry when detail bases exist and the entry is not a detail type, or when
        // its type is one the bases enabled. Every other entry is dropped.
        for (Map.Entry<String, DimensionAndDetailType> entry : configMap.entrySet()) {
            DimensionAndDetailType detailType = entry.getValue();
            // With no detail basis, non-detail entries pass only if their type is among the
            // enabled basis types.
            if (atomicBoolean.get() && detailType.getDimensionType() != DimensionType.DETAILDIM) {
                map.put(entry.getKey(), detailType);
                continue;
            }
            if (!detailTypes.contains(detailType)) {
                continue;
            }
            // 对方名称需要同时带上对方类型
            if (detailType.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                // Any config key with the counterparty type subtype is copied along with a
                // counterparty name entry; if several exist, only the first in iteration order is
                // added.
                Optional<String> first = configMap.entrySet().stream()
                        .filter(en -> en.getValue().getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE)
                        .map(Map.Entry::getKey)
                        .findFirst();
                if (first.isPresent()) {
                    String key = first.get();
                    map.put(key, configMap.get(key));
                }
            }
            map.put(entry.getKey(), detailType);
        }
        return map;
    }

    /**
     * Loads the strategy for the row's system, report type and reporting org. It returns the basis
     * list of the leading subject's detail when detail control is on, or an empty list in every
     * other case.
     */
    private List<DetailControlBasis> getSubjectDetailControlBasis(Report report, ReportData reportMainData, FundPlanSystem fundPlanSystem) {
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Object currPeriodMemberId = reportMainData.getDimValByDimType(DimensionType.PERIOD, null);
        // The row's period value must be a period member, or get throws.
        PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream()
                .filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();
        // The org dimension value is cast to Long and used as the reporting org id in the strategy
        // key.
        Long reportOrgId = (Long) reportMainData.getDimValByDimType(DimensionType.ORG, null);
        ControlStrategy strategy = controlRepo.loadStrategy(report.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId, true);

        if (EmptyUtil.isEmpty(strategy)) {
            // The fallback instance only supplies a name for the log message.
            ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream().filter(rt -> Objects.equals(rt.getReportPeriodId(), currPeriodMember.getPeriodTypeId())).findFirst().orElseGet(ReportPeriodType::new);
            logger.info("体系【{}】，编报类型【{}】没有对应的控制策略", fundPlanSystem.getName(), reportPeriodType.getName());
            return Collections.emptyList();
        }
        // 根据牵头科目，获取控制策略明细项，来确认是否需要校验
        Object dimValByDimType = reportMainData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail =
                strategy.getControlStrategyDetails().stream()
                        .filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
                        .findFirst().orElse(null);

        // Assigned inside the condition, and only after the first two checks pass, because of
        // short-circuit evaluation.
        List<DetailControlBasis> detailControlBasisList;
        //明细不为空，且开启了明细控制，且配置了明细控制项
        if (!Objects.isNull(controlStrategyDetail)
                && controlStrategyDetail.getDetailControl()
                && !CollectionUtils.isEmpty(detailControlBasisList= controlStrategyDetail.getDetailControlBasisList())) {
            return detailControlBasisList;
        }
        logger.info("计划科目：{},没有开启按明细项控制，或未配置明细控制项", Objects.isNull(controlStrategyDetail) ? "" : controlStrategyDetail.getSubjectName());
        return Collections.emptyList();
    }

    /**
     * Loads one report data row by the parameter's id and converts it to the domain model; returns
     * null when nothing matches.
     */
    private ReportData getReportData(QueryDetailParam queryDetailParam) {
        ReportDataQueryObject queryDataObject = new ReportDataQueryObject();
        // The stored id is cast to Long, so it must be held as a Long.
        queryDataObject.setIdList(Collections.singletonList((Long) queryDetailParam.getReportDataId()));
        queryDataObject.setNeedDimIfValueIsNotEmpty(true);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDataObject);
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);

        return CollectionUtils.isEmpty(reportDataList) ? null : reportDataList.get(0);
    }

    /**
     * Turns each bill param into an add param carrying its reporting org member id. It first tries
     * the org dimension mapping's rows against base data, then falls back to matching org members
     * by name or number. Bills whose org value matches nothing are dropped.
     */
    private List<ExecuteRecordBizAddParamDTO> prepareFilter(List<ControlExcuteServiceLogParamDTO> paramDTOs,
                                                            Map<Long, FundPlanSystem> systemMap) {

        // Gathers the dimension mappings of all rules first, so the base data for every mapping is
        // provided by one provider.
        List<DimMemberMapping> dimMemberMappingList = paramDTOs.stream().map(item -> item.getMatchRule().getMappings())
                .filter(o1 -> !kd.bos.orm.util.CollectionUtils.isEmpty(o1))
                .flatMap(Collection::stream)
                .map(item -> item.getDimMapping())
                .filter(o1 -> o1 != null)
                .collect(Collectors.toList());

        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        // Each add param copies the operation name, service type, bill info, match rule, amount
        // and unique id from the source param.
        List<ExecuteRecordBizAddParamDTO> finalParamDTOs = new ArrayList<>(paramDTOs.size());
        for (ControlExcuteServiceLogParamDTO paramDTO : paramDTOs) {
            ExecuteRecordBizAddParamDTO addParamDTO = new ExecuteRecordBizAddParamDTO();
            addParamDTO.setBizOpName(paramDTO.getBizOpName());
            addParamDTO.setOpType(paramDTO.getServiceType());
            addParamDTO.setBillBizInfo(paramDTO.getBillBizInfo());
            addParamDTO.setMatchRule(paramDTO.getMatchRule());
            addParamDTO.setActAmount(paramDTO.getOpAmount());
            addParamDTO.setUniqueId(paramDTO.getUniqueId());

            BillMatchRule matchRule = paramDTO.getMatchRule();
            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
            List<BizProps> bizProps = billBizInfo.getBizProps();

            // The bill's properties indexed by property key; the first wins on duplicate keys.
            Map<String, BizProps> bizPropsMap = bizProps.stream()
                    .collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));


            // 体系
            Long systemId = matchRule.getSystemId();
            // Loaded systems are cached in the caller's map, which queryBalance later reuses.
            FundPlanSystem fundPlanSystem = systemMap.get(systemId);
            if (fundPlanSystem == null) {
                fundPlanSystem = dimRepo.loadSystem(systemId);
                systemMap.put(systemId, fundPlanSystem);
            }
            Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
            List<DimMember> allDimMemberList = orgDim.getAllDimMemberList();

            List<MatchMapping> mappings = matchRule.getMappings();
            // The rule must map the org dimension; get throws otherwise.
            MatchMapping orgMatchMapping = mappings.stream()
                    .filter(item -> item.getDimId().equals(orgDim.getId()))
                    .findFirst()
                    .get();

            String bizProp = orgMatchMapping.getBizProp();
            // The bill must carry the property named by the org mapping. String values are trimmed
            // so padding does not block the comparisons below.
            Object bizPropValueObj = bizPropsMap.get(bizProp).getValue();
            Object bizPropValue = bizPropValueObj instanceof String ? ((String)bizPropValueObj).trim() : bizPropValueObj;


            MatchPropType matchPropType = orgMatchMapping.getMatchPropType();
            // A mapping without a match type compares by name.
            matchPropType = matchPropType == null ? MatchPropType.NAME : matchPropType;

            // 维度成员映射
            DimMemberMapping dimMapping = orgMatchMapping.getDimMapping();

            // Stays null unless a mapping row matches, which sends the bill to the member
            // fallback.
            Long memberId = null;
            if (dimMapping != null) {
                logger.info(String.format("rule:[%s]", JSON.toJSONString(matchRule)));
                logger.info(String.format("dimMapping:[%s]", JSON.toJSONString(dimMapping)));
                List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();

                Object assistBizPropValue = null;
                // The assist value is read only for mappings with an assist entity, and is trimmed
                // like the main value.
                if (dimMapping.isAssistEntity()) {

                    String assistBizProp = orgMatchMapping.getAssistBizProp();
                    assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                    assistBizPropValue = assistBizPropValue instanceof String ? ((String)assistBizPropValue).trim() : assistBizPropValue;

                }

                boolean hasMappingInfo = false;
                // memberId is taken at the start of each pass, and the loop stops on the pass
                // after a match, so it ends holding the matched row's member. Example: rows for
                // members 7 (name A) and 8 (name B) with bill value B give 8.
                for (MappingInfo mappingInfo : dimMappingsInfo) {

                    if (hasMappingInfo) {
                        break;
                    }

                    Long mainId = mappingInfo.getMainId();
                    Long assistId = mappingInfo.getAssistId();
                    memberId = mappingInfo.getMemberId();
                    Map<String, Map<Object, DynamicObject>> baseDataMap = dimMappingBaseDataProvider.getBaseDataMap();
                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.get(dimMapping.getMainEntityType());
                    logger.info(String.format("baseDataMap:[%s],currMap:[%s],keys:[%s],mainId:[%s]", baseDataMap.size(), objectDynamicObjectMap == null ? null : objectDynamicObjectMap.size(), objectDynamicObjectMap == null ? null : JSON.toJSONString(objectDynamicObjectMap.keySet()), mainId));
                    // Reads the base data field named by the lowercase number of the match type
                    // and compares it to the bill's trimmed value.
                    String mainName = dimMappingBaseDataProvider.getBaseData(
                            dimMapping.getMainEntityType(), mainId).getString(matchPropType.getNumber().toLowerCase());

                    String assistName = null;
                    if (dimMapping.isAssistEntity()) {
                        assistName = dimMappingBaseDataProvider.getBaseData(
                                dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getNumber().toLowerCase());
                        assistName = assistName == null ? null : assistName.trim();
                        // With an assist entity, a row whose assist value differs from the bill's
                        // is skipped before the main value is compared.
                        if (assistBizPropValue == null || !assistBizPropValue.equals(assistName)) {
                            continue;
                        }
                    }

                   if (bizPropValue != null && bizPropValue.equals(mainName)) {
                       hasMappingInfo = true;
                   }

                }

                // Without a matching row, memberId is reset. Otherwise it would hold the last
                // row's member and skip the fallback.
                if (hasMappingInfo) {
                    addParamDTO.setReportOrgId(memberId);
                    finalParamDTOs.add(addParamDTO);
                } else {
                    memberId = null;
                }
            }


            // Runs when the rule has no mapping or no row matched. It compares the trimmed name or
            // number of each org member with the bill's value; other match types match nothing.
            if (memberId == null) {
                MatchPropType finalMatchPropType = matchPropType;
                Optional<DimMember> first = allDimMemberList.stream()
                        .filter(item -> {
                            if (finalMatchPropType == MatchPropType.NAME) {
                                return item.getName().trim().equals(bizPropValue);
                            } else if (finalMatchPropType == MatchPropType.NUMBER) {
                                return item.getNumber().trim().equals(bizPropValue);
                            }
                            return false;
                        }).findFirst();
                // No matching member means the bill never reaches the result list.
                if (first.isPresent()) {
                    memberId = first.get().getId();
                    addParamDTO.setReportOrgId(memberId);
                    finalParamDTOs.add(addParamDTO);
                }
            }
        }

        return finalParamDTOs;
    }

    /**
     * Returns the cached system or loads and caches it, so later calls with the same id reuse one
     * instance.
     */
    private FundPlanSystem getFundPlanSystem(Long systemId, Map<Long, FundPlanSystem> fundPlanSystemMap) {
        FundPlanSystem fundPlanSystem;
        fundPlanSystem = fundPlanSystemMap.get(systemId);
        if (Objects.isNull(fundPlanSystem)) {
            fundPlanSystem = dimRepo.loadSystem(systemId);
            fundPlanSystemMap.put(systemId, fundPlanSystem);
        }
        return fundPlanSystem;
    }

    /**
     * Builds one match parameter per add param, carrying the bill, system, rule, the system's
     * dimensions, reporting org and unique id. All of them are matched in a single call.
     */
    private FpmOperateResult<List<MatchDataResultDTO>> getMatchedDataResult(Map<Long, FundPlanSystem> systemMap,
                                                                            List<ExecuteRecordBizAddParamDTO> executeRecordBizAddParamLst) {
        List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(executeRecordBizAddParamLst.size());

        for (ExecuteRecordBizAddParamDTO executeRecordBizAddParam : executeRecordBizAddParamLst) {
            // 根据业务信息，取数规则、版本，得到数据匹配参数，用于和填报数据匹配
            BillBizInfo billBizInfo = executeRecordBizAddParam.getBillBizInfo();
            BillMatchRule matchRule = executeRecordBizAddParam.getMatchRule();
            FundPlanSystem system = getFundPlanSystem(matchRule.getSystemId(), systemMap);
            List<Dimension> dimList = system.getDimList();
            MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
            matchParamDTO.setBillBizInfo(billBizInfo);
            matchParamDTO.setFundPlanSystem(system);
            matchParamDTO.setMatchRule(matchRule);
            matchParamDTO.setDimensionList(dimList);
            matchParamDTO.setReportOrgId(executeRecordBizAddParam.getReportOrgId());
            matchParamDTO.setUniqueId(executeRecordBizAddParam.getUniqueId());
            matchParamDTOS.add(matchParamDTO);
        }

        // 根据单据、版本，执行取数规则，查找匹配的编制数据
        logger.info("开始调用匹配服务");
        //根据取数规则中的映射策略，获取匹配的填报数据
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = controlMatchService.getMatchedData(matchParamDTOS);
        return matchedDataResult;
    }

    /**
     * 是否校验控制策略
     * 1.如果存在执行控制时机，则需要校验当前的编报类型，是否为配置时机内的受控及预占；
     * 2.不为配置时机内的受控及预占的编报类型，则不校验控制策略
     */
    private boolean getNeedCheckStrategy(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        // With no control time there is nothing to check. Otherwise, for example, controlled types
        // [3,5] make report type 4 return false and type 5 return true.
        Long systemId = controlExecuteParam.getSystemId();
        ControlTime controlTime = controlContext.getControlTime(systemId);
        if (Objects.isNull(controlTime)) {
            return false;
        }
        FundPlanSystem system = controlContext.getSystem(systemId);
        List<Long> controlledReportTypeIds = controlTime.getControledReportTypeIds();
        if (EmptyUtil.isEmpty(controlledReportTypeIds)) {
            logger.info("体系{}，执行控制时机没有配置受控及预占的编报类型，所有编报类型都校验控制策略", system.getName());
            return true;
        }
        Long periodTypeId = controlExecuteParam.getReportTypeId();
        return controlledReportTypeIds.contains(periodTypeId);
    }

    /**
     * Builds a placeholder strategy: id 0, enabled, current-period control, no details and no
     * apply orgs. Its single report type is copied from the system's report type with this id.
     * Because details are empty, results built from it have no strategy detail. get throws if the
     * system lacks the report type.
     */
    private ControlStrategy generateControlStrategy(FundPlanSystem fundPlanSystem, Long periodTypeId) {
        ControlStrategy controlStrategy = new ControlStrategy();
        controlStrategy.setId(0L);
        controlStrategy.setSystemId(fundPlanSystem.getId());
        controlStrategy.setName("");
        controlStrategy.setNumber("");
        controlStrategy.setUnAvailableWarn(0);
        controlStrategy.setEnable(Boolean.TRUE);

        ReportType reportType = new ReportType();
        List<ReportPeriodType> reportTypeList = fundPlanSystem.getReportTypeList();
        ReportPeriodType reportPeriodType = reportTypeList.stream()
                .filter(rpd -> Objects.equals(rpd.getReportPeriodId(), periodTypeId))
                .findFirst()
                .get();

        reportType.setId(periodTypeId);
        reportType.setNumber(reportPeriodType.getNumber());
        reportType.setName(reportPeriodType.getName());
        reportType.setPeriodType(reportPeriodType.getPeriodType());
        reportType.setDetailPeriodType(reportPeriodType.getDetailPeriodType());
        controlStrategy.setReportType(Collections.singletonList(reportType));


        controlStrategy.setPeriodControlStrategyType(PeriodControlStrategyType.CURRENT_CONTROL);
        controlStrategy.setControlStrategyDetails(Collections.emptyList());
        controlStrategy.setApplyReportOrgs(Collections.emptyList());
        return controlStrategy;
    }
}
