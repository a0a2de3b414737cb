/*
 * Builds the string keys for cubes, dimensions and members by plain string concatenation.
 */
package kd.tmc.fpm.olap.utils;

/**
 * 多维(Shrek)中模型、维度、成员编码的生成规则
 */
public class ShrekIdUtil {

    private static final String ROOT_SUFFIX = "Root";
    private static final String NONE_SUFFIX = "None";
    private static final String SPECIAL_SEPARATOR = "_";

    /**
     * 模型编码：体系id + 体系编码，与体系上保存的 shrekdatakey 一致
     */
    public static String getCubeNumber(String systemId, String systemNumber) {
        // Joined with no separator, so id "100" and number "SYS" give "100SYS".
        return systemId + systemNumber;
    }

    /**
     * 维度编码即体系维度编码
     */
    public static String getDimNumber(String dimensionNumber) {
        return dimensionNumber;
    }

    /**
     * 维度根成员编码：去空格的维度编码 + Root
     */
    public static String getRootNumber(String dimNumber) {
        // Only plain spaces are removed; for example, "Org Unit" gives "OrgUnitRoot".
        return dimNumber.replace(" ", "") + ROOT_SUFFIX;
    }

    /**
     * 维度空成员编码：去空格的维度编码 + None，编制数据未填该维度时落在此成员上
     */
    public static String getNoneNumber(String dimNumber) {
        return dimNumber.replace(" ", "") + NONE_SUFFIX;
    }

    /**
     * 编码可能重复的成员(如币别)，以成员编码和成员id共同确定
     */
    public static String getSpecialMemberNumber(String memberId, String memberNumber) {
        // For example, number "CNY" with id "12" gives "CNY_12", so two members that share a
        // number still get distinct keys.
        return memberNumber + SPECIAL_SEPARATOR + memberId;
    }

    /**
     * 普通成员编码即成员编码
     */
    public static String getDefaultMemberNumber(String memberNumber) {
        return memberNumber;
    }
}
