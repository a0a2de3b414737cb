/*
 * Builds a signature string for one bill from its match values per dimension. Values are kept
 * ordered by dimension id, one per dimension. getSign joins the bill id with each dimension id and
 * value, leaving out skipped dimensions. Calling getSign freezes the object and caches the string,
 * and addMatchInfo then throws until addSkipDimId or unFreeze lifts the freeze and blanks the
 * cached sign.
 */
package kd.tmc.fpm.business.mvc.service.params;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillDimensionMatchInfo {

    private Object billId;

    private TreeSet<MatchInfo> matchInfoTreeSet;

    private String sign;

    private boolean freeze;

    private Set<Long> skipDimIds;

    public BillDimensionMatchInfo(Object billId) {
        this.billId = billId;
        // The set is ordered and deduplicated by dimension id alone, so a second add for the same
        // dimension is ignored and the first value is kept.
        this.matchInfoTreeSet = new TreeSet<>((o1, o2) -> o1.getDimensionId().compareTo(o2.dimensionId));
        this.skipDimIds = new HashSet<>(4);
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void freeze() {
        this.freeze = true;
    }

    public void unFreeze() {
        this.freeze = false;
        this.sign = "";
    }

    /**
     * Example: bill 100 with dimension 2 → "A" and dimension 1 → "B" gives "100#1B2A", and after
     * addSkipDimId(2) it gives "100#1B". No separator is placed between an id and its value.
     */
    public String getSign() {
        freeze();
        // While a sign is cached it is returned as is; unFreeze blanks it so the next call builds
        // it again from the current values and skip set.
        if (EmptyUtil.isNoEmpty(sign)) {
            return sign;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(billId).append("#");
        for (MatchInfo matchInfo : matchInfoTreeSet) {
            Long dimensionId = matchInfo.getDimensionId();
            if (skipDimIds.contains(dimensionId)) {
                continue;
            }
            sb.append(dimensionId).append(matchInfo.getMatchValue());
        }

        sign = sb.toString();
        return sign;
    }

    public void addSkipDimId(Long dimId) {
        skipDimIds.add(dimId);
        // Unfreezing is needed here because the cached sign would otherwise still contain the
        // dimension that is now skipped.
        unFreeze();
    }

    public void addMatchInfo(Long dimensionId, String billProp, Object matchValue) {
        if (freeze) {
            throw new KDBizException("BillDimensionMatchInfo is freeze");
        }

        // Empty values are not stored, so that dimension never appears in the sign.
        if (EmptyUtil.isEmpty(matchValue)) {
            return;
        }

        matchInfoTreeSet.add(new MatchInfo(dimensionId, billProp, matchValue));
    }

    static class MatchInfo {
        private Long dimensionId;
        private String billProp;
        private Object matchValue;

        public MatchInfo(Long dimensionId, String billProp, Object matchValue) {
            this.dimensionId = dimensionId;
            this.billProp = billProp;
            this.matchValue = matchValue;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public String getBillProp() {
            return billProp;
        }

        public void setBillProp(String billProp) {
            this.billProp = billProp;
        }

        public Object getMatchValue() {
            return matchValue;
        }

        public void setMatchValue(Object matchValue) {
            this.matchValue = matchValue;
        }
    }
}
