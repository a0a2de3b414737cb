/*
 * Builds analysis reports, and in full the multi-currency sub-summary report of a fund-plan
 * summary; other report types go to a build service chosen by a factory. loadSumPlanSubReport
 * drives the pipeline: it rebuilds system dimension info, generates a template and an empty
 * report, and derives two exchange-rate tables. It then queries plan rows filtered by the header's
 * selections, recalculates the report, pushes approved amounts up the organisation tree, and
 * computes metric values plus a metric column dimension. Report, header and query objects are
 * passed between the private methods and changed in place, so the order of those calls matters.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;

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
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisCustomService;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildFactory;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.ReportHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @program：tmc-fpm -> AnalysisReportBizService
 * @description：分析报告服务
 * 1、生成报告
 **/
public class AnalysisReportBizService implements IAnalysisReportBizService {


    private static Log logger = LogFactory.getLog(AnalysisReportBizService.class);


    /**
     * Generates templates and reports and recalculates the sub-summary report;
     * loadSumPlanSubReport stops early with the messages of a failed system rebuild or template
     * generation.
     */
    private IAnalysisReportService analysisReportService = new AnalysisReportService();

    /**
     * 取数通用服务
     */
    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();


    /**
     * The repositories are created directly by this class; the dimension repository is only used
     * when loadReport receives no system.
     */
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private IReportRepository reportRepository = new ReportRepository();

    private ITemplateRepository templateRepository = new TemplateRepository();


    /**
     * Supplies the summary parameter configuration, summary plan records and approved-amount
     * records used by the sub-summary path.
     */
    private ISumPlanRepository iSumPlanRepository = new SumPlanRepository();



    /**
     * The report type argument is written to the header only when the header carries none, so a
     * type already on the header wins; the build then runs without a custom service.
     */
    @Override
    public FpmOperateResult<Report> loadReport(AnalysisReportType type, AnalysisHeader headerInfo, FundPlanSystem system) {
        if (Objects.isNull(headerInfo.getAnalysisReportType())) {
            headerInfo.setAnalysisReportType(type);
        }
        return loadReport(headerInfo, system, null);
    }

    /**
     * Loads the fund-plan system from the header's body system id when none is passed, then lets
     * the factory pick a build service for the system, header and optional custom service; its
     * analysis report is always wrapped as a success.
     */
    @Override
    public FpmOperateResult<Report> loadReport(AnalysisHeader headerInfo, FundPlanSystem system, AnalysisCustomService analysisCustomService) {
        if (Objects.isNull(system)) {
            system = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        }
        AnalysisReportDataBuildService service = AnalysisReportDataBuildFactory.getService(system, headerInfo, analysisCustomService);
        AnalysisReport analysisReport = service.getAnalysisReport();
        return FpmOperateResult.success(analysisReport);
    }

    /**
     * 创建多币别场景的原始币别-汇总币别之间的转换关系
     *
     * @param report 报告
     * @param headerInfo 抬头参数
     */
    private Map<Long, Map<Long, BigDecimal>> initSumPlanSubReportExchangeRate(Report report, AnalysisHeader headerInfo) {

        // 获取系统下的汇总参数配置
        List<SumPlanParamConfig> sumPlanParamConfigList = iSumPlanRepository.loadSumConfigBySystem(headerInfo.getBodySystemId(), Collections.singleton(headerInfo.getReportTypeId()),false);
        // The configuration list is loaded for the header's system and its single report type; an
        // empty result aborts with a business exception before any rate is looked up.
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            throw new KDBizException(ResManager.loadKDString("缺少汇总参数配置，请先进行维护。",
                    "AnalysisReportBizService_1","tmc-fpm-business",new Object[0]));
        }


        // 获取报告模板上币别维度的成员
        report.setExchangeRateDate(headerInfo.getExchangeRateDate());
        // The rate date and rate table are copied onto the report here because
        // initReportExchangeRate reads them from the report afterwards, so this method has to run
        // before it.
        report.setExchangeRateTableId(headerInfo.getExchangeRateTableId());
        // The template must carry a currency dimension, otherwise findAny().get() throws; its
        // member scope lists the currencies the report shows.
        TemplateDim currencyTpl = report.getTemplate().getAllTemplateDim().stream().
                filter(tpl -> Objects.equals(tpl.getDimType(), DimensionType.CURRENCY)).findAny().get();

        // 查询币别映射关系
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        // Only the first configuration is used, and it must hold an entry for the header's summary
        // organisation, otherwise get() throws.
        SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(item -> item.getOrgMemberId().equals(headerInfo.getSumReportOrg())).findAny().get();
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
        // The result maps each template currency member id to an inner map from the currency
        // member ids whose amounts roll into it to the rate that converts them.
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = new HashMap<>(4);
        // 无币别映射关系，原始币别等于汇总币别
        if (Objects.isNull(currencyMapCase)) {
            // Without a currency mapping each currency only rolls into itself, so every template
            // currency gets a single self-entry with rate 1.
            currencyTpl.getMemberScope().forEach(currencyId ->{
                Map<Long, BigDecimal> currRateMap = new HashMap<>(2);
                currRateMap.put(currencyId, BigDecimal.ONE);
                sumCurrencyRateMap.put(currencyId,currRateMap);
            });
            return sumCurrencyRateMap;
        }

        // All summary and sub currency member ids, plus the template currencies, are gathered so
        // one query can resolve them to the base-data currency ids (sourceid) that the rate lookup
        // needs.
        Set<Long> currencyIdList = new HashSet<>(8);
        List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
        for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
            // 汇总币别
            Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
            // 子币别
            List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
            currencyIdList.add(sumCurrencyId);
            currencyIdList.addAll(subOrgReportCurrencyId);
        }
        currencyIdList.addAll(currencyTpl.getMemberScope());
        DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query("fpm_member", String.join(",", "id", "sourceid"), new QFilter[]{new QFilter("id", "in", currencyIdList)});
        Map<Long,Object> idAndSourceIdMap = currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));

        // Missing rates are collected instead of thrown one at a time, so the user sees every
        // absent currency pair in a single message.
        List<String> errMsg = new ArrayList<>(5);
        // 计算转换关系
        for (Long sourceCurrencyId : currencyTpl.getMemberScope()) {
            // 无币别映射，源币别与目标币别一致，汇率为1
            Optional<SumPlanParamConfigInfo.CurrencyMapCaseInfo> sumCurrencyOpt = currencyMapCase.getCurrencyMapCaseInfoList().stream().
                    filter(item -> sourceCurrencyId.compareTo(item.getSumCurrencyId()) == 0)
                    .findAny();
            // A template currency that is not a summary currency in the mapping keeps only itself
            // at rate 1. Example: with template currencies A and B and one mapping row summing A,
            // B and C into A, the result is A → {A: 1, B: rate B→A, C: rate C→A} and B → {B: 1}.
            if (!sumCurrencyOpt.isPresent()) {
                BigDecimal exchangeRate = BigDecimal.ONE;
                Map<Long, BigDecimal> currRateMap = new HashMap<>(2);
                currRateMap.put(sourceCurrencyId,exchangeRate);
                sumCurrencyRateMap.put(sourceCurrencyId, currRateMap);
                continue;
            }
            Map<Long, BigDecimal> currRateMap = new HashMap<>(4);
            // 有币别映射，获取子币别
            List<Long> subOrgReportCurrencyId = sumCurrencyOpt.get().getSubOrgReportCurrencyId();
            // Each sub currency gets an inner entry; a sub currency equal to the summary currency
            // is given rate 1 without a lookup.
            for (Long subCurrencyId : subOrgReportCurrencyId) {
                // 子币别与汇总币别相同，汇率为1
                if (sumCurrencyOpt.get().getSumCurrencyId().compareTo(subCurrencyId) == 0) {
                    BigDecimal exchangeRate = BigDecimal.ONE;
                    currRateMap.put(subCurrencyId, exchangeRate);
                    continue;
                }

                // 获取汇率
                Object subSourceId = idAndSourceIdMap.get(subCurrencyId);
                // 目标币别
                Object targetSourceId = idAndSourceIdMap.get(sumCurrencyOpt.get().getSumCurrencyId());
                // The rate is fetched from the header's rate table for the header's date, in the
                // direction sub currency to summary currency, using the base-data ids resolved
                // above.
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(headerInfo.getExchangeRateTableId(), (Long) subSourceId, (Long) targetSourceId, headerInfo.getExchangeRateDate());
                // When no rate exists, both currencies are loaded only to name them in the
                // message, and the sub currency is left out of the inner map.
                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(subSourceId, "bd_currency");
                    DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetSourceId, "bd_currency");
                    errMsg.add(String.format(ResManager.loadKDString("%1$s和%2$s币别之间缺少转换汇率，请先进行维护。",
                            "AnalysisReportBizService_2","tmc-fpm-business",new Object[0]),sourceCurrency.getString("name"),targetCurrency.getString("name")));
                    continue;
                }
                currRateMap.put(subCurrencyId,exchangeRate);
            }
            // The inner map is stored even when some of its rates were missing, but the check
            // below then throws, so a map with missing rates is never returned.
            sumCurrencyRateMap.put(sourceCurrencyId, currRateMap);
        }

        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(String.join("\n", errMsg));
        }
        return sumCurrencyRateMap;
    }


    /**
     * 汇率转换 原始币别-汇总币别
     * @param report 报表
     * @param targetCurrencySourceId 系统币别sourceId
     */
    private void initReportExchangeRate(Report report, Long targetCurrencySourceId){

        // Produces a rate into the system currency for each template currency member, stored on
        // the report keyed by member id; it reads the rate table and date that
        // initSumPlanSubReportExchangeRate copied onto the report.
        TemplateDim currencyTpl = report.getTemplate().getAllTemplateDim().stream().
                filter(tpl -> Objects.equals(tpl.getDimType(), DimensionType.CURRENCY)).findAny().get();

        // When the currency dimension is not marked include-sum, every member is given rate 1 and
        // no lookup happens.
        boolean existIncludeSum = currencyTpl.isIncludeSum();
        List<Long> currencyMemberIds = currencyTpl.getMemberScope();
        // Member ids are resolved to base-data currency ids so they can be compared with the
        // system currency, which the caller passes as a base-data id.
        DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query("fpm_member", String.join(",", "id", "sourceid"), new QFilter[]{new QFilter("id", "in", currencyMemberIds)});
        Map<Long,Object> idAndSourceIdMap = currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(4);
        List<String> errMsg = new ArrayList<>(1);
        for (Long currencyMemberId : currencyMemberIds) {
            // A member whose base-data currency equals the system currency, or any member when
            // include-sum is off, falls to the else branch with rate 1; the others need a rate
            // from the report's table for the report's date.
            Long sourceCurrencySourceId = (Long) idAndSourceIdMap.get(currencyMemberId);
            // 含汇总维度，且源币别与系统币别不一致
            if (existIncludeSum && sourceCurrencySourceId.compareTo(targetCurrencySourceId) != 0) {
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencySourceId, targetCurrencySourceId, report.getExchangeRateDate());
                // A missing rate is recorded with both currency names and the member is skipped;
                // after the loop the whole batch of messages is thrown and no map is set on the
                // report.
                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencySourceId, "bd_currency");
                    DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetCurrencySourceId, "bd_currency");
                    errMsg.add(String.format(ResManager.loadKDString("%1$s和%2$s币别之间缺少转换汇率，请先进行维护。",
                            "AnalysisReportBizService_3","tmc-fpm-business",new Object[0]),sourceCurrency.getString("name"),targetCurrency.getString("name")));
                    continue;
                }
                exchangeRateMap.put(currencyMemberId,exchangeRate);

            } else {
                exchangeRateMap.putIfAbsent(currencyMemberId, BigDecimal.ONE);
            }
        }
        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(String.join("\n", errMsg));
        }
        report.setExchangeRateMap(exchangeRateMap);
    }

    /**
     * The steps run in a fixed order: system rebuild and template generation can end it with their
     * messages, the two exchange-rate steps follow report generation because they read the
     * report's template, and data building precedes calculation, which precedes the
     * approved-amount roll-up and metric evaluation.
     */
    @Override
    public FpmOperateResult<Report> loadSumPlanSubReport(AnalysisHeader headerInfo, FundPlanSystem system, IFpmPageCacheService cacheService) {
        //1、重构系统维度信息
        FpmOperateResult<Void> rebuildSystemInfoResult = analysisReportService.rebuildSystemInfo(system, AnalysisReportType.MULTI, headerInfo);
        if (!rebuildSystemInfoResult.isSuccess()) {
            return FpmOperateResult.error(rebuildSystemInfoResult.getMessageList());
        }
        //2、生成子汇总报告模板
        FpmOperateResult<ReportTemplate> tAnalysisTemplate = analysisReportService.generateSumPlanSubReportTemplate(system, headerInfo, cacheService);
        if (!tAnalysisTemplate.isSuccess()) {
            return FpmOperateResult.error(tAnalysisTemplate.getMessageList());
        }

        //3、生成子汇总报告
        FpmOperateResult<Report> tAnalysisReport = analysisReportService.generateAnalysisReport(tAnalysisTemplate.getData(), headerInfo);
        Report report = tAnalysisReport.getData();

        // The detail period type is cleared unless the header asks for the detail report type;
        // buildSumPlanSubReportData likewise only expands periods to their children in that case.
        if (!headerInfo.isContainDetailReportType()) {
            report.getReportPeriodType().setDetailPeriodType(null);
        }

        //多原币别--报告初始化原始币别-汇总币别信息
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = initSumPlanSubReportExchangeRate(report, headerInfo);
        // 多币别--完成原始币别-汇总币别汇率转换
        initReportExchangeRate(report,system.getCurrencyId());

        //4、基于抬头信息构建报告数据
        buildSumPlanSubReportData(system, report, headerInfo, cacheService);

        logger.info(String.format("查询到的报表数据，【%s】", ReportHelper.getLoggerInfo(report, system)));

        //5、计算指标
        SumPlanInfo sumPlanInfo = SumPlanInfo.builder()
                .report(report)
                .system(system)
                .currencyRateMap(sumCurrencyRateMap)
                .build();
        // The calculation receives the report, the system and the summary-currency rate map; the
        // report it returns replaces the local one, so the later steps work on the recalculated
        // object.
        FpmOperateResult<Report> reportFpmOperateResult = analysisReportService.calculateSumPlanSubReport(sumPlanInfo, headerInfo);
        report = reportFpmOperateResult.getData();
        logger.info(String.format("重新计算后的报表数据，【%s】", ReportHelper.getLoggerInfo(report, system)));

        // 处理关联报表数据
        dealRelationReportData(headerInfo, system,report);

        logger.info(String.format("汇总核定金额后的报表数据, 【%s】", ReportHelper.getLoggerInfo(report, system)));
        // Metric values are computed after the approved-amount roll-up, from the row values as
        // they stand at that point.
        updateMetricIfShowApprovedAmt(report, cacheService, system);

        return FpmOperateResult.success(report);
    }

    /**
     * 基于抬头信息构建子汇总报表中的数据
     *
     * @param headerInfo 抬头参数
     */
    @SuppressWarnings("unchecked")
    private void buildSumPlanSubReportData(FundPlanSystem system, Report report, AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        //构建查询条件
        SumPlanParamConfig sumPlanParamConfig = iSumPlanRepository.loadSumConfigBySystem(headerInfo.getBodySystemId(), headerInfo.getReportTypeId());
        // Unlike the list lookup used for the rate map, this loads a single configuration for the
        // system and report type; it is needed below both for the currency mapping and for finding
        // audited sub-summary organisations.
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            throw new KDBizException(ResManager.loadKDString("缺少汇总参数配置，请先进行维护。",
                    "AnalysisReportBizService_4","tmc-fpm-business",new Object[0]));
        }

        // dimIdList and dimValList are parallel: the value list at index i restricts the dimension
        // at index i, and a system dimension without a header selection gets no entry at all.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        List<Dimension> dimIdList = new ArrayList<>(0);
        List<List<Object>> dimValList = new ArrayList<>(0);
        // 获取报告模板
        ReportTemplate template = report.getTemplate();
        List<Dimension> dimList = system.getDimList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Stays empty unless the header selects organisations; it is later used to pick the
        // audited sub-summary organisations.
        Set<Long> orgMemberIdSet = Collections.EMPTY_SET;
        for (Dimension dimension : dimList) {
            // The subject dimension is added whenever the system has one and is restricted to the
            // template's subject members, whatever the header selects; queryFixSubData4SumSub
            // expects it in the query.
            if (DimensionType.SUBJECTS == dimension.getDimType()) {
                dimIdList.add(dimension);
                TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
                dimValList.add(templateDim.getMemberScope().stream().collect(Collectors.toList()));
            } else if (DimensionType.PERIOD == dimension.getDimType() && CollectionUtils.isNotEmpty(headerInfo.getPeriodId())) {
                dimIdList.add(dimension);

                TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
                // 选择期间类型对应的多层级期间成员
                Long reportTypeId = headerInfo.getReportTypeId();
                // The header's report type id selects the period type; its granularity and report
                // period id pick the matching members beneath each top-level period member.
                ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
                // 选择的期间粒度
                PeriodType periodType = reportPeriodType.getPeriodType();
                List<PeriodMember> reportPeriodMemList = new ArrayList<>(5);
                List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
                for (PeriodMember periodMember : periodList) {
                    // 找到所选期间类型对应的期间成员
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
                    // For month-week reporting, year-week members under the same report period are
                    // collected as well.
                    if (PeriodType.MONTH_WEEK == periodType) {
                        reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
                    }
                }
                // Only members in the template's period scope are kept; with the detail report
                // type selected they are then replaced by all their child members, so the query
                // targets the child periods instead of the selected ones.
                List<PeriodMember> periodMemberList = reportPeriodMemList.stream().filter(item -> templateDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());
                if (headerInfo.isContainDetailReportType()) {
                    periodMemberList = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(item -> (PeriodMember) item).collect(Collectors.toList());
                }
                dimValList.add(periodMemberList.stream().map(item -> item.getId()).collect(Collectors.toList()));
            } else if (DimensionType.ORG == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getOrg())) {
                // 如果选择上层组织，则重写一下维度值，加上所有下级成员Id
                dimIdList.add(dimension);
                // The selected organisation members are kept and the results of getAllChildMember
                // are appended; collecting into a set drops a member that is both selected and
                // below another selected member.
                List<DimMember> orgMemberList = dimension.getAllDimMemberList();
                List<DimMember> orgMemList = orgMemberList.stream().filter(item -> headerInfo.getOrg().contains(item.getId())).collect(Collectors.toList());
                orgMemList.addAll(orgMemList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList()));
                orgMemberIdSet = orgMemList.stream().map(DimMember::getId).collect(Collectors.toSet());
                dimValList.add(orgMemberIdSet.stream().collect(Collectors.toList()));
            } else if (DimensionType.CURRENCY == dimension.getDimType() && CollectionUtils.isNotEmpty(headerInfo.getCurrency())) {
                // 查询抬头上的币别
                // 获取汇总币别关联的原始币别
                SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(item -> item.getOrgMemberId().equals(headerInfo.getSumReportOrg())).findAny().get();
                SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
                // Without a currency mapping for the summary organisation, only the header's
                // currencies are queried.
                if (Objects.isNull(currencyMapCase)) {
                    // 从查询条件中添加币别
                    dimIdList.add(dimension);
                    // 添加币别维度
                    dimValList.add(headerInfo.getCurrency().stream().collect(Collectors.toList()));
                    continue;
                }
                // 该币别作为汇总币别时，加上其映射的子币别
                Set<Object> currencyIdList = new HashSet<>(8);
                // A selected currency that is a summary currency also brings in every sub currency
                // mapped to it, whose amounts the rate map converts into it; the set drops
                // repeats. Example: selecting A where A sums B and C queries A, B and C.
                for (Long reportCurrencyId : headerInfo.getCurrency()) {
                    currencyIdList.add(reportCurrencyId);
                    Optional<SumPlanParamConfigInfo.CurrencyMapCaseInfo> sumCurrencyOpt = currencyMapCase.getCurrencyMapCaseInfoList()
                            .stream()
                            .filter(item -> reportCurrencyId.compareTo(item.getSumCurrencyId()) == 0)
                            .findAny();
                    sumCurrencyOpt.ifPresent(currencyMapCaseInfo -> currencyIdList.addAll(currencyMapCaseInfo.getSubOrgReportCurrencyId()));
                }
                dimIdList.add(dimension);
                dimValList.add(currencyIdList.stream().collect(Collectors.toList()));
            } else if (DimensionType.SETTLEMENT_TYPE == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getSettlementMethod())) {
                dimIdList.add(dimension);
                // 添加结算方式维度
                dimValList.add(headerInfo.getSettlementMethod().stream().collect(Collectors.toList()));
            } else if (DimensionType.COMPANY == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCompany())) {
                dimIdList.add(dimension);
                // 添加公司维度
                dimValList.add(headerInfo.getCompany().stream().collect(Collectors.toList()));
            } else if (DimensionType.CUSTOM == dimension.getDimType() && !MapUtils.isEmpty(headerInfo.getCustomDimension())) {
                // 添加自定义维度
                List<Long> members = headerInfo.getCustomDimension().get(dimension.getNumber());
                // A custom dimension is only filtered when the header lists members for it under
                // the dimension's number.
                if (CollectionUtils.isNotEmpty(members)) {
                    dimIdList.add(dimension);
                    dimValList.add(members.stream().collect(Collectors.toList()));
                }
            }
        }

        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(true);
        // The report period comes from the page cache key reportperiod; Long.valueOf throws if
        // that entry is missing or not numeric.
        queryObject.setReportPeriodId(Long.valueOf(cacheService.get("reportperiod")));
        Set<Long> reportSumIdSet = new HashSet<>(2, 1.0F);
        reportSumIdSet.add(headerInfo.getReportSumId());
        // The summary report is loaded only to read its process status; get(0) expects it to
        // exist.
        Report originalReport = reportRepository.loadSimpleReport(reportSumIdSet, t -> t.setNeedTemplate(true)).get(0);
        List<ReportStatus> reportStatusList = new ArrayList<>(2);
        Collections.addAll(reportStatusList, ReportStatus.REPORTING, ReportStatus.ENABLE);
        List<ReportDataQueryResult> resultList;
        // For an audited summary, rows come from all reports in reporting or enabled status that
        // match the filters, with no restriction by report id.
        if (ReportProcessStatus.AUDIT == originalReport.getProcessStatus()) {
            // 按报告状态查询数据
            queryObject.setReportStatuss(reportStatusList);
            resultList = this.reportDataQueryService.queryReportData(queryObject);
        } else { // 获取汇总报告的数据+已审核子汇总组织下的数据
            // 先获取汇总报告的数据
            queryObject.setReportIdS(Collections.singletonList(headerInfo.getReportSumId()));
            // Otherwise the first query reads the summary report's own rows by id, with no status
            // filter.
            resultList = this.reportDataQueryService.queryReportData(queryObject);

            // On a non-audited summary, the org entry in the query is replaced by the audited
            // sub-summary orgs before the second query. When the header has no org selected, no
            // org dimension was added and there is no sub-summary org to query, so only the
            // summary report's own rows are loaded.
            OptionalInt idx = IntStream
                    .range(0, dimIdList.size())
                    .filter(i -> DimensionType.ORG == dimIdList.get(i).getDimType())
                    .findAny();
            if (idx.isPresent()) {
                List<Long> subAuditedReportOrgList = listSubAuditedReportOrg(sumPlanParamConfig, orgMemberIdSet, headerInfo.getSumReportOrg(), queryObject.getReportPeriodId());
                queryObject.getDimValList().set(idx.getAsInt(), subAuditedReportOrgList.stream().collect(Collectors.toList()));
                // 查询已汇总的子报表对应状态下的数据
                queryObject.setReportIdS(null);
                queryObject.setReportStatuss(reportStatusList);
                resultList.addAll(this.reportDataQueryService.queryReportData(queryObject));
            }
        }
        List<ReportData> reportDataList = report.getReportDataList();
        reportDataList.addAll(converterToReportDataByTemplate(resultList, allTemplateDim));

        //查询固定子表上设定的明细层数据
        queryObject.setEffectFlag(true);
        // The same query object, including any organisation values and statuses changed above, is
        // reused with the effect flag set for the fixed sub-table query.
        reportDataList.addAll(queryFixSubData4SumSub(system, queryObject, allTemplateDim, headerInfo));
    }

    /**
     * 查询固定子表的数据，仅返回上级科目在模板上配置为明细录入的数据
     */
    private List<ReportData> queryFixSubData4SumSub(FundPlanSystem system, ReportDataQueryObject queryParamObj, List<TemplateDim> allTemplateDim, AnalysisHeader headerInfo) {

        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        List<Dimension> dimIdList = queryParamObj.getDimIdList();
        List<List<Object>> dimValList = queryParamObj.getDimValList();
        List<ReportData> finalReportDataList = new ArrayList<>(16);

        // The subject dimension is looked up in the query's dimension list; get() would throw if
        // it were absent.
        Optional<Dimension> accountOptional = dimIdList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
        int index = dimIdList.indexOf(accountOptional.get());
        List<Object> subjectList = dimValList.get(index);
        // Fixed sub-table rows are only fetched when the header selects subjects; otherwise the
        // method returns an empty list. Removing and re-adding subjectList at the same index
        // leaves the subject values equal to the template scope.
        if (CollectionUtils.isNotEmpty(headerInfo.getSubjects())) { // 查询是否选择了科目
            index = dimIdList.indexOf(accountOptional.get());
            dimValList.remove(index);
            dimValList.add(index, subjectList);
            // The shared query object is switched from the main table to fixed-template
            // sub-tables; the caller does not use it after this call.
            queryParamObj.setMainTable(false);
            queryParamObj.setTemplateType(TemplateType.FIXED);
            List<ReportDataQueryResult> fixSubDataList = this.reportDataQueryService.queryReportData(queryParamObj);
            List<ReportData> fixSubReportDataList = converterToReportDataByTemplate(fixSubDataList, allTemplateDim);
            // The distinct report ids of the fetched rows are loaded with their templates so each
            // row's parent template can be found.
            Set<Long> fixSubReportDataId = fixSubDataList.stream().map(ReportDataQueryResult::getReportId).collect(Collectors.toSet());
            // 获取report对象
            reportNeedPropDTO.setNeedTemplate(true);
            List<Report> reportList = this.reportRepository.loadSimpleReport(fixSubReportDataId, reportNeedPropDTO);
            if (CollectionUtils.isNotEmpty(reportList)) {
                Map<Long, Report> fixReportMap = reportList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
                // 待查询的模板id
                Set<Long> templateIdSet = fixReportMap.values().stream().map(Report::getParentTemplateId).collect(Collectors.toSet());
                // 获取模板
                List<ReportTemplate> reportTemplates = this.templateRepository.loadTemplate(new ArrayList(templateIdSet));
                // Account settings are indexed by template id and then by account member id; toMap
                // throws if a template lists the same account member twice.
                Map<Long, Map<Long, TemplateAccountSetting>> templateMap = reportTemplates.stream().collect(Collectors.toMap(item -> item.getId(), item -> {
                    List<TemplateAccountSetting> accountSettings = item.getAccountSettings();
                    // 按科目成员归集科目设置
                    Map<Long, TemplateAccountSetting> accountSettingMap = accountSettings.stream().collect(Collectors.toMap(currItem -> currItem.getAccountMemId(), Function.identity()));
                    return accountSettingMap;
                }));

                // 筛选出上级科目为明细录入的数据
                for (ReportData reportData : fixSubReportDataList) {
                    // A converted row is kept when any ancestor of its subject has a detail-input
                    // setting on the row's parent template. Example: subject X under Y under Z
                    // with Y set to detail input keeps the row, and if Z also qualifies the
                    // anyMatch check still keeps it only once.
                    Report report = fixReportMap.get(reportData.getReportId());
                    Long parentTemplateId = report.getParentTemplateId();
                    Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                    AccountMember accountMember = accountDim.getDimMemberByDimId(AccountMember.class, (Long) accountId);
                    List<DimMember> allParentMember = accountMember.getAllParentMember();
                    Map<Long, TemplateAccountSetting> currAccountSetMap = templateMap.get(parentTemplateId);
                    for (DimMember dimMember : allParentMember) {
                        TemplateAccountSetting templateAccountSetting = currAccountSetMap.get(dimMember.getId());
                        if (templateAccountSetting != null
                                && templateAccountSetting.getInputType() == ReportInputType.DETAIL_INPUT
                                && !finalReportDataList.stream().anyMatch(item -> item.getId().equals(reportData.getId()))) {
                            finalReportDataList.add(reportData);
                        }
                    }

                }
            }
        }
        return finalReportDataList;
    }


    /**
     * @param resultList          待进行转换的数据
     * @param allTemplateDimItems 对应的模板维度
     * @return 转换后的报表数据
     */
    private List<ReportData> converterToReportDataByTemplate(List<ReportDataQueryResult> resultList, List<TemplateDim> allTemplateDimItems) {
        List<ReportData> result = new ArrayList<>(resultList.size());
        logger.info(String.format("查询到的数据-converterToReportData，【%s】", JSON.toJSONString(resultList)));
        // A row is dropped when its plan, actual, lock, apply-plan, original-plan and offset
        // amounts are all zero; the report-plan amount is not part of this test.
        for (ReportDataQueryResult reportDataQueryResult : resultList) {

            // 各金额均为0的数据过滤掉
            if (reportDataQueryResult.getPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getActAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getLockAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getApplyPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getOriginalPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getOffsetAmt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // The two lists stay paired: a result dimension whose id matches a template dimension
            // contributes both its value and that template dimension, and a dimension absent from
            // the template is dropped from the row. The order follows the query result, not the
            // template.
            List<Object> currDimValList = new ArrayList<>(allTemplateDimItems.size());
            List<TemplateDim> currDimList = new ArrayList<>(allTemplateDimItems.size());

            List<Object> originDimValList = reportDataQueryResult.getDimValList();
            List<Long> originDimIdList = reportDataQueryResult.getDimIdList();
            // 对齐维度值顺序
            for (int i = 0; i < originDimIdList.size(); i++) {
                Long dimId = originDimIdList.get(i);
                OptionalInt dimTplIdxOpt = IntStream.range(0, allTemplateDimItems.size()).filter(idx -> allTemplateDimItems.get(idx).getDimensionId().compareTo(dimId) == 0).findAny();
                if (dimTplIdxOpt.isPresent()) {
                    currDimList.add(allTemplateDimItems.get(dimTplIdxOpt.getAsInt()));
                    currDimValList.add(originDimValList.get(i));
                }
            }

            ReportData reportData = new ReportData();
            reportData.setId(reportDataQueryResult.getId());
            reportData.setActAmt(reportDataQueryResult.getActAmt());
            reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.setLockAmt(reportDataQueryResult.getLockAmt());
            // A missing report-plan amount becomes zero, while the original-plan amount is taken
            // from the query's apply-plan amount.
            reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt() == null ? BigDecimal.ZERO : reportDataQueryResult.getReportPlanAmt());
            reportData.setOriginalPlanAmt(reportDataQueryResult.getApplyPlanAmt());
            // The version is set one above the stored version.
            reportData.setVersion(reportDataQueryResult.getVersion().intValue() + 1);
            reportData.setDimValList(currDimValList);
            // The report period id is the id of the row's period template dimension, so a period
            // dimension has to be present both on the template and in the result.
            reportData.setReportPeriodId(currDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get().getId());
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());
            reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.setDimList(currDimList);
            result.add(reportData);
        }
        logger.info(String.format("查询到的数据-converterResult，【%s】", JSON.toJSONString(result)));
        return result;
    }

    /**
     * 计算报表数据的指标值，并根据是否显示核定额度设置模板上的指标维度
     */
    private void updateMetricIfShowApprovedAmt(Report report, IFpmPageCacheService cacheService, FundPlanSystem system) {
        // Collects the members of every metric dimension in the system, not only the main one.
        List<MetricMember> metricMembers = system.getDimList().stream().
                filter(dimension -> dimension.getDimType() == DimensionType.METRIC).
                map(Dimension::getAllDimMemberList).flatMap(Collection::stream).map(dimMember -> (MetricMember) dimMember).collect(Collectors.toList());

        // 没指标维度就不更新
        if (CollectionUtils.isEmpty(metricMembers)) {
            return;
        }

        // 需要计算指标值
        for (ReportData reportData : report.getReportDataList()) {
            // Every metric member is evaluated for every row, whatever the display filter below
            // keeps.
            for (MetricMember metricMember : metricMembers) {
                reportData.putMetricVal(metricMember.getId(), MetricValueUtils.getMetricValue(metricMember.getTemplateMetricType(), reportData));
            }
        }

        // The cache flag showlimit switches the visible metrics: true shows the report-plan and
        // original-plan metrics; anything else, including a missing entry that parseBoolean reads
        // as false, shows the plan metric only.
        boolean isShowApprovedAmt = Boolean.parseBoolean(cacheService.get("showlimit"));
        Predicate<MetricMember> memberScopeFilter = metricMember1 -> isShowApprovedAmt ? ((metricMember1.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT) || (metricMember1.getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT)) : (metricMember1.getTemplateMetricType() == TemplateMetricType.PLANAMT);
        List<Long> memberScope = metricMembers.stream()
                .filter(memberScopeFilter)
                .map(DimMember::getId)
                .collect(Collectors.toList());

        Dimension metricMainDim = system.getMainDimList().stream().filter(dimension -> dimension.getDimType() == DimensionType.METRIC).findAny().get();
        // The metric dimension is placed one level below the deepest column dimension; for column
        // levels 1 and 2 it gets level 3. getAsInt throws if the template has no column dimension.
        int metricDimLevel = 1 + report.getTemplate().getColDimList().stream().mapToInt(TemplateDim::getLevel).max().getAsInt();

        TemplateDim metricTplDim = new TemplateDim();
        metricTplDim.setDimensionId(metricMainDim.getId());
        metricTplDim.setDimensionName(metricMainDim.getName());
        metricTplDim.setDetailDim(false);
        metricTplDim.setIncludeSum(false);
        metricTplDim.setVisible(true);
        metricTplDim.setExpand(false);
        metricTplDim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        metricTplDim.setLocation(DimLocation.COL);
        metricTplDim.setLevel(metricDimLevel);
        metricTplDim.setDimType(DimensionType.METRIC);
        metricTplDim.setMemberScope(memberScope);
        // The new dimension refers to the main metric dimension only, is fixed-member and visible,
        // and is set on the template as its metric template dimension.
        report.getTemplate().setMetricTplDim(metricTplDim);
    }

    /**
     * 更新关联报表的数据
     *
     * @param report  报告
     * @param header  抬头
     */
    private void dealRelationReportData(AnalysisHeader header, FundPlanSystem fundPlanSystem,Report report) {
        // Nothing is rolled up when the report has no rows or the header names no summary record;
        // a record already in enabled status is also left alone.
        if (CollectionUtils.isEmpty(report.getReportDataList()) || Objects.isNull(header.getReportSumRecordId())) {
            return;
        }
        SumPlanRecord sumPlanRecord = iSumPlanRepository.load(header.getReportSumRecordId());
        if(sumPlanRecord.getReportStatus() == ReportStatus.ENABLE){
            return;
        }

        // Approved amounts come from the record's approval entry; without one, or when it lists no
        // report data ids, the report is left unchanged.
        ApprovedAmountRecord approvedAmountRecord = iSumPlanRepository.loadApprovedAmtBySumId(sumPlanRecord.getId());
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            return;
        }
        logger.info("存在核定记录，{}", approvedAmountRecord.getSumPlanRecordId());

        List<Long> approvedAmtRDIdList = approvedAmountRecord.getAmountAmtInfoList()
                                                                     .stream()
                                                                     .map(ApprovedAmountAmtInfo::getAmtDetailInfoList).flatMap(Collection::stream)
                                                                     .map(ApprovedAmountAmtDetailInfo::getReportDataId).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(approvedAmtRDIdList)) {
            logger.info("核定记录{}汇总额度核定信息不存在", approvedAmountRecord.getSumPlanRecordId());
            return;
        }

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(approvedAmtRDIdList);
        // The approved rows are read back by id because the roll-up needs their dimension values
        // and amount units.
        List<ReportDataQueryResult> relationDataResult = reportDataQueryService.queryReportData(queryObject);
        List<ReportData> relationList = kd.tmc.fpm.business.helper.ReportHelper.convert(relationDataResult);

        // Only details not flagged as eval details enter the amount map, keyed by report data id;
        // rows without such an entry are filtered out next. toMap throws on a repeated report data
        // id.
        Map<Long, BigDecimal> approvedAmtMap = approvedAmountRecord.getAmountAmtInfoList()
                                                                          .stream()
                                                                          .map(ApprovedAmountAmtInfo::getAmtDetailInfoList).flatMap(Collection::stream)
                                                                          .filter(item -> !item.getEvalDetail())
                                                                          .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, ApprovedAmountAmtDetailInfo::getApprovedAmt));
        List<ReportData> approveAmtRDList =  relationList.stream().filter(item -> approvedAmtMap.containsKey(item.getId())).collect(Collectors.toList());
        // 计算关联报表
        fillRelateReportData(fundPlanSystem, approvedAmtMap, approveAmtRDList);

        // Tracks which summary rows have already been reset: the first amount pushed to a row
        // zeroes its original-plan and plan amounts, later ones add on. Example: a row holding 500
        // that receives 100 and then 50 ends with 150 in both fields.
        Set<Long> reportDataIdSet = new HashSet<>(16);
        // 明细转汇总function
        BiConsumer<ReportData, BigDecimal> consumer = (reportData, amt) -> {
            if (reportDataIdSet.add(reportData.getId())) {
                reportData.setOriginalPlanAmt(BigDecimal.ZERO);
                reportData.setPlanAmt(BigDecimal.ZERO);
            }
            reportData.setOriginalPlanAmt(reportData.getOriginalPlanAmt().add(amt));
            reportData.setPlanAmt(reportData.getPlanAmt().add(amt));
        };
        // 生成核定和内部相抵金额的数据
        Function<List<ReportData>, String> approvedAmtDataFunction = getBuildApprovedAndInnerCancelAmtDataFunction(report, fundPlanSystem, sumPlanRecord, approvedAmtMap, consumer);
        // Applying the function writes the rolled-up amounts into the report's rows through the
        // consumer.
        approvedAmtDataFunction.apply(approveAmtRDList);
    }

    /**
     * 根据核定数据计算关联的报表数据，并补充到核定金额集合和核定报表数据集合中
     *
     * @param fundPlanSystem              系统实例
     * @param approvedAmtMap              核定金额集合
     * @param originalApproveAmtRDList    核定报表数据集合
     */
    private void fillRelateReportData(
            FundPlanSystem fundPlanSystem,
            Map<Long, BigDecimal> approvedAmtMap,
            List<ReportData> originalApproveAmtRDList) {

        // New ReportData objects are built from the approved rows as calculation sources, each
        // with its original-plan amount set to its approved amount, or zero if none.
        List<ReportData> sourceReportDataList = new ArrayList<>(originalApproveAmtRDList.size());

        // 以核定金额作为关联计算的源数据
        for (ReportData approveAmtRD : originalApproveAmtRDList) {
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            reportData.setOriginalPlanAmt(approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }

        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(fundPlanSystem);

        // The manager recalculates rows related to these sources along its dependency graph and
        // returns the resulting rows.
        RelateReportDataManager relateReportDataManager = new RelateReportDataManager(sourceReportDataList, controlContext);
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            // Rows that already have an approved amount are skipped, so recalculation never
            // overrides an approved figure; new related rows are added to both the map and the
            // list the caller passed in, and the caller relies on these in-place additions.
            if (approvedAmtMap.containsKey(reportDataId)) {
                continue;
            }
            approvedAmtMap.put(reportDataId, reportData.getOriginalPlanAmt());
            originalApproveAmtRDList.add(reportData);
        }
    }

    /**
     * 获取用于生成明细核定金额和相抵金额的数据function
     *
     * @param report       报告
     * @param amtMap       核定数据map
     * @param consumer 核定金额归集方式
     * @return 得到明细核定金额和相抵金额的数据
     */
    private Function<List<ReportData>, String> getBuildApprovedAndInnerCancelAmtDataFunction(Report report,
                                                                                           FundPlanSystem fundPlanSystem,
                                                                                           SumPlanRecord sumPlanRecord,
                                                                                           Map<Long, BigDecimal> amtMap,
                                                                                           BiConsumer<ReportData, BigDecimal> consumer) {
        // The index covers only report rows not flagged as auxiliary info and finds rows by their
        // dimension member combination.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator
                .buildReportDataIndex(
                        report.getReportDataList(),
                        fundPlanSystem,
                        rd -> !rd.isAuxiliaryInfo());
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        // The climb up the organisation tree is meant to stop at the summary record's report
        // organisation.
        Long sumOrgMemberId = sumPlanRecord.getReportOrg();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();
        // 汇总报表上的组织维信息
        TemplateDim orgDim = report.getReportDataList()
                .get(0)
                .getDimList()
                .stream()
                .filter(dim -> dim.getDimType() == DimensionType.ORG)
                .findAny()
                .get();
        //组织维度序号
        int orgDimIndex = report.getReportDataList().get(0).getDimList().indexOf(orgDim);
        // The org template dimension is taken from the first report row, which exists because
        // dealRelationReportData returns early on an empty report. The id set holds every
        // non-detail dimension used by report rows, so lookup keys leave out dimensions the
        // summary report does not carry.
        Set<Long> reportDataAllDimIdSet =  report.getReportDataList()
                                                 .stream()
                                                 .map(ReportData::getDimList)
                                                 .flatMap(Collection::stream)
                                                 .filter(Objects::nonNull)
                                                 .filter(templateDim -> Objects.nonNull(templateDim.getDimensionId()) && (templateDim.getDimType() != DimensionType.DETAILDIM))
                                                 .map(TemplateDim::getDimensionId)
                                                 .collect(Collectors.toSet());
        // The function returns an error text on the first ambiguous match and an empty string once
        // every row is processed.
        return reportDataList -> {
            for (ReportData reportData : reportDataList) {
                // 获取并更新组织维度值
                Object orgMemberId = reportData.getDimValByDimType(DimensionType.ORG);
                // Rows without an organisation value, or whose member is unknown in the main org
                // dimension, are skipped.
                if (Objects.isNull(orgMemberId)) {
                    continue;
                }
                DimMember orgMember = orgDimension.getDimMemberById((Long) orgMemberId);
                if (Objects.isNull(orgMember)) {
                    continue;
                }
                // Each step moves to the parent organisation and looks for the summary row with
                // the same dimension values but the parent as organisation. Example: approved 100
                // on org D under C under summary org B gives the rows for C and for B 100 each; a
                // missing row for C is skipped and the climb goes on to B.
                while (Objects.nonNull(orgMember.getParentId())) {
                    Long parentOrgId = orgMember.getParentId();
                    orgMember = orgMember.getParent();

                    DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, templateDim -> reportDataAllDimIdSet.contains(templateDim.getDimensionId()));
                    dimensionInfoBean.replaceValueIfContains(orgDim.getDimensionId(), parentOrgId);
                    List<Long> reportDataIdList = indexQueryMap.findList(dimensionInfoBean);
                    if(EmptyUtil.isEmpty(reportDataIdList)) {
                        // 未找到对应维度组合的数据，直接跳过
                        continue;
                    }
                    // More than one match means the key is ambiguous; processing stops at once and
                    // the remaining approved rows are not rolled up.
                    if(reportDataIdList.size() > 1){
                        logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】", dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());

                        return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据",
                                "AnalysisReportBizService_5","tmc-fpm-business",new Object[0]);
                    }else {
                        Long reportDataId = reportDataIdList.get(0);
                        ReportData targetReportData = dataMap.get(reportDataId);
                        BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
                        // The amount is converted from the source row's amount unit to the target
                        // row's unit before it is added.
                        amt = AmountUtil.convert(AmountUnitEnum.get(reportData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetReportData.getAmountUnit().getNumber()), amt);
                        consumer.accept(targetReportData, amt);
                        // The stop check only runs after a matching row is found, so when the
                        // summary organisation has no matching row, or is not in the chain, the
                        // climb continues to the root.
                        if (parentOrgId.compareTo(sumOrgMemberId) == 0) {
                            break;
                        }
                    }
                }
            }
            return "";
        };
    }

    /**
     * 指定汇总核批组织下，查询子汇总报告已经汇总完成的组织Id列表
     *
     * @param sumPlanParamConfig 汇总参数
     * @param reportOrgSet       子汇总组织Id
     * @param sumReportOrg       汇总组织Id
     * @param reportPeriodId     报告期间
     * @return 子汇总报告已经汇总完成的组织Id列表
     */
    private List<Long> listSubAuditedReportOrg(SumPlanParamConfig sumPlanParamConfig, Set<Long> reportOrgSet, Long sumReportOrg, Long reportPeriodId) {
        // 获取汇总组织的后代配置节点
        List<SumPlanParamConfigInfo> allChildConfigInfoList = sumPlanParamConfig
                .getConfigInfoList()
                .stream()
                .filter(item -> item.getOrgMemberId()
                        .equals(sumReportOrg))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // 获取所有子汇总节点的组织列表
        Set<Long> allChildSumReportOrgSet = allChildConfigInfoList
                .stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        // 加载所有子汇总报告
        List<SumPlanRecord> allChildSumReportList = iSumPlanRepository.loadSumPlanRecord(allChildSumReportOrgSet, reportPeriodId);
        // 获取所有已审核的汇总核批组织Id列表
        Set<Long> allChildAuditSumReportOrgSet = allChildSumReportList
                .stream()
                .filter(sumPlanRecord -> BillStatus.AUDITED == sumPlanRecord.getStatus())
                .map(SumPlanRecord::getReportOrg)
                .collect(Collectors.toSet());
        // 过滤出已审核的汇总节点，以及父节点为当前汇总组织或已审核汇总节点的普通节点
        return allChildConfigInfoList
                .stream()
                .filter(item -> reportOrgSet.contains(item.getOrgMemberId()))
                .filter(item -> {
                    // Among the summary organisation's descendant nodes that are in the selected
                    // organisations, a summary node is kept only when its summary record for the
                    // period is audited, and a plain node only when its parent is the summary
                    // organisation or an audited summary node. Example: under summary S, with
                    // audited node A, unaudited node B and plain P, Q, R under S, A, B, the result
                    // is A, P and Q.
                    if (item.isSumAuditNode()) {
                        return allChildAuditSumReportOrgSet.contains(item.getOrgMemberId());
                    } else {
                        return sumReportOrg.equals(item.getParentId()) || allChildAuditSumReportOrgSet.contains(item.getParentId());
                    }
                })
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toList());
    }
}
