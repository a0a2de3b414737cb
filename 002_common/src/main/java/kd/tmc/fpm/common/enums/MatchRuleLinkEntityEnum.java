/*
 * Says whether a match rule links to the bill head or to an entry, with a code and a localized
 * name for each. getEnumByCode maps a stored code back to its constant by exact string match and
 * returns null for unknown or null codes.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum MatchRuleLinkEntityEnum {

    /**
     * 单据头
     */
    BILL_HEAD ( "BillHead", new MultiLangEnumBridge( "单据头", "MatchRuleLinkEntityEnum_0", "tmc-fpm-common")),
    /**
     * 分录
     */
    ENTRY ("Entry", new MultiLangEnumBridge( "分录", "MatchRuleLinkEntityEnum_1", "tmc-fpm-common"));


    MatchRuleLinkEntityEnum ( String code, MultiLangEnumBridge name) {
        this.name = name;
        this.code = code;
    }

    /**
     * These fields are declared after the constructor but set by it. They are not final, though
     * nothing here reassigns them.
     */
    private String code;

    private MultiLangEnumBridge name;

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name.getDescription();
    }

    public static MatchRuleLinkEntityEnum getEnumByCode(String code) {
        MatchRuleLinkEntityEnum[] linkEntityEnums = MatchRuleLinkEntityEnum.values();
        for (MatchRuleLinkEntityEnum matchRuleLinkEntityEnum : linkEntityEnums) {
            if (StringUtils.equals(matchRuleLinkEntityEnum.getCode(), code)) {
                return matchRuleLinkEntityEnum;
            }
        }
        return null;
    }
}
