/*
 * Builds and maintains summary-plan data in two separate flows. For viewing, transfer sets the
 * metric scope, writes approved amounts and inner-cancel offsets onto matching summary rows,
 * merges any sub-report rows and rebuilds the query index. rebuildReportData then replaces the
 * report's rows with one generated row per combination of template dimension members, summing
 * indexed rows at currency rates. For pushing plan reports upward, sumPlanReportSumOrSub edits the
 * summary report's row list and sum records directly. doSumOrCancelPlanReportUpper and the SDK
 * path instead collect new and changed rows, source links and sum records in a SumPlanUpdateInfo.
 * The SumPlanInfo, its report template and its query index are shared and changed in place by
 * these steps.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总表业务服务接口实现类
 *
 * * * * * * * * * * * * 关键方法说明： * * * * * * * * * *
 * {@link ISumPlanService#transfer(SumPlanInfo, List)}
 * 汇总表查看： 1. 原始查看：汇总表中什么也不做。 2. 核定查看：计算核定金额。 3. 内部抵消查看：计算抵消后金额。
 */
public class SumPlanService implements ISumPlanService {

    private static Log logger = LogFactory.getLog(SumPlanService.class);


    /**
     * 汇总表数据转换
     *
     * @param sumPlanRecord         汇总方案配置记录
     * @param system                资金计划体系
     * @param innerCancelRecordList 内部抵消计划记录
     * @param approvedAmountRecord  核定金记录
     * @param relationDataList      汇总表中需要转换的数据
     * @param subReportDataList     子表数据
     */
    @Override
    public FpmOperateResult<Void> transfer(SumPlanRecord sumPlanRecord, FundPlanSystem system,
                                           List<InnerCancelRecord> innerCancelRecordList,
                                           ApprovedAmountRecord approvedAmountRecord, List<ReportData> relationDataList,
                                           List<ReportData> subReportDataList, SumPlanHeader sumPlanHeader) {
        logger.info("汇总表数据转换,{}", sumPlanRecord.getId());

        throw new UnsupportedOperationException();
    }

    /**
     * 汇总表数据转换
     *
     * @param sumPlanInfo        汇总方案配置数据
     * @param subReportDataList 子表中需要转换的数据
     * @return 转换结果
     */
    @Override
    public FpmOperateResult<Void> transfer(SumPlanInfo sumPlanInfo, List<ReportData> subReportDataList) {
        logger.info("汇总表数据转换,{}", sumPlanInfo.getReport().getId());
        // The order matters: the metric scope is set first, then approved and cancel amounts go
        // into indexed rows, then sub rows are merged, and only then are the output rows
        // regenerated from that state.
        SumPlanHeader sumPlanHeader = sumPlanInfo.getSumPlanHeader();

        // An explicit metric id list replaces the metric dimension's scope on the shared template,
        // so rebuildReportData later generates rows only for those metrics and ignores the
        // show-approved flag.
        if (Objects.nonNull(sumPlanHeader) && CollectionUtils.isNotEmpty(sumPlanHeader.getMetricMemberIds())) {
            Report report = sumPlanInfo.getReport();
            ReportTemplate template = report.getTemplate();
            TemplateDim metricTplDim = template.getMetricTplDim();
            metricTplDim.setMemberScope(sumPlanHeader.getMetricMemberIds());

        } else {
            // 如果用户没有指定指标范围，根据是否展现核定金额调整指标范围
            updateMetricIfShowApprovedAmt(sumPlanInfo);
        }

        // A non-empty message means a dimension combination matched more than one summary row; the
        // method returns before merging or rebuilding, and rows already adjusted before the error
        // keep their new amounts.
        String message = buildSumReportData(sumPlanInfo);
        if (EmptyUtil.isNotEmpty(message)) {
            return FpmOperateResult.error(message);
        }
        // 合并子表数据并重建索引
        if (!EmptyUtil.isEmpty(subReportDataList)) {
            // Sub rows are appended to the report's own list, and the index is rebuilt with a
            // predicate that accepts only non-auxiliary rows, so later lookups see both summary
            // and sub rows; with no sub rows the existing index is kept.
            List<ReportData> reportDataList = sumPlanInfo.getReport().getReportDataList();
            reportDataList.addAll(subReportDataList);
            sumPlanInfo.setQueryIndexInfo(QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList,
                sumPlanInfo.getSystem(), rd -> !rd.isAuxiliaryInfo()));
        }

        // This runs on every successful path, even with no relation or sub data, so the report's
        // row list is always regenerated from the template scope.
        rebuildReportData(sumPlanInfo);

        return FpmOperateResult.success();
    }


    /**
     * Regenerates the report rows from the template: one row for each combination of scoped
     * members, filled by summing matching indexed rows converted into the row's currency.
     */
    @Override
    public void rebuildReportData(SumPlanInfo sumPlanInfo) {
        //现在针对报表查看，查看的是“汇总”模板定义的数据
        logger.info("汇总报表查看-创建数据-按模板重新生成数据");

        Report report = sumPlanInfo.getReport();

        // With no reference period member, a newly constructed PeriodMember is used so getId() is
        // called on a real object; a row is flagged as a reference-period row only when its period
        // id equals this id.
        Long referencePeriodMemberId =
            Optional.ofNullable(report.getReferencePeriodMember()).orElseGet(PeriodMember::new).getId();

        ReportTemplate template = report.getTemplate();

        // 根据模板，计算出所有模板维度的所有成员id
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Scope lists follow template dimension order, and that order is what gives each Cartesian
        // tuple its positions; period scopes are expanded by getMemberScope into detail and roll
        // periods.
        List<List<Long>> dimMemScopeList =
            allTemplateDim.stream().map(item -> getMemberScope(item, report)).collect(Collectors.toList());
        // 获取币别维度对应的模板维度相对位置
        int currencyIndex = -1;
        // currencyIndex stays -1 when the template has no currency dimension, and then every row
        // gets a null currency member.
        Optional<TemplateDim> first =
            allTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst();
        if (first.isPresent()) {
            currencyIndex = allTemplateDim.indexOf(first.get());
        }

        // 计算笛卡尔积
        List<List<Long>> descartes = descartes(dimMemScopeList);

        // 构造获取汇总数据函数
        Map<Long, Map<Long, BigDecimal>> currencyRateMap = sumPlanInfo.getCurrencyRateMap();

        // The rate map is keyed by target currency member, and each inner map holds source
        // currency to rate; this set collects every currency that appears as a source of some
        // conversion.
        Set<Long> needTransferCurrency = currencyRateMap.values().stream().map(Map::keySet)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());

        // Dimension ids are taken once and paired with each tuple, so tuple position i always
        // belongs to dimIdList position i.
        List<Long> dimIdList =
            allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());

        // The returned function holds the index and the period and unit settings; it is built once
        // and applied to each tuple.
        BiFunction<DimensionInfoBean, Map<Long, BigDecimal>, ReportData> sumReportDataFunction =
            getSumReportDataFunction(sumPlanInfo);

        // Sized to the full product count, but rows can be skipped, so the result may be shorter.
        List<ReportData> resultDataList = new ArrayList<>(descartes.size());

        for (List<Long> dimInfo : descartes) {
            // 模板中没有币别维度时不取币别成员
            Long currencyMemId = currencyIndex == -1 ? null : dimInfo.get(currencyIndex);
            // A missing currency gets a fresh map for that row only. A present currency returns
            // the shared inner map, so putIfAbsent below adds the identity rate into
            // currencyRateMap itself.
            Map<Long, BigDecimal> currencyMap = currencyRateMap.getOrDefault(currencyMemId, new HashMap<>(4));
            // Example: the map is {1:{2:6.5}} and a row has currency 2. Currency 2 has no entry of
            // its own but is a source for 1, so the row is dropped; its amounts appear only
            // converted inside currency 1's rows.
            if (currencyMap.isEmpty() && needTransferCurrency.contains(currencyMemId)) {
                // 不存在可使用的汇率时，将该币别的数据忽略
                continue;
            }
            // Makes the row's own currency count at rate 1. Example: {2:6.5} becomes {2:6.5, 1:1},
            // so a currency-1 row sums currency-1 data unchanged plus currency-2 data times 6.5.
            currencyMap.putIfAbsent(currencyMemId, BigDecimal.ONE);

            // The tuple is copied into a new list so the bean does not share the descartes list,
            // whose first-level entries can be immutable singletons.
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimIdList, new ArrayList<>(dimInfo));
            // The generated row has a new id and zero amounts before summing; its period may be
            // changed to the first matched row's period.
            ReportData sumReportData = sumReportDataFunction.apply(dimensionInfoBean, currencyMap);

            // The reference flag is checked after summing, so it uses the period copied from the
            // first matched source row rather than the report's first period.
            MetricValueUtils.fillMetricValMap(sumReportData, report, Objects.equals(sumReportData.getReportPeriodId(),
                referencePeriodMemberId));

            resultDataList.add(sumReportData);
        }

        // The old row list is replaced in full; ids from earlier rebuilds are not kept.
        report.setReportDataList(resultDataList);

    }

    /**
     * 生成汇总函数
     *
     * @param sumPlanInfo 汇总方案信息
     * @return 汇总函数，将指定维度的所有数据返回，需要根据维度信息自行获取符合维度的数据
     */
    private BiFunction<DimensionInfoBean, Map<Long, BigDecimal>, ReportData> getSumReportDataFunction(
        SumPlanInfo sumPlanInfo) {
        // The index and data map are read once when the function is built; this is why transfer
        // must rebuild the index after merging sub rows and before calling rebuildReportData.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();

        FundPlanSystem system = sumPlanInfo.getSystem();
        // The currency dimension comes from the system's main dimensions, not from the template;
        // if the template lacks it, the lookup below returns -1 and the row stays at zero.
        Dimension currencyDimension = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Long currencyDimensionId = currencyDimension.getId();

        // The row factory builds each output row's skeleton: its dimensions, the report's first
        // period, the template unit and a new id.
        Function<DimensionInfoBean, ReportData> reportDataFunction =
            getGenerateSumReportDataFunction(sumPlanInfo.getReport());

        // For each tuple, the currency slot is set to each currency in currencyMap in turn, and
        // the matched rows are summed at that currency's rate.
        return (dimensionInfoBean, currencyMap) -> {
            // The copy is mutated for lookups while the original bean's member list becomes the
            // new row's dimension values, so the row keeps its own target currency.
            DimensionInfoBean copy = dimensionInfoBean.copy();
            List<Long> dimensionIdList = copy.getDimensionIdList();
            // 获取币别维度的位置，需要转换
            int index = dimensionIdList.indexOf(currencyDimensionId);

            // The row is built from the unmodified bean before the currency slot is overwritten.
            ReportData sumReportData = reportDataFunction.apply(dimensionInfoBean);
            // With no currency dimension in the tuple, no lookup runs and the row keeps zero
            // amounts.
            if (index == -1) {
                return sumReportData;
            }

            // Editing this list changes the copy's lookup key in place for each currency entry.
            List<Object> memberIdList = copy.getMemberIdList();
            for (Map.Entry<Long, BigDecimal> entry : currencyMap.entrySet()) {
                Long currencyMemId = entry.getKey();
                // Example: target currency 1 with map {2:6.5, 1:1} queries once with 2 and once
                // with 1 in the currency position.
                memberIdList.set(index, currencyMemId);

                // The index returns ids of every row, summary or sub, whose dimension values match
                // the copy.
                List<Long> list = indexQueryMap.findList(copy);
                if (EmptyUtil.isEmpty(list)) {
                    continue;
                }
                // Ids are resolved through the data map shared with the index.
                List<ReportData> reportDataList = list.stream().map(dataMap::get).collect(Collectors.toList());
                // The default of ONE is only reached if the key disappeared, since entries come
                // from the same map.
                BigDecimal rate = currencyMap.getOrDefault(currencyMemId, BigDecimal.ONE);
                // Amounts add onto the same output row for every currency, so one row collects
                // converted totals across currencies.
                sumReportData(sumReportData, reportDataList, rate);

            }

            return sumReportData;
        };
    }

    /**
     * 将数据列表中的金额累加到 sumReportData 中
     *
     * @param sumReportData  汇总表数据
     * @param reportDataList 报表数据列表
     */
    private void sumReportData(ReportData sumReportData, List<ReportData> reportDataList, BigDecimal rate) {
        // An empty or null list leaves the row untouched, including its period.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }

        // Each source amount is first converted from its own unit into this summary row's unit,
        // then multiplied by the currency rate.
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();

        List<Long> sourceIdList = sumReportData.getSourceIdList();
        // Example: rate 6.5 and a source plan amount that converts to 100 in the row's unit adds
        // 650 to the plan amount; the same is done for lock, actual, report plan, original plan
        // and plan reference amounts.
        for (ReportData reportData : reportDataList) {
            String reportDataAmountUnit = reportData.getAmountUnit().getNumber();

            sumReportData.addPlanAmt(rate.multiply(
                AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                    reportData.getPlanAmt())));

            sumReportData.addLockAmt(rate.multiply(
                AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                    reportData.getLockAmt())));

            sumReportData.addActAmt(rate.multiply(
                AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                    reportData.getActAmt())));

            sumReportData.addReportPlanAmt(rate.multiply(
                AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                    reportData.getReportPlanAmt())));

            sumReportData.addOriginalPlanAmt(rate.multiply(
                AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                    reportData.getOriginalPlanAmt())));

            sumReportData.addPlanReferenceAmt(rate.multiply(
                AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                    reportData.getPlanReferenceAmt())));

            // Source ids are appended without a duplicate check, so a row matched under two
            // currencies would be listed twice.
            sourceIdList.add(reportData.getId());
        }

        // 周期设为第一个
        sumReportData.setReportPeriodId(reportDataList.get(0).getReportPeriodId());
    }

    /**
     * Builds a consumer that adds the chosen metric types from one source row into sumReportData;
     * amtWarp is identity for SUM and negate for CANCEL, so the same code both adds and takes back
     * amounts.
     */
    private Consumer<ReportData> getSumReportDataConsumer(ReportData sumReportData,
        List<TemplateMetricType> metricTypeList, Function<BigDecimal, BigDecimal> amtWarp) {
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();

        // The summary unit is read once, when the consumer is built, so every source is converted
        // into the unit the row had at that time.
        return reportData -> {
            String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
            List<Long> sourceIdList = sumReportData.getSourceIdList();
            // The contains check links each source id only once, even when the same source is
            // summed again.
            if (!sourceIdList.contains(reportData.getId())) {
                sourceIdList.add(reportData.getId());
            }

            // Types not in metricTypeList are left as they are; an empty list only records the
            // source id.
            for (TemplateMetricType metricType : metricTypeList) {
                switch (metricType) {
                    case PLANAMT:
                        // The PLANAMT, REPORTPLANAMT and ORIGINALPLANAMT cases all take the
                        // source's original plan amount. Example: CANCEL with original plan 200
                        // takes 200 from each of these three that is selected.
                        sumReportData.addPlanAmt(AmountUtil
                            .convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                                amtWarp.apply(reportData.getOriginalPlanAmt())));
                        break;

                    // Only this case and the lock and plan-reference cases read the metric of the
                    // same name from the source.
                    case ACTMAT:
                        sumReportData.addActAmt(AmountUtil
                            .convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                                amtWarp.apply(reportData.getActAmt())));
                        break;
                    case LOCKAMT:
                        sumReportData.addLockAmt(AmountUtil
                            .convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                                amtWarp.apply(reportData.getLockAmt())));
                        break;
                    case REPORTPLANAMT:
                        sumReportData.addReportPlanAmt(AmountUtil
                            .convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                                amtWarp.apply(reportData.getOriginalPlanAmt())));
                        break;
                    case ORIGINALPLANAMT:
                        sumReportData.addOriginalPlanAmt(AmountUtil
                            .convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                                amtWarp.apply(reportData.getOriginalPlanAmt())));
                        break;
                    case PLANREFERENCEAMT:
                        sumReportData.addPlanReferenceAmt(AmountUtil
                            .convert(AmountUnitEnum.get(reportDataAmountUnit), AmountUnitEnum.get(sumReportAmountUnit),
                                amtWarp.apply(reportData.getPlanReferenceAmt())));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 构造汇总表数据的基本数据，根据模板维度构造基础 {@link ReportData} 数据
     *
     * @param report 汇总报表
     * @return 根据维度信息生成汇总表数据的函数
     */
    private Function<DimensionInfoBean, ReportData> getGenerateSumReportDataFunction(Report report) {
        // The template, period and unit are read once, so every generated row for one rebuild
        // shares them.
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();

        // 汇总报表的期间是 report.getPeriodMemberList 的第一个
        Long periodMemId = report.getPeriodMemberList().get(0).getId();
        AmountUnit amountUnit = template.getAmountUnit();
        // Each call creates an independent row; the member id list is the bean's own list, so the
        // caller must not mutate that bean afterwards.
        return dimensionInfoBean -> {
            ReportData reportData = new ReportData();
            reportData.setDimList(allTemplateDim);
            reportData.setDimValList(dimensionInfoBean.getMemberIdList());
            reportData.setVersion(0);
            // The period is the report's first period member, and sumReportData may later change
            // it.
            reportData.setReportPeriodId(periodMemId);
            reportData.setAmountUnit(amountUnit);
            // The plan reference amount is not set here.
            reportData.setMainTable(template.isMainTable());

            // 初始化金额
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);

            // A fresh source list per row is what sumReportData appends matched source ids to.
            reportData.setSourceIdList(new ArrayList<>(4));
            reportData.setRow(1);
            reportData.setCol(1);

            // A new global id per row means each rebuild yields new row ids.
            reportData.setId(DB.genGlobalLongId());

            return reportData;
        };
    }

    /**
     * Returns the member ids to generate for one template dimension; for the period dimension it
     * replaces the report's current period with its child detail periods and appends the reference
     * period when one exists.
     */
    private List<Long> getMemberScope(TemplateDim templateDim, Report report) {
        List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
        // A copy is returned so later additions never touch the template's own scope list.
        if (templateDim.getDimType() != DimensionType.PERIOD) {
            // 非期间维度，直接返回
            return memberScope;
        }

        // The report's first period member is the current period.
        PeriodMember currPeriodMember = report.getPeriodMemberList().get(0);

        // Matched periods keep the report's period order, not the scope order.
        List<PeriodMember> periodMemberList =
            report.getPeriodMemberList().stream().filter(p -> memberScope.contains(p.getId()))
                .collect(Collectors.toList());

        // When no report period is in scope, the raw scope is returned and no reference period is
        // added.
        if (EmptyUtil.isEmpty(periodMemberList)) {
            return memberScope;
        }

        // Used to tell whether the first period in scope is the current period.
        PeriodMember firstPeriodMember = periodMemberList.get(0);

        // A missing reference period becomes 0L, and the consumer checks the id with EmptyUtil
        // before appending it.
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        Long referencePeriodId = Objects.isNull(referencePeriodMember) ? Long.valueOf(0L) : referencePeriodMember.getId();
        // Appends the reference period id to whichever list is returned, so reference-period rows
        // are also generated.
        Consumer<List<Long>> referencePeriodConsumer = scope -> {
            if (EmptyUtil.isNoEmpty(referencePeriodId)) {
                scope.add(referencePeriodId);
            }
        };

        // With no detail period type, there are no child periods to expand.
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        if (Objects.isNull(detailPeriodType)) {
            // 没有明细
            referencePeriodConsumer.accept(memberScope);
            return memberScope;
        }

        // Single period: the current period expands to all its children; any other period stays as
        // itself. Example: the current month expands to its child periods plus the reference
        // period.
        if (periodMemberList.size() == 1) {
            List<Long> periodMemberIdList;
            // Only the current period is replaced by its children.
            if (firstPeriodMember.getId().equals(currPeriodMember.getId())) {
                periodMemberIdList =
                    firstPeriodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());

            } else {
                periodMemberIdList = new ArrayList<>(Collections.singletonList(firstPeriodMember.getId()));
            }

            referencePeriodConsumer.accept(periodMemberIdList);
            return periodMemberIdList;
        }

        // 此时周期维度有多个，一定分为了汇总列和明细列
        List<Long> rollMember = new ArrayList<>(4);

        // This is the same list as periodMemberList under another name; the two are used
        // interchangeably below.
        List<PeriodMember> memberList = periodMemberList;

        // Example: matched [current, Q2, Q3] with roll columns that exclude detail gives
        // children(current) + [Q2, Q3] + reference; if the current period is not first, the ids
        // stay [Q2, Q3, ...] + reference.
        if (!report.isRollContainsDetail()) {
            // 不包含明细的汇总列，截取第一个为当前汇总列，其余为汇总列
            List<Long> memberIdList;
            // rollMember holds the matched periods after the first, which are kept as summary
            // columns.
            if (firstPeriodMember.getId().equals(currPeriodMember.getId())) {
                rollMember = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId)
                    .collect(Collectors.toList());
                memberIdList = firstPeriodMember.getAllChildMember().stream().map(DimMember::getId)
                    .collect(Collectors.toList());

                memberIdList.addAll(rollMember);
            } else {
                // When the first matched period is not the current one, nothing is expanded.
                memberIdList = memberList.stream().map(DimMember::getId).collect(Collectors.toList());
            }

            referencePeriodConsumer.accept(memberIdList);
            return memberIdList;
        }

        // Roll columns that include detail expand every matched period into its children.
        List<Long> memberIdList =
            memberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId)
                .collect(Collectors.toList());

        // rollMember is still empty on this path, so this adds nothing.
        memberIdList.addAll(rollMember);
        referencePeriodConsumer.accept(memberIdList);

        return memberIdList;
    }

    /**
     * 处理核定数据与内部抵消数据
     */
    private String buildSumReportData(SumPlanInfo sumPlanInfo) {
        // Relation data are the summary rows that approved and cancel records point to by report
        // data id.
        List<ReportData> relationDataList = sumPlanInfo.getRelationDataList();
        if (EmptyUtil.isEmpty(relationDataList)) {
            return "";
        }

        // Approved amounts are applied first; the cancel step then subtracts offsets from the
        // amounts the approval step set.
        String message = buildApprovedAmountData(sumPlanInfo, relationDataList);
        if (EmptyUtil.isNotEmpty(message)) {
            return message;
        }

        // Its message is returned unchanged, so an empty string means both steps succeeded.
        return buildInnerCancelData(sumPlanInfo, relationDataList);
    }

    /**
     * Subtracts inner-cancel offsets from summary rows that match the offset source rows'
     * dimensions, after adding related rows derived through the dependency graph.
     */
    private String buildInnerCancelData(SumPlanInfo sumPlanInfo, List<ReportData> relationDataList) {
        if (EmptyUtil.isEmpty(relationDataList)) {
            return "";
        }

        List<InnerCancelRecord> innerCancelRecordList = sumPlanInfo.getInnerCancelRecordList();
        if (EmptyUtil.isEmpty(innerCancelRecordList)) {
            return "";
        }

        // Only the first record is read, and only for the log.
        InnerCancelRecord innerCancelRecord = innerCancelRecordList.get(0);
        logger.info("数据查看方式为查看抵消后数据，{},{}", innerCancelRecord.getSumPlanRecordId(),
            innerCancelRecordList.size());

        // 报表数据id,内部抵消金额
        Map<Long, BigDecimal> innerCancelMap = innerCancelRecordList.stream()
            .filter(item -> item.getCancelDetailList() != null)
            .map(InnerCancelRecord::getCancelDetailList)
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(InnerCancelDetail::getReportDataId,
                InnerCancelDetail::getCancelAmt, BigDecimal::add));

        // 在原始数据中，找到所有可以抵消的数据
        List<ReportData> innerCancelRDList =
            relationDataList.stream().filter(item -> innerCancelMap.containsKey(item.getId()))
                .collect(Collectors.toList());

        // 填充全量数据
        fillInnerCancelRelateReportData(sumPlanInfo, innerCancelMap, innerCancelRDList);

        // Each offset reduces original plan, report plan and plan amounts by the same value.
        // Example: plan 500 with offset 50 gives 450.
        BiConsumer<ReportData, BigDecimal> consumer = (reportData, amt) -> {
            reportData.setOriginalPlanAmt(reportData.getOriginalPlanAmt().subtract(amt));
            reportData.setReportPlanAmt(reportData.getReportPlanAmt().subtract(amt));
            reportData.setPlanAmt(reportData.getPlanAmt().subtract(amt));
        };
        // Any error message from the duplicate-row check is passed back to transfer.
        Function<List<ReportData>, String> innerCancelFunction =
            getBuildInnerCancelAmtDataFunction(sumPlanInfo, innerCancelMap, consumer);
        return innerCancelFunction.apply(innerCancelRDList);
    }

    /**
     * Replaces the plan amounts of matching summary rows with the sum of approved amounts mapped
     * onto them, including derived related rows.
     */
    private String buildApprovedAmountData(SumPlanInfo sumPlanInfo, List<ReportData> relationDataList) {
        ApprovedAmountRecord approvedAmountRecord = sumPlanInfo.getApprovedAmountRecord();
        if (Objects.isNull(approvedAmountRecord)) {
            return "";
        }

        // The map keeps only detail entries whose evaluation flag is false; toMap has no merge
        // function here, so two details with the same report data id throw IllegalStateException.
        logger.info("存在核定记录，{}", approvedAmountRecord.getSumPlanRecordId());
        // 报表数据id,核定金额明细
        Map<Long, BigDecimal> approvedAmtMap =
            approvedAmountRecord.getAmountAmtInfoList().stream().map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .flatMap(Collection::stream)
                .filter(item -> !item.getEvalDetail())
                .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId,
                    ApprovedAmountAmtDetailInfo::getApprovedAmt));

        // 在原始数据中，找到所有可以核定的数据
        List<ReportData> approveAmtRDList =
            relationDataList.stream().filter(item -> approvedAmtMap.containsKey(item.getId()))
                .collect(Collectors.toList());

        // 填充全量数据
        fillRelateReportData(sumPlanInfo, approvedAmtMap, approveAmtRDList);

        // Tracks target rows already reset in this call, so each target is zeroed only once,
        // before its first approved amount.
        Set<Long> reportDataIdSet = new HashSet<>(16);
        // Example: a target with plan 500 and two sources approved at 100 and 40 ends with plan
        // and original plan 140; the approved total replaces the old amount instead of adding to
        // it.
        BiConsumer<ReportData, BigDecimal> consumer = (reportData, amt) -> {
            if (reportDataIdSet.add(reportData.getId())) {
                reportData.setOriginalPlanAmt(BigDecimal.ZERO);
                reportData.setPlanAmt(BigDecimal.ZERO);
            }
            reportData.setOriginalPlanAmt(reportData.getOriginalPlanAmt().add(amt));
            reportData.setPlanAmt(reportData.getPlanAmt().add(amt));
        };
        // Rows appended by fillRelateReportData are included because the list was mutated in
        // place.
        Function<List<ReportData>, String> approvedAmtDataFunction =
            getBuildApprovedAmtDataFunction(sumPlanInfo, approvedAmtMap, consumer);
        return approvedAmtDataFunction.apply(approveAmtRDList);
    }

    /**
     * Extends approvedAmtMap and approveAmtRDList in place with rows the relate manager
     * recalculates from the approved amounts, so dependent rows are approved as well.
     */
    private void fillRelateReportData(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> approvedAmtMap,
        List<ReportData> approveAmtRDList) {
        List<ReportData> sourceReportDataList = new ArrayList<>(approveAmtRDList.size());
        for (ReportData approveAmtRD : approveAmtRDList) {
            // Copies carry the approved value as original plan amount and keep the source id, so
            // the manager works on the approved figures while relation rows stay unchanged and
            // results map back by id.
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            reportData.setOriginalPlanAmt(approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }

        // The manager is given only the copied rows and the system.
        IRelateReportDataManager relateReportDataManager =
            RelateReportDataManagerFactory.getRelateReportDataManagerInstance(sourceReportDataList,
                sumPlanInfo.getSystem());

        // Rows already in the map keep their explicit approved amount; any other returned row
        // contributes its recalculated original plan amount.
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            if (approvedAmtMap.containsKey(reportDataId)) {
                // 被核定过的数据不需要更新
                continue;
            }

            // Both the map and the list are caller-owned, so the additions are visible to
            // buildApprovedAmountData.
            approvedAmtMap.put(reportDataId, reportData.getOriginalPlanAmt());
            approveAmtRDList.add(reportData);
        }
    }

    /**
     * Works the same way as fillRelateReportData, but the offset amount is fed through the relate
     * manager and read back.
     */
    private void fillInnerCancelRelateReportData(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> innerCancelMap,
        List<ReportData> innerCancelRDList) {
        List<ReportData> sourceReportDataList = new ArrayList<>(innerCancelRDList.size());
        for (ReportData approveAmtRD : innerCancelRDList) {
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            // Rows are seeded with their offset so the recalculation yields offsets for related
            // rows.
            reportData.setOffsetAmt(innerCancelMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }

        IRelateReportDataManager relateReportDataManager =
            RelateReportDataManagerFactory.getRelateReportDataManagerInstance(sourceReportDataList,
                sumPlanInfo.getSystem());

        // Rows that already had an offset keep it.
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            if (innerCancelMap.containsKey(reportDataId)) {
                // 已有抵消金额的数据不需要更新
                continue;
            }

            // The derived offset is stored under the row id, and the row is added to the list for
            // the cancel pass.
            innerCancelMap.put(reportDataId, reportData.getOffsetAmt());
            innerCancelRDList.add(reportData);
        }
    }

    /**
     * For each source row, finds the summary row with the same dimensions under the summary org,
     * converts the approved amount into the template unit and passes it to the consumer.
     */
    private Function<List<ReportData>, String> getBuildApprovedAmtDataFunction(SumPlanInfo sumPlanInfo,
        Map<Long, BigDecimal> amtMap, BiConsumer<ReportData, BigDecimal> consumer) {
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        DimMember sumOrgMember = sumPlanInfo.getSumOrgMember();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();

        Report report = sumPlanInfo.getReport();
        ReportTemplate template = report.getTemplate();
        // The target unit is the summary template's unit, read once.
        AmountUnitEnum targetAmountUnit = AmountUnit.convert(template.getAmountUnit());

        // Stops at the first ambiguous combination and returns a message; targets processed before
        // that keep their changes.
        return reportDataList -> {
            for (ReportData reportData : reportDataList) {
                // The source's org value is replaced by the summary org, so the key matches the
                // summary row.
                DimensionInfoBean dimensionInfoBean =
                    DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(reportData, sumOrgMember.getId());

                // A source with no summary counterpart is skipped silently.
                List<Long> reportDataIdList = indexQueryMap.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(reportDataIdList)) {
                    // 汇总表中没有相关数据
                    continue;
                }

                if (reportDataIdList.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】",
                        dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                    return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据",
                        "SumPlanService_0", "tmc-fpm-business", new Object[0]);
                }

                Long reportDataId = reportDataIdList.get(0);
                ReportData targetReportData = dataMap.get(reportDataId);
                // 源数据单位下的核定金额
                BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);

                // This holds the source row's unit, which approved amounts are expressed in.
                AmountUnit target = reportData.getAmountUnit();
                AmountUnitEnum sourceAmountUnit = AmountUnit.convert(target);

                // Converts from the source unit to the summary template unit before applying.
                BigDecimal approveAmt =
                    AmountCurrencyRateHelper.convertAmt(amt, sourceAmountUnit, targetAmountUnit);
                consumer.accept(targetReportData, approveAmt);
            }

            // An empty string signals success to buildApprovedAmountData.
            return "";
        };

    }

    /**
     * For each source row, finds the summary row over the dimensions the original summary rows
     * use, with the org set to the summary org, and passes the offset to the consumer.
     */
    private Function<List<ReportData>, String> getBuildInnerCancelAmtDataFunction(SumPlanInfo sumPlanInfo,
        Map<Long, BigDecimal> amtMap,
        BiConsumer<ReportData, BigDecimal> consumer) {
        // The index is the one built before any sub rows were merged, because buildSumReportData
        // runs first in transfer.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        DimMember sumOrgMember = sumPlanInfo.getSumOrgMember();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();

        // 汇总表维度
        List<Long> sumPlanTemplateDimList = sumPlanInfo.getReport().getTemplate().getAllTemplateDim()
            .stream().filter(Objects::nonNull).filter(tpl -> Objects.nonNull(tpl.getDimensionId())
                && tpl.getDimType() != DimensionType.DETAILDIM)
            .map(TemplateDim::getDimensionId).collect(Collectors.toList());

        // 原始汇总表中维度（汇总表中维度不全，需要使用原始汇总表中维度）
        Set<Long> originSumReportAllDimIdSet = sumPlanInfo.getReport().getReportDataList().stream()
            .map(ReportData::getDimList).flatMap(Collection::stream).filter(Objects::nonNull)
            .filter(templateDim -> Objects.nonNull(templateDim.getDimensionId())
                && templateDim.getDimType() != DimensionType.DETAILDIM)
            .map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        // 组织维度
        Long orgDimId = sumPlanInfo.getReport().getTemplate().getAllTemplateDim().stream()
            .filter(Objects::nonNull).filter(templateDim -> templateDim.getDimType() == DimensionType.ORG)
            .map(TemplateDim::getDimensionId).findAny().get();
        // Several matches are allowed unless the source row lacks some dimension of the summary
        // template; when allowed, the first match is used.
        return reportDataList -> {
            for (ReportData reportData : reportDataList) {
                // Only dimensions found on the original summary rows are kept in the key, since
                // the template's own dimension list can be incomplete.
                DimensionInfoBean dimensionInfoBean =
                    DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                        templateDim -> originSumReportAllDimIdSet.contains(templateDim.getDimensionId()));
                // The org value is replaced only when the org dimension is in the filtered key.
                dimensionInfoBean.replaceValueIfContains(orgDimId, sumOrgMember.getId());

                List<Long> reportDataIdList = indexQueryMap.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(reportDataIdList)) {
                    // 汇总表中没有相关数据
                    continue;
                }

                // Computes which non-detail dimensions the source row actually carries.
                if (reportDataIdList.size() > 1) {
                    Set<Long> currDataDimList =
                        reportData.getDimList().stream()
                            .filter(Objects::nonNull)
                            .filter(tpl -> Objects.nonNull(tpl.getDimensionId())
                                && tpl.getDimType() != DimensionType.DETAILDIM)
                            .map(TemplateDim::getDimensionId)
                            .collect(Collectors.toSet());
                    // Checks whether any summary template dimension is missing from the source
                    // row.
                    Optional<Long> sumTplNonExistDimOpt
                        = sumPlanTemplateDimList.stream().filter(dimId -> !currDataDimList.contains(dimId)).findAny();

                    // A missing dimension makes the multiple matches ambiguous, so an error is
                    // returned; otherwise the first match is taken.
                    if (sumTplNonExistDimOpt.isPresent()) {
                        logger.info("汇总表中数据异常，内部抵消场景下同一维度组合下存在多个数据, 【{}】,【{}】，且报表数据【{}】的维度【{}】不在模板中",
                            dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(),
                            reportData.getId(), sumTplNonExistDimOpt.get());
                        return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据",
                            "SumPlanService_1", "tmc-fpm-business", new Object[0]);
                    }
                }

                // The first id in index order is used when several rows match.
                Long reportDataId = reportDataIdList.get(0);
                ReportData targetReportData = dataMap.get(reportDataId);
                // 抵消金额
                BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);

                consumer.accept(targetReportData, amt);
            }

            return "";
        };

    }

    /**
     * 根据汇总方案指标设置去除核定金额
     */
    private void updateMetricIfShowApprovedAmt(SumPlanInfo sumPlanInfo) {
        // Adjusts the metric scope only when a header exists and has a non-empty show-approved
        // flag.
        SumPlanHeader sumPlanHeader = sumPlanInfo.getSumPlanHeader();
        if (EmptyUtil.isEmpty(sumPlanHeader) || EmptyUtil.isEmpty(sumPlanHeader.isShowApprovedAmt())) {
            return;
        }

        Report report = sumPlanInfo.getReport();
        ReportTemplate template = report.getTemplate();

        // Collects ids of metric members whose type is PLANAMT.
        List<TemplateMetric> metrics = template.getMetrics();
        Set<Long> planAmtMetricIdS = metrics.stream().map(TemplateMetric::getMetricMember)
            .filter(Objects::nonNull)
            .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT)
            .map(DimMember::getId).collect(Collectors.toSet());

        TemplateDim templateDim = template.getMetricTplDim();

        // Example: scope [11 plan, 12 actual, 13 original], with 11 as PLANAMT. Showing approved
        // amounts keeps [12, 13]; not showing keeps only [11].
        Predicate<Long> memberScopeFilter = id -> {
            if (sumPlanHeader.isShowApprovedAmt()) {
                // 展现核定金额需要过滤掉原始金额
                return !planAmtMetricIdS.contains(id);
            }

            // 不显示核定金额需要过滤出PLANAMT
            return planAmtMetricIdS.contains(id);
        };

        // The filtered list is a new list, so the template's old scope list is not modified.
        List<Long> memberScope = templateDim.getMemberScope();
        memberScope = memberScope.stream().filter(memberScopeFilter).collect(Collectors.toList());

        // Both the dimension and the template are updated, so later getMemberScope calls read the
        // filtered scope.
        templateDim.setMemberScope(memberScope);
        template.setMetricTplDim(templateDim);
    }


    /**
     * 编报表主表中数据，汇总到汇总表中，生成或更新相关报表单据
     *
     * @param reportPlanList 待汇总的预算报表
     * @param sumReport      汇总报表
     * @param metricTypeList 要汇总的指标类型
     * @param forceSum       为 true 时，即便汇总表不是 ReportProcessStatus.SAVE 状态，也把数据汇总到表上
     * @return 汇总结果
     */
    @Override
    public FpmOperateResult<Void> sumPlanReportSum(List<Report> reportPlanList, SumPlanReport sumReport,
        List<TemplateMetricType> metricTypeList, boolean forceSum) {
        // Adds the selected metrics (plan, original plan and report plan by default) with no unit
        // conversion, and checks the summary is in SAVE state unless forceSum is set.
        return sumPlanReportSumOrSub(reportPlanList, sumReport, metricTypeList, true, forceSum, false);
    }

    /**
     * 编报表主表中数据变更时，汇总到汇总表中，计划金额按汇总表金额单位换算
     *
     * @param reportPlanList 待汇总的预算报表
     * @param sumReport      汇总报表
     * @return 汇总结果
     */
    @Override
    public FpmOperateResult<Void> sumPlanReportChangeSum(List<Report> reportPlanList, SumPlanReport sumReport) {
        // Change mode with an empty metric list: only the plan amount is added, converted into the
        // summary template unit, and the status check is skipped.
        return sumPlanReportSumOrSub(reportPlanList, sumReport, Collections.emptyList(), true, true, true);
    }

    /**
     * 删除汇总，依次对需要汇总回来的表继续减去相应的金额
     *
     * @param reportPlanList 待汇总的预算报表
     * @param sumReport      汇总报表
     * @param metricTypeList 要汇总的指标类型
     * @param forceSum       为 true 时，即便汇总表不是 ReportProcessStatus.SAVE 状态，也把数据从表上减去
     * @return 汇总结果
     */
    @Override
    public FpmOperateResult<Void> sumPlanReportSub(List<Report> reportPlanList, SumPlanReport sumReport,
        List<TemplateMetricType> metricTypeList, boolean forceSum) {
        // Same as the sum path but subtracts the amounts and removes source ids.
        return sumPlanReportSumOrSub(reportPlanList, sumReport, metricTypeList, false, forceSum, false);
    }

    /**
     * 删除汇总，依次对需要汇总回来的表继续减去相应的金额
     *
     * @param reportPlanList 待汇总的预算报表
     * @param sumReport      汇总报表
     */
    @Override
    public FpmOperateResult<Void> sumPlanReportChangeSub(List<Report> reportPlanList, SumPlanReport sumReport) {
        // Change mode subtract: the converted plan amount is taken off matched summary rows; the
        // metric argument is not used in change mode.
        return sumPlanReportSumOrSub(reportPlanList, sumReport, null, false, true, true);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList,
        SumPlanReport sumReport, FundPlanSystem system) {
        // A null metric list makes the shared method sum every template metric plus plan
        // reference.
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.SUM, system, null);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList,
        SumPlanReport sumReport, FundPlanSystem system, List<MetricMember> needSumMetricS) {
        // A non-empty metric list limits which metric types are added.
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.SUM, system,
            needSumMetricS);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> reportPlanList,
        SumPlanReport sumReport, FundPlanSystem system) {
        // CANCEL negates amounts and requires an existing summary row for each source row.
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.CANCEL, system, null);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList, SumPlanReport sumPlanReport, FundPlanSystem system, List<MetricMember> needSumMetrics) {
        // Rejects an empty report list or a null summary before logging and summing.
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                    "SumPlanService_2", "tmc-fpm-business", new Object[0]));
        }

        logger.info("编报主体数据汇总，[{}]，[{}], [{}]，[{}]", reportPlanList.stream().map(Report::getId).collect(Collectors.toList()), sumPlanReport.getId(), SunReportSumStatus.SUM,
                needSumMetrics.stream().map(MetricMember::getTemplateMetricType).collect(Collectors.toList()));

        // Goes to the private SDK path, which sums only dirty rows.
        return sdkReportPlanReportUpperSum(reportPlanList, sumPlanReport, SunReportSumStatus.SUM, system, needSumMetrics);
    }

    private FpmOperateResult<SumPlanUpdateInfo> sumOrCancelPlanReportUpper(
        List<Report> reportPlanList, SumPlanReport sumPlanReport,
        SunReportSumStatus sumStatus, FundPlanSystem system, List<MetricMember> needSumMetricS) {
        // Validates input before defaulting metrics.
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                "SumPlanService_2", "tmc-fpm-business", new Object[0]));
        }

        // A null or empty metric list means full summing.
        if (EmptyUtil.isEmpty(needSumMetricS)) {
            // 无指标的情况全量汇总
            ReportTemplate template = sumPlanReport.getTemplate();
            // The template's metric members form the base list.
            needSumMetricS =
                template.getMetrics().stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());

            // The plan reference metric is looked up in the system's metric dimension;
            // findFirst().get() throws NoSuchElementException if none exists.
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            // 编制参考金额指标也参与汇总
            MetricMember planRefMetric = metricDim.getAllDimMemberList().stream()
                .map(item -> (MetricMember) item)
                .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANREFERENCEAMT)
                .findFirst().get();
            needSumMetricS.add(planRefMetric);
        }

        logger.info("编报主体数据汇总，{}，{},{}", reportPlanList.size(), sumPlanReport.getId(),
            sumStatus, null);

        // Unlike sumPlanReportSumOrSub there is no force option; a summary outside SAVE state
        // always fails here.
        if (sumPlanReport.getProcessStatus() != ReportProcessStatus.SAVE) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString(
                    "操作失败，计划编制单据【%1$s】所关联的上级汇总单据【%2$s】为非暂存状态。",
                    "SumPlanService_3", "tmc-fpm-business", new Object[0]),
                reportPlanList.get(0).getName(), sumPlanReport.getName()));
        }

        // A null skip predicate makes the shared method use needSkip.
        return doSumOrCancelPlanReportUpper(reportPlanList, sumPlanReport, sumStatus, system,
            needSumMetricS, null);
    }

    /**
     * SDK生成的数据汇总
     *
     * @param reportPlanList 需要汇总的预算报表
     * @param sumPlanReport  汇总表
     * @param system         系统信息，告知实际汇总维度
     * @param needSumMetricS 汇总的信息
     * @return 汇总的结果以及相关信息
     */
    private FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList,
                                                                     SumPlanReport sumPlanReport,
                                                                     SunReportSumStatus sumStatus,
                                                                     FundPlanSystem system,
                                                                     List<MetricMember> needSumMetricS) {
        // The trace span covers the whole pass and is closed by try-with-resources, even when
        // dealReportDataSum throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            // 汇总表汇总更新信息，汇总表
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);

            // SDK summing only takes main-table reports.
            Predicate<Report> skipPlanReportIfNonMainTable = report -> !report.getTemplate().isMainTable();

            // isDirty can be null, and null counts as not dirty.
            Predicate<ReportData> dirtyReportDataPredicate = reportData -> Objects.nonNull(reportData.isDirty()) && reportData.isDirty();

            // 获取所有脏数据id
            List<Long> allSourceIds = reportPlanList.stream().map(Report::getReportDataList)
                .filter(Objects::nonNull).flatMap(List::stream).filter(dirtyReportDataPredicate)
                .map(ReportData::getId).collect(Collectors.toList());

            // <sourceId, List<SumReportData>>
            Map<Long, List<ReportData>> sourceId2SumReportDataMap = getSourceId2ReportDataMap(sumPlanReport.getId(), allSourceIds);

            span.addTag("foreach sum Report");
            // All existing summary rows are fetched once up front, keyed by source id, to avoid a
            // query per row.
            for (Report planReport : reportPlanList) {
                Long planReportId = planReport.getId();
                logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
                // 跳过非主表
                if (skipPlanReportIfNonMainTable.test(planReport)) {
                    continue;
                }

                List<ReportData> reportDataList = planReport.getReportDataList();
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }

                span.addTag("foreach sum Report ReportDataSum");

                // 汇总脏数据
                reportDataList.stream().filter(dirtyReportDataPredicate).forEach(data -> dealReportDataSum(data
                    , sumPlanUpdateInfo, needSumMetricS, sourceId2SumReportDataMap));
            }

            // New and changed summary rows and source links are returned in the update info for
            // the caller to save.
            return FpmOperateResult.success(sumPlanUpdateInfo);
        }
    }

    /**
     * Finds or creates the summary row for one dirty SDK row and applies only the difference in
     * metric amounts.
     */
    private void dealReportDataSum(ReportData reportData, SumPlanUpdateInfo sumPlanUpdateInfo,
                                   List<MetricMember> needSumMetricS, Map<Long, List<ReportData>> sourceId2SumReportDataMap) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        // Without a summary report nothing is done.
        if (Objects.isNull(sumPlanReport)) {
            return;
        }

        // The summary org is the summary report's first company member.
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();

        ReportTemplate template = sumPlanReport.getTemplate();

        // Only the types of the requested metrics are passed to the difference update.
        List<TemplateMetricType> templateMetricTypes =
            needSumMetricS.stream().map(MetricMember::getTemplateMetricType).collect(Collectors.toList());

        // A source id with no summary row yields an empty list, and a new row is created.
        List<ReportData> sumReportDataList = sourceId2SumReportDataMap.getOrDefault(reportData.getId(), new LinkedList<>());

        // More than one summary row for one source throws, which aborts the whole SDK pass.
        if (sumReportDataList.size() > 1) {
            logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】",
                    reportData.getId(), sumReportDataList.stream().map(ReportData::getId).collect(Collectors.toList()));
            throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据",
                    "SumPlanService_4", "tmc-fpm-business", new Object[0]));
        }

        ReportData sumReportData;
        // An existing row is marked as updated; a new one is marked as saved below.
        if (sumReportDataList.size() == 1) {
            sumReportData = sumReportDataList.get(0);
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        } else {
            //将reportDataList关联的模板数据copy到汇总表用的数据上
            sumReportData = new ReportData(reportData);
            // The copied dimension list locates the org slot so its value can be set to the
            // summary org.
            List<TemplateDim> dimList = sumReportData.getDimList();
            TemplateDim templateDim = dimList.stream().filter(dim -> dim.getDimType() == DimensionType.ORG)
                    .findFirst().orElse(null);
            int index = dimList.indexOf(templateDim);
            // Without an org dimension the copied dimension values stay unchanged.
            if (index != -1) {
                sumReportData.getDimValList().set(index, sumOrgMemberId);
            }

            // The new row belongs to the summary report and gets its own generated id.
            sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
            sumReportData.setId(DB.genGlobalLongId());
            sumReportData.setRemark(null);
            sumReportData.setEffectFlag(false);
            sumReportData.setSystemId(reportData.getSystemId());
            sumReportData.setMainTable(template.isMainTable());
            sumReportData.setAmountUnit(template.getAmountUnit());

            // Amounts start at zero so the difference update builds them from the source.
            sumReportData.setPlanAmt(BigDecimal.ZERO);
            sumReportData.setLockAmt(BigDecimal.ZERO);
            sumReportData.setActAmt(BigDecimal.ZERO);
            sumReportData.setReportPlanAmt(BigDecimal.ZERO);
            sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            sumReportData.setSourceIdList(new ArrayList<>(8));

            // Adding to the in-memory list makes the row visible to later readers of the summary
            // report.
            sumPlanReport.getReportDataList().add(sumReportData);
            sumPlanUpdateInfo.addSaveReportData(sumReportData);
        }

        // A source id is linked and queued for saving only the first time.
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())) {
            sourceIdList.add(reportData.getId());
            sumPlanUpdateInfo.addSaveSourceIdEntryData(
                    new SourceIdEntryData(sumReportData.getReportId(), sumReportData.getId(), reportData.getId()));
        }

        // The source row must be a BatchSaveSDKReportData; any other ReportData throws
        // ClassCastException on this cast.
        MetricValueUtils.updateSDKReportDataDiffAmt(templateMetricTypes, sumReportData,
                (BatchSaveSDKReportData) reportData);
    }

    /**
     * Maps each source row id to the summary rows already linked to it, using the repository's
     * link data and then loading those rows.
     */
    private Map<Long, List<ReportData>> getSourceId2ReportDataMap(Long reportId, List<Long> sourceId) {
        // 返回值，使用map返回，key为编报表数据id（sourceId），value为在汇总表中对应的数据列表
        IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        // The repository returns summary row ids for each source id, within the given summary
        // report.
        Map<Long, List<Long>> sourceId2ReportDataIdMap = iReportRepository.getSourceId2ReportDataIdMap(reportId, sourceId);

        // 获取所有reportDataId, 用于查询
        List<Long> reportDataIds = sourceId2ReportDataIdMap.values().
                stream().flatMap(Collection::stream).collect(Collectors.toList());

        // 汇总表中没有对应的数据
        if (CollectionUtils.isEmpty(reportDataIds)) {
            // With no linked rows every caller lookup falls back to an empty list.
            return new HashMap<>(1);
        }
        // 查询
        IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

        // 查询汇总表中对应的数据
        List<ReportData> allReportDataList = new LinkedList<>();
        // More than 10,000 ids are queried in chunks of 1,000. Example: 25,000 ids give 25
        // queries, while exactly 10,000 go in one.
        if (reportDataIds.size() > 10000){
            int size = 1000;
            for (int fromIndex = 0; fromIndex< reportDataIds.size(); fromIndex+=size) {
                // The last chunk stops at the list size, so 10,500 ids end with a chunk of 500.
                int toIndex = fromIndex + size > reportDataIds.size() ? reportDataIds.size() : fromIndex + size;
                List<Long> queryReportDataIds = reportDataIds.subList(fromIndex, toIndex);

                // Each chunk builds its own query with dimensions included when values are
                // present.
                List<ReportData> queryReportDataList = iReportDataQueryService.queryReportData(t -> {
                    t.setIdList(queryReportDataIds);
                    t.setNeedDimIfValueIsNotEmpty(true);
                });
                allReportDataList.addAll(queryReportDataList);
            }
        } else {
            List<ReportData> queryReportDataList = iReportDataQueryService.queryReportData(t -> {
                t.setIdList(reportDataIds);
                t.setNeedDimIfValueIsNotEmpty(true);
            });
            allReportDataList.addAll(queryReportDataList);
        }


        // 得到reportDataId=ReportData的Map
        Map<Long, ReportData> reportDataMap = allReportDataList.stream().
                collect(Collectors.toMap(ReportData::getId, Function.identity(), (a1, a2) -> a1));

        // 将结果放入返回值中并返回
        Map<Long, List<ReportData>> sourceId2ReportDataMap = new HashMap<>(sourceId2ReportDataIdMap.size(), 1);
        for (Map.Entry<Long, List<Long>> entry : sourceId2ReportDataIdMap.entrySet()) {
            List<ReportData> reportDataList = sourceId2ReportDataMap.computeIfAbsent(entry.getKey(),val -> new LinkedList<>());

            // Ids that did not load are dropped, so a source can map to an empty list; duplicate
            // loaded rows keep the first.
            entry.getValue().stream().map(reportDataMap::get).filter(Objects::nonNull)
                    .forEach(reportDataList::add);

        }
        return sourceId2ReportDataMap;
    }


    /**
     * 编报表主表汇总到汇总表
     *
     * @param reportPlanList    编报表
     * @param sumPlanReport     汇总表
     * @param sumStatus         汇总操作
     * @param system            系统信息
     * @param needSumMetricS    需要汇总的指标
     * @param skip              跳过条件
     * @return  汇总更新的数据信息
     * @see SumPlanReport.SunReportSumRecord 汇总表中需要保存的汇总过报表的信息
     */
    private FpmOperateResult<SumPlanUpdateInfo> doSumOrCancelPlanReportUpper(List<Report> reportPlanList,
                                                                             SumPlanReport sumPlanReport,
                                                                             SunReportSumStatus sumStatus,
                                                                             FundPlanSystem system,
                                                                             List<MetricMember> needSumMetricS,
                                                                             Predicate<Report> skip) {

        // The span covers the whole summing pass and is closed even when a row's summing throws
        // KDBizException.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            // 汇总表汇总更新信息，汇总表
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);

            // Callers here always pass null, so needSkip decides which reports take part.
            if (Objects.isNull(skip)) {
                skip = needSkip(sumPlanReport, sumStatus);
            }

            // Built once from all reports, because detail reports must skip subjects defined by
            // main tables in the same batch.
            Function<Report, Set<Long>> skipSubjectMemIdSetFunction = getSkipSubjectMemIdSetFunction(reportPlanList);
            // Looks up existing sum records once and records each report's new status in the
            // update info.
            Consumer<Long> addOrUpdateReportSumRecordConsumer = addOrUpdateReportSumRecord(sumPlanUpdateInfo, sumStatus);

            // The index is shared across reports; rows created for one report are added to it so
            // later reports add to the same row.
            QueryIndexInfo<Object, ReportData> queryIndexInfo = sumPlanReport.getQueryIndexInfo(system);

            span.addTag("foreach sum Report");
            // Reports are summed in list order, which decides which report creates a new summary
            // row.
            for (Report planReport : reportPlanList) {
                Long planReportId = planReport.getId();
                logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
                ReportTemplate template = planReport.getTemplate();
                // 跳过不符合条件的报表，比如明细表
                if (skip.test(planReport)) {
                    continue;
                }

                span.addTag("foreach sum Report skipSubjectMemIdSet");
                // Main-table reports skip no subjects; other reports skip the main tables'
                // non-detail subjects.
                Set<Long> skipSubjectMemIdSet = skipSubjectMemIdSetFunction.apply(planReport);

                // 标记子表已经汇总过
                span.addTag("foreach sum Report addOrUpdateReportSumRecordConsumer");
                // The status is recorded before the empty-data check, so a report with no rows
                // still counts as summed or cancelled.
                addOrUpdateReportSumRecordConsumer.accept(planReportId);

                // A null or empty row list leaves no amounts to add.
                List<ReportData> reportDataList = planReport.getReportDataList();
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }

                // 获取数据过滤条件
                span.addTag("foreach sum Report getReportDataFilter");
                // The filter depends on this report's template, so it is rebuilt for each report.
                Predicate<ReportData> filter = getReportDataFilter(skipSubjectMemIdSet, template);

                span.addTag("foreach sum Report getReportDataSumFunction");
                // The consumer binds the shared update info and index, so every report writes into
                // the same summary rows.
                Consumer<ReportData> reportDataSumFunction = getReportDataSumFunction(
                        sumPlanUpdateInfo,
                        queryIndexInfo,
                        needSumMetricS,
                        sumStatus);

                // 汇总数据
                span.addTag("foreach sum Report ReportDataSum");
                // Only rows that pass the filter change summary amounts.
                reportDataList.stream()
                        .filter(filter)
                        .forEach(reportDataSumFunction);
            }

            // Nothing is saved here; the caller persists the collected changes.
            return FpmOperateResult.success(sumPlanUpdateInfo);
        }

    }

    /**
     * Builds the predicate for which source rows are summed: not auxiliary, no remark, at least as
     * many dimensions as the template, and a subject not in the skip set.
     */
    private Predicate<ReportData> getReportDataFilter(Set<Long> skipSubjectMemIdSet, ReportTemplate template) {
        // 模板中维度数量
        List<Long> tplDimIdList = template.getAllTemplateDim().stream().map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());

        // Example: in a non-main report, a row whose subject is a main-table subject entered
        // directly is skipped, so it is not counted twice.
        return reportData -> {
            // 跳过辅助数据, 辅助数据用来二次计算
            if (reportData.isAuxiliaryInfo()) {
                return false;
            }
            // 跳过维度不完整的数据
            if(StringUtils.isEmpty(reportData.getRemark()) && (reportData.getDimList().size() >= tplDimIdList.size())){
                // Subject values are compared by object equality against Long member ids.
                Object currSubjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
                // An empty skip set keeps every complete row.
                return !skipSubjectMemIdSet.contains(currSubjectId);
            }
            return false;
        };
    }

    /**
     * Builds the per-row summing step: find or create the summary row under the summary org, link
     * the source, then add or negate the selected metrics.
     */
    private Consumer<ReportData> getReportDataSumFunction(SumPlanUpdateInfo sumPlanUpdateInfo,
                                                          QueryIndexInfo<Object, ReportData> queryIndexInfo,
                                                          List<MetricMember> needSumMetricS,
                                                          SunReportSumStatus sumStatus) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        // With no summary report the consumer does nothing.
        if (Objects.isNull(sumPlanReport)) {
            return reportData -> {
            };
        }

        // The org member is read once, and every source's org value is replaced with it.
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();

        ReportTemplate template = sumPlanReport.getTemplate();

        // Each source row is looked up by its dimensions with org set to the summary org.
        return reportData -> {
            DimensionInfoBean dimensionInfoBean =
                    DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(reportData, sumOrgMemberId);

            // The index can return several rows whose keys overlap, so exact equality is checked
            // next.
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            // Only rows whose full dimension info equals the key are kept.
            if (list.size() > 1) {
                // 如果有多条记录，需要筛选出维度完全一致的数据
                list = list.stream().filter(rd -> Objects.equals(dimensionInfoBean, DimensionInfoHelper.getDimensionInfoBean(rd))).collect(Collectors.toList());
                // Still more than one exact match throws, which stops the whole pass.
                if (list.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】,【{}】,【{}】",
                            reportData.getId(),
                            list,
                            sumPlanReport.getName(), dimensionInfoBean.getDimensionIdList(),
                            dimensionInfoBean.getMemberIdList());
                    throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据",
                            "SumPlanService_4", "tmc-fpm-business", new Object[0]));
                }
            }

            // Cancelling needs an existing row to subtract from, so an empty match throws.
            if (EmptyUtil.isEmpty(list) && sumStatus == SunReportSumStatus.CANCEL) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString(
                                        "汇总表数据异常，主表中未找到相关维度数据，%1$s",
                                        "SumPlanService_5", "tmc-fpm-business", new Object[0]),
                                sumPlanReport.getName()));
            }

            ReportData sumReportData;

            // A single match is updated in place and marked for update.
            if (list.size() == 1) {
                sumReportData = list.get(0);
                sumPlanUpdateInfo.addUpdateReportData(sumReportData);
            } else {
                // 需要新增的汇总表数据
                sumReportData = new ReportData(reportData);

                // The new row copies the source's dimensions and then takes the summary org in its
                // org slot.
                List<TemplateDim> dimList = sumReportData.getDimList();
                TemplateDim templateDim = dimList.stream().filter(dim -> dim.getDimType() == DimensionType.ORG)
                        .findFirst().orElse(null);
                int index = dimList.indexOf(templateDim);

                // Without an org dimension the values stay as copied.
                if (index != -1) {
                    sumReportData.getDimValList().set(index, sumOrgMemberId);
                }

                // The new row gets the summary report id and a new global id.
                sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
                // Amounts start at zero so the consumer builds them from the source.
                sumReportData.setId(DB.genGlobalLongId());
                sumReportData.setRemark(null);
                sumReportData.setEffectFlag(false);
                sumReportData.setSystemId(reportData.getSystemId());
                sumReportData.setMainTable(template.isMainTable());
                sumReportData.setAmountUnit(template.getAmountUnit());
                sumReportData.setPlanAmt(BigDecimal.ZERO);
                sumReportData.setLockAmt(BigDecimal.ZERO);
                sumReportData.setActAmt(BigDecimal.ZERO);
                sumReportData.setReportPlanAmt(BigDecimal.ZERO);
                sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                sumReportData.setSourceIdList(new ArrayList<>(8));

                // Registering the new row in the index lets later sources with the same dimensions
                // reuse it instead of creating a duplicate.
                queryIndexInfo.updateIndex(new WarpBean<>(sumReportData.getId(), dimensionInfoBean, sumReportData));

                sumPlanUpdateInfo.addSaveReportData(sumReportData);
            }


            // Each source is linked once, and the link entry is queued for saving only then.
            List<Long> sourceIdList = sumReportData.getSourceIdList();
            if (!sourceIdList.contains(reportData.getId())) {
                sourceIdList.add(reportData.getId());

                sumPlanUpdateInfo.addSaveSourceIdEntryData(
                    new SourceIdEntryData(sumReportData.getReportId(), sumReportData.getId(), reportData.getId()));
            }

            // Recomputed for each row from the needed metric members.
            List<TemplateMetricType> templateMetricTypes =
                needSumMetricS.stream().map(MetricMember::getTemplateMetricType).collect(Collectors.toList());
            // Example: a CANCEL source with original plan 80 and PLANAMT selected takes 80,
            // converted into the summary unit, off the plan amount.
            Consumer<ReportData> sumReportDataConsumer =
                getSumReportDataConsumer(sumReportData, templateMetricTypes,
                    amt -> sumStatus == SunReportSumStatus.SUM ? amt : amt.negate());

            // Converts the source unit into the summary row's unit and applies the selected
            // metrics.
            sumReportDataConsumer.accept(reportData);
        };

    }

    /**
     * 编报表与汇总表关系维护
     *
     * @param sumPlanUpdateInfo 汇总表更新信息
     * @param sumStatus         汇总操作
     * @return 按编报表id新增或更新汇总记录的函数
     */
    private Consumer<Long> addOrUpdateReportSumRecord(SumPlanUpdateInfo sumPlanUpdateInfo,
                                                      SunReportSumStatus sumStatus) {
        // With no summary report the returned consumer does nothing.
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return reportId -> {
            };
        }

        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanReport.getSunReportSumRecordList();
        // Duplicate records for one sub report keep the first.
        Map<Long, SumPlanReport.SunReportSumRecord> reportSumRecordMap =
            sunReportSumRecordList.stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(SumPlanReport.SunReportSumRecord::getSunReportId, Function.identity(),
                    (a, b) -> a));

        // An existing record gets the requested status; a new one is always SUM, since needSkip
        // skips cancelling reports with no record.
        return reportId -> {
            SumPlanReport.SunReportSumRecord sunReportSumRecord = reportSumRecordMap.get(reportId);
            // Existing records are changed in place and also marked for update.
            if (Objects.nonNull(sunReportSumRecord)) {
                sunReportSumRecord.setSumStatus(sumStatus);
                sumPlanUpdateInfo.addUpdateReportSumRecord(sunReportSumRecord);

            } else {
                // New records are only queued for saving, not added to the summary's list.
                sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
                sunReportSumRecord.setSunReportId(reportId);
                sunReportSumRecord.setSumStatus(SunReportSumStatus.SUM);
                sumPlanUpdateInfo.addSaveReportSumRecord(sunReportSumRecord);
            }

        };
    }

    /**
     * The skip set is the union over every main-table template in the batch of subjects not
     * entered as detail.
     */
    private Function<Report, Set<Long>> getSkipSubjectMemIdSetFunction(List<Report> reportPlanList) {
        List<ReportTemplate> planReportTemplateList =
            reportPlanList.stream().map(Report::getTemplate).collect(Collectors.toList());

        // 主表中非明细录入的科目
        Set<Long> mainReportNotDetailSubjects = planReportTemplateList.stream()
            .filter(ReportTemplate::isMainTable)
            .map(ReportTemplate::getAccountSettings)
            .flatMap(Collection::stream)
            .filter(item -> item.getInputType() != ReportInputType.DETAIL_INPUT)
            .map(TemplateAccountSetting::getAccountMemId)
            .collect(Collectors.toSet());

        // The same set is returned to every non-main report.
        return planReport -> {
            ReportTemplate template = planReport.getTemplate();

            // 只有明细表需要跳过主表中能填的科目
            if (template.isMainTable()) {
                return Collections.emptySet();
            }

            return mainReportNotDetailSubjects;
        };
    }

    /**
     * 获取是否需要跳过不进行汇总处理
     *
     * @param sumPlanReport 汇总表
     * @param sumStatus     汇总操作
     * @return 是否需要跳过
     */
    private Predicate<Report> needSkip(SumPlanReport sumPlanReport,
                                       SunReportSumStatus sumStatus) {
        // Duplicate records keep the first, matching addOrUpdateReportSumRecord.
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanReport.getSunReportSumRecordList();
        Map<Long, SumPlanReport.SunReportSumRecord> reportSumStatusMap =
            sunReportSumRecordList.stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(SumPlanReport.SunReportSumRecord::getSunReportId, Function.identity(),
                    (a, b) -> a));

        // Rules: detail templates always skip; no record means cancel skips and sum proceeds; a
        // record already in the requested status skips; otherwise the report proceeds.
        return planReport -> {
            ReportTemplate template = planReport.getTemplate();
            TemplateType templateType = template.getTemplateType();
            // Detail-type templates never take part in summing.
            if (templateType == TemplateType.DETAIL) {
                logger.info("明细表不汇总");
                return true;
            }

            Long planReportId = planReport.getId();
            // A missing record means the report has never been summed into this summary.
            if (!reportSumStatusMap.containsKey(planReportId)) {
                // 没有汇总过
                if (sumStatus == SunReportSumStatus.CANCEL) {
                    logger.info("编制表未汇总过无需撤回");
                    return true;
                }

                // 汇总，首次
                logger.info("编制表:{}首次汇总到汇总表：{}", planReportId, sumPlanReport.getNumber());
                return false;
            }

            // 存在汇总记录
            SunReportSumStatus sunReportSumStatus = reportSumStatusMap.get(planReportId).getSumStatus();
            // Example: a record in SUM with a SUM request skips; a record in CANCEL with a SUM
            // request proceeds and re-adds amounts.
            if (sunReportSumStatus == sumStatus) {
                // 已汇总并且指定为汇总
                logger.info("汇总表已"
                        + ((sunReportSumStatus == SunReportSumStatus.SUM) ? "汇总" : "撤回") + "过当前编制表，"
                    + "reportId：{}，sumReportId:{}", planReportId, sumPlanReport.getId());
                return true;
            }

            // A differing status means the report is summed again or cancelled.
            return false;
        };
    }

    /**
     * Cartesian product of the scope lists, in order. Example: [[1,2],[7]] gives [[1,7],[2,7]].
     */
    private List<List<Long>> descartes(List<List<Long>> dimScopeListS) {
        List<List<Long>> resultList = new ArrayList<>(16);
        // A null or empty input gives an empty result.
        if (CollectionUtils.isEmpty(dimScopeListS)) {
            return resultList;
        }

        for (List<Long> currDimScopeList : dimScopeListS) {
            // Any empty scope makes the whole product empty, so no rows are generated.
            if (currDimScopeList.isEmpty()) {
                return new ArrayList<>(16);
            }
            // The first scope starts one single-element list per member.
            if (resultList.isEmpty()) {
                resultList = currDimScopeList.stream()
                    .map(item -> {
                        return Collections.singletonList(item);
                    })
                    .collect(Collectors.toList());
                continue;
            }

            // Each existing tuple is copied and extended by every member of the current scope, so
            // the count multiplies by that scope's size.
            resultList = resultList.stream().map(item -> {
                return currDimScopeList.stream().map(item2 -> {
                    List<Long> item2List = new ArrayList<>(item);
                    item2List.add(item2);
                    return item2List;
                }).collect(Collectors.toList());
            }).flatMap(o -> o.stream()).collect(Collectors.toList());
        }

        return resultList;
    }

    /**
     * 编报表中数据与汇总表进行汇总、变更汇总和取消汇总
     *
     * @param reportPlanList 编报表
     * @param sumPlanReport  汇总表
     * @param needSumMetricS 需要汇总的指标
     * @param isSum          是否汇总
     * @param forceSum       是否强制根据数据更改汇总表，为 true 时不校验汇总表是否为暂存状态
     * @param isChange       是否变更，区别主要在于进行金额汇总计算时是否需要进行金额单位转换
     * @return 汇总结果
     */
    private FpmOperateResult<Void> sumPlanReportSumOrSub(List<Report> reportPlanList, SumPlanReport sumPlanReport,
        List<TemplateMetricType> needSumMetricS, boolean isSum, boolean forceSum, boolean isChange) {
        // Input is validated before any default or state change.
        if (CollectionUtils.isEmpty(reportPlanList) || sumPlanReport == null) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                "SumPlanService_6", "tmc-fpm-business", new Object[0]));
        }
        // 非变更场景未指定指标时，默认汇总计划相关金额
        if (!isChange && CollectionUtils.isEmpty(needSumMetricS)) {
            // Default metrics when not in change mode.
            needSumMetricS = new ArrayList<>(3);
            needSumMetricS.add(TemplateMetricType.PLANAMT);
            needSumMetricS.add(TemplateMetricType.ORIGINALPLANAMT);
            needSumMetricS.add(TemplateMetricType.REPORTPLANAMT);
        }

        logger.info("编报主体数据汇总，{}，{},{}", reportPlanList.size(), sumPlanReport.getId(), isSum);

        // The summary org is the summary report's first company member, and it replaces each
        // source row's org value.
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);

        // The status check comes after defaulting and before any record or amount changes.
        if (!forceSum && sumPlanReport.getProcessStatus() != ReportProcessStatus.SAVE) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString(
                    "操作失败，计划编制单据【%1$s】所关联的上级汇总单据【%2$s】为非暂存状态。",
                    "SumPlanService_7", "tmc-fpm-business", new Object[0]),
                reportPlanList.get(0).getName(), sumPlanReport.getName()));
        }

        // 汇总数据到目标表中
        ReportTemplate sumReportTemplate = sumPlanReport.getTemplate();
        // Sum records and amounts are changed directly on sumPlanReport, so processing the list
        // twice is guarded only by the record status.
        for (Report planReport : reportPlanList) {
            logger.info("计划编制子表数据汇总：reportId:{}", planReport.getId());
            ReportTemplate template = planReport.getTemplate();
            TemplateType templateType = template.getTemplateType();
            List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList =
                sumPlanReport.getSunReportSumRecordList();

            // Finds this report's sum record by sub report id; the first match is used.
            Optional<SumPlanReport.SunReportSumRecord> sunReportSumRecordOptional = sunReportSumRecordList.stream()
                .filter(item -> item.getSunReportId().equals(planReport.getId()))
                .findFirst();

            // Change mode only adjusts reports that were already summed.
            if (isChange && !sunReportSumRecordOptional.isPresent()) {
                logger.info("编制表未汇总过且为调整上报无需处理");
                continue;
            }

            // Skips a report already in the requested status, which keeps a repeated call from
            // adding twice.
            if (sunReportSumRecordOptional.isPresent()) {
                if ((isSum && sunReportSumRecordOptional.get().getSumStatus() == SunReportSumStatus.SUM) ||
                    (!isSum && sunReportSumRecordOptional.get().getSumStatus() == SunReportSumStatus.CANCEL)) {
                    logger.info("汇总表已" + (isSum ? "汇总" : "撤回") + "过当前编制表，"
                        + "reportId：{}，sumReportId:{}", planReport.getId(), sumPlanReport.getId());
                    continue;
                }
            } else {
                // With no record, only summing proceeds.
                if (!isSum) {
                    logger.info("编制表未汇总过无需撤回");
                    continue;
                }
            }
            // The detail check comes after the record checks, so detail reports are never
            // recorded.
            if (templateType == TemplateType.DETAIL) {
                // 明细表不汇总
                logger.info("明细表不汇总");
                continue;
            }

            if (template.isMainTable()) {

            }

            // 标记子表已经汇总过
            if (sunReportSumRecordOptional.isPresent()) {
                // The record's status changes before rows are processed, so an error return below
                // still leaves it changed in memory.
                SumPlanReport.SunReportSumRecord sunReportSumRecord = sunReportSumRecordOptional.get();
                if (isSum) {
                    sunReportSumRecord.setSumStatus(SunReportSumStatus.SUM);
                } else {
                    sunReportSumRecord.setSumStatus(SunReportSumStatus.CANCEL);
                }
            } else {
                // A first sum adds a new record directly to the summary's record list.
                SumPlanReport.SunReportSumRecord sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
                sunReportSumRecord.setSunReportId(planReport.getId());
                sunReportSumRecord.setSumStatus(SunReportSumStatus.SUM);
                sunReportSumRecordList.add(sunReportSumRecord);
            }

            // 明细表数据, 将明细表数据汇总到汇总表对应的明细表中
            List<ReportData> targetReportDataList = sumPlanReport.getReportDataList();
            // When the summary has no row list, new rows go into a local list only.
            targetReportDataList = targetReportDataList == null ? new ArrayList<>(16) : targetReportDataList;

            logger.info("汇总表ReportData数据量：{}", targetReportDataList.size());

            List<ReportData> baseReportDataList = planReport.getReportDataList();
            // 模板中维度数量
            List<Long> tplDimIdList = template.getAllTemplateDim().stream().map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
            // Each complete source row is matched against summary rows under the summary org.
            for (ReportData reportData : baseReportDataList) {
                List<TemplateDim> dimList = reportData.getDimList();
                List<Long> dimIdList = dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
                // 跳过维度不完整的数据
                if(StringUtils.isEmpty(reportData.getRemark()) && (dimIdList.size() == tplDimIdList.size())){
                    // Works on a copy so the source row's own dimension values stay intact.
                    List<Object> dimValList = new ArrayList<>(reportData.getDimValList());
                    // The org position is found by value, taking the first value equal to the org
                    // member.
                    int orgDimIndex = dimValList.indexOf(reportData.getDimValByDimType(DimensionType.ORG, null));
                    dimValList.remove(orgDimIndex);
                    dimValList.add(orgDimIndex, sumOrgMember.getId());
                    // Looks up summary rows with the same dimension ids and the replaced values.
                    List<ReportData> targetRDList = sumPlanReport.getReportDataByDimInfo(dimIdList, dimValList);
                    // Duplicate results are merged by id first, so only genuinely different rows
                    // count as ambiguous.
                    if (!CollectionUtils.isEmpty(targetRDList) && targetRDList.size() > 1) {
                        logger.info("汇总表目标维度数据，{}", targetRDList);
                        // 按数据id去重
                        Map<Long, ReportData> collect = targetRDList.stream()
                            .collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
                        Collection<ReportData> values = collect.values();
                        targetRDList = new ArrayList<>(values);
                    }

                    ReportData sumReportData = null;
                    // Cancelling with no target returns an error at once; earlier reports and rows
                    // keep their changes.
                    if (!isSum) {
                        // 撤回时，未找到目标表直接报错
                        if (CollectionUtils.isEmpty(targetRDList)) {
                            logger.info("汇总表数据异常，主表中未找到相关维度数据，{}, {}, {},{}", reportData.getId(),
                                sumPlanReport.getId(), dimIdList.size(), dimValList.size());
                            return FpmOperateResult.error(
                                String.format(ResManager.loadKDString(
                                        "汇总表数据异常，主表中未找到相关维度数据，%1$s",
                                        "SumPlanService_8", "tmc-fpm-business", new Object[0]),
                                    sumPlanReport.getName()));
                        }
                    } else if (CollectionUtils.isEmpty(targetRDList)) {
                        // 汇总表中无目标记录时，根据编报表数据新建汇总表数据
                        sumReportData =
                            FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(reportData), ReportData.class);
                        // The new row is a deep copy of the source through serialization, with
                        // dimensions set to the summary-org values.
                        sumReportData.setDimList(dimList);
                        sumReportData.setDimValList(dimValList);
                        sumReportData.setReportId(sumPlanReport.getId());
                        // A null id marks the row as new.
                        sumReportData.setId(null);
                        sumReportData.setRemark(null);
                        sumReportData.setEffectFlag(false);
                        sumReportData.setMainTable(true);
                        // In non-change mode, each selected metric is set to the source's original
                        // plan amount; in change mode the list is empty, so the copied amounts
                        // stay.
                        BigDecimal originalPlanAmt = sumReportData.getOriginalPlanAmt();

                        for (TemplateMetricType needSumMetric : needSumMetricS) {
                            if (needSumMetric == TemplateMetricType.PLANAMT) {
                                sumReportData.setPlanAmt(originalPlanAmt);
                            } else if (needSumMetric == TemplateMetricType.REPORTPLANAMT) {
                                sumReportData.setReportPlanAmt(originalPlanAmt);
                            } else if (needSumMetric == TemplateMetricType.ORIGINALPLANAMT) {
                                sumReportData.setOriginalPlanAmt(originalPlanAmt);
                            }
                        }

                        // The new row is linked to its source and added to the target list.
                        sumReportData.getSourceIdList().add(reportData.getId());
                        targetReportDataList.add(sumReportData);
                    }

                    // 汇总表中已有目标记录时，累加或扣减金额
                    if (sumReportData == null) {
                        // Several distinct rows for one combination is an error.
                        if (targetRDList.size() > 1) {
                            List<Long> idList = targetRDList.stream().map(ReportData::getId).collect(Collectors.toList());
                            logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】,【{}】,【{}】",
                                reportData.getId(), idList, sumPlanReport.getName(), dimIdList.size(),
                                dimValList.size());
                            return FpmOperateResult.error(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据",
                                "SumPlanService_9", "tmc-fpm-business", new Object[0]));
                        }

                        // The matched row is set to main table and marked dirty so it is saved.
                        sumReportData = targetRDList.get(0);
                        sumReportData.setMainTable(true);
                        sumReportData.setDirty(true);
                        // Change mode sums the plan amount; normal mode uses the original plan
                        // amount.
                        BigDecimal planAmt = reportData.getPlanAmt();
                        BigDecimal originalPlanAmt = reportData.getOriginalPlanAmt();
                        List<Long> sourceIdList = sumReportData.getSourceIdList();
                        sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
                        sumReportData.setSourceIdList(sourceIdList);
                        // Normal mode adds or subtracts the original plan amount with no unit
                        // conversion. Example: target plan 300 and source original 120 give 420 on
                        // sum and 180 on cancel.
                        if (!isChange) {
                            if (isSum) {
                                // A null target amount takes the source amount as it is.
                                for (TemplateMetricType needSumMetric : needSumMetricS) {
                                    if (needSumMetric == TemplateMetricType.PLANAMT) {
                                        sumReportData.setPlanAmt(sumReportData.getPlanAmt() != null ? sumReportData
                                            .getPlanAmt().add(originalPlanAmt) : originalPlanAmt);
                                    } else if (needSumMetric == TemplateMetricType.REPORTPLANAMT) {
                                        sumReportData.setReportPlanAmt(
                                            sumReportData.getReportPlanAmt() != null ? sumReportData
                                                .getReportPlanAmt().add(originalPlanAmt) : originalPlanAmt);
                                    } else if (needSumMetric == TemplateMetricType.ORIGINALPLANAMT) {
                                        sumReportData.setOriginalPlanAmt(
                                            sumReportData.getOriginalPlanAmt() != null ? sumReportData
                                                .getOriginalPlanAmt().add(originalPlanAmt) : originalPlanAmt);
                                    }
                                }
                                // The source id is appended with no duplicate check.
                                sourceIdList.add(reportData.getId());
                            } else {
                                // Subtracting assumes the target amounts are not null.
                                for (TemplateMetricType needSumMetric : needSumMetricS) {
                                    if (needSumMetric == TemplateMetricType.PLANAMT) {
                                        sumReportData.setPlanAmt(sumReportData.getPlanAmt().subtract(originalPlanAmt));
                                    } else if (needSumMetric == TemplateMetricType.REPORTPLANAMT) {
                                        sumReportData.setReportPlanAmt(
                                            sumReportData.getReportPlanAmt().subtract(originalPlanAmt));
                                    } else if (needSumMetric == TemplateMetricType.ORIGINALPLANAMT) {
                                        sumReportData.setOriginalPlanAmt(
                                            sumReportData.getOriginalPlanAmt().subtract(originalPlanAmt));
                                    }
                                }
                                // getId returns a Long, so remove(Object) is called and the id is
                                // removed by value, not by index.
                                sourceIdList.remove(reportData.getId());
                            }
                        } else {
                            // Change mode converts only the plan amount from the source unit into
                            // the summary template unit.
                            BigDecimal convertPlanAmt = AmountCurrencyRateHelper.convertAmt(planAmt,
                                AmountUnit.convert(reportData.getAmountUnit()),
                                AmountUnit.convert(sumReportTemplate.getAmountUnit()));
                            // Only the plan amount changes here; other metrics are left as they
                            // are.
                            if (isSum) {
                                sumReportData.setPlanAmt(
                                    sumReportData.getPlanAmt() != null ? sumReportData.getPlanAmt().add(convertPlanAmt)
                                        : convertPlanAmt);
                                sourceIdList.add(reportData.getId());
                            } else {
                                // Undoes a change sum by subtracting the converted plan amount and
                                // unlinking the source.
                                sumReportData.setPlanAmt(sumReportData.getPlanAmt().subtract(convertPlanAmt));
                                sourceIdList.remove(reportData.getId());
                            }

                        }
                    }
                }
            }
        }
        // Success means every report was processed; all changes are in memory on sumPlanReport.
        return FpmOperateResult.success();
    }
}
