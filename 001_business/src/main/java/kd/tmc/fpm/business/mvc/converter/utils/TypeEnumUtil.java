/*
 * Gives an ITypeEnum's number, or a default when the enum is null; the one-argument form uses an
 * empty string as the default.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;

public class TypeEnumUtil {

    /**
     * 返回 iTypeEnum.getNumber， 当iTypeEnum为null时，返回 ""
     * @param iTypeEnum
     * @return
     */
    public static String getNumberOrDefault(ITypeEnum iTypeEnum) {
        return getNumberOrDefault(iTypeEnum, "");
    }

    public static String getNumberOrDefault(ITypeEnum iTypeEnum, String defaultVal) {
        return iTypeEnum == null ? defaultVal : iTypeEnum.getNumber();
    }

}
