/*
 * Accumulates opening balances as one running total plus one running balance per currency id, both
 * starting from zero.
 */
package kd.tmc.fpm.business.domain.service.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.utils.CommonUtils;

public class PeriodStartBalance implements Serializable {

    /**
     * 合计期初余额
     */
    private BigDecimal allBalance;
    /**
     * 指定币种期初余额
     */
    private Map<Long, BigDecimal> currencyBalance;

    public PeriodStartBalance() {
        this.allBalance = BigDecimal.ZERO;
        this.currencyBalance = new HashMap<>(16);
    }

    public BigDecimal getAllBalance() {
        return allBalance;
    }

    public void setAllBalance(BigDecimal allBalance) {
        this.allBalance = allBalance;
    }

    public Map<Long, BigDecimal> getCurrencyBalance() {
        return currencyBalance;
    }

    /**
     * Replaces the map that addAmount and getAmount use, so a null map here makes their later
     * calls fail.
     */
    public void setCurrencyBalance(Map<Long, BigDecimal> currencyBalance) {
        this.currencyBalance = currencyBalance;
    }

    /**
     * 累加指定币种期初余额
     */
    public void addAmount(Long currencyId, BigDecimal amount) {
        // A currency seen for the first time starts from zero; the amount goes through
        // CommonUtils.getValueIfNull before it is added.
        BigDecimal balance = this.currencyBalance.getOrDefault(currencyId, BigDecimal.ZERO);
        this.currencyBalance.put(currencyId, balance.add(CommonUtils.getValueIfNull(amount)));
    }

    /**
     * 累加合计期初余额
     */
    public void addAmount(BigDecimal amount) {
        this.allBalance = this.allBalance.add(CommonUtils.getValueIfNull(amount));
    }

    public BigDecimal getAmount(Object currencyId) {
        // Unknown currencies read as zero rather than null; because the key is an Object, a key
        // that is not a Long matches no entry.
        return this.currencyBalance.getOrDefault(currencyId, BigDecimal.ZERO);
    }
}
