/*
 * Keeps running totals of the increase, decrease and net adjustment amounts for one group and
 * amount unit. The nested CombinationKey identifies each group by currency and up to two custom
 * page dimension members. All three totals start at BigDecimal.ZERO, so the add methods work
 * straight after construction. addAdjustAmtInfo folds another instance's totals into this one.
 * CombinationKey has value-based equals and hashCode, so it can be used as a hash map key to
 * collect one AdjustAmtInfo per group.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 调整金额信息, 默认0值
 */
public class AdjustAmtInfo {

    /**
     * Group these totals belong to; it stays null after the no-argument constructor until
     * setCombinationKey is called.
     */
    private CombinationKey combinationKey;

    /**
     * Unit the three totals are expressed in; nothing in this class converts between units, so
     * totals merged together are taken as already sharing it.
     */
    private AmountUnit amountUnit;

    // 调增金额
    private BigDecimal adjustSumAmtIn = BigDecimal.ZERO;

    // 调减金额
    private BigDecimal adjustSumAmtOut = BigDecimal.ZERO;

    // 调整金额
    private BigDecimal adjustSumAmtBal = BigDecimal.ZERO;

    /**
     * Leaves combinationKey and amountUnit null; the three totals are already zero from their
     * field initializers.
     */
    public AdjustAmtInfo() {
    }

    public AdjustAmtInfo(CombinationKey combinationKey, AmountUnit amountUnit) {
        this();
        this.combinationKey = combinationKey;
        this.amountUnit = amountUnit;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public BigDecimal getAdjustSumAmtIn() {
        return adjustSumAmtIn;
    }

    /**
     * Replaces the total outright; if null is stored here, a later addAdjustSumAmtIn call throws
     * NullPointerException, because BigDecimal.add does not accept null.
     */
    public void setAdjustSumAmtIn(BigDecimal adjustSumAmtIn) {
        this.adjustSumAmtIn = adjustSumAmtIn;
    }

    public BigDecimal getAdjustSumAmtOut() {
        return adjustSumAmtOut;
    }

    public void setAdjustSumAmtOut(BigDecimal adjustSumAmtOut) {
        this.adjustSumAmtOut = adjustSumAmtOut;
    }

    public BigDecimal getAdjustSumAmtBal() {
        return adjustSumAmtBal;
    }

    public void setAdjustSumAmtBal(BigDecimal adjustSumAmtBal) {
        this.adjustSumAmtBal = adjustSumAmtBal;
    }

    /**
     * 累加调增金额
     */
    public void addAdjustSumAmtIn(BigDecimal bigDecimal) {
        // BigDecimal is immutable, so the sum is reassigned: 100 plus 30 leaves adjustSumAmtIn at
        // 130. A null argument throws NullPointerException.
        this.adjustSumAmtIn = this.adjustSumAmtIn.add(bigDecimal);
    }

    public void addAdjustSumAmtOut(BigDecimal bigDecimal) {
        this.adjustSumAmtOut = this.adjustSumAmtOut.add(bigDecimal);
    }

    public void addAdjustSumAmtBal(BigDecimal bigDecimal) {
        this.adjustSumAmtBal = this.adjustSumAmtBal.add(bigDecimal);
    }

    // 累加调整信息
    public void addAdjustAmtInfo(AdjustAmtInfo adjustAmtInfo) {
        // Adds each of the other object's three totals to the matching total here, so in 100, out
        // 40, bal 60 merged with 20, 5, 15 gives 120, 45, 75. The other object's key and unit are
        // neither compared nor copied, and a null argument throws NullPointerException.
        this.addAdjustSumAmtIn(adjustAmtInfo.getAdjustSumAmtIn());
        this.addAdjustSumAmtOut(adjustAmtInfo.getAdjustSumAmtOut());
        this.addAdjustSumAmtBal(adjustAmtInfo.getAdjustSumAmtBal());
    }

    public CombinationKey getCombinationKey() {
        return combinationKey;
    }

    public void setCombinationKey(CombinationKey combinationKey) {
        this.combinationKey = combinationKey;
    }

    /**
     * Value key for grouping amounts: two keys are equal when the currency and both custom page
     * members match, compared null-safely through Objects.equals.
     */
    public static class CombinationKey {

        // 币种
        private Long currencyId;
        // 自定义页面维度维度1
        private Long customPageDimensionMember1;
        // 自定义页面维度维度2
        private Long customPageDimensionMember2;

        /**
         * Fills both custom members with 0L, so new CombinationKey(5L) equals new
         * CombinationKey(5L, 0L, 0L).
         */
        public CombinationKey(Long currencyId) {
            this(currencyId, 0L);
        }

        /**
         * Fills the second custom member with 0L.
         */
        public CombinationKey(Long currencyId, Long customPageDimensionMember1) {
            this(currencyId, customPageDimensionMember1, 0L);
        }

        public CombinationKey(Long currencyId, Long customPageDimensionMember1, Long customPageDimensionMember2) {
            this.currencyId = currencyId;
            this.customPageDimensionMember1 = customPageDimensionMember1;
            this.customPageDimensionMember2 = customPageDimensionMember2;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        /**
         * The setters change fields that feed hashCode, so a key must not be changed while it sits
         * in a hash map or set, or lookups for it will miss.
         */
        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public Long getCustomPageDimensionMember1() {
            return customPageDimensionMember1;
        }

        public void setCustomPageDimensionMember1(Long customPageDimensionMember1) {
            this.customPageDimensionMember1 = customPageDimensionMember1;
        }

        public Long getCustomPageDimensionMember2() {
            return customPageDimensionMember2;
        }

        public void setCustomPageDimensionMember2(Long customPageDimensionMember2) {
            this.customPageDimensionMember2 = customPageDimensionMember2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing getClass means an instance of a subclass is never equal to a plain
            // CombinationKey.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CombinationKey that = (CombinationKey) o;
            return Objects.equals(currencyId, that.currencyId) &&
                    Objects.equals(customPageDimensionMember1, that.customPageDimensionMember1) &&
                    Objects.equals(customPageDimensionMember2, that.customPageDimensionMember2);
        }

        @Override
        public int hashCode() {
            return Objects.hash(currencyId, customPageDimensionMember1, customPageDimensionMember2);
        }
    }
}
