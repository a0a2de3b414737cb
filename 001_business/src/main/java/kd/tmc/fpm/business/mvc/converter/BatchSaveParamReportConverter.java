/*
 * Turns a batch save request into report data rows and merges them into an existing report,
 * returning that same report object. Each request object is resolved one dimension at a time, from
 * member codes to member ids, and each id is checked against the template's member scope, the
 * template's leaf subjects or the report's period members. The row is then stamped with report,
 * system and period ids. Metric amounts start as a sentinel value so that amounts left out of the
 * request can be told apart from amounts that were sent. Rows whose dimension combination already
 * has data in the report's index tree only overwrite the amounts that were sent; the other rows
 * are appended with unsent amounts set to zero.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.exception.FpmRequestException;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveObject;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 把 {@link ReportDataBatchSaveParam} 转换成 {@link Report}
 */
public class BatchSaveParamReportConverter implements IConverter<Report, ReportDataBatchSaveParam> {

    /**
     * Target report; convert changes this instance in place and returns it.
     */
    private Report report;
    private FundPlanSystem fundPlanSystem;
    private ReportTemplate reportTemplate;
    private Long reportOrgId;
    /**
     * Template dimensions other than detail dimensions, grouped by dimension type number; the
     * custom type can hold several entries, while for every other type only the first entry is
     * used.
     */
    private Map<String, List<TemplateDim>> templateMainDimMap;
    /**
     * Lazy cache from "dimensionId_memberCode" to member id, filled by getDimMemberId and kept for
     * the life of the converter.
     */
    private Map<String, Long> dimMemberCodeAndIdMap;
    /**
     * Template subjects with no children; a subject code in the request must resolve to one of
     * these.
     */
    private List<TemplateAccountSetting> leafSubjectList;
    /**
     * Members a period code may resolve to; period dimensions are checked against this list
     * instead of the template's member scope.
     */
    private List<PeriodMember> currentAllPeriodMembers;
    /**
     * Sentinel meaning "amount not supplied". It is matched with compareTo, so any amount equal in
     * value to Long.MAX_VALUE is also read as not supplied.
     */
    private BigDecimal INVALID_AMT = new BigDecimal(Long.MAX_VALUE);

    /**
     * Leaves every field except the sentinel unset; convert relies on the state set by the
     * three-argument constructor.
     */
    public BatchSaveParamReportConverter() {
    }

    /**
     * Reads the template, its account settings and the current period members from the report, so
     * the report and its template must be non-null.
     */
    public BatchSaveParamReportConverter(Report report, FundPlanSystem fundPlanSystem, Long reportOrgId) {
        this.report = report;
        this.fundPlanSystem = fundPlanSystem;
        this.reportTemplate = report.getTemplate();
        this.reportOrgId = reportOrgId;
        // 过滤维度：排除明细维度
        this.templateMainDimMap = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));
        this.dimMemberCodeAndIdMap = new HashMap<>(16);
        this.leafSubjectList = report.getTemplate().getAccountSettings().stream().filter(subject -> EmptyUtil.isEmpty(subject.getChildren())).collect(Collectors.toList());
        this.currentAllPeriodMembers = this.report.getCurrentAllPeriodMembers();
    }

    /**
     * All rows are built before the report is touched, so an unknown or out-of-scope code throws
     * FpmRequestException while the report's data list is still unchanged.
     */
    @Override
    public Report convert(ReportDataBatchSaveParam saveParam) {
        // 报表数据对象
        List<ReportData> reportDataList = convertSaveParam2ReportData(saveParam.getBatchSaveData());
        updateReportDataList(reportDataList);
        return this.report;
    }

    /**
     * Builds one new row per request object, in request order, with dimension values, fixed report
     * metadata and converted metric amounts.
     */
    private List<ReportData> convertSaveParam2ReportData(List<ReportDataBatchSaveObject> batchSaveData) {
        List<ReportData> reportDataList = new ArrayList<>(batchSaveData.size());
        for (ReportDataBatchSaveObject saveObject : batchSaveData) {
            // 组装维度数据
            List<TemplateDim> dimList = new ArrayList<>(8);
            List<Object> dimValList = new ArrayList<>(8);
            // 处理维度成员
            dealDimMemberDataOfMainDim(saveObject, dimList, dimValList);
            // 组装报表数据
            BatchSaveSDKReportData reportData = new BatchSaveSDKReportData();
            // 维度数据
            reportData.setDimList(dimList);
            reportData.setDimValList(dimValList);
            // 数据版本号
            reportData.setVersion(1);
            // 关联报表id
            reportData.setLinkedReportId(report.getId());
            // 是否脏数据
            reportData.setDirty(true);
            // 周期
            reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
            // 是否主表
            reportData.setMainTable(report.getTemplate().isMainTable());
            // 报表id
            reportData.setReportId(report.getId());
            // 报表维度成员保存数据
            reportData.setDataType(ReportDataType.DIM_MEM);
            // 系统id
            reportData.setSystemId(fundPlanSystem.getId());
            // 生效标识
            reportData.setEffectFlag(false);
            // 组装指标数据
            setReportDataAmt(saveObject.getMetricMembers(), reportData);
            // 批量保存的数据没有行列号，默认是0
            reportData.setRow(0);
            reportData.setCol(0);
            // 填充指标值映射
            MetricValueUtils.fillMetricValMap(reportData, report);
            reportDataList.add(reportData);
        }
        return reportDataList;
    }

    /**
     * 组装主维度信息
     * @param saveObject 请求参数
     * @param dimList 返回维度成员
     * @param dimValList 返回维度值
     */
    private void dealDimMemberDataOfMainDim(ReportDataBatchSaveObject saveObject, List<TemplateDim> dimList, List<Object> dimValList) {
        // Walks the main dimension types in the order of the shared mapping; types the template
        // lacks add nothing to the row.
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();

        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            String key = mainDimEntry.getKey();
            // Custom dimensions are handled entirely inside dealCustomMember, which returns true
            // for the custom key even when the template has none.
            if (dealCustomMember(saveObject, dimList, dimValList, key)) {
                continue;
            }
            List<TemplateDim> templateDimList = this.templateMainDimMap.get(mainDimEntry.getKey());
            if (CollectionUtils.isEmpty(templateDimList)) {
                continue;
            }
            TemplateDim templateDim = templateDimList.get(0);
            // Stays 0 for dimension types the switch does not list, and a 0 id adds nothing for
            // that dimension.
            Long dimMemberId = 0L;
            // 科目必须是最明细节点，单独处理
            switch (templateDim.getDimType()) {
                case ORG:
                    // The organization is never read from the request; it is always the org id
                    // passed to the constructor.
                    dimMemberId = this.reportOrgId;
                    break;
                case CURRENCY:
                    dimMemberId = getDimMemberId(templateDim, saveObject.getCurrencyCode());
                    break;
                case PERIOD:
                    dimMemberId = getDimMemberId(templateDim, saveObject.getEntryPeriodCode());
                    break;
                case SUBJECTS:
                    dimMemberId = getSubjectMemberId(templateDim, saveObject.getSubjectCode());
                    break;
                case COMPANY:
                    dimMemberId = getDimMemberId(templateDim, saveObject.getCompanyCode());
                    break;
                case SETTLEMENT_TYPE:
                    dimMemberId = getDimMemberId(templateDim, saveObject.getSettleTypeCode());
                    break;
                default:
                    break;
            }
            if (Objects.equals(dimMemberId, 0L)) {
                continue;
            }
            dimList.add(templateDim);
            dimValList.add(dimMemberId);
        }
    }

    /**
     * 请求参数中的科目单独处理，必须是模板下最明细节点的科目
     * @param templateDim 科目维度
     * @param subjectCode 科目编码
     * @return 科目成员id
     */
    private Long getSubjectMemberId(TemplateDim templateDim, String subjectCode) {
        // getDimMemberId throws on unknown or out-of-scope codes, so dimMemberId is non-null here.
        // A code that names a parent subject, even one inside the template, fails the check below
        // with INVALID_NON_LEAF_DIM_MEMBER.
        Long dimMemberId = getDimMemberId(templateDim, subjectCode);
        boolean isLeafSubject = leafSubjectList.stream().anyMatch(c -> dimMemberId.equals(c.getAccountMemId()));
        if (!isLeafSubject) {
            throw new FpmRequestException(FpmErrorCodeEnum.INVALID_NON_LEAF_DIM_MEMBER, subjectCode);
        }
        return dimMemberId;
    }

    /**
     * Returns false for any key other than custom, so the caller handles it. Custom dimensions are
     * matched by position: the first custom template dimension takes custom1 code, the second
     * custom2, the third custom3, and any others are ignored; an empty code leaves that dimension
     * off the row.
     */
    private boolean dealCustomMember(ReportDataBatchSaveObject saveObject, List<TemplateDim> dimList, List<Object> dimValList, String key) {
        if (!Objects.equals(DimensionType.CUSTOM.getNumber(), key)) {
            return false;
        }
        List<TemplateDim> templateDimList = this.templateMainDimMap.get(key);
        if (EmptyUtil.isEmpty(templateDimList)) {
            return true;
        }

        for (int i = 0; i < templateDimList.size(); i++) {
            if (i == 0 && EmptyUtil.isNoEmpty(saveObject.getCustom1Code())) {
                Long memberId = getDimMemberId(templateDimList.get(i), saveObject.getCustom1Code());
                if (!Objects.isNull(memberId)) {
                    dimList.add(templateDimList.get(i));
                    dimValList.add(memberId);
                }
            } else if (i == 1 && EmptyUtil.isNoEmpty(saveObject.getCustom2Code())) {
                Long memberId = getDimMemberId(templateDimList.get(i), saveObject.getCustom2Code());
                if (!Objects.isNull(memberId)) {
                    dimList.add(templateDimList.get(i));
                    dimValList.add(memberId);
                }
            } else if (i == 2 && EmptyUtil.isNoEmpty(saveObject.getCustom3Code())) {
                Long memberId = getDimMemberId(templateDimList.get(i), saveObject.getCustom3Code());
                if (!Objects.isNull(memberId)) {
                    dimList.add(templateDimList.get(i));
                    dimValList.add(memberId);
                }
            }
        }
        return true;
    }

    /**
     * 获取对应维度编码的维度成员id
     * @param templateDim 主维度
     * @param dimMemberCode 维度成员编码
     * @return 维度成员id
     */
    private Long getDimMemberId(TemplateDim templateDim, String dimMemberCode) {

        // 缓存按维度区分，不同维度的成员编码可能相同
        String cacheKey = templateDim.getDimensionId() + "_" + dimMemberCode;
        // The key includes the dimension id because the same code can exist in different
        // dimensions. HashMap.computeIfAbsent stores nothing when the function returns null, so an
        // unknown code is searched again on every call before the exception below.
        Long memberId = dimMemberCodeAndIdMap.computeIfAbsent(cacheKey, code -> {
            Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(templateDim.getDimensionId());
            Optional<DimMember> custom1DimMemberOp = dimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(dimMember.getNumber(), dimMemberCode)).findAny();
            return custom1DimMemberOp.map(DimMember::getId).orElse(null);
        });

        if (Objects.isNull(memberId)) {
            throw new FpmRequestException(FpmErrorCodeEnum.NON_EXIST_DIM_MEMBER, dimMemberCode);
        }

        // Period members must be among the report's current period members; all other dimensions
        // must be in the template dimension's member scope.
        boolean nonExistTemplateMemberScope = templateDim.getDimType() == DimensionType.PERIOD
                ? currentAllPeriodMembers.stream().noneMatch(periodMember -> periodMember.getId().equals(memberId))
                : !templateDim.getMemberScope().contains(memberId);

        if (nonExistTemplateMemberScope) {
            throw new FpmRequestException(FpmErrorCodeEnum.NON_EXIST_TEMPLATE_DIM_MEMBER, dimMemberCode);
        }
        return memberId;
    }

    /**
     * 报表数据上指标金额转换
     * @param metricMembers 转换好的指标值列表
     * @param reportData 最终保存的报表数据
     */
    private void setReportDataAmt(List<ReportDataBatchSaveObject.MetricMember> metricMembers, ReportData reportData) {
        // 设置默认不可用值
        setInvalidAmt(reportData);
        // 赋值
        metricMembers.forEach(metricMember -> {
            // A metric with no unit is treated as ONE; its amount is converted from that unit into
            // the template's unit before being stored.
            AmountUnitEnum sourceAmountUnit = Optional.ofNullable(metricMember.getAmountUnit()).map(unit -> AmountUnitEnum.get(unit.getNumber())).orElse(AmountUnitEnum.ONE);
            AmountUnitEnum targetAmountUnit = AmountUnitEnum.get(reportTemplate.getAmountUnit().getNumber());
            BigDecimal convertAmt = AmountUtil.convert(sourceAmountUnit, targetAmountUnit, metricMember.getAmount());
            // 设置金额：录入的金额按 " 指标录入金额单位 -> 模板配置的单位 " 换算后设置给数据实体
            reportData.setAmountUnit(reportTemplate.getAmountUnit());
            MetricValueUtils.setMetricValue(metricMember.getTemplateMetricType(), reportData, convertAmt);
        });
    }
    /**
     * 更新报表数据实体列表：
     * <p>已存在的报表数据更新有效的指标金额，不存在的报表数据新增到报表中
     * @param newReportDataList 待更新的报表数据
     */
    private void updateReportDataList(List<ReportData> newReportDataList) {
        // 报表的维度索引树
        DimensionIndexTree indexTree = this.report.getIndexTree(fundPlanSystem);
        // 已存在的数据，不再新增
        List<ReportData> removeList = new ArrayList<>(newReportDataList.size());
        for (ReportData reportData : newReportDataList) {
            // 转换成查索引树的方式
            List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> prepareData = reportData.getDimValList();
            for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                TemplateDim templateDim = reportData.getDimList().get(inx);
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    dimIdList.add(templateDim.getDimensionId());
                    dimMemIdList.add(prepareData.get(inx));
                }
            }
            // 查数据
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdList);
            dimensionInfoBean.setMemberIdList(dimMemIdList);
            // A null node, or a node with no data, means this combination is new and the row is
            // kept for appending.
            TreeNode node = indexTree.find(dimensionInfoBean);
            if (Objects.nonNull(node)
                    && CollectionUtils.isNotEmpty(node.getDataList())) {
                // 有数据时
                node.getDataList().stream().map(data -> (ReportData) (data)).forEach(data -> {
                    // 有数据，更新
                    data.setPlanAmt(isValidAmt(reportData.getPlanAmt()) ? reportData.getPlanAmt() : data.getPlanAmt());
                    data.setReportPlanAmt(isValidAmt(reportData.getReportPlanAmt()) ? reportData.getReportPlanAmt() : data.getReportPlanAmt());
                    data.setOriginalPlanAmt(isValidAmt(reportData.getOriginalPlanAmt()) ? reportData.getOriginalPlanAmt() : data.getOriginalPlanAmt());
                    data.setPlanReferenceAmt(isValidAmt(reportData.getPlanReferenceAmt()) ? reportData.getPlanReferenceAmt() : data.getPlanReferenceAmt());
                    data.setLockAmt(isValidAmt(reportData.getLockAmt()) ? reportData.getLockAmt() : data.getLockAmt());
                    data.setActAmt(isValidAmt(reportData.getActAmt()) ? reportData.getActAmt() : data.getActAmt());
                    data.setDirty(true);
                });
                // Matched request rows are not appended, so a combination that already has data is
                // not added a second time.
                removeList.add(reportData);
            }
        }
        newReportDataList.removeAll(removeList);
        // Rows still left are new: each remaining sentinel becomes zero before the rows are
        // appended to the report's data list.
        newReportDataList.forEach(this::setZeroAmtIfInvalidAmtExist);
        this.report.getReportDataList().addAll(newReportDataList);
    }

    /**
     * compareTo compares by value and ignores scale, so the sentinel is recognised whatever its
     * scale.
     */
    private boolean isValidAmt(BigDecimal amt) {
        return INVALID_AMT.compareTo(amt) != 0;
    }

    // 默认设置为无效金额标记，后续判断的时候用
    private void setInvalidAmt(ReportData reportData) {
        reportData.setPlanAmt(INVALID_AMT);
        reportData.setReportPlanAmt(INVALID_AMT);
        reportData.setOriginalPlanAmt(INVALID_AMT);
        reportData.setPlanReferenceAmt(INVALID_AMT);
        reportData.setLockAmt(INVALID_AMT);
        reportData.setActAmt(INVALID_AMT);
    }

    /**
     * Replaces each sentinel amount with zero and keeps every amount that was supplied.
     */
    private void setZeroAmtIfInvalidAmtExist(ReportData reportData) {
        reportData.setPlanAmt(isValidAmt(reportData.getPlanAmt()) ? reportData.getPlanAmt() : BigDecimal.ZERO);
        reportData.setReportPlanAmt(isValidAmt(reportData.getReportPlanAmt()) ? reportData.getReportPlanAmt() : BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(isValidAmt(reportData.getOriginalPlanAmt()) ? reportData.getOriginalPlanAmt() : BigDecimal.ZERO);
        reportData.setPlanReferenceAmt(isValidAmt(reportData.getPlanReferenceAmt()) ? reportData.getPlanReferenceAmt() : BigDecimal.ZERO);
        reportData.setLockAmt(isValidAmt(reportData.getLockAmt()) ? reportData.getLockAmt() : BigDecimal.ZERO);
        reportData.setActAmt(isValidAmt(reportData.getActAmt()) ? reportData.getActAmt() : BigDecimal.ZERO);
    }
}
