/*
 * Names the fields of a detail dimension by lowercase code, some with an extra value that is
 * either a multi-language text or a base data identifier. Lookup by code feeds the extra-field
 * checks, which single out EXTRA_1 to EXTRA_8.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DetailDimType{
    CONNTERPARTY_TYPE("connterparty_type", new MultiLangEnumBridge("[{\"key\":\"bd_customer\",\"value\":\"客户\"},{\"key\":\"bd_supplier\",\"value\":\"供应商\"},{\"key\":\"bos_user\",\"value\":\"职员\"},{\"key\":\"bos_org\",\"value\":\"公司\"}]", "DetailDimType_0", "tmc-fpm-business")),
    COUNTERPARTY_NAME("counterparty_name"),
    INVEST_FIN_CATE("invest_fin_cate"),
    BANK_CATE("bank_cate", "bd_bankcgsetting"),
    CONTRACT_NO("contract_no"),
    CONTRACT_NAME("contract_name"),
    PLAN_DATE("plan_date"),
    PLAN_AMOUNT("plan_amount"),
    BANK_ACCOUNT("bank_account", "bd_accountbanks"),
    BUSINESS_PARTNER("business_partner", "bd_bizpartner"),
    EXTRA_1("extra_1"),
    EXTRA_2("extra_2"),
    EXTRA_3("extra_3"),
    EXTRA_4("extra_4"),
    EXTRA_5("extra_5"),
    EXTRA_6("extra_6"),
    EXTRA_7("extra_7"),
    EXTRA_8("extra_8"),
    REMARK("remark");

    private String number;

    /**
     * Null for constants built with the one-argument constructor.
     */
    private Object extVal; // 扩展值：多语言枚举值或基础资料标识

    DetailDimType(String number) {
        this.number = number;
    }

    DetailDimType(String number, Object extVal) {
        this.number = number;
        this.extVal = extVal;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A multi-language bridge is resolved to its loaded text on each call; a plain string such as
     * "bd_bankcgsetting" is returned as is, and most constants give null.
     */
    public Object getExtVal() {
        if (this.extVal instanceof MultiLangEnumBridge) {
            return ((MultiLangEnumBridge) extVal).loadKDString();
        }
        return extVal;
    }

    /**
     * Case-insensitive; returns null for an unknown code and throws NullPointerException for a
     * null one.
     */
    public static DetailDimType getDimsionByNumber(String number) {
        for (DetailDimType mt : DetailDimType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    public static boolean isExtraField(DetailDimType detailDimType) {
        // A null argument simply gives false, since the list holds no null.
        return Arrays.asList(EXTRA_1, EXTRA_2, EXTRA_3, EXTRA_4, EXTRA_5, EXTRA_6, EXTRA_7, EXTRA_8).contains(detailDimType);
    }

    public static boolean isExtraCode(String key) {
        // An unknown key resolves to null and therefore returns false instead of failing.
        return isExtraField(DetailDimType.getDimsionByNumber(key));
    }

    public static Set<DetailDimType> getExtraFields() {
        // A new set is built on every call and wrapped read-only, so callers cannot alter it.
        Set<DetailDimType> set = new HashSet<>(16);
        set.add(DetailDimType.EXTRA_1);
        set.add(DetailDimType.EXTRA_2);
        set.add(DetailDimType.EXTRA_3);
        set.add(DetailDimType.EXTRA_4);
        set.add(DetailDimType.EXTRA_5);
        set.add(DetailDimType.EXTRA_6);
        set.add(DetailDimType.EXTRA_7);
        set.add(DetailDimType.EXTRA_8);
        return Collections.unmodifiableSet(set);
    }

    public boolean isExtraField() {
        return getExtraFields().contains(this);
    }
}
