/*
 * Builds an AnalysisReport in fixed stages (system, template, report shell with its data, then an
 * optional data rebuild), letting subclasses override each stage and an AnalysisCustomService see
 * the result of each. Instances can be stacked with wrapper: the outer one shares header, system,
 * maps and currency fields with the wrapped one, forwards every stage inward, and copies the
 * inner's template and report back through fillBack, so the innermost instance does the default
 * work. The innermost rebuild keeps only the latest report period per dimension combination, then
 * merges each index-tree leaf's records into one, converting amounts to the template's unit.
 * Report initialisation also loads exchange rates for the chosen currencies and fails when any
 * rate is missing.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisCustomService;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生成分析表抽象类
 */
public abstract class AbstractAnalysisReportDataBuildService implements AnalysisReportDataBuildService {
    protected final static Log logger = LogFactory.getLog(AbstractAnalysisReportDataBuildService.class);

    // 配置
    protected AnalysisHeader header;
    // 指标体系
    protected FundPlanSystem system;
    // 模板
    protected ReportTemplate analysisTemplate;
    // 分析表
    protected AnalysisReport analysisReport;
    // 科目 - 现金流量项目映射
    protected Map<Long, Long> subject2SubjectFlowMap;
    // 报告币（因为报告币是一个单独的内存中动态创建的成员，所以这里有报告币真实成员id及虚拟成员id这两个属性）
    protected Long reportCurrency;
    /**
     * Set together with reportCurrency by createReportCurrency: this holds the generated id of the
     * in-memory member, while reportCurrency holds the header's real currency member id;
     * addAllMemberIfNeed appends this id to non-empty currency scopes.
     */
    protected Long reportCurrencyVirtualMemberId;
    // 查询模板时，记录所有查询无成员维度信息
    protected Set<Long> queryAllDimensionIds;

    /**
     * Hooks called after each build stage and asked whether to rebuild data; the constructor
     * installs a no-op instance. The one used is held by the instance on which getAnalysisReport
     * is called.
     */
    private AnalysisCustomService analysisCustomService;

    // 被包装的构建服务
    protected AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService;

    /**
     * Root constructor for the innermost builder: rejects a null system or header, creates fresh
     * mapping and dimension-id containers, and installs a no-op custom service whose
     * shouldRebuildData keeps the interface's default.
     */
    public AbstractAnalysisReportDataBuildService(AnalysisHeader header, FundPlanSystem system) {
        if (Objects.isNull(system)) {
            throw new KDBizException("system is null");
        }
        if (Objects.isNull(header)) {
            throw new KDBizException("AnalysisHeader is null");
        }
        this.header = header;
        this.system = system;
        this.subject2SubjectFlowMap = new HashMap<>(64);
        this.queryAllDimensionIds = new HashSet<>(8);
        this.analysisCustomService = new AnalysisCustomService() {
            @Override
            public void buildSystem(FundPlanSystem fundPlanSystem) {
            }

            @Override
            public void buildTemplate(ReportTemplate reportTemplate) {
            }

            @Override
            public void buildAnalysisReport(AnalysisReport analysisReport) {
            }

            @Override
            public void buildAnalysisReportDataService(AbstractAnalysisReportDataService abstractAnalysisReportDataService) {
            }
        };
    }

    /**
     * Wrapping constructor used by wrapper through reflection: the new instance shares the inner
     * instance's header, system, mapping map, dimension-id set and custom service by reference, so
     * entries added through either are seen by both. Template and report are not copied here
     * because the inner instance has not built them yet; fillBack picks them up after each
     * forwarded stage.
     */
    public AbstractAnalysisReportDataBuildService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        this.abstractAnalysisReportDataBuildService = abstractAnalysisReportDataBuildService;
        this.header = abstractAnalysisReportDataBuildService.header;
        this.system = abstractAnalysisReportDataBuildService.system;
        this.subject2SubjectFlowMap = abstractAnalysisReportDataBuildService.subject2SubjectFlowMap;
        this.reportCurrency = abstractAnalysisReportDataBuildService.reportCurrency;
        this.reportCurrencyVirtualMemberId = abstractAnalysisReportDataBuildService.reportCurrencyVirtualMemberId;
        this.queryAllDimensionIds = abstractAnalysisReportDataBuildService.queryAllDimensionIds;
        this.analysisCustomService = abstractAnalysisReportDataBuildService.analysisCustomService;
    }

    /**
     * Copies the inner instance's report, template and both report-currency ids onto this one
     * after a forwarded stage, so this level works on the same objects the inner level built;
     * returns this.
     */
    protected AbstractAnalysisReportDataBuildService fillBack(AbstractAnalysisReportDataBuildService analysisReportDataBuildService) {
        this.analysisReport = analysisReportDataBuildService.analysisReport;
        this.analysisTemplate = analysisReportDataBuildService.analysisTemplate;
        this.reportCurrency = analysisReportDataBuildService.reportCurrency;
        this.reportCurrencyVirtualMemberId = analysisReportDataBuildService.reportCurrencyVirtualMemberId;
        return this;
    }

    /**
     * Stage order matters: the template must exist before buildAnalysisReport, since init reads
     * its name and the rebuild reads its amount unit, and the report must exist before rebuildData
     * and the final size log. Each custom hook receives the object this instance holds after the
     * stage.
     */
    @Override
    public AnalysisReport getAnalysisReport() {
        // 先构建基础信息: 系统,模板,报表框架等信息
        logger.info("headerInfo:{}", header);
        // 构建体系
        logger.info("构建体系");
        buildSystem();
        analysisCustomService.buildSystem(system);

        // 模板构建->构建完成后可开始构建框架
        logger.info("构建模板");
        buildTemplate();
        analysisCustomService.buildTemplate(analysisTemplate);

        // 报表基础信息构建
        logger.info("生成报表");
        buildAnalysisReport();
        analysisCustomService.buildAnalysisReport(analysisReport);

        // 重构数据,构建索引树
        logger.info("重构数据");
        // When the custom service declines, records stay as returned by the data service: no
        // version filtering, leaf merging or unit conversion happens, though afterReBuild still
        // runs.
        if (analysisCustomService.shouldRebuildData()) {
            rebuildData();
        }

        afterReBuild();

        logger.info("分析表查询到的数据集大小：{}", analysisReport.getReportDataList().size());

        return analysisReport;
    }

    /**
     * By default this only forwards down the chain, so it does nothing at the innermost level
     * unless a subclass overrides it.
     */
    protected void afterReBuild() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.afterReBuild();
        }
    }

    /**
     * 构建分析体系
     */
    protected void buildSystem() {
        // No fillBack is needed because the system object is shared by reference from
        // construction; the innermost default does nothing.
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.buildSystem();
        }
    }

    /**
     * 构建分析模版
     */
    protected void buildTemplate() {
        // The inner instance builds the template first, then fillBack exposes it to this instance.
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.buildTemplate();
            fillBack(abstractAnalysisReportDataBuildService);
        }
    }

    /**
     * 构建报告表
     */
    protected void buildAnalysisReport() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.buildAnalysisReport();
            fillBack(abstractAnalysisReportDataBuildService);
        }

        // A report already produced down the chain is kept as is; only when none exists is a new
        // one created through getAnalysisReportInstance and filled by init.
        if (Objects.nonNull(analysisReport)) {
            return;
        }

        analysisReport = getAnalysisReportInstance();
        init();
    }

    /**
     * 1、挑选出最大版本的数据
     * 2、合并滚动期间出现同一维度组合但不同期间的数据，将金额汇总到最大的报告期上面
     */
    protected void rebuildData() {
        // 让最底层子开始重构
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            // Rebuild runs only at the innermost level and this level then returns, so an outer
            // level's own needRemoveNotMaxVersionData and doRebuildData are not run; because
            // report objects are shared through fillBack, the outer level sees the rebuilt list.
            abstractAnalysisReportDataBuildService.rebuildData();
            return;
        }
        // 已经到了最底层
        if (needRemoveNotMaxVersionData()) {
            // Version filtering runs first, replacing the report's data list before doRebuildData
            // reads it through the index tree.
            retainMaxVersionData();
        }
        doRebuildData(true);
    }

    /**
     * Collapses each index-tree leaf's records into one new record: a copy of the leaf's first
     * record keeps its id, its amounts are cleared and re-summed from every record in the leaf,
     * and the ids of all merged records go into its source id list. Both the leaf's data list and
     * the report's data list are replaced with the merged records; leaves without data contribute
     * nothing.
     */
    protected void doRebuildData(boolean convertUnit) {
        logger.info("{}重构数据，币别转换：{}", this.getClass().getName(), convertUnit);
        final DimensionIndexTree indexTree = this.analysisReport.getIndexTree(this.system);
        final List<TreeNode> leafList = indexTree.getLeafList();
        // Amounts are converted into the template's amount unit when convertUnit is true;
        // otherwise each amount passes through unchanged whatever its unit.
        final BiFunction<BigDecimal, String, BigDecimal> convertUnitFunction = getConvertUnitFunction(this.analysisTemplate.getAmountUnit().getNumber(), convertUnit);
        final List<ReportData> reBuildReportData = new ArrayList<>(leafList.size());
        for (TreeNode node : leafList) {
            final List<Object> dataList = node.getDataList();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            final ReportData originalReportData = (ReportData) dataList.get(0);
            ReportData reportData = new ReportData(originalReportData);
            reportData.setId(originalReportData.getId());
            // The copy starts from zero amounts because the first record is also passed to the
            // consumer below along with the others.
            reportData.clearAmt();
            final Consumer<ReportData> amtAddConsumer = getAmtAddConsumer(reportData, convertUnitFunction);
            dataList.stream().map(ReportData.class::cast).forEach(amtAddConsumer::accept);
            dataList.clear();
            dataList.add(reportData);
            reBuildReportData.add(reportData);
        }
        logger.info("{}重构后的数据大小：{}", this.getClass().getName(), reBuildReportData.size());
        this.analysisReport.setReportDataList(reBuildReportData);
    }

    /**
     * Hook for subclasses; returning false skips retainMaxVersionData so records of every report
     * period reach the leaf merge.
     */
    protected boolean needRemoveNotMaxVersionData() {
        return true;
    }

    /**
     * Returns an accumulator that adds one source record's amounts, each converted from that
     * record's own amount unit, into the merged record. When the header's internal-offset state
     * calls for offsetting, the converted offset is subtracted from plan amount and original plan
     * amount. Example: records with plan 100 and 50 and offsets 20 and 10 give plan 100 - 20 + 50
     * - 10 = 120.
     */
    private Consumer<ReportData> getAmtAddConsumer(ReportData reportData, BiFunction<BigDecimal, String, BigDecimal> convertUnitFunction) {
        return data -> {
            final String reportDataAmountUnit = data.getAmountUnit().getNumber();
            // 预算金额（含内部交易）
            reportData.addPlanAmt(convertUnitFunction.apply(data.getPlanAmt(), reportDataAmountUnit));
            // 抵消金额，这个金额将新的预算金额抵消
            // 预算金额（不含内部交易）= 预算金额（含内部交易） - 抵消金额
            if (InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
                // The offset goes through CommonUtils.getValueIfNull before conversion, and the
                // negated result is applied to both amounts so the original plan figure also
                // excludes internal transactions.
                BigDecimal offsetAmt = convertUnitFunction.apply(CommonUtils.getValueIfNull(data.getOffsetAmt()), reportDataAmountUnit).negate();
                reportData.addPlanAmt(offsetAmt);
                reportData.addOriginalPlanAmt(offsetAmt);
            }
            // 实际金额
            reportData.addActAmt(convertUnitFunction.apply(data.getActAmt(), reportDataAmountUnit));
            // 编报金额
            reportData.addReportPlanAmt(convertUnitFunction.apply(data.getReportPlanAmt(), reportDataAmountUnit));
            // 原始预算金额
            reportData.addOriginalPlanAmt(convertUnitFunction.apply(data.getOriginalPlanAmt(), reportDataAmountUnit));
            // 锁定金额
            reportData.addLockAmt(convertUnitFunction.apply(data.getLockAmt(), reportDataAmountUnit));
            // 预算参考金额
            reportData.addPlanReferenceAmt(convertUnitFunction.apply(data.getPlanReferenceAmt(), reportDataAmountUnit));
            // 来源ID
            reportData.getSourceIdList().add(data.getId());
        };
    }

    /**
     * Builds the per-amount converter: AmountUtil.convert from the source record's unit to the
     * target unit, both looked up by number through AmountUnitEnum on every call.
     */
    private BiFunction<BigDecimal, String, BigDecimal> getConvertUnitFunction(String targetAmountUnit, boolean needConvert) {
        if (!needConvert) {
            return (originalAmt, sourceAmountUnit) -> originalAmt;
        }

        return (originalAmt, sourceAmountUnit) -> AmountUtil.convert(AmountUnitEnum.get(sourceAmountUnit), AmountUnitEnum.get(targetAmountUnit), originalAmt);
    }

    /**
     * 滚动期间可能存在多个数据版本，
     * 这里只保留每种分析维度组合中开始日期最大的报告期的数据，并将该报告期的金额合并为一条
     */
    protected void retainMaxVersionData() {
        // Groups records by a dimension combination built from each record with a filter that
        // accepts everything, and within each group of two or more keeps one record that sums only
        // the records of the report period whose member has the latest start date; records of
        // other report periods in that group are dropped.
        logger.info("滚动期间可能存在多个数据版本，对滚动期间数据进行重构，保留最大版本的滚动期间数据 start，数据总大小：{}", analysisReport.getReportDataList().size());
        // 按照数据进行重构，需要删除不需要的报告期
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        Set<Long> reportPeriodIds = reportDataList.stream().map(ReportData::getReportPeriodId).collect(Collectors.toSet());
        Dimension periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Report-period members keyed by id, limited to periods present in the data; the merge
        // function keeps the first member if an id repeats.
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream().filter(dimMember -> reportPeriodIds.contains(dimMember.getId())).map(PeriodMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // Orders by the start date of the report-period member, latest first. Example: a group
        // with one January record and two February records sorts as February, February, January.
        final Comparator<ReportData> comparator = (o1, o2) -> {
            Long reportPeriodIdFirst = o1.getReportPeriodId();
            Long reportPeriodIdSecond = o2.getReportPeriodId();
            PeriodMember periodMemberFirst = periodMemberMap.get(reportPeriodIdFirst);
            PeriodMember periodMemberSecond = periodMemberMap.get(reportPeriodIdSecond);
            // 按期间开始日期降序
            return periodMemberSecond.getStartDate().compareTo(periodMemberFirst.getStartDate());
        };
        // The rebuilt list is flattened from this grouping map, so it need not follow the original
        // record order; single-record groups are kept untouched.
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap = reportDataList.stream().collect(Collectors.groupingBy(rd ->
                EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, td -> true)));
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            if (dataList.size() <= 1) {
                // 不需要合并
                continue;
            }
            // 进行排序，把开始日期降序
            dataList.sort(comparator);
            // 第一个就是滚动期间的最大报告期，合并数据进去
            ReportData rollData = new ReportData(dataList.get(0));
            // The merged record is a copy of the first sorted record with amounts zeroed, so it
            // carries that record's report period and dimensions; the loop adds the amounts back,
            // the first record's own included.
            rollData.clearAmt();
            for (ReportData reportData : dataList) {
                // Records of the latest report period come first after sorting, so the loop stops
                // at the first record of another period. In the example, the two February records
                // are summed and the January record is discarded.
                if (!Objects.equals(rollData.getReportPeriodId(), reportData.getReportPeriodId())) {
                    // 不属于当前滚动期间，数据已经合并完毕了
                    break;
                }
                // 属于当前计算的滚动期间
                rollData.addPlanAmt(reportData.getPlanAmt());
                rollData.addReportPlanAmt(reportData.getReportPlanAmt());
                rollData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                rollData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                rollData.addLockAmt(reportData.getLockAmt());
                rollData.addActAmt(reportData.getActAmt());
            }
            // Replacing the grouped list's contents in place lets the flattening below pick up the
            // merged record.
            dataList.clear();
            dataList.add(rollData);
        }
        analysisReport.setReportDataList(combinationListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        logger.info("滚动期间数据版本重构end，重构后的数据大小：{}", analysisReport.getReportDataList().size());
    }

    /**
     * Factory hook for the report object created in buildAnalysisReport; a subclass can return a
     * specialised report.
     */
    protected AnalysisReport getAnalysisReportInstance() {
        return new AnalysisReport();
    }

    /**
     * 构建分析报告基础信息
     */
    protected void init() {
        // Fills the new report from header, system and template, loads its data through
        // getAnalysisReportDataService, then the exchange rates. A report period type missing from
        // the system surfaces as a KDBizException from getPeriodMemberList, before
        // setDetailPeriodType is reached on a null type.
        logger.info("初始化分析表");
        Long reportPeriodId = header.getReportTypeId();
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        // 构建基础信息
        analysisReport.setAnalysisReportType(header.getAnalysisReportType());
        analysisReport.setSystemId(system.getId());
        analysisReport.setTemplate(analysisTemplate);
        analysisReport.setReportPeriodType(reportPeriodType);
        analysisReport.setPeriodMemberList(getPeriodMemberList());
        analysisReport.setCompanyMemberList(getOrgMemberList());
        analysisReport.setName(analysisTemplate.getName());
        // 初始化标识
        analysisReport.setInitFlag(false);
        // 需要取数查询
        analysisReport.setReportDataList(new ArrayList<>(128));
        analysisReport.setFlow(header.getFlow());
        analysisReport.setSubjectMapSubjectFlowDimMap(subject2SubjectFlowMap);

        // 是否包含明细
        if (!header.isContainDetailReportType()) {
            // When detail report types are not requested, the report period type's detail type is
            // cleared before the data is queried.
            reportPeriodType.setDetailPeriodType(null);
        }
        // The custom service may adjust the data service before querying, but only when it is an
        // AbstractAnalysisReportDataService; without an override the innermost default yields an
        // empty list.
        AnalysisReportDataService analysisReportDataService = getAnalysisReportDataService();
        if (analysisReportDataService instanceof AbstractAnalysisReportDataService) {
            analysisCustomService.buildAnalysisReportDataService((AbstractAnalysisReportDataService) analysisReportDataService);
        }
        List<ReportData> reportDataList = analysisReportDataService.getReportDataList();
        analysisReport.setReportDataList(reportDataList);

        // 统计维度
        if (EmptyUtil.isNoEmpty(header.getDimType())) {
            // The statistics dimension is the first main dimension whose number equals the
            // header's dimension type; with no match it stays unset.
            Optional<Dimension> first = system.getMainDimList().stream()
                    .filter(dimension -> Objects.equals(dimension.getNumber(), header.getDimType()))
                    .findFirst();
            if (first.isPresent()) {
                analysisReport.setStatisticsDim(first.get().getId());
            }
        }

        logger.info("初始化汇率");
        // Runs last in init, so a missing rate fails the build after the report data has already
        // been queried.
        initExchangeRate();
    }

    /**
     * 获取所有组织
     *
     * @return java.util.List<kd.tmc.fpm.business.domain.model.dimension.member.OrgMember>
     */
    protected List<OrgMember> getOrgMemberList() {
        // Returns the org dimension's member list followed by all descendants of each member; the
        // list is not deduplicated, so a member that is also a descendant of another listed member
        // appears more than once.
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // 获取单据上的所有实体，开始遍历其实体的下所有组织
        List<OrgMember> orgMemberList = orgDim.getMemberList(OrgMember.class);
        List<OrgMember> reportOrgMemberList = new ArrayList<>(10);
        reportOrgMemberList.addAll(orgMemberList);
        for (OrgMember orgMember : orgMemberList) {
            List<DimMember> allChildMember = orgMember.getAllChildMember();
            List<OrgMember> allOrgChildMember = allChildMember.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            reportOrgMemberList.addAll(allOrgChildMember);
        }
        return reportOrgMemberList;
    }

    /**
     * 报告期成员
     */
    protected List<PeriodMember> getPeriodMemberList() {
        // For each period dimension member, collects its child periods matching the report period
        // type's period type and report period id, adding YEAR_WEEK children when the type is
        // MONTH_WEEK. Throws KDBizException if the header's report type id is not a period type of
        // the system.
        Long reportPeriodId = header.getReportTypeId();
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型", "AbstractAnalysisReportDataBuildService_0", "tmc-fpm-business", new Object[0]));
        }
        PeriodType periodType = reportPeriodType.getPeriodType();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 获取所有选中的期间成员
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        // 获取报告期完整期间成员
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            // 如果是月周的话,同时增加年周期间
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }
        List<Long> periodId = header.getPeriodId();
        // Filtering happens after expansion, so a child period is returned only when the header
        // lists its own id.
        return reportPeriodMemList.stream().filter(p -> periodId.contains(p.getId())).collect(Collectors.toList());
    }

    /**
     * 初始化汇率
     */
    protected void initExchangeRate() {
        // Rates are loaded only when initExchangeTableInfo found a rate table and the header names
        // a report currency; otherwise the report gets neither rates nor a report currency. The
        // rate date falls back to today when the matched record supplied none.
        initExchangeTableInfo();
        Long exchangeRateTableId = analysisReport.getExchangeRateTableId();
        Long reportCurrency = header.getReportCurrency();
        if (EmptyUtil.isEmpty(exchangeRateTableId) || Objects.isNull(reportCurrency)) {
            return;
        }
        analysisReport.setReportCurrency(reportCurrency);
        if (Objects.isNull(analysisReport.getExchangeRateDate())) {
            analysisReport.setExchangeRateDate(DateUtils.getCurrentDate());
        }

        // The report currency member is read from fpm_member by id; its sourceid is the target
        // currency for BaseDataServiceHelper, and its name with the number in brackets is used in
        // the error message.
        String currencySelectFields = String.join(",", "id", "sourceid", "name", "number");
        // 获取报告币
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", currencySelectFields, new QFilter[]{new QFilter("id", "=", reportCurrency)});
        StringBuilder reportCurrencyInfo = new StringBuilder();
        reportCurrencyInfo.append(targetCurrency.getString("name")).append("【").append(targetCurrency.getString("number")).append("】");
        // Candidate currencies are all currency-type members of this system, narrowed to the
        // header's currency ids when any are given.
        QFilter currencyFilter = new QFilter("bodysystem", "=", system.getId()).and("dimtype", "=", DimensionType.CURRENCY.getNumber());
        if (!CollectionUtils.isEmpty(header.getCurrency())) {
            currencyFilter.and("id", "in", header.getCurrency());
        }
        // 获取选中的所有币别
        DynamicObjectCollection currencyRanges = QueryServiceHelper.query("fpm_member", currencySelectFields, new QFilter[]{currencyFilter});
        StringBuilder errorCurrencyInfo = new StringBuilder();
        for (DynamicObject currencyRange : currencyRanges) {
            // 与报告币相同的币别，汇率为1
            Long sourceCurrencyId = currencyRange.getLong("id");
            // A currency equal to the report currency gets rate 1 keyed by its member id; every
            // other currency's rate is keyed by its sourceid, the id used for the rate lookup.
            if (Objects.equals(sourceCurrencyId, analysisReport.getReportCurrency())) {
                analysisReport.addExchangeRate(sourceCurrencyId, BigDecimal.ONE);
                continue;
            }
            sourceCurrencyId = currencyRange.getLong("sourceid");
            BigDecimal exchangeValue = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrency.getLong("sourceid"), analysisReport.getExchangeRateDate());
            // A missing rate does not stop the loop: the currency's name and number are appended
            // with a 、 separator so all missing pairs are reported together.
            if (Objects.isNull(exchangeValue)) {
                errorCurrencyInfo.append(currencyRange.getString("name")).append("【").append(currencyRange.getString("number")).append("】").append("、");
                continue;
            }
            analysisReport.addExchangeRate(sourceCurrencyId, exchangeValue);
        }
        // 检查缺失汇率的币别
        if (errorCurrencyInfo.length() > 0) {
            // 删除字符串最后一个 “、”
            errorCurrencyInfo.deleteCharAt(errorCurrencyInfo.length() - 1);
            // After the trailing separator is removed, two failures read as A【01】、B【02】 in the
            // message, which is logged and then thrown as KDBizException.
            String errorMsg = String.format(ResManager.loadKDString("%1$s和%2$s币别之间缺少转换汇率，请先进行维护。", "AbstractAnalysisReportDataBuildService_1", "tmc-fpm-business", new Object[0]), reportCurrencyInfo, errorCurrencyInfo);
            logger.error(errorMsg);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 初始化汇率表信息
     */
    protected void initExchangeTableInfo() {
        // First looks for an effective main-table fpm_report whose report period is among the
        // header's periods; if none, falls back to effective main entries whose period member is
        // among them, taking the highest maindimentry.version. The match supplies the rate table
        // id and rate date; with no match both stay unset and initExchangeRate returns early.
        QFilter exQFilter = new QFilter("bodysys", "=", system.getId())
                .and(String.join(".", "reportperiod", "id"), "in", header.getPeriodId())
                .and(String.join(".", "maindimentry", "maintable"), "=", "1")
                .and(String.join(".", "maindimentry", "effectflag"), "=", "1");
        DynamicObject exchangeRate = QueryServiceHelper.queryOne("fpm_report", "id,exratetable.id,exchangeratedate,maindimentry.version", new QFilter[]{exQFilter});
        if (Objects.isNull(exchangeRate)) {
            QFilter qFilter = new QFilter("bodysys", "=", system.getId());
            qFilter.and(String.join(".", "maindimentry", "periodmem", "id"), "in", header.getPeriodId());
            qFilter.and(String.join(".", "maindimentry", "maintable"), "=", "1");
            qFilter.and(String.join(".", "maindimentry", "effectflag"), "=", "1");
            DynamicObjectCollection exchangeRateCollection = QueryServiceHelper.query("fpm_report", "id,exratetable.id,exchangeratedate,maindimentry.version", new QFilter[]{qFilter}, "maindimentry.version desc");
            if (!CollectionUtils.isEmpty(exchangeRateCollection)) {
                exchangeRate = exchangeRateCollection.get(0);
            }
        }
        if (Objects.isNull(exchangeRate)) {
            logger.warn("查询不到汇率，可能无已生效的数据");
            return;
        }
        analysisReport.setExchangeRateTableId(exchangeRate.getLong("exratetable.id"));
        analysisReport.setExchangeRateDate(exchangeRate.getDate("exchangeratedate"));
    }

    /**
     * 重新构建维度成员的level(从第一层开始)
     */
    protected void rebuildMemberLevel(List<DimMember> memberList, int level) {
        // Depth-first: each member gets the given level and its children level + 1, so a call with
        // 1 numbers roots 1, their children 2, grandchildren 3; an empty or null list ends the
        // recursion.
        if (CollectionUtils.isEmpty(memberList)) return;
        for (DimMember dimMember : memberList) {
            List<DimMember> children = dimMember.getChildren();
            dimMember.setLevel(level);
            rebuildMemberLevel(children, level + 1);
        }
    }

    /**
     * 创建报告币成员 如: 日元（报告币）
     */
    protected void createReportCurrency() {
        // Adds an in-memory member to the first currency dimension of the system's dimension list,
        // copying number, long number and source id from the real report-currency member and
        // labelling its name as report currency; its id comes from DB.genGlobalLongId. Returns
        // with no change when there is no currency dimension or no member with the header's report
        // currency id. Call it before addAllMemberIfNeed, which reads the virtual id recorded
        // here.
        logger.info("创建报告币成员start");
        List<Dimension> dimList = system.getDimList();
        // 判断是否有币别
        Optional<Dimension> currencyDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst();
        if (!currencyDim.isPresent()) {
            return;
        }
        // 获取报告币对应的真实成员
        Optional<DimMember> reportCurrencyMem = currencyDim.get().getAllDimMemberList().stream().filter(item -> Objects.equals(header.getReportCurrency(), item.getId())).findFirst();
        if (!reportCurrencyMem.isPresent()) {
            return;
        }
        DimMember reportCurrencyDimMember = reportCurrencyMem.get();
        // 构建内存成员
        long memberId = DB.genGlobalLongId();
        DimMember inDimMember = new DimMember();
        inDimMember.setId(memberId);
        inDimMember.setNumber(reportCurrencyDimMember.getNumber());
        inDimMember.setLongNumber(reportCurrencyDimMember.getLongNumber());
        inDimMember.setName(String.format(ResManager.loadKDString("%1$s（报告币）", "AbstractAnalysisReportDataBuildService_2", "tmc-fpm-business", new Object[0]), reportCurrencyDimMember.getName()));
        inDimMember.setMemberType(MemberType.DIM_MEMBER);
        inDimMember.setSourceId(reportCurrencyDimMember.getSourceId());
        // 币别维度增加内存成员
        List<DimMember> tMemberList = currencyDim.get().getMemberList();
        inDimMember.setDimensionId(currencyDim.get().getId());
        inDimMember.setEnable(true);
        // The member list is extended and set back on the dimension, so the virtual member sits
        // alongside the real one.
        tMemberList.add(inDimMember);
        currencyDim.get().setMemberList(tMemberList);
        // 设置报告币的memberId
        this.reportCurrencyVirtualMemberId = memberId;
        this.reportCurrency = header.getReportCurrency();

        logger.info("创建报告币成员end,创建出的报告币成员：{}，对应的真实成员id：{}", reportCurrencyVirtualMemberId, reportCurrency);
    }

    /**
     * 是否为统计维度
     */
    protected boolean isStatisticsDim(Dimension dimension) {
        // True when the dimension's type number matches the header's dimension type; otherwise, if
        // that value is not a key of the header's custom dimensions, the dimension's number is
        // compared with it; if it is such a key, any custom-type dimension counts.
        DimensionType dimType = dimension.getDimType();
        if (Objects.equals(dimType.getNumber(), header.getDimType())) {
            return true;
        }
        if (!header.getCustomDimension().containsKey(header.getDimType())) {
            return Objects.equals(dimension.getNumber(), header.getDimType());
        }
        return dimension.getDimType().isCustomDim();
    }

    /**
     * 如果需要默认全成员，需要添加全部成员
     */
    protected void addAllMemberIfNeed(TemplateDim templateDim) {
        // A supplied scope is kept, with only the virtual report-currency id appended for currency
        // dimensions once createReportCurrency has run. An empty scope is replaced by the ids of
        // all enabled members of the matching main dimension, and the dimension id is recorded in
        // queryAllDimensionIds.
        if (EmptyUtil.isNoEmpty(templateDim.getMemberScope())) {
            if (templateDim.getDimType().isCurrencyDim() && reportCurrencyVirtualMemberId != null) {
                templateDim.getMemberScope().add(reportCurrencyVirtualMemberId);
            }
            return;
        }
        Dimension dimension = this.system.getMainDimensionByDimensionId(templateDim.getDimensionId());
        // 构建全部成员
        templateDim.setMemberScope(dimension.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList()));
        queryAllDimensionIds.add(templateDim.getDimensionId());
        logger.info("维度：{}，没有传入成员范围，添加所有成员", dimension.getName());
    }

    /**
     * 向上查找到流量上级科目
     */
    protected DimMember getCurrOrgParent(DimMember accountMember, List<DimMember> flowAccountMemList) {
        // Climbs the parent chain until a parent contained in flowAccountMemList is found and
        // returns it; returns null when the top is reached without a match. The starting member
        // itself is never returned.
        DimMember parent = accountMember.getParent();
        if (parent != null && !flowAccountMemList.contains(parent)) {
            return getCurrOrgParent(parent, flowAccountMemList);
        }
        return parent;
    }

    /**
     * Reads the global boolean configuration key startmutilquery.
     */
    protected boolean isFromMultiDim() {
        return FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilquery");
    }

    /**
     * Package-private data source lookup: forwarded down the chain; at the innermost level the
     * default is a lambda yielding an empty list, so without an override the report starts with no
     * records.
     */
    AnalysisReportDataService getAnalysisReportDataService() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            return abstractAnalysisReportDataBuildService.getAnalysisReportDataService();
        }
        return Collections::emptyList;
    }

    /**
     * 将当前实例包装成其他service
     */
    public AbstractAnalysisReportDataBuildService wrapper(Class<? extends AbstractAnalysisReportDataBuildService> clazz) {
        // Instantiates clazz through its constructor taking one
        // AbstractAnalysisReportDataBuildService, passing this instance as the wrapped one. Any
        // reflection failure, such as a missing constructor, is logged and this instance is
        // returned unwrapped.
        try {
            Constructor<? extends AbstractAnalysisReportDataBuildService> declaredConstructor = clazz.getDeclaredConstructor(AbstractAnalysisReportDataBuildService.class);
            return declaredConstructor.newInstance(this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return this;
    }

    public <T> T wrapperCast(Class<T> clazz) {
        // Same as wrapper, with unchecked casts of both the class and the result to T.
        return (T) wrapper((Class<? extends AbstractAnalysisReportDataBuildService>) clazz);
    }

    /**
     * Null is ignored, so the no-op default stays. A wrapper copies the service reference at
     * construction, so setting it on an inner instance after wrapping does not reach the outer
     * one, whose service is the one getAnalysisReport uses.
     */
    public AbstractAnalysisReportDataBuildService setAnalysisCustomService(AnalysisCustomService analysisCustomService) {
        if (analysisCustomService != null) {
            this.analysisCustomService = analysisCustomService;
        }
        return this;
    }
}
