/*
 * Enumerates the dimension types of a planning model, each keyed by a display number, and sorts
 * them into groups: four system dimensions (ORG, PERIOD, SUBJECTS, CURRENCY), three virtual ones
 * and a wider main group. Lookup by number ignores case, and the set helpers return unmodifiable
 * sets built anew on each call. The member-type mapping gives a dedicated member class only to the
 * four system dimensions and falls back to DimMember for the rest.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * @description: 维度类型枚举
 */
public enum DimensionType {

    ORG("Org"),
    PERIOD("Period"),
    CURRENCY("Currency"),
    SUBJECTS("Subjects"),
    SETTLEMENT_TYPE("Settlement Method"),
    COMPANY("Company"),
    DETAILDIM("Detaildim"),
    METRIC("Metric"),
    CUSTOM("Custom"),
    ACCOUNTTYPE("AccountType"),
    AMTTYPE("AmtType"),
    ADJUSTDATATYPE("AdjustDataType");

    private String number;

    DimensionType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares ignoring case, so "org" and "SETTLEMENT METHOD" both resolve. Returns null when
     * nothing matches, and a null number throws NullPointerException from the equalsIgnoreCase
     * call.
     */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType dt : DimensionType.values()) {
            if (number.equalsIgnoreCase(dt.getNumber())) {
                return dt;
            }
        }
        return null;
    }

    /**
     * 系统的四个维度
     * @return
     */
    public static Set<DimensionType> getSystemDimensionTypeList() {
        // A fresh set is built on each call and wrapped as unmodifiable, so callers cannot add to
        // it; isSystemDim tests against it.
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(ORG);
        dimensionTypeSet.add(PERIOD);
        dimensionTypeSet.add(SUBJECTS);
        dimensionTypeSet.add(CURRENCY);
        return Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * 虚拟维
     * @return
     */
    public static Set<DimensionType> getVirtualDimensionTypeList() {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(ACCOUNTTYPE);
        dimensionTypeSet.add(AMTTYPE);
        dimensionTypeSet.add(ADJUSTDATATYPE);
        return Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * 核心维度
     * @return
     */
    public boolean isMainDimensionType() {
        // True for seven types; DETAILDIM, METRIC and the three virtual types (ACCOUNTTYPE,
        // AMTTYPE, ADJUSTDATATYPE) return false.
        return this.isOrgDim() || this.isCurrencyDim() || this.isSubjectDim() || this.isPeriodDim() || this.isSettlementType() || this.isCompany() || this.isCustomDim();
    }

    /**
     * 系统维
     * @return
     */
    public boolean isSystemDim() {
        // Builds the four-element system set on every call and tests membership, so the result
        // matches ORG, PERIOD, SUBJECTS or CURRENCY.
        return getSystemDimensionTypeList().contains(this);
    }

    /**
     * 币别维
     * @return
     */
    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    /**
     * 会计科目维
     * @return
     */
    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    /**
     * 期间维
     * @return
     */
    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    /**
     * 公司/内部单位
     * @return
     */
    public boolean isOrgDim() {
        return this == ORG;
    }

    /**
     * 度量
     * @return
     */
    public boolean isMetric() {
        return this == METRIC;
    }

    /**
     * 明细维
     * @return
     */
    public boolean isDetailDim() {
        return this == DETAILDIM;
    }

    /**
     * 自定义维
     * @return
     */
    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    /**
     * 公司
     * @return
     */
    public boolean isCompany() {
        return this == COMPANY;
    }

    /**
     * 收支方式
     * @return
     */
    public boolean isSettlementType() {
        return this == SETTLEMENT_TYPE;
    }

    /**
     * 虚拟维度
     * @return
     */
    public boolean isVirtualDim() {
        // Tests against a newly built set of ACCOUNTTYPE, AMTTYPE and ADJUSTDATATYPE.
        return getVirtualDimensionTypeList().contains(this);
    }
    /**
     * 根据维度类型获取成员类型
     * @return 成员类型
     */
    public Class<? extends DimMember> getMemberTypeByDimensionType(){
        // Only the four system dimensions get a specific member subclass. For example, COMPANY or
        // CUSTOM falls to the default branch and yields the base DimMember class.
        switch (this){
            case SUBJECTS:
                return AccountMember.class;
            case PERIOD:
                return PeriodMember.class;
            case CURRENCY:
                return CurrencyMember.class;
            case ORG:
                return OrgMember.class;
            default:return DimMember.class;
        }
    }
}
