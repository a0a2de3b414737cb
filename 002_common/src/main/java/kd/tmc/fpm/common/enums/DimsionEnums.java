/*
 * Describes each planning dimension with the entity used to import its members, a number
 * identifying the dimension type, the entity its members are stored in, a localized label, the
 * columns shown in lists and the field string used for queries. Lookups go from a dimension number
 * or a member entity name to the constant, and isMainDim classifies a dimension, taking a number
 * through getDimsionByNumber first. CUSTOM acts as the catch-all for numbers that match no other
 * constant.
 */
package kd.tmc.fpm.common.enums;

import java.util.Objects;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 维度
 *
 */
public enum DimsionEnums {

    /**
     * The select string aliases modifier.name as modifier, so query results expose the modifier's
     * name under the same key the show list uses.
     */
    ORG("fpm_orgimport", "Org", "fpm_member", new MultiLangEnumBridge("编报主体", "DimsionEnums_0", "tmc-fpm-common"),
            new String[]{"number","name","description","modifier","modifytime"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
    /**
     * SUBJECT is the only entry whose members use fpm_membersubject; every other entry shares
     * fpm_member, which decides what getDimsionByMD can return.
     */
    SUBJECT("fpm_subjectmemberimport", "Subjects", "fpm_membersubject", new MultiLangEnumBridge("计划科目", "DimsionEnums_1", "tmc-fpm-common"),
            new String[]{"number","name","description","modifier","modifytime"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
    /**
     * PERIOD is the only entry whose show list and select string add report type, start date, end
     * date and declare status to the common fields.
     */
    PERIOD("fpm_periodimport", "Period", "fpm_member", new MultiLangEnumBridge("期间", "DimsionEnums_2", "tmc-fpm-common"),
            new String[]{"number","name","reporttype","startdate","enddate","declarestatus","modifytime","modifier"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable,reporttype,startdate,enddate,declarestatus"),
    SETLTMENT("fpm_setimport", "Settlement Method", "fpm_member", new MultiLangEnumBridge("结算方式", "DimsionEnums_3", "tmc-fpm-common"),
            new String[]{"number","name","description","modifier","modifytime"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
    CURRENCY("fpm_currencyimport", "Currency", "fpm_member", new MultiLangEnumBridge("币别", "DimsionEnums_4", "tmc-fpm-common"),
            new String[]{"number","name","description","modifier","modifytime"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
    COMPANY("fpm_companyimport", "Company", "fpm_member", new MultiLangEnumBridge("公司", "DimsionEnums_5", "tmc-fpm-common"),
            new String[]{"number","name","description","modifier","modifytime"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
    METRIC("fpm_metricimport", "Metric", "fpm_member", new MultiLangEnumBridge("度量指标", "DimsionEnums_6", "tmc-fpm-common"),
            new String[]{"number","name","description","modifier","modifytime"},
            "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
    CUSTOM("", "Custom", "fpm_member", new MultiLangEnumBridge("自定义", "DimsionEnums_7", "tmc-fpm-common"),
            new String[]{},
            "");

    private String importMatedata;
    private String number;
    private String matedata;
    private MultiLangEnumBridge name;
    private String[] showlist;
    private String selectFields;

    DimsionEnums(String importMatedata, String number, String matedata, MultiLangEnumBridge name, String[] showlist, String selectFields) {
        this.importMatedata = importMatedata;
        this.number = number;
        this.matedata = matedata;
        this.name = name;
        this.showlist = showlist;
        this.selectFields = selectFields;
    }

    public String getNumber() {
        return number;
    }

    public String getMetadata() {
        return matedata;
    }

    public String getName(){
        return name.loadKDString();
    }

    public String getSelectFields(){
        return selectFields;
    }

    public String[] getShowlist(){
        return showlist;
    }

    public String getImportMatedata() {
        return importMatedata;
    }

    /**
     * Matches ignoring case, so "org" and "ORG" both give ORG; a number that matches nothing falls
     * back to CUSTOM instead of null, and a null number throws NullPointerException since
     * equalsIgnoreCase is called on it.
     */
    public static DimsionEnums getDimsionByNumber(String number) {
        for (DimsionEnums de : DimsionEnums.values()) {
            if (number.equalsIgnoreCase(de.getNumber())) {
                return de;
            }
        }
        return CUSTOM;
    }

    /**
     * Because several constants share fpm_member, this returns the first in declaration order,
     * ORG, for that name; only fpm_membersubject maps to SUBJECT. Unmatched names give null, and a
     * null argument throws NullPointerException.
     */
    public static DimsionEnums getDimsionByMD(String mD) {
        for (DimsionEnums de : DimsionEnums.values()) {
            if (mD.equalsIgnoreCase(de.getMetadata())) {
                return de;
            }
        }
        return null;
    }

    /**
     * 判断是否是主维度。
     */
    public static boolean isMainDim(String dimType) {
        // Unknown numbers resolve to CUSTOM and so count as not main; for example "Company" gives
        // COMPANY and therefore false.
        return isMainDim(getDimsionByNumber(dimType));
    }

    /**
     * 判断是否是主维度。
     */
    public static boolean isMainDim(DimsionEnums dimsionEnums) {
        if (Objects.isNull(dimsionEnums)) {
            return false;
        }
        // Organization, period, subject, currency and metric are main; settlement method, company
        // and custom are not, and null was already answered false above.
        switch (dimsionEnums) {
            case ORG:
            case PERIOD:
            case SUBJECT:
            case CURRENCY:
            case METRIC:
                return true;
            default:
                return false;
        }
    }
}
