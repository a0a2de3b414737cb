/*
 * Mutable model of a report template: base information, page, row and column dimensions, metrics,
 * subject settings, remark fields and display flags. It is filled through fillBaseInfo,
 * setTemplateDim and plain setters, and lists handed in are kept by reference. The derived methods
 * read the dimension lists to work out layout facts: the combined dimensions, the metric
 * dimension, the page member combinations, and for detail tables the number of total rows and the
 * row where data starts. Every list field except reportPeriods starts as an empty list, so
 * setTemplateDim works on a fresh instance until a setter puts null there.
 */
package kd.tmc.fpm.business.domain.model.template;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表模板（fpm_template / fpm_template_bak）：基础信息、页面/行/列维度、指标、科目设置及展示设置。
 * Lists are stored by reference and never copied, like the other template models.
 */
public class ReportTemplate implements Serializable {

    //主键id，备份模板为备份id
    private Long id;

    //备份模板对应的原模板id
    private Long copyId;

    //所属体系
    private Long systemId;

    //名称
    private String name;

    //多语言名称
    private Object multiLanguageName;

    //编码
    private String number;

    //是否主表
    private boolean mainTable;

    //起始坐标
    private String startLocation;

    //明细表最大行数
    private int maxLineCount;

    //描述
    private String description;

    //启用状态
    private boolean enable;

    //明细表是否包含合计行
    private boolean detailIncludeSum;

    //是否发布
    private boolean release;

    //生效日期
    private Date effectiveDate;

    //创建人
    private Long creatorId;

    //模板类型
    private TemplateType templateType;

    //模板用途
    private TemplateUseType templateUse;

    //金额单位
    private AmountUnit amountUnit;

    //智能取值设置
    private TemplateSmartGetValSetType smartGetValSetType;

    //编报类型
    private List<Long> reportPeriods;

    //报表类型设置
    private List<TemplateReportType> reportTypeList = new ArrayList<>();

    //统计来源模板
    private List<ReportTemplate> statAnalysisTemplateList = new ArrayList<>();

    //结构布局
    private TemplateLayout dimLayout;

    //页面维度
    private List<TemplateDim> pageDimList = new ArrayList<>();

    //行维度
    private List<TemplateDim> rowDimList = new ArrayList<>();

    //列维度
    private List<TemplateDim> colDimList = new ArrayList<>();

    //指标维度（不在页面/行/列维度设置中的指标维度）
    private TemplateDim metricTplDim;

    //指标
    private List<TemplateMetric> metrics = new ArrayList<>();

    //科目设置
    private List<TemplateAccountSetting> accountSettings = new ArrayList<>();

    //可使用的用户
    private List<Long> userIdList = new ArrayList<>();

    //币别成员
    private List<Long> currencyMemberIdList = new ArrayList<>();

    //是否显示合计
    private boolean showcombine;

    //合计是否区分成员
    private boolean distinguish;

    //总计是否可见
    private boolean totalSumVisible;

    //总计是否按成员区分
    private boolean totalSumDictMem;

    //小计是否可见
    private boolean subSumVisible;

    //是否显示备注
    private boolean remarkVisible;

    //备注名称
    private String remarkName;

    //备注字段（辅助字段id）
    private List<Long> remarkFieldList = new ArrayList<>();

    //备注字段（辅助字段）
    private List<AuxiliaryField> remarkEntityList = new ArrayList<>();

    //科目是否作为列维度（分析表）
    private boolean distSubject;

    //展示设置
    private TemplateShowConfig config;

    /**
     * 用基础信息填充模板。The lists of the base info are taken as they are, not copied.
     */
    public void fillBaseInfo(TemplateBaseInfo baseInfo) {
        // The raw name object is kept for multilingual use, and the next line stores its toString
        // form, or null when there is no name. Id, copy id, release flag, creator, dimensions,
        // metrics and display settings are not touched here.
        this.multiLanguageName = baseInfo.getName();
        this.name = baseInfo.getName() == null ? null : baseInfo.getName().toString();
        this.number = baseInfo.getNumber();
        this.systemId = baseInfo.getSystemId();
        this.templateType = baseInfo.getTemplateType();
        this.mainTable = baseInfo.isMainTable();
        this.startLocation = baseInfo.getStartLocation();
        // A null max line count becomes 0, because unboxing null into the int field would throw
        // NullPointerException.
        this.maxLineCount = baseInfo.getMaxLineCount() == null ? 0 : baseInfo.getMaxLineCount();
        // May store null, since reportPeriods has no default list.
        this.reportPeriods = baseInfo.getReportPeriods();
        this.amountUnit = baseInfo.getAmountUnit();
        this.description = baseInfo.getDescription();
        this.enable = baseInfo.isEnable();
        this.detailIncludeSum = baseInfo.isDetailIncludeSum();
        this.smartGetValSetType = baseInfo.getSmartGetValSetType();
        this.templateUse = baseInfo.getTemplateUses();
        this.effectiveDate = baseInfo.getEffectiveDate();
        // Only non-null lists replace the current ones, so a base info without report types or
        // source templates keeps whatever the template already held.
        if (baseInfo.getReportTypeList() != null) {
            this.reportTypeList = baseInfo.getReportTypeList();
        }
        if (baseInfo.getStatAnalysisTemplateList() != null) {
            this.statAnalysisTemplateList = baseInfo.getStatAnalysisTemplateList();
        }
    }

    /**
     * 按位置把维度加入页面、行或列维度。A dim with no location, or any other location, is not
     * added.
     */
    public void setTemplateDim(TemplateDim templateDim, DimLocation location) {
        // Adds to whatever list the field holds now, so after setPageDimList, setRowDimList or
        // setColDimList the caller's own list receives the dim, and a null list there throws
        // NullPointerException.
        if (location == DimLocation.PAGE) {
            pageDimList.add(templateDim);
        } else if (location == DimLocation.ROW) {
            rowDimList.add(templateDim);
        } else if (location == DimLocation.COL) {
            colDimList.add(templateDim);
        }
    }

    /**
     * 全部维度：页面维度、行维度、列维度（单独设置的指标维度不在其中，需要时由调用方加入）。The result is
     * a new list, but holds the same TemplateDim objects.
     */
    @JSONField(serialize = false)
    public List<TemplateDim> getAllTemplateDim() {
        // The annotation keeps this out of fastjson output, so the dims aren't written again
        // beside the three lists. Order is page, then row, then column dims; null lists are
        // skipped, and a dim held in two lists appears twice.
        return Stream.of(pageDimList, rowDimList, colDimList)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }

    /**
     * 指标维度：单独设置的指标维度；未设置时取页面、行、列维度中的指标维度（固定表可把指标维度放在结构中），都没有时为null。
     */
    public TemplateDim getMetricTplDim() {
        // A separately set metric dim wins, even when the structure also holds one.
        if (metricTplDim != null) {
            return metricTplDim;
        }
        // Searches in the same page, row, column order, so with several metric dims the first one
        // found there is returned.
        return Stream.of(pageDimList, rowDimList, colDimList)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(dim -> dim.getDimType() == DimensionType.METRIC)
                .findFirst().orElse(null);
    }

    /**
     * Setting null makes getMetricTplDim search the dimension lists again.
     */
    public void setMetricTplDim(TemplateDim metricTplDim) {
        this.metricTplDim = metricTplDim;
    }

    /**
     * 页面维度及其成员组合：左边为页面维度id，右边为各页面维度成员范围的笛卡尔积，每一组对应一个页面。
     * For example page dims A{a1,a2} and B{b1} give ([A,B], [[a1,b1],[a2,b1]]). Without page dims the
     * right side holds one empty combination.
     */
    public Pair<List<Long>, List<List<Long>>> buildPageDimAndValGroup() {
        // Both lists are built in step: position i of the ids matches position i of the member
        // scopes.
        List<Long> pageDimIdList = new ArrayList<>(pageDimList.size());
        List<List<Long>> pageDimValList = new ArrayList<>(pageDimList.size());
        for (TemplateDim pageDim : pageDimList) {
            pageDimIdList.add(pageDim.getDimensionId());
            // A null member scope becomes an empty list, so the list passed to descartes holds no
            // null entries.
            pageDimValList.add(pageDim.getMemberScope() == null ? new ArrayList<>(0) : pageDim.getMemberScope());
        }
        return Pair.of(pageDimIdList, CollectionBuildUtil.descartes(pageDimValList));
    }

    /**
     * 明细表合计行的行数：有列维度勾选合计行时，币别列未展开则每个币别成员一行，否则一行；非明细表或无合计行时为0。
     * For example a collapsed currency column with 3 currencies gives 3.
     */
    @JSONField(serialize = false)
    public int getTotalRow() {
        // Only detail templates get total rows; a null column list counts as none.
        if (templateType != TemplateType.DETAIL || colDimList == null) {
            return 0;
        }
        // Only whether at least one column dim asks for a total row matters; two such dims give
        // the same result as one.
        long totalColCount = colDimList.stream().filter(TemplateDim::isTotalRow).count();
        if (totalColCount < 1) {
            // No total-row column means no total rows, whatever the currency setup.
            return 0;
        }
        // If several currency dims exist, only the first is considered.
        Optional<TemplateDim> currencyOptional = colDimList.stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        // A collapsed currency column with a null scope gives 0 even though a total row was asked
        // for.
        if (currencyOptional.isPresent() && !currencyOptional.get().isExpand()) {
            List<Long> memberScope = currencyOptional.get().getMemberScope();
            // Otherwise one row per currency member, so a scope of 2 members gives 2.
            return memberScope == null ? 0 : memberScope.size();
        }
        // Reached with no currency column or an expanded one: for example one total-row column and
        // an expanded currency dim give 1.
        return 1;
    }

    /**
     * 明细表数据区的起始行（从0起），即列头所占的行数：维度名称一行；有展开的列维度时成员再占一行；
     * 有明细期间且期间维度展开时，明细期间再占一行。合计行另计，见 getTotalRow。
     * For example an expanded currency column and a report with detail periods and an expanded
     * period column give 3.
     */
    public int getDataStartRow(boolean hasDetailPeriod) {
        // The dimension name row is always counted.
        int headerRow = 1;
        // A null column list gives just the name row, 1.
        if (colDimList == null) {
            return headerRow;
        }
        // anyMatch counts the member row once however many column dims are expanded, so two
        // expanded dims still give 2, not 3.
        if (colDimList.stream().anyMatch(TemplateDim::isExpand)) {
            headerRow++;
        }
        // Needs both the flag and an expanded period dim; such a dim already passed the previous
        // check, so the result never exceeds 3. For example hasDetailPeriod false with an expanded
        // period column gives 2.
        if (hasDetailPeriod && colDimList.stream()
                .anyMatch(dim -> dim.isExpand() && dim.getDimType() == DimensionType.PERIOD)) {
            headerRow++;
        }
        return headerRow;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCopyId() {
        return copyId;
    }

    public void setCopyId(Long copyId) {
        this.copyId = copyId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getMultiLanguageName() {
        return multiLanguageName;
    }

    public void setMultiLanguageName(Object multiLanguageName) {
        this.multiLanguageName = multiLanguageName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * 0 when the base info gave no max line count.
     */
    public int getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(int maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    public boolean isRelease() {
        return release;
    }

    /**
     * Not set by fillBaseInfo, so a template filled only from base info keeps its earlier release
     * flag, false on a new instance.
     */
    public void setRelease(boolean release) {
        this.release = release;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * getTotalRow returns 0 unless this is DETAIL.
     */
    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    /**
     * May be null: unlike the other lists, this field has no default.
     */
    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    /**
     * Unlike fillBaseInfo, this accepts null, and the getter then returns null.
     */
    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        return statAnalysisTemplateList;
    }

    /**
     * Source templates are ReportTemplate objects too, so serializing a template also serializes
     * each of them and their own lists.
     */
    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    /**
     * Returns the live list, so adding to it has the same effect as setTemplateDim with PAGE.
     */
    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    /**
     * A null list here makes buildPageDimAndValGroup and setTemplateDim with PAGE throw
     * NullPointerException, while getAllTemplateDim and getMetricTplDim skip it.
     */
    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    /**
     * The derived methods that read row dims skip a null list; only setTemplateDim with ROW would
     * throw.
     */
    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    /**
     * A null column list makes getTotalRow return 0 and getDataStartRow return 1; setTemplateDim
     * with COL would throw NullPointerException.
     */
    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList;
    }

    public List<TemplateMetric> getMetrics() {
        return metrics;
    }

    /**
     * Stored by reference, so later edits to the caller's list change this template's metrics.
     */
    public void setMetrics(List<TemplateMetric> metrics) {
        this.metrics = metrics;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public List<Long> getCurrencyMemberIdList() {
        return currencyMemberIdList;
    }

    /**
     * getTotalRow counts the currency dim's member scope, not this list, and the two are not kept
     * in step here.
     */
    public void setCurrencyMemberIdList(List<Long> currencyMemberIdList) {
        this.currencyMemberIdList = currencyMemberIdList;
    }

    public boolean isShowcombine() {
        return showcombine;
    }

    public void setShowcombine(boolean showcombine) {
        this.showcombine = showcombine;
    }

    public boolean isDistinguish() {
        return distinguish;
    }

    public void setDistinguish(boolean distinguish) {
        this.distinguish = distinguish;
    }

    public boolean isTotalSumVisible() {
        return totalSumVisible;
    }

    public void setTotalSumVisible(boolean totalSumVisible) {
        this.totalSumVisible = totalSumVisible;
    }

    public boolean isTotalSumDictMem() {
        return totalSumDictMem;
    }

    public void setTotalSumDictMem(boolean totalSumDictMem) {
        this.totalSumDictMem = totalSumDictMem;
    }

    public boolean isSubSumVisible() {
        return subSumVisible;
    }

    public void setSubSumVisible(boolean subSumVisible) {
        this.subSumVisible = subSumVisible;
    }

    public boolean isRemarkVisible() {
        return remarkVisible;
    }

    public void setRemarkVisible(boolean remarkVisible) {
        this.remarkVisible = remarkVisible;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public List<Long> getRemarkFieldList() {
        return remarkFieldList;
    }

    /**
     * The remark field ids and the remark field entities are held separately; nothing here keeps
     * them in step.
     */
    public void setRemarkFieldList(List<Long> remarkFieldList) {
        this.remarkFieldList = remarkFieldList;
    }

    public List<AuxiliaryField> getRemarkEntityList() {
        return remarkEntityList;
    }

    public void setRemarkEntityList(List<AuxiliaryField> remarkEntityList) {
        this.remarkEntityList = remarkEntityList;
    }

    public boolean isDistSubject() {
        return distSubject;
    }

    public void setDistSubject(boolean distSubject) {
        this.distSubject = distSubject;
    }

    public TemplateShowConfig getConfig() {
        return config;
    }

    public void setConfig(TemplateShowConfig config) {
        this.config = config;
    }
}
