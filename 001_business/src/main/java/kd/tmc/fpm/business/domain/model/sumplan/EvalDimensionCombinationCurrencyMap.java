/*
 * Links one dimension combination to a target currency and a list of further currencies, and
 * produces copies of it with the currency swapped. getConvertEvalDimensionCombination maps an
 * incoming combination to this entry's combination in the target currency when the incoming
 * currency matches. currencyMapEntity builds a lookup from each currency variant back to this
 * entry.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 内抵维度组合-币种映射实体类
 */
public class EvalDimensionCombinationCurrencyMap implements Serializable {


    private EvalDimensionCombination combination;
    private Long currencyId;
    private List<Long> currencyIdList;

    public EvalDimensionCombinationCurrencyMap() {
    }

    public EvalDimensionCombinationCurrencyMap(EvalDimensionCombination combination, Long currencyId, List<Long> currencyIdList) {
        this.combination = combination;
        this.currencyId = currencyId;
        this.currencyIdList = currencyIdList;
    }

    public EvalDimensionCombination getCombination() {
        return combination;
    }

    public void setCombination(EvalDimensionCombination combination) {
        this.combination = combination;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    /**
     * 转换
     */
    public EvalDimensionCombination getConvertEvalDimensionCombination(
            EvalDimensionCombination dimensionCombination) {
        // The argument must contain a CURRENCY dimension value; otherwise Optional.get throws
        // NoSuchElementException.
        Object sourceCurrencyId = dimensionCombination.getEvalDimensionValList().stream()
                .filter(val -> val.getDimensionType() == DimensionType.CURRENCY).findFirst().get().getValue();
        Long targetCurrencyId = currencyId;
        // Example: with currencyId 1 and currencyIdList [2, 3], an incoming currency of 3 returns
        // a copy of the stored combination with currency 1, while 4 returns null. The copy comes
        // from the stored combination, not from the argument.
        if (Objects.equals(targetCurrencyId, sourceCurrencyId) || currencyIdList.contains(sourceCurrencyId)) {
            return combination.copy(t -> {
                if (t.getDimensionType() == DimensionType.CURRENCY) {
                    t.setValue(targetCurrencyId);
                }
            });
        }
        return null;
    }

    /**
     * 币种转换组合实体集合
     */
    public Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> currencyMapEntity(boolean containsSourceCurrency) {
        // Each key is a copy whose currency is replaced by one listed id, and every key maps to
        // this entry; keys that compare equal overwrite one another. The extra slot is for the
        // source combination added when containsSourceCurrency is true.
        Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> currencyMapMap = new HashMap<>(
                currencyIdList.size() + 1);
        for (Long currencyId : currencyIdList) {
            currencyMapMap.put(combination.copy(t -> {
                if (t.getDimensionType() == DimensionType.CURRENCY) {
                    t.setValue(currencyId);
                }
            }), EvalDimensionCombinationCurrencyMap.this);
        }
        if (containsSourceCurrency) {
            currencyMapMap.put(this.combination, EvalDimensionCombinationCurrencyMap.this);
        }
        return currencyMapMap;
    }
}
