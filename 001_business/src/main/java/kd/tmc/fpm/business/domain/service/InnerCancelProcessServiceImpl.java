/*
 * Subtracts recorded internal offset amounts from analysis report data in place, but only when the
 * analysis header asks for offset processing. processVirtualDimMember builds a filter from the
 * analysis template's visible, scoped, non-virtual, non-organization dimensions. It fetches every
 * matching offset record in one query from the internal offset service and indexes the given
 * report data by dimension values. innerCancelByRecord then applies each offset entry to the cells
 * with the same dimension values, and, through upperFind and findBySubjectMember, to the cells of
 * each ancestor subject. The header, analysis report and system given to the constructor are
 * shared by all methods.
 */
package kd.tmc.fpm.business.domain.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InnerCancelInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQueryParam;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.mvc.service.interior.offset.impl.InternalOffsetServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * description: 内部抵消处理服务类
 */
 public class InnerCancelProcessServiceImpl implements IVirtualDimMemberProcessService {
    private static Log logger = LogFactory.getLog(InnerCancelProcessServiceImpl.class);
    /**内部抵消服务类*/
    private IInternalOffsetService offsetService = new InternalOffsetServiceImpl();

    /**分析表头*/
    private AnalysisHeader header;

    /**资金计划方案*/
    private FundPlanSystem system;

    /**分析表*/
    private AnalysisReport analysisReport;

    /**
     * Stores the header, analysis report and system used by processVirtualDimMember and the lookup
     * helpers. Pass non-null values, because they are dereferenced without checks.
     */
    public InnerCancelProcessServiceImpl(AnalysisHeader header, AnalysisReport analysisReport,FundPlanSystem system) {
        this.header = header;
        this.system = system;
        this.analysisReport = analysisReport;
    }

    /**
     * Changes the passed reportData items in place. It returns early and leaves them untouched
     * when offset is not requested, when no dimension filter can be built, or when the query finds
     * no record with offset entries.
     */
    @Override
    public void processVirtualDimMember(List<ReportData> reportData) {
        // 查看是否选择查询抵消前数据
        if(!InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
            logger.info("未查询抵消前数据，不进行抵消");
            return;
        }
        ReportTemplate analysisTemplate = this.analysisReport.getTemplate();
        List<TemplateDim> allTemplateDim = analysisTemplate.getAllTemplateDim();
        // 过滤条件中的维度条件
        List<ReportDataQParam.DimBaseInfo> dimIdList = new ArrayList<>(allTemplateDim.size());
        // dimIdList and dimValList are parallel. Entry i of dimValList holds the member ids
        // allowed for the dimension at entry i of dimIdList, so both lists must always be appended
        // together.
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size());
        for (TemplateDim templateDim : allTemplateDim) {
            // Organization dimensions are not filtered on. In innerCancelByRecord the organization
            // value comes from each offset entry's summary organization member instead.
            if (CollectionUtils.isEmpty(templateDim.getMemberScope()) || !templateDim.isVisible()
                    || templateDim.getDimType().isVirtualDim() || DimensionType.ORG == templateDim.getDimType()) {
                continue;
            }
            ReportDataQParam.DimBaseInfo dim = new ReportDataQParam.DimBaseInfo();
            dim.setId(templateDim.getDimensionId());
            dim.setDimType(templateDim.getDimType());
            dimIdList.add(dim);
            List<Object> dimVal = new ArrayList<>(templateDim.getMemberScope());
            // 包含明细类型，且维度为期间的维度，则将明细比较的期间存入到条件中
            if (DimensionType.PERIOD == templateDim.getDimType() && this.header.isContainDetailReportType()) {
                // For detail reports the period scope is widened with the ids from
                // getAllChildMember of each scoped member in the system's main period dimension.
                // For example, scope [10], where member 10 yields members 11 and 12, becomes [10,
                // 11, 12].
                Dimension periodDim = this.system.getMainDimensionByDimensionId(templateDim.getDimensionId());
                List<Long> scopeIds = periodDim.getAllDimMemberList().stream().filter(item -> templateDim.getMemberScope()
                        .contains(item.getId())).map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                dimVal.addAll(scopeIds);
            }
            dimValList.add(dimVal);
        }
        logger.info("查询抵消数据维度，dimIdList：{} , dimValList:{}", dimIdList.toString(), dimValList.toString());
        // An empty filter stops processing rather than querying offsets with no dimension
        // conditions.
        if (CollectionUtils.isEmpty(dimIdList) || CollectionUtils.isEmpty(dimValList)) {
            logger.info("查询抵消数据维度时，组装维度组合为空，停止查询抵消数据");
            return;
        }
        // 一次性查询出所有的抵消记录
        InternalOffsetQueryParam internalOffsetQueryParam = new InternalOffsetQueryParam();
        internalOffsetQueryParam.setSystemId(this.system.getId());
        internalOffsetQueryParam.setDimIdList(dimIdList);
        internalOffsetQueryParam.setDimValList(dimValList);
        // Each returned record carries its own dimension list and value list, which later form the
        // key for matching report cells.
        FpmOperateResult<List<InternalOffsetQResult>> internalOffsetData = this.offsetService.queryInternalOffsetData(internalOffsetQueryParam);
        List<InternalOffsetQResult> data = internalOffsetData.getData();
        if (CollectionUtils.isEmpty(data)) {
            logger.info("当前无抵消记录.");
            return;
        }
        //过滤无抵消金额的数据
        List<InternalOffsetQResult> qResultList = data.stream().filter(item -> !CollectionUtils.isEmpty(item.getInnerCancelInfoList())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(qResultList)){
            logger.info("当前无抵消记录.");
            return;
        }
        // The index is built once over the whole reportData list, so each offset entry is matched
        // by dimension values; amounts are then changed on the objects the index returns.
        QueryIndexInfo<Object, ReportData> dataIndex = QueryIndexInfoMapGenerator.buildReportDataIndex(reportData, this.system);
        for (InternalOffsetQResult offsetData : qResultList) {
            List<InnerCancelInfo> innerCancelInfoList = offsetData.getInnerCancelInfoList();
            if(CollectionUtils.isEmpty(innerCancelInfoList)){
                continue;
            }
            innerCancelByRecord(dataIndex,offsetData,innerCancelInfoList);
        }
    }

    /**
     * 根据抵消记录，进行抵消
     */
     private void innerCancelByRecord(QueryIndexInfo<Object, ReportData> dataIndex,InternalOffsetQResult offsetData,List<InnerCancelInfo> innerCancelInfoList) {
        // 需要循环抵消金额列表
        for (InnerCancelInfo innerCancelInfo : innerCancelInfoList) {
            // Each offset entry builds a fresh key, so the subject replacement that upperFind
            // makes on one key never carries over to the next entry.
            Long sumOrgMemberId = innerCancelInfo.getSumOrgMemberId();
            List<TemplateDim> dimList = offsetData.getDimList();
            List<Object> dimValList = offsetData.getDimValList();
            List<Long> dimensionIdList = new ArrayList<>(dimList.size());
            List<Object> dimensionValueList = new ArrayList<>(dimList.size());
            // 排除明细类型字段,将抵消维度按从后往前的顺序进行组装维度-维值组合,组织维度取汇总组织成员
            for (int i = dimList.size() - 1; i >= 0; i--) {
                // Walks the record's dimensions from last to first, drops detail dimensions and
                // puts the entry's summary organization in place of the organization value. For
                // example, the period, subject and organization dimensions stored as organization,
                // subject, period with values [5, 7, 9] and summary organization 3 give the key
                // ids in order period, subject, organization with values [9, 7, 3].
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.isDetailDim()) {
                    continue;
                }
                dimensionIdList.add(templateDim.getDimensionId());
                dimensionValueList.add(templateDim.getDimType() == DimensionType.ORG ? sumOrgMemberId :
                        dimValList.get(i));
            }
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimensionIdList, dimensionValueList);

            // The exact lookup must run before upperFind, because upperFind overwrites the subject
            // value inside this same key as it climbs the subject tree.
            List<ReportData> indexList = dataIndex.findList(dimensionInfoBean);
            // 科目向上查询
            List<ReportData> findList = upperFind(dataIndex, dimensionInfoBean, offsetData);
            // The list holds the ancestor-subject cells first, then the exact cells. Each of them
            // gets the same offset subtracted, so parent subject totals drop together with the
            // leaf. A cell reached by several entries is reduced once per entry.
            if(!CollectionUtils.isEmpty(indexList)){
                 findList.addAll(indexList);
            }
            // 重算金额
            findList.forEach(item -> {
                AmountUnit amountUnit = item.getAmountUnit();
                // For synthesis analysis reports the template's amount unit, not the cell's own,
                // is the target of the unit conversion.
                if (analysisReport.getAnalysisReportType().isSynthesisAnalysis()) {
                    amountUnit = analysisReport.getTemplate().getAmountUnit();
                }
                // 金额单位转换
                BigDecimal offsetAmt = AmountCurrencyRateHelper.convertAmt(innerCancelInfo.getOffsetAmt(),
                        AmountUnit.convert(innerCancelInfo.getAmountUnit()), AmountUnit.convert(amountUnit));
                // Amounts are read through getValueIfNull before subtracting. The offset,
                // converted from the entry's unit to the target unit, is taken from both the plan
                // and the actual amount.
                BigDecimal planAmt = CommonUtils.getValueIfNull(item.getPlanAmt());
                planAmt = planAmt.subtract(offsetAmt);
                BigDecimal actAmt = CommonUtils.getValueIfNull(item.getActAmt());
                actAmt = actAmt.subtract(offsetAmt);
                // 如果实际数小于0，则将不足部分从锁定金额中扣减（最低为0），实际数置0
                if (NumberUtils.lessThan(actAmt, BigDecimal.ZERO)) {
                    // A shortfall in actual is moved onto the lock amount, floored at zero, and
                    // actual becomes zero. For example, actual 30, offset 50 and lock 15 give
                    // actual -20; the lock becomes -5, clamped to 0, and actual ends at 0. With
                    // lock 100 instead, the lock would become 80.
                    BigDecimal lockAmt = CommonUtils.getValueIfNull(item.getLockAmt());
                    lockAmt = lockAmt.add(actAmt);
                    if (NumberUtils.lessThan(lockAmt, BigDecimal.ZERO)) {
                        lockAmt = BigDecimal.ZERO;
                    }
                    actAmt = BigDecimal.ZERO;
                    item.setLockAmt(lockAmt);
                }
                // 重置金额
                item.setActAmt(actAmt);
                // The plan amount has no such floor and can become negative.
                item.setPlanAmt(planAmt);
            });
        }
    }

    /**
     * 科目向上查询，返回各级上级科目对应的报表数据
     * @param dimensionInfoBean
     */
    private List<ReportData> upperFind(QueryIndexInfo<Object, ReportData> dataIndex,
                                       DimensionInfoBean dimensionInfoBean,InternalOffsetQResult offsetData) {
        // Collects the cells of every ancestor of the record's subject member. The subject value
        // is read from the record's own value list at the subject dimension's position, not from
        // the key, whose order is reversed.
        List<ReportData> findResultList = new ArrayList<>(16);
        List<TemplateDim> dimList = offsetData.getDimList();
        List<Object> dimValList = offsetData.getDimValList();

        // 查找科目维度
        List<TemplateDim> subjectTemplateDim = dimList.stream().filter((item) -> DimensionType.SUBJECTS == item.getDimType()).collect(Collectors.toList());
        // The first subject dimension in the record is used, so each record is expected to carry
        // one.
        TemplateDim templateDim = subjectTemplateDim.get(0);

        // 科目维度所在位置
        int subjectIndex = dimList.indexOf(templateDim);
        // 获取科目成员
        Object subjectMemberId = dimValList.get(subjectIndex);

        Dimension subjectDim = this.system.getMainDimensionByDimensionId(templateDim.getDimensionId());

        findBySubjectMember(dataIndex,dimensionInfoBean, subjectDim, (Long) subjectMemberId, findResultList);
        return findResultList;
    }

    /**
     * 根据科目逐级向上查询报表数据
     * @param dimensionInfoBean
     * @param subjectDim
     * @param subjectMemberId
     */
    private void findBySubjectMember(QueryIndexInfo<Object, ReportData> dataIndex,DimensionInfoBean dimensionInfoBean,
                                     Dimension subjectDim,Long subjectMemberId,List<ReportData> findResultList) {
        // Recurses one level per ancestor until it reaches a member without a parent. For example,
        // subject 7 with parent 4, whose parent 1 is a root, queries with 4, then with 1, then
        // stops, adding the nearest ancestors first. The member found by id is cast to
        // AccountMember, so the subject dimension must hold account members.
        AccountMember accountMember = (AccountMember) subjectDim.getDimMemberById(subjectMemberId);
        DimMember parent = accountMember.getParent();
        if(Objects.isNull(parent)){
            return;
        }
        AccountMember associateAccount = (AccountMember) parent;
        // 替换当前科目
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean,subjectDim.getId(),associateAccount.getId());
        // 查询上级科目对应的报表数据
        List<ReportData> resultList = dataIndex.findList(dimensionInfoBean);
        if(!CollectionUtils.isEmpty(resultList)){
            findResultList.addAll(resultList);
        }
        // The key now holds the parent id, and the next call replaces it with the next ancestor.
        // After the last return, the key's subject value is the topmost ancestor reached.
        findBySubjectMember(dataIndex,dimensionInfoBean, subjectDim, associateAccount.getId(), findResultList);
    }
}
