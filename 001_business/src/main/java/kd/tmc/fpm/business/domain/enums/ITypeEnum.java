/*
 * Gives enums a number and a generic reverse lookup from number to constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.utils.StringUtils;

public interface ITypeEnum {

    String getNumber();

    /**
     * Returns null when clazz is not an enum or when no constant's number matches. For example,
     * ("exec_record_detail", ExecRecordShowTypeEnum.class) returns EXEC_RECORD_DETAIL.
     */
    static <T extends ITypeEnum> T getByNumber(String number, Class<T> clazz) {
        if (!clazz.isEnum()) {
            return null;
        }
        ITypeEnum[] enumConstants = clazz.getEnumConstants();
        for (ITypeEnum typeEunmInterface : enumConstants) {
            if (StringUtils.equals(typeEunmInterface.getNumber(), number)) {
                return (T) typeEunmInterface;
            }
        }
        return null;
    }
}
