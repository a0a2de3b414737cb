/*
 * Holds one fund plan system: its organization, currency, exchange rate and administrators, the
 * report period types it uses, its dimensions and its auxiliary fields. Most queries stream
 * dimList and filter it by dimension type, detail type or id, returning the match or null. All of
 * them need dimList, and for the period lookup reportTypeList, to be non-null. clone copies the
 * whole object through a serialization round trip.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.common.enums.DimensionRelEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class FundPlanSystem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id; // 行ID
    private String name; // 体系名称
    private String number; // 体系编号-
    private Long orgId; // 所属组织ID-
    private Long currencyId; // 币别ID-
    private Long exchangeRateId; // 汇率ID-
    private boolean enable; // 是否适用-
    private List<ReportPeriodType> reportTypeList; // 预算特定周期类型集合-
    private List<Long> adminIdList; // 管理员ID集合-
    private List<Dimension> dimList; // 维度集合-
    private List<AuxiliaryField> auxiliaryFieldList; // 辅助字段
    private String shrekKey; // 联动取数key-

    public List<Dimension> getMainDimList() {
        // Every non-null dimension whose type is not DETAILDIM counts as a main dimension,
        // including ones whose type is null.
        return dimList.stream().filter(Objects::nonNull)
                .filter(e -> !DimensionType.DETAILDIM.equals(e.getDimType())).collect(Collectors.toList());
    }

    public List<Dimension> getDetailDimList() {
        return dimList.stream().filter(Objects::nonNull)
                .filter(o -> DimensionType.DETAILDIM == o.getDimType()).collect(Collectors.toList());
    }

    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        // findAny makes no promise about which dimension comes back when several share the type.
        return dimList.stream()
                .filter(Objects::nonNull)
                .filter(o -> dimType == o.getDimType())
                .findAny().orElse(null);
    }

    /**
     * 获取自定义维度，按维度关系顺序倒序排列
     */
    public List<Dimension> getCustomDimensionByDimType() {
        // Custom dimensions are ordered by the order of the DimensionRelEnum constant named in
        // dimensionRel, highest first. Example: orders 1, 3, 2 come out as 3, 2, 1. A null or
        // unknown dimensionRel makes valueOf throw.
        return dimList.stream()
                .filter(Objects::nonNull)
                .filter(o -> DimensionType.CUSTOM == o.getDimType())
                .sorted(Comparator.comparing(o -> DimensionRelEnum.valueOf(o.getDimensionRel()).getOrder(), Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }

    public Dimension getMainDimensionByDimensionId(Long dimensionId) {
        // Objects.equals lets a null dimensionId match a dimension whose id is also null.
        return dimList.stream().filter(Objects::nonNull).filter(o -> Objects.equals(dimensionId, o.getId()))
                .findAny().orElse(null);
    }

    public Dimension getDetailDimensionByDetailType(DetailDimType detailDimType) {
        // Detail types are compared by identity, so a null argument matches the first dimension
        // without a detail type, such as a main dimension.
        return dimList.stream()
                .filter(o -> detailDimType == o.getDetailDimType())
                .findAny().orElse(null);
    }

    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long periodTypeId) {
        // Matches on reportPeriodId, not on the row id. periodTypeId must be non-null.
        return reportTypeList.stream().filter(o -> periodTypeId.equals(o.getReportPeriodId())).findAny().orElse(null);
    }

    @Override
    public FundPlanSystem clone() {
        // Builds the copy by serializing this object and deserializing the bytes back into a
        // FundPlanSystem, rather than calling Object.clone.
        return FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(this), FundPlanSystem.class);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return this.orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return this.currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getExchangeRateId() {
        return this.exchangeRateId;
    }

    public void setExchangeRateId(Long exchangeRateId) {
        this.exchangeRateId = exchangeRateId;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<ReportPeriodType> getReportTypeList() {
        return this.reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public List<Long> getAdminIdList() {
        return this.adminIdList;
    }

    public void setAdminIdList(List<Long> adminIdList) {
        this.adminIdList = adminIdList;
    }

    public List<Dimension> getDimList() {
        return this.dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    public List<AuxiliaryField> getAuxiliaryFieldList() {
        return this.auxiliaryFieldList;
    }

    public void setAuxiliaryFieldList(List<AuxiliaryField> auxiliaryFieldList) {
        this.auxiliaryFieldList = auxiliaryFieldList;
    }

    public String getShrekKey() {
        return this.shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }
}
